/*
 * Builds the default User-Agent string, reading the client name and version from a properties
 * resource on the classpath. Every call reloads the resource, trying the newer path first and then
 * the older one. If neither exists, it falls back to unknown-tool and unknown-version.
 */
package com.telralix.insight.client.utils;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for HTTP user agent header.
 */
public final class UserAgentUtils
{

  private static final Logger log = LoggerFactory.getLogger(UserAgentUtils.class);

  private static final String PROPS_RESOURCE_OLD =
      "/com/telralix/insight/scan/scanner.properties";

  private static final String PROPS_RESOURCE_NEW = "/com/telralix/insight/client.properties";

  private UserAgentUtils() {
    // empty
  }

  public static String getDefaultUserAgent(final String clientName) {
    return getDefaultUserAgent(clientName, getClientVersion());
  }

  /**
   * E.g. name tool and version 1.0 give "tool/1.0 (Java <java.version>; <os.name> <os.version>)",
   * filled from system properties.
   */
  public static String getDefaultUserAgent(final String clientName, final String clientVersion) {
    StringBuilder buffer = new StringBuilder(128);
    buffer.append(clientName);
    buffer.append("/");
    buffer.append(clientVersion);
    buffer.append(" (");
    buffer.append("Java ").append(System.getProperty("java.version"));
    buffer.append("; ");
    buffer.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"));
    buffer.append(")");
    return buffer.toString();
  }

  public static String getDefaultUserAgent() {
    return getDefaultUserAgent(getClientName());
  }

  public static String getClientName() {
    return loadClientProperties().getProperty("userAgent", "unknown-tool");
  }

  public static String getClientVersion() {
    return loadClientProperties().getProperty("version", "unknown-version");
  }

  /**
   * Returns an empty Properties when neither resource exists, so the getters use their defaults. A
   * resource that exists but cannot be read throws a RuntimeException naming it, and the stream is
   * closed even when load fails.
   */
  private static Properties loadClientProperties() {
    Properties props = new Properties();
    String propertiesResourceName = PROPS_RESOURCE_NEW;
    InputStream is = UserAgentUtils.class.getResourceAsStream(propertiesResourceName);
    if (is == null) {
      propertiesResourceName = PROPS_RESOURCE_OLD;
      is = UserAgentUtils.class.getResourceAsStream(propertiesResourceName);
    }
    if (is == null) {
      log.debug("Did not find properties resource with user agent info at {} or {}, using defaults",
          PROPS_RESOURCE_OLD, PROPS_RESOURCE_NEW);
      return props;
    }
    else {
      try {
        try {
          props.load(is);
        }
        finally {
          is.close();
        }
        return props;
      }
      catch (Exception e) {
        throw new RuntimeException("Cannot load properties resource: " + propertiesResourceName, e);
      }
    }
  }
}
