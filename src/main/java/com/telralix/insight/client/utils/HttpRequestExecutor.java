package com.telralix.insight.client.utils;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Request executor that adds a {@code User-Agent} header to each request it sends without one, such as
 * the {@code CONNECT} request to a proxy.
 */
public class HttpRequestExecutor
    extends org.apache.http.protocol.HttpRequestExecutor
{

  private final String userAgent;

  public HttpRequestExecutor(final String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  protected HttpResponse doSendRequest(
      final HttpRequest request,
      final HttpClientConnection conn,
      final HttpContext context) throws IOException, HttpException
  {
    if (userAgent != null && !request.containsHeader(HttpHeaders.USER_AGENT)) {
      request.addHeader(HttpHeaders.USER_AGENT, userAgent);
    }
    return super.doSendRequest(request, conn, context);
  }
}
