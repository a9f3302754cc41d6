package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wc.reporter.metric.client.models.MetricIndex;
import com.wc.reporter.metric.client.models.MetricIndexDailyData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetricClientTest {

    private static MetricIndex snapshot(final String index, final LocalDateTime at, final long storeSize) {
        return MetricIndex.newBuilder().setDateTime(at).setIndex(index).setHealth("green").setStatus("open")
                .setPri(1).setDocsCount(10).setStoreSize(storeSize).setPriStoreSize(storeSize).build();
    }

    @Test
    void dailyIndexStatsGiveEachDaySizeAndGrowth() throws Exception {
        final LocalDateTime day1 = LocalDateTime.of(2026, 3, 2, 10, 0);
        try (MetricClient client = StandIn.metricClient()) {
            client.saveIndexInfo("growth-store", snapshot("logs", day1, 1000));
            client.saveIndexInfo("growth-store", snapshot("logs", day1.plusDays(1), 1300));
            StandIn.refresh("growth-store");

            final List<MetricIndexDailyData> stats = client.getDailyIndicesStats("growth-store", day1.minusDays(1), day1.plusDays(2));

            assertEquals(1, stats.size());
            assertEquals("logs", stats.get(0).getIndex());
            assertEquals("{2026-03-03=DailyIndexData{size=1.2kb, growth=300b}, 2026-03-02=DailyIndexData{size=1000b, growth=1000b}}",
                    stats.get(0).toString().replaceAll(".*dailyData=", "").replaceAll("}$", ""));
            assertEquals(1300, stats.get(0).getPeakSize());
            assertEquals(1000, stats.get(0).getPeakDailyGrowth());
        }
    }
}
