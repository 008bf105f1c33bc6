/*
 * Lets XStream store a String[] as one comma-joined attribute and read it back by splitting on
 * commas.
 */
package com.telralix.insight.scan.model.io;

import com.thoughtworks.xstream.converters.SingleValueConverter;

/**
 * Writes an array of hashes as one attribute of comma-separated values.
 */
class HashArrayConverter
    implements SingleValueConverter
{
    @Override
    public boolean canConvert(final Class type) {
        return String[].class.equals(type);
    }

    @Override
    public String toString(final Object obj) {
        return String.join(",", (String[]) obj);
    }

    @Override
    public Object fromString(final String str) {
        // An empty attribute maps back to an empty array, because splitting "" would give one
        // empty string; "a,b" gives {"a","b"}.
        return str.isEmpty() ? new String[0] : str.split(",");
    }
}
