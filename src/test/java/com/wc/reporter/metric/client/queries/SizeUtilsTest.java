/*
 * Reads and writes cat-style size strings, with steps of 1024.
 */
package com.wc.reporter.metric.client.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SizeUtilsTest {

    @Test
    void readsTheSizesOfCatIndices() {
        assertEquals(230, SizeUtils.parse("230b"));
        // 4.5 × 1024 = 4608; 1.2 × 1024³ = 1288490188.8, cut to 1288490188.
        assertEquals(4608, SizeUtils.parse("4.5kb"));
        assertEquals(1288490188, SizeUtils.parse("1.2gb"));
    }

    @Test
    void printsSizesInTheSameForm() {
        assertEquals("4.5kb", SizeUtils.toString(4608L));
        assertEquals("1000b", SizeUtils.toString(1000L));
        assertEquals("-300b", SizeUtils.toString(-300L));
        // 1535.6/1024 ≈ 1.4996, rounded to 1.5; 1000 stays in bytes, below 1024.
        assertEquals("1.5kb", SizeUtils.toString(1535.6));
        assertEquals("-2kb", SizeUtils.toString(-2048.0));
    }
}
