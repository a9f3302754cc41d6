/*
 * Renders report sections from the four fixed audit records through the three section builders.
 * These cover audit rows fetched by scroll and by point-in-time search, top groups with percents
 * and bars, and a weekday-by-hour heatmap; a raw JSON dump is checked as well. Each test builds a
 * search request with ReportSectionQueryBuilder and hands it, with a parser, to a ReportClient
 * perform method. The parser feeds a table builder that writes into a StringBuilder or stream, and
 * the text is then compared. The section helper limits every audit query to START–STOP, whose end
 * also closes the open session.
 */
package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.consumers.StringBuilderConsumer;
import com.wc.reporter.metric.client.builders.formatters.CsvHeatmapTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlHeatmapTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlPageableTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DataTableStyle;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.HeatmapTableStyle;
import com.wc.reporter.metric.client.parsers.PrettyJsonSearchResponseFormatter;
import com.wc.reporter.metric.client.parsers.ReportAuditSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ReportHeatmapSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ReportTopSearchResponseParser;
import com.wc.reporter.metric.client.queries.IReportSearchRequest;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.junit.jupiter.api.Test;

/**
 * The report sections, built by the section builders and rendered from the audit records of
 * {@link StandIn#auditRecords()}.
 */
class ReportSectionTest {

    /**
     * START and STOP span two whole days, Monday 00:00 to Wednesday 00:00 UTC, so all four audit
     * records fall inside.
     */
    private static final ZonedDateTime START = ZonedDateTime.parse("2026-03-02T00:00:00Z");
    private static final ZonedDateTime STOP = ZonedDateTime.parse("2026-03-04T00:00:00Z");

    /**
     * Points the builder at the audit index, which is written on first use, and adds the
     * START–STOP range.
     */
    private static IReportSearchRequest section(final IReportSearchRequest builder) throws Exception {
        return builder.setIndices(StandIn.auditRecords()).addDateRangeFilter(START, STOP);
    }

    @Test
    void auditRecordsRenderAsCsvByScrollAndAsHtmlByPit() throws Exception {
        final StringBuilder csv = new StringBuilder();
        final StringBuilder html = new StringBuilder();
        try (ReportClient client = StandIn.reportClient()) {
            // setNumberOfEntries(3) ends the CSV after three rows, so bob's Tuesday record is
            // never written. The timeonline field appears under the header online, and rows come
            // in time order: 9:15, the open 9:40, then 14:30.
            client.performScrollSearch(section(ReportSectionQueryBuilder.newAuditBuilder()).addField("user").addField("sessiontime")
                            .setSize(2).buildSearchRequest(),
                    new ReportAuditSearchResponseParser(new CsvTableBuilder(new StringBuilderConsumer(csv))
                            .addField("rank").addField("user").addField("timeonline", "online").setNumberOfEntries(3)));
            // Only the three news records match. Each becomes a hidden dataRow of the pageable
            // table, and the key 7 given to the builder turns up in the paginator call.
            client.performPitSearch(section(ReportSectionQueryBuilder.newAuditBuilder()).addCategoriesFilter(List.of("news"), true)
                            .addField("user").addField("sessiontime").setSize(2).buildSearchRequest(),
                    new ReportAuditSearchResponseParser(new HtmlPageableTableBuilder(7, new DataTableStyle(), new StringBuilderConsumer(html))
                            .addField("user").addField("timeonline").setNumberOfEntries(10)));
        }
        // The open 9:40 session counts up to the stop of the date range, 38h20m later.
        assertEquals("rank,user,online\n1,alice,120\n2,alice,138000\n3,10.0.0.3,30\n", csv.toString());
        // Splitting on the row marker yields one more piece than there are markers, hence the
        // minus one.
        assertEquals(3, html.toString().split("<tr class=\"dataRow\" style=\"display:none;\">").length - 1);
        // The newline and four tabs between the cells are part of the expected text, so the
        // builder's indentation is checked too.
        assertTrue(html.toString().contains("<td>10.0.0.3</td>\n\t\t\t\t<td>30</td>"), html.toString());
        assertTrue(html.toString().contains("paginator({key: 7})"));
    }

    @Test
    void topGroupsComeInOrderWithTheirMetricsPercentsAndClassification() throws Exception {
        final StringBuilder csv = new StringBuilder();
        try (ReportClient client = StandIn.reportClient()) {
            client.performSearch(section(ReportSectionQueryBuilder.newTopBuilder()).addGroupBy("user.keyword").addField("hits")
                            .addField("classification").addField("bytes").addField("sessiontime").addOrderBy("bytes", false).setSize(2)
                            .buildSearchRequest(),
                    new ReportTopSearchResponseParser(new CsvTableBuilder(new StringBuilderConsumer(csv))
                            .addField("user.keyword").addField("hits").addField("hits_percent", "percent", v -> String.format("%.1f", v))
                            .addField("hits_barchart_percent", "bar").addField("classification").addField("bytes").addField("sessiontime")
                            .setNumberOfEntries(10)));
        }
        // Bytes are summed in kilobytes, bob's the most; the two top groups hold 3 hits. The open
        // session counts up to the stop of the date range.
        assertEquals("user.keyword,hits,percent,bar,classification,bytes,sessiontime\n"
                + "bob,1,33.3,[50.0, 33.333333333333336, bad],bad,4.0,60.0\n"
                + "alice,2,66.7,[100.0, 66.66666666666667, good],good,3.0,138120.0\n", csv.toString());
    }

    @Test
    void dottedMetricsKeepTheirNamesAndPercents() throws Exception {
        final StringBuilder csv = new StringBuilder();
        try (ReportClient client = StandIn.reportClient()) {
            // Two traffic records whose bytes sit under the nested path bytes.lan.out.
            client.performBulkInsert(new BulkRequest("traffic").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                    .add(new IndexRequest().source(Map.of("host", "b", "bytes", Map.of("lan", Map.of("out", 1024)))))
                    .add(new IndexRequest().source(Map.of("host", "a", "bytes", Map.of("lan", Map.of("out", 3072))))));
            // Ordered by host ascending, so a comes before b. Sums show in kilobytes, 3072 → 3.0
            // and 1024 → 1.0, and as percents of the total 4.0, 75.0 and 25.0. The dotted name is
            // kept in both columns.
            client.performSearch(ReportSectionQueryBuilder.newTopBuilder().setIndices("traffic").addGroupBy("host.keyword")
                            .addField("bytes.lan.out").addOrderBy("host.keyword", true).buildSearchRequest(),
                    new ReportTopSearchResponseParser(new CsvTableBuilder(new StringBuilderConsumer(csv))
                            .addField("host.keyword").addField("bytes.lan.out").addField("bytes.lan.out_percent").setNumberOfEntries(10)));
        }
        assertEquals("host.keyword,bytes.lan.out,bytes.lan.out_percent\na,3.0,75.0\nb,1.0,25.0\n", csv.toString());
    }

    @Test
    void heatmapPutsEachRecordUnderItsWeekdayAndHour() throws Exception {
        final StringBuilder csv = new StringBuilder();
        final StringBuilder html = new StringBuilder();
        // Both builders use the same collapse-week style, so CSV and HTML share one layout.
        final HeatmapTableStyle style = HeatmapTableStyle.newBuilder().setCollapseWeek(true).build();
        try (ReportClient client = StandIn.reportClient()) {
            client.performSearch(section(ReportSectionQueryBuilder.newHeatmapBuilder()).addField("hits").buildSearchRequest(),
                    new ReportHeatmapSearchResponseParser(new CsvHeatmapTableBuilder(style, new StringBuilderConsumer(csv)).addField("hits")));
            client.performSearch(section(ReportSectionQueryBuilder.newHeatmapBuilder()).addField("hits").buildSearchRequest(),
                    new ReportHeatmapSearchResponseParser(new HtmlHeatmapTableBuilder(style, new StringBuilderConsumer(html)).addField("hits")));
        }
        // Monday holds the 9:15 and 9:40 records at 9 AM (2) and 14:30 at 2 PM; Tuesday holds
        // 14:05 at 2 PM. The closing row labels every hour from the earliest, 9 AM, to the latest,
        // 2 PM, empty hours included.
        assertEquals("Monday,2,0,0,0,0,1\nTuesday,0,0,0,0,0,1\n-,9 AM,10 AM,11 AM,12 PM,1 PM,2 PM\n", csv.toString());
        assertTrue(html.toString().contains("<div class=\"ttDay\">Monday</div><div class=\"ttTime\">9 AM</div><div class=\"ttVal\">hits: 2</div>"));
        assertTrue(html.toString().contains("<div class=\"ttDay\">Tuesday</div><div class=\"ttTime\">2 PM</div><div class=\"ttVal\">hits: 1</div>"));

        // Each record is a table of its own.
        final StringBuilder twoRecords = new StringBuilder();
        // Fed by hand with no search. Keys are ISO day numbers (1 Monday, 2 Tuesday), then hours,
        // then metric values, each record a mutable HashMap.
        final SearchDataConsumer builder = new HtmlHeatmapTableBuilder(style, new StringBuilderConsumer(twoRecords)).addField("hits");
        builder.start();
        builder.consume(new HashMap<>(Map.of("1", Map.of("9", Map.of("hits", 2L)))));
        builder.consume(new HashMap<>(Map.of("2", Map.of("10", Map.of("hits", 3L)))));
        builder.stop();
        // Counts opening table tags, one per consume call.
        assertEquals(2, twoRecords.toString().split("<table").length - 1);
    }

    @Test
    void rawResponseIsDumpedAsPrettyJson() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ReportClient client = StandIn.reportClient()) {
            // The formatter writes the search response itself, not a table, into out.
            client.performSearch(section(ReportSectionQueryBuilder.newAuditBuilder()).addField("user").buildSearchRequest(),
                    new PrettyJsonSearchResponseFormatter(out));
        }
        final String json = out.toString(StandardCharsets.UTF_8);
        final JsonNode hits = new ObjectMapper().readTree(json).get("hits");
        // The total counts all four records in the date range.
        assertEquals(4, hits.get("total").get("value").asInt());
        assertEquals("alice", hits.get("hits").get(0).get("_source").get("user").asText());
        // The expected line form, a two-space indent and a spaced colon, is what the test takes as
        // pretty printing.
        assertTrue(json.contains("\n  \"hits\" : {"), json);
    }
}
