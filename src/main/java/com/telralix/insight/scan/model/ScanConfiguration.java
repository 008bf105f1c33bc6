/*
 * Wraps scan settings in Properties, read through typed getters that take the default first and
 * the key second.
 */
package com.telralix.insight.scan.model;

import java.io.Serializable;
import java.util.Properties;

/**
 * The settings of a scan, as key-value properties.
 */
public class ScanConfiguration
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Properties properties;

    public ScanConfiguration() {
        this(new Properties());
    }

    public ScanConfiguration(final Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The default applies only when the key is absent, not when its value is empty.
     */
    public String getString(final String defaultValue, final String key) {
        return properties.getProperty(key, defaultValue);
    }

    public int getInteger(final int defaultValue, final String key) {
        try {
            // The value is trimmed first, so " 42 " gives 42, while "abc" falls back to the
            // default.
            return Integer.parseInt(getString(String.valueOf(defaultValue), key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(final boolean defaultValue, final String key) {
        // Only "true", in any case, gives true; any other present value, such as "yes", gives
        // false even when the default is true.
        return Boolean.parseBoolean(getString(String.valueOf(defaultValue), key).trim());
    }
}
