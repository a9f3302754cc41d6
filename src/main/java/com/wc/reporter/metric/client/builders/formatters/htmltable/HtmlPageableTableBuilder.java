/*
 * Renders records as an HTML table that a page-level paginator script pages through. The uniqueId
 * ties the pieces together: it names the title anchor, the table, the loader and the controls div,
 * and it is passed to the paginator call that finish emits. Each table on a page therefore needs a
 * distinct id. start writes the header row, accept adds one escaped row per record, and finish
 * closes the table and adds the controls and script.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable;

import java.util.Map;
import java.util.function.Consumer;

public class HtmlPageableTableBuilder extends HtmlTableBuilder {
    private final int uniqueId;

    public HtmlPageableTableBuilder(final int uniqueId, final IHtmlTableStyle style, final Consumer<String> output) {
        super(style, output);
        this.uniqueId = uniqueId;
    }

    private void appendClassNotation(StringBuilder buffer, String clazz) {
        buffer.append(" class=\"").append(clazz).append("\"");
    }

    /**
     * Replaces the five HTML-special characters with entities and turns null into an empty string.
     * Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public void start() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("\n<div");
        this.tableStyle.getSectionWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");
        if (this.tableTitle.isPresent()) {
            buffer.append("\t<div");
            this.tableStyle.getSectionTitleClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
            buffer.append(">")
                    .append(this.tableTitle.get())
                    .append("<a name=\"t").append(uniqueId).append("Top\"></a>")
                    .append("</div>\n");
        }

        buffer.append("\t<div");
        this.tableStyle.getTableWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");

        // With uniqueId 3 this emits table id t3, matching the anchor t3Top above and the ids
        // t3Controls and loader3 written in finish.
        buffer.append("\t\t<table id=\"t").append(uniqueId).append("\"");
        this.tableStyle.getTableClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");

        buffer.append("\t\t\t<tr");
        this.tableStyle.getHeaderRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");
        this.fields.stream()
                .map(field -> field.getLabel())
                .forEachOrdered((label) -> {
                    buffer.append("\t\t\t\t<th>").append(label).append("</th>\n");
                });
        buffer.append("\t\t\t</tr>\n");
        this.output.accept(buffer.toString());
    }

    @Override
    public boolean accept(Map<String, Object> data) {
        StringBuilder buffer = new StringBuilder();

        // Rows start hidden; the paginator script reveals them
        buffer.append("\t\t\t<tr");
        this.tableStyle.getDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(" style=\"display:none;\">\n");
        this.fields.stream().forEachOrdered((field) -> {
            buffer.append("\t\t\t\t<td");
            // Only the cell whose field key equals the rank key, ignoring case, gets the rank row
            // class.
            this.rankFieldKey.ifPresent(rankKey -> {
                if (field.getKey().equalsIgnoreCase(rankKey)) {
                    this.tableStyle.getRankDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
                }
            });

            // Escaping is applied to the formatter's output, so any markup a formatter returns is
            // shown as text.
            buffer.append(">")
                    .append(escapeHtml(field.getFormatter().apply(this.getValue(field.getKey(), data))));
            buffer.append("</td>\n");
        });
        buffer.append("\t\t\t</tr>\n");
        this.output.accept(buffer.toString());
        return true;
    }


    @Override
    public void finish() {
        // Closes the table and its wrapper, then adds the loader, the controls container and the
        // script call. Last, it closes the section div opened in start.
        StringBuilder buffer = new StringBuilder();

        buffer.append("\t\t</table>\n")
                .append("\t</div>\n");

        buffer.append("\t<div id=\"loader").append(uniqueId).append("\" class=\"sectionLoader\"><div class=\"loader\"></div>Loading records</div>\n");

        buffer.append("\t<div class=\"pgControls\" id=\"t").append(uniqueId).append("Controls\"></div>\n");
        buffer.append("\t<script>paginator({key: ").append(uniqueId).append("});</script>\n");
        buffer.append("</div>\n");

        this.output.accept(buffer.toString());

    }
}
