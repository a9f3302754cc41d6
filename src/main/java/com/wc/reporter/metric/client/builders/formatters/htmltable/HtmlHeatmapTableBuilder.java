/*
 * Renders each record as an HTML heatmap table inside nested wrapper divs: one row per weekday,
 * one colored cell per hour with a tooltip, an x-axis row of hour labels, and a five-step legend.
 * start opens the section, the two heatmap wrappers, the first table wrapper and its table. Each
 * accept closes the table it filled, and later records open a fresh one. finish closes the
 * remaining wrappers, so each start needs exactly one finish. Colors and scaling come from
 * HeatmapData, built from the first configured field.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.formatters.htmltable.data.HeatmapData;

import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class HtmlHeatmapTableBuilder extends SearchDataConsumer {
    private final IHtmlHeatmapTableStyle tableStyle;
    /**
     * Set once a record has closed the table that start() opened, so each later record opens its
     * own.
     */
    private boolean tableClosed = false;

    public HtmlHeatmapTableBuilder(final IHtmlHeatmapTableStyle style,
                                   final Consumer<String> output) {
        super(output);
        this.tableStyle = style;
        // Defaults the title to a non-breaking space so the title div is rendered.
        // setTableTitle(null) removes it.
        this.tableTitle = Optional.of("&nbsp;");
    }

    private void appendClassNotation(StringBuilder buffer, String clazz) {
        buffer.append(" class=\"").append(clazz).append("\"");
    }

    @Override
    public void start() {
        // Leaves a table, a tbody and four divs open: section, hmrwrapper, hmwrapper and table
        // wrapper. The table, tbody and table wrapper are closed by accept or addMessage, and the
        // rest by finish.
        StringBuilder buffer = new StringBuilder();
        buffer.append("\n<div");
        this.tableStyle.getSectionWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");
        if (this.tableTitle.isPresent()) {
            buffer.append("\t<div");
            this.tableStyle.getSectionTitleClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
            buffer.append(">").append(this.tableTitle.get()).append("</div>\n");
        }

        buffer.append("\n\t<div class=\"hmrwrapper\">\n")
                .append("\t<div class=\"hmwrapper\">\n");

        buffer.append("\t<div");
        this.tableStyle.getTableWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");
        buffer.append("\t\t<table");
        this.tableStyle.getTableClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");
        buffer.append("\t\t\t<tbody>\n");

        this.output.accept(buffer.toString());
    }


    @Override
    public boolean accept(final Map<String, Object> data) {
        StringBuilder buffer = new StringBuilder();
        // The first record reuses the table opened by start. Every later record opens its own
        // wrapper div, table and tbody here, matching the close at the end of this method.
        if (this.tableClosed) {
            buffer.append("\t<div");
            this.tableStyle.getTableWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
            buffer.append(">\n\t\t<table");
            this.tableStyle.getTableClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
            buffer.append(">\n\t\t\t<tbody>\n");
        }
        this.tableClosed = true;
        // Only the first field is read. Its key selects the heatmap data, and its label and
        // formatter appear in each tooltip and legend entry.
        TableField field = fields.get(0);
        HeatmapData hmData = HeatmapData.parseData(field.getKey(), data);

        // For each weekday
        Arrays.stream(DayOfWeek.values()).sequential()
                .filter(
                e -> !tableStyle.isCollapseWeek() || hmData.includeDayOfWeek(Integer.toString(e.getValue()))
                )
                .filter(e -> !tableStyle.isDisableWeekend() || (e != DayOfWeek.SATURDAY && e != DayOfWeek.SUNDAY))
                .forEachOrdered(e -> {
                    String weekDay = e.getDisplayName(tableStyle.getWeekDayFormatStyle(), tableStyle.getLocale());
                    buffer.append("\t\t\t<tr");
                    this.tableStyle.getDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
                    buffer.append(">\n");

                    buffer.append("\t\t\t\t<td class=\"hmYCell\">\n");
                    buffer.append("\t\t\t\t\t<div class=\"hmYCellContent\">").append(weekDay).append("</div>\n");
                    buffer.append("\t\t\t\t</td>\n");

                    // For each hour in the data's range
                    DateTimeFormatter hourPattern = DateTimeFormatter.ofPattern("H");
                    final Map<Integer, Number> hourlyValues = hmData.getDayOfWeek(Integer.toString(e.getValue()));
                    IntStream.rangeClosed(hmData.getMinHour(), hmData.getMaxHour())
                            .filter(f -> !tableStyle.isCollapseHour() || hmData.includeHourOfDay(f))
                            .forEachOrdered(hourOfDay -> {
                                Number hourValue = hourlyValues.getOrDefault(hourOfDay,0);
                                buffer.append("\t\t\t\t<td class=\"hmDataCell\"");
                                // HeatmapData picks the cell color from the style's palette and
                                // the hour's value. Hours absent for this day use 0.
                                buffer.append(" style=\"background-color:").append(hmData.getColorShade(tableStyle.getColors(), hourValue));
                                buffer.append("\">\n");

                                buffer.append("\t\t\t\t\t\t<div class=\"hmDataTT\"><div class=\"hmDataCellDiv\">");
                                buffer.append("<div class=\"ttDay\">").append(weekDay).append("</div>");
                                // The tooltip repeats the day, the hour as rendered by the style's
                                // formatter, and the label with the formatted value.
                                buffer.append("<div class=\"ttTime\">").append(tableStyle.getHourFormatter().format(hourPattern.parse(Integer.toString(hourOfDay)))).append("</div>");
                                buffer.append("<div class=\"ttVal\">").append(field.getLabel()).append(": ").append(field.getFormatter().apply(hourValue));
                                buffer.append("</div>");
                                buffer.append("</div></div>\n");
                                buffer.append("\t\t\t\t</td>\n");
                            });
                    buffer.append("\t\t\t</tr>\n");
                });

        // X-Axis
        buffer.append("\t\t\t<tr");
        this.tableStyle.getDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");

        buffer.append("\t\t\t\t<td class=\"hmYCell\">\n");
        buffer.append("\t\t\t\t\t<div class=\"hmYCellContent\">&nbsp;</div>\n");
        buffer.append("\t\t\t\t</td>\n");

        // For each hour in the data's range
        DateTimeFormatter hourPattern = DateTimeFormatter.ofPattern("H");
        // The x-axis uses the same hour range and filter as the data rows, so each label sits
        // under its column.
        IntStream.rangeClosed(hmData.getMinHour(), hmData.getMaxHour())
                .filter(f -> !tableStyle.isCollapseHour() || hmData.includeHourOfDay(f))
                .forEachOrdered(hourOfDay -> {
                    buffer.append("\t\t\t\t<td class=\"hmXAxisCell\">\n");

                    buffer.append("\t\t\t\t\t<div class=\"hmXAxisWrapper\">\n");
                    buffer.append("\t\t\t\t\t<div class=\"hmXAxisText\">").append(tableStyle.getHourFormatter().format(hourPattern.parse(Integer.toString(hourOfDay)))).append("</div>\n");
                    buffer.append("\t\t\t\t\t\t</div>\n");
                    buffer.append("\t\t\t\t</td>\n");
                });
        buffer.append("\t\t\t</tr>\n");
        // Closes the tbody, the table and the table wrapper div, whether start or this call opened
        // them.
        buffer.append("\t\t\t</tbody>\n")
                .append("\t\t</table>\n")
                .append("\t</div>");

        // The legend is skipped when the maximum is not positive. Otherwise it shows five equal
        // steps up to the maximum: with a maximum of 100 the entries are 20, 40, 60, 80 and 100,
        // each colored like a cell of that value.
        if (hmData.getMax() > 0) {

            buffer.append("\t<div class=\"hmLegend\">\n");
            int legendEntries = 5;

            IntStream.range(1, legendEntries + 1).forEachOrdered(e -> {
                final double value = hmData.getMax() * e / legendEntries;

                buffer.append("\t\t<div class=\"hmLegendItem\"><div class=\"hmLegendDot\" style=\"background-color:");
                buffer.append(hmData.getColorShade(tableStyle.getColors(), value));
                buffer.append("\"></div>");
                // The formatter receives the step truncated to a long, so fractional steps lose
                // their decimals.
                buffer.append(field.getFormatter().apply(new Double(value).longValue()));
                buffer.append("</div>\n");
            });
            buffer.append("\t</div>\n");
        }


        this.output.accept(buffer.toString());
        return true;
    }


    @Override
    public void addMessage(String message) {
        // Writes the message as one full-width row, then closes the tbody, table and wrapper div
        // the same way accept does. stop sends a message only when no record was kept, so on that
        // path this closes the table that start opened.
        StringBuilder buffer = new StringBuilder();
        buffer.append("\t\t\t<tr");
        this.tableStyle.getDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">\n");
        buffer.append("\t\t\t\t<td colspan=\"")
                .append(25)
                .append("\"");
        this.tableStyle.getMessageRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
        buffer.append(">")
                .append(message)
                .append("</td>\n")
                .append("\t\t\t</tr>\n")
                .append("\t\t\t</tbody>\n")
                .append("\t\t</table>\n")
                .append("\t</div>");

        this.output.accept(buffer.toString());
    }

    @Override
    public void finish() {
        // Closes hmwrapper, hmrwrapper and the section div opened in start.
        this.output.accept("\n\t</div>\n\t</div>\n\n</div>");
    }
}
