package com.telralix.insight.scan.anon;

import javax.inject.Named;

import zz.FileDigester;

/**
 * Replaces an artifact id by a one-way, stable token, so that a scan does not tell which artifact it found.
 */
@Named
public class Anonymizer
{
    public String anonymize(final String value) {
        return FileDigester.hash(value);
    }
}
