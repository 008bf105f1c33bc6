/*
 * Fixes the expected behaviour of the URL helpers (path joining, query encoding and resolution)
 * and of the user agent, which is built from the client name, the client version and the Java
 * version.
 */
package com.telralix.insight.client.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Tests {@link UrlUtils} and {@link UserAgentUtils}.
 */
public class UtilsTest
{

  @Test
  public void buildsUrls() {
    assertEquals("http://host/base/a/b/c", UrlUtils.appendUrlPaths("http://host/base", "a", "/b/", "c"));
    // Empty and null values drop their parameter, a space becomes %20, and a slash becomes %2F.
    assertEquals("?a=1&c=x%20y%2Fz", UrlUtils.appendQueryParams("a", "1", "b", "", "c", "x y/z", "d", null));
    assertEquals("?q=a%26b%3Dc%2Bd", UrlUtils.appendQueryParams("q", "a&b=c+d"));
    assertEquals("", UrlUtils.appendQueryParams());
    // An odd number of arguments, which leaves a name without a value, is rejected.
    assertThrows(IllegalArgumentException.class, () -> UrlUtils.appendQueryParams("a", "1", "b"));

    assertEquals("http://host/base/api/x", UrlUtils.resolveUrl("api/x", "http://host/base/"));
    assertEquals("https://other/x", UrlUtils.resolveUrl("https://other/x", "http://host/base"));

    // The colon is kept, while the space, slash, semicolon, tilde and question mark are escaped,
    // and é becomes its two UTF-8 bytes.
    assertEquals("a:b%20c%2Fd%3Be%7Ef%3F%C3%A9", UrlUtils.encodeUrlComponent("a:b c/d;e~f?é"));
  }

  @Test
  public void buildsUserAgentFromClientProperties() {
    assertEquals("insight-scanner", UserAgentUtils.getClientName());
    String version = UserAgentUtils.getClientVersion();
    // Only the leading major.minor form of the version is fixed.
    assertTrue(version, version.matches("\\d+\\.\\d+.*"));
    String userAgent = UserAgentUtils.getDefaultUserAgent();
    assertTrue(userAgent, userAgent.startsWith(
        "insight-scanner/" + version + " (Java " + System.getProperty("java.version") + "; "));
  }
}
