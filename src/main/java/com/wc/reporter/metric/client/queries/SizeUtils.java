package com.wc.reporter.metric.client.queries;

import org.elasticsearch.common.unit.ByteSizeValue;

/**
 * Reads and prints byte sizes in the form that the _cat APIs use, such as "230b" or "4.5kb".
 */
public final class SizeUtils {

    private SizeUtils() {
    }

    /**
     * Reads a size text such as "4.5kb" or "1.2gb" as a number of bytes; a fraction of a byte is
     * dropped.
     */
    public static long parse(final String size) {
        // The "size" argument only names the value in the error of a failed parse.
        return ByteSizeValue.parseBytesSizeValue(size, "size").getBytes();
    }

    /**
     * Prints a byte count with the largest unit that keeps it at one or more, e.g. 4608 as "4.5kb";
     * a negative count, such as a shrinking index's growth, gets a leading minus sign.
     */
    public static String toString(final long bytes) {
        // The minus is printed outside ByteSizeValue, which is given the positive count; e.g. -300
        // gives "-300b".
        return bytes < 0 ? "-" + new ByteSizeValue(-bytes) : new ByteSizeValue(bytes).toString();
    }

    /**
     * Prints an average or other fractional byte count, rounded to the nearest byte.
     */
    public static String toString(final double bytes) {
        // Math.round rounds half up, e.g. 1.5 gives 2.
        return toString(Math.round(bytes));
    }
}
