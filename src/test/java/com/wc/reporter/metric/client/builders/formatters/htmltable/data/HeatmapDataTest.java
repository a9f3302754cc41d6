/*
 * Builds a HeatmapData for the metric hits from a map of day keys to hour keys to values, then
 * checks its max, the shade picked for a value and its hour range. The rank entry is no day and
 * adds no hours.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HeatmapDataTest {

    private static final List<String> COLORS = List.of("white", "light", "mid", "dark", "black");

    private static HeatmapData data() {
        return HeatmapData.parseData("hits", Map.of("rank", 1L,
                "1", Map.of("9", Map.of("hits", 8L), "14", Map.of("hits", 2L)),
                "3", Map.of("7", Map.of("hits", 4L))));
    }

    @Test
    void shadeGrowsWithTheValueUpToTheMax() {
        final HeatmapData data = data();
        // The largest value over all days and hours: 8, at day 1, hour 9.
        assertEquals(8.0, data.getMax());
        assertEquals("white", data.getColorShade(COLORS, 0L));
        // 2 is a quarter of the max 8 and gets the second of five colors; 4 is half and gets the
        // middle one; 8 gets the last.
        assertEquals("light", data.getColorShade(COLORS, 2L));
        assertEquals("mid", data.getColorShade(COLORS, 4L));
        assertEquals("black", data.getColorShade(COLORS, 8L));
    }

    @Test
    void hourRangeSpansTheHoursOfAllDays() {
        final HeatmapData data = data();
        assertEquals(7, data.getMinHour());
        assertEquals(14, data.getMaxHour());
        // Hours of all days merged and sorted: 7 from day 3, 9 and 14 from day 1.
        assertEquals(List.of(7, 9, 14), data.getDistinctHours());
        assertEquals(Map.of(7, 4L), data.getDayOfWeek("3"));
    }
}
