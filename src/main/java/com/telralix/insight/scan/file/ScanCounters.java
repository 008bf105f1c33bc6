package com.telralix.insight.scan.file;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The counts of one scan run, added to the scan's summary when it ends.
 */
class ScanCounters
{

    final AtomicLong archives = new AtomicLong();

    final AtomicLong directories = new AtomicLong();

    final AtomicLong files = new AtomicLong();

    final AtomicLong classFiles = new AtomicLong();

    final AtomicLong inaccessibleFiles = new AtomicLong();

    final AtomicLong errors = new AtomicLong();

}
