/*
 * Unchecked exception that carries an HTTP Result and builds its message from the status, the
 * reason phrase and, for text/plain responses, the body text.
 */
package com.telralix.insight.client.utils;

import java.io.IOException;

import org.apache.http.entity.ContentType;

/**
 * Client exception based on an {@link Result}.
 */
public class ClientException
    extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  private final Result result;

  public ClientException(final Result result) {
    super(message(result));
    this.result = result;
  }

  public ClientException(final Result result, final Throwable cause) {
    super(message(result), cause);
    this.result = result;
  }

  public Result getResult() {
    return result;
  }

  /**
   * E.g. status 404 with reason Not Found and a text/plain body "no such app" gives "404 Not Found
   * - no such app"; a body that cannot be read is left out.
   */
  private static String message(final Result result) {
    StringBuilder buf = new StringBuilder().append(result.status());
    if (result.reason() != null) {
      buf.append(' ').append(result.reason());
    }
    String contentType = result.header("Content-Type");
    if (contentType != null && contentType.contains(ContentType.TEXT_PLAIN.getMimeType())) {
      try {
        buf.append(" - ").append(result.text());
      } catch (IOException e) {
        // ignore
      }
    }
    return buf.toString();
  }
}
