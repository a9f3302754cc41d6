/*
 * Checks MetricClient against the cluster that StandIn gives. It covers saving index snapshots
 * into a store index, reading them back by day and by range, and deleting them by day. It also
 * covers daily size and growth, cumulative totals per index pattern, and the listing of templates,
 * indices and fields. Each test saves its snapshots and refreshes the store before searching. It
 * then compares the reported values with sums worked out by hand.
 */
package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.models.DailyCumulativeIndicesData;
import com.wc.reporter.metric.client.models.MetricDateStats;
import com.wc.reporter.metric.client.models.MetricField;
import com.wc.reporter.metric.client.models.MetricIndex;
import com.wc.reporter.metric.client.models.MetricIndexDailyData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.junit.jupiter.api.Test;

class MetricClientTest {

    /**
     * Builds one green, open index with one primary and ten documents, whose store size and
     * primary store size are both storeSize.
     */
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
            // The snapshots are searched right after saving, so the store is refreshed first.
            StandIn.refresh("growth-store");

            // The range starts a day before and ends a day after the two snapshots, so both days
            // fall inside it.
            final List<MetricIndexDailyData> stats = client.getDailyIndicesStats("growth-store", day1.minusDays(1), day1.plusDays(2));

            // One entry per index name, here "logs", holding both days.
            assertEquals(1, stats.size());
            assertEquals("logs", stats.get(0).getIndex());
            // Growth is the day's size less the previous day's: 1300 - 1000 = 300 bytes. The first
            // day has no earlier day, so its growth equals its size of 1000. Sizes print in byte
            // units, so 1300 bytes shows as "1.2kb".
            assertEquals("{2026-03-03=DailyIndexData{size=1.2kb, growth=300b}, 2026-03-02=DailyIndexData{size=1000b, growth=1000b}}",
                    stats.get(0).toString().replaceAll(".*dailyData=", "").replaceAll("}$", ""));
            assertEquals(1300, stats.get(0).getPeakSize());
            // The peak growth is the first day's 1000, which is larger than the second day's 300.
            assertEquals(1000, stats.get(0).getPeakDailyGrowth());
        }
    }

    @Test
    void inventoryListsIndicesWithTheirTemplateSizesAndFields() throws Exception {
        try (MetricClient client = StandIn.metricClient(); ReportClient report = StandIn.reportClient()) {
            // The template has version 3 and declares a text field with a keyword sub-field, plus
            // an object field a holding a long b.
            report.performTemplateUpdate("inventory", "{\"index_patterns\":[\"inventory-*\"],\"version\":3,\"mappings\":{\"properties\":{"
                    + "\"title\":{\"type\":\"text\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}},\"a\":{\"properties\":{\"b\":{\"type\":\"long\"}}}}}}");
            report.performIndex(new IndexRequest("inventory-1").source(Map.of("title", "x", "a", Map.of("b", 1)))
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE));

            // The version is expected back as the string "3".
            assertTrue(client.listTemplates().stream().anyMatch(t -> t.getName().equals("inventory")
                    && t.getIndexPatterns().equals(List.of("inventory-*")) && "3".equals(t.getVersion())));
            report.performIndex(new IndexRequest("inventory-closed").source(Map.of("title", "y")).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE));
            // A closed index is still listed, with status "close" and zero documents and store
            // size.
            StandIn.perform("POST", "/inventory-closed/_close");
            assertTrue(client.listIndices().stream().anyMatch(i -> i.getIndex().equals("inventory-closed") && i.getStatus().equals("close")
                    && i.getDocsCount() == 0 && i.getStoreSize() == 0));
            final MetricIndex index = client.listIndices().stream().filter(i -> i.getIndex().equals("inventory-1")).findFirst().orElseThrow();
            // inventory-1 matches the pattern inventory-*, so the template name is reported on the
            // index.
            assertEquals("inventory", index.getTemplate());
            assertEquals(1, index.getDocsCount());
            assertTrue(index.getStoreSize() > 0 && index.getPriStoreSize() == index.getStoreSize(), index.toString());
            // Mapped fields are listed by full dotted path: the sub-field as "title.keyword" and
            // the object's field as "a.b", in this order.
            assertEquals(List.of("a.b", "title", "title.keyword"),
                    client.getFields("inventory-1").stream().map(MetricField::getName).collect(Collectors.toList()));
        }
    }

    @Test
    void savedSnapshotsAreReadByDayAndRangeAndDeletedByDay() throws Exception {
        final String store = "history-store";
        final LocalDateTime day1 = LocalDateTime.of(2026, 4, 6, 8, 30);
        try (MetricClient client = StandIn.metricClient()) {
            client.saveIndexInfo(store, snapshot("a", day1, 100));
            client.saveIndexInfo(store, snapshot("b", day1.plusHours(2), 200));
            client.saveIndexInfo(store, snapshot("a", day1.plusDays(1), 150));
            StandIn.refresh(store);

            // Reading the store without a day returns all three snapshots.
            assertEquals(3, client.getSavedIndexInfo(store).size());
            // Any time within a day selects that whole day: hour 23 of day1 returns both snapshots
            // saved on it, a at 8:30 and b at 10:30.
            final List<MetricIndex> firstDay = client.getSavedIndexInfo(store, day1.withHour(23));
            assertEquals(2, firstDay.size());
            assertTrue(firstDay.stream().anyMatch(i -> i.getIndex().equals("b") && i.getStoreSize() == 200 && i.getDatetime().equals(day1.plusHours(2))));
            // Only b at 10:30 lies between 9:30 and 11:30.
            assertEquals(1, client.getSavedIndexInfo(store, Optional.of(day1.plusHours(1)), Optional.of(day1.plusHours(3))).size());
            final MetricDateStats dates = client.getMinMaxDate(store, ZoneId.of("Europe/Paris"));
            // The earliest snapshot, a at 8:30, is read as that local time in the given zone,
            // which then has offset +02:00.
            assertEquals(day1 + "+02:00[Europe/Paris]", dates.minDate().toString());
            assertEquals(day1.plusDays(1), dates.maxDate().toLocalDateTime());

            // Deletes both snapshots of day1, leaving only a's next-day snapshot of size 150.
            assertTrue(client.deleteSavedIndexInfo(store, day1));
            assertEquals(List.of(150L), client.getSavedIndexInfo(store).stream().map(MetricIndex::getStoreSize).collect(Collectors.toList()));
        }
    }

    @Test
    void cumulativeStatsSumTheNamedIndicesPerDayAndFindThePeak() throws Exception {
        final String store = "cumulative-store";
        final LocalDateTime day1 = LocalDateTime.of(2026, 5, 4, 12, 0);
        try (MetricClient client = StandIn.metricClient()) {
            client.saveIndexInfo(store, snapshot("app-a", day1, 100));
            client.saveIndexInfo(store, snapshot("app-b", day1, 50));
            client.saveIndexInfo(store, snapshot("other", day1, 1000));
            client.saveIndexInfo(store, snapshot("app-a", day1.plusDays(1), 400));
            client.saveIndexInfo(store, snapshot("app-b", day1.plusDays(1), 60));
            client.saveIndexInfo(store, snapshot("app-a", day1.plusDays(2), 300));
            StandIn.refresh(store);

            // Only app-a and app-b match "app-*", so other's 1000 bytes stay out. The daily sums
            // are 100 + 50 = 150, then 400 + 60 = 460, then 300 on the third day, where app-b has
            // no snapshot.
            final DailyCumulativeIndicesData apps = client.getDailyCummulativeIndicesStats(store, day1.minusDays(1), day1.plusDays(3), "app-*");
            assertEquals("app-*", apps.getIndexPattern());
            assertEquals(List.of(150L, 460L, 300L), apps.getIndices().stream().map(DailyCumulativeIndicesData.DailyMetricIndicesData::getSize)
                    .collect(Collectors.toList()));
            // Growth is the day's sum less the previous sum: 460 - 150 = 310 and 300 - 460 = -160.
            // The first day's growth of 150 equals its size.
            assertEquals(List.of(150L, 310L, -160L), apps.getIndices().stream().map(DailyCumulativeIndicesData.DailyMetricIndicesData::getGrowth)
                    .collect(Collectors.toList()));
            // The peak is the second day, at 460 bytes.
            assertEquals(LocalDate.of(2026, 5, 5), apps.getPeakDailySize().getDate());
            assertEquals(460, apps.getPeakDailySize().getValue());
            // The first day's entry keeps the two matching indices it summed.
            assertEquals(2, apps.getIndices().get(0).getIndices().size());

            // Without a pattern, "*" is used, so the first day sums all three indices: 100 + 50 +
            // 1000 = 1150.
            final DailyCumulativeIndicesData all = client.getDailyCummulativeIndicesStats(store, day1.minusDays(1), day1.plusDays(3));
            assertEquals("*", all.getIndexPattern());
            assertEquals(1150, all.getIndices().get(0).getSize());
        }
    }
}
