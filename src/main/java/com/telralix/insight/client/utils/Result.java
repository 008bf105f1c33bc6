package com.telralix.insight.client.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Result of an HTTP request, wrapping a response whose entity is already buffered.
 */
public class Result
{

  private final HttpResponse response;

  public Result(final HttpResponse response) {
    this.response = response;
  }

  public int status() {
    return response.getStatusLine().getStatusCode();
  }

  public String reason() {
    return response.getStatusLine().getReasonPhrase();
  }

  /**
   * Returns the first value of the named header, or {@code null} when the response has none.
   */
  public String header(final String name) {
    Header header = response.getFirstHeader(name);
    return header != null ? header.getValue() : null;
  }

  /**
   * Returns the body decoded with the charset of its content type (UTF-8 when none is given), or an
   * empty string when the response has no body.
   */
  public String text() throws IOException {
    HttpEntity entity = response.getEntity();
    return entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
  }
}
