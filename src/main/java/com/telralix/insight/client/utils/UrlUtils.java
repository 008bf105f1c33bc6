/*
 * Joins URL path segments, builds encoded query strings and resolves relative URLs against a
 * server URL, for the request builder's path and query methods.
 */
package com.telralix.insight.client.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Util methods for URL handling.
 */
public final class UrlUtils
{

  private UrlUtils() {
    // empty
  }

  /**
   * Adds a slash between pieces only when the buffer is non-empty and does not end in one, and
   * strips one leading slash from each piece, e.g. base "" with "a" gives "a".
   */
  public static String appendUrlPaths(final String base, final String... paths) {
    StringBuilder buffer = new StringBuilder(base.length() + 256);
    buffer.append(base);
    for (String path : paths) {
      if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '/') {
        buffer.append('/');
      }
      if (path.startsWith("/")) {
        buffer.append(path.substring(1));
      }
      else {
        buffer.append(path);
      }
    }
    return buffer.toString();
  }

  /**
   * Params alternate name and value; a null array or an odd count throws. Names go in unencoded
   * and values percent-encoded, e.g. ("q", "a b", "x", "") gives ?q=a%20b.
   */
  public static String appendQueryParams(final String... params) {
    if (params == null || params.length % 2 != 0) {
      throw new IllegalArgumentException("query parameter mismatch");
    }
    StringBuilder buffer = new StringBuilder(256);
    for (int i = 0; i < params.length - 1; i += 2) {
      String param = params[i];
      String value = params[i + 1];
      if (value != null && !value.isEmpty()) {
        buffer.append(buffer.length() > 0 ? '&' : '?');
        buffer.append(param).append('=').append(encodeUrlComponent(value));
      }
    }
    return buffer.toString();
  }

  public static String resolveUrl(final String url, final String serverUrl) {
    String resolved = url;
    // A value that begins with a scheme such as http: is kept as is; other non-empty values become
    // paths under serverUrl.
    if (url != null && !url.isEmpty() && !url.matches("[^:/?#]+:.*")) {
      resolved = appendUrlPaths(serverUrl, url);
    }
    return resolved;
  }

  /**
   * A colon would be read as a scheme separator, so S: is prefixed and later stripped. URI quotes
   * illegal and non-ASCII characters, and the replacements then escape characters it leaves alone
   * in a path but that would split a query value.
   */
  public static String encodeUrlComponent(final String token) {
    try {
      boolean needScheme = token.indexOf(':') >= 0;
      String encoded = new URI(null, null, needScheme ? "S:" + token : token, null, null).toASCIIString();
      encoded = encoded.replace("/", "%2F").replace("~", "%7E").replace(";", "%3B")
          .replace("&", "%26").replace("=", "%3D").replace("+", "%2B");
      return needScheme ? encoded.substring(2) : encoded;
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
