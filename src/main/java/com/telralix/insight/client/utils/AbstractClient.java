package com.telralix.insight.client.utils;

import org.apache.http.HttpResponse;

/**
 * An HTTP client that returns the common {@link Result} type instead of specialized implementations.
 */
public abstract class AbstractClient
    extends AbstractClientBuilder<Result>
{

  /**
   * Buffers nothing itself. The calling execute copies the body into memory before result() runs,
   * so a Result stays readable after its client is closed.
   */
  protected AbstractClient(final HttpClientUtils.Configuration config) {
    super(config);
  }

  /**
   * Wraps every response in the plain Result type.
   */
  @Override
  protected Result result(final HttpResponse response) {
    return new Result(response);
  }
}
