/*
 * Feeds hand-made records to the CSV and HTML table builders, with no node, to check rules of
 * SearchDataConsumer. The tests cover excluded categories, the entry limit, the empty-report line,
 * dotted field names and HTML escaping. start writes the header, stop ends the output, and consume
 * returns false once the limit is reached.
 */
package com.wc.reporter.metric.client.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.builders.consumers.StringBuilderConsumer;
import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DataTableStyle;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SearchDataConsumerTest {

    private static Map<String, Object> record(final String user, final String category) {
        return new HashMap<>(Map.of("user", user, "category", category));
    }

    @Test
    void excludedCategoriesAreSkippedAndNotCounted() {
        final StringBuilder out = new StringBuilder();
        // The exclusion is given as Games and must match the record's games, so category matching
        // ignores case.
        final SearchDataConsumer table = new CsvTableBuilder(new StringBuilderConsumer(out)).addField("rank").addField("user")
                .addExcludedCategory("Games").setNumberOfEntries(2);
        table.start();
        assertTrue(table.consume(record("alice", "news")));
        assertTrue(table.consume(record("bob", "games")));
        // The second counted record reaches the limit, so reading stops.
        assertFalse(table.consume(record("carol", "news")));
        table.stop();
        // bob is skipped and takes no rank, so carol gets rank 2.
        assertEquals("rank,user\n1,alice\n2,carol\n", out.toString());
    }

    @Test
    void anEmptyReportSaysNoRecordsFound() {
        final StringBuilder out = new StringBuilder();
        final SearchDataConsumer table = new CsvTableBuilder(new StringBuilderConsumer(out)).addField("user").addExcludedCategory("games");
        table.start();
        table.consume(record("bob", "games"));
        table.stop();
        // Only an excluded record arrived, so stop writes the no-records line under the header.
        assertEquals("user\nNo records found.\n", out.toString());
    }

    @Test
    void dottedKeysReadNestedValues() {
        final StringBuilder out = new StringBuilder();
        final SearchDataConsumer table = new CsvTableBuilder(new StringBuilderConsumer(out)).addField("bytes.lan.out").addField("a.b");
        // The map holds both a literal key a.b and a nested a → b, and the literal key wins. No
        // start call here, so no header is written.
        table.consume(new HashMap<>(Map.of("bytes", Map.of("lan", Map.of("out", 5)), "a.b", "literal", "a", Map.of("b", "nested"))));
        assertEquals("5,literal\n", out.toString());
    }

    @Test
    void htmlTableCellsEscapeTheirValues() {
        final StringBuilder out = new StringBuilder();
        new HtmlTableBuilder(new DataTableStyle(), new StringBuilderConsumer(out)).addField("user").consume(record("<b>eve</b> & co", "news"));
        // The characters <, > and & become entities inside the cell.
        assertTrue(out.toString().contains("<td>&lt;b&gt;eve&lt;/b&gt; &amp; co</td>"), out.toString());
    }
}
