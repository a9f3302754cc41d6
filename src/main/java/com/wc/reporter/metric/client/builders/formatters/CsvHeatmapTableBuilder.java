/*
 * Renders each record as a comma-separated heatmap grid: one row per weekday with one value per
 * hour, then a footer row of hour labels. The data comes from HeatmapData built from the first
 * configured field. The table style decides which days and hours appear and how day names and
 * hours are formatted.
 */
package com.wc.reporter.metric.client.builders.formatters;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.formatters.htmltable.IHtmlHeatmapTableStyle;
import com.wc.reporter.metric.client.builders.formatters.htmltable.data.HeatmapData;

import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class CsvHeatmapTableBuilder extends SearchDataConsumer {
    private static final String DELIMITER = ",";
    protected final IHtmlHeatmapTableStyle tableStyle;

    public CsvHeatmapTableBuilder( final IHtmlHeatmapTableStyle tableStyle,
                                   final Consumer<String> output) {
        super(output);
        this.tableStyle = tableStyle;
    }

    @Override
    public void start() {
        // Writes the title as a #-prefixed line. Without a title, an empty string is still passed
        // to the output.
        StringBuilder buffer = new StringBuilder();

        this.tableTitle.ifPresent((title) -> {
            buffer.append("#").append(title).append("\n");
        });

        this.output.accept(buffer.toString());
    }

    @Override
    public boolean accept(Map<String, Object> data) {
        StringBuilder buffer = new StringBuilder();
        // Only the first field is used, so at least one field must be added before records arrive.
        // Its formatter renders every cell.
        TableField field = fields.get(0);
        HeatmapData hmData = HeatmapData.parseData(field.getKey(), data);


        // For each weekday
        Arrays.stream(DayOfWeek.values()).sequential()
                .filter(e -> !tableStyle.isCollapseWeek() || hmData.includeDayOfWeek(Integer.toString(e.getValue())))
                .filter(e -> !tableStyle.isDisableWeekend() || (e != DayOfWeek.SATURDAY && e != DayOfWeek.SUNDAY))
                .forEachOrdered(e -> {
                    // Days run Monday to Sunday in DayOfWeek order. collapseWeek keeps only days
                    // present in the data, and disableWeekend drops Saturday and Sunday.
                    String weekDay = e.getDisplayName(tableStyle.getWeekDayFormatStyle(), tableStyle.getLocale());
                    buffer.append(weekDay).append(DELIMITER);

                    // For each hour in the data's range
                    // Day keys are ISO numbers as strings, Monday "1" through Sunday "7".
                    Map<Integer, Number> hourlyValues = hmData.getDayOfWeek(Integer.toString(e.getValue()));

                    // Hours span the data's minimum to maximum, inclusive. With collapseHour, only
                    // hours present in the data remain. An hour missing for this day is printed as
                    // 0 through the formatter.
                    IntStream.rangeClosed(hmData.getMinHour(), hmData.getMaxHour())
                            .filter(f -> !tableStyle.isCollapseHour() || hmData.includeHourOfDay(f))
                            .forEachOrdered(hourOfDay -> {
                                final Number hourValue = hourlyValues.getOrDefault(hourOfDay,0);
                                buffer.append(field.getFormatter().apply(hourValue)).append(DELIMITER);
                            });

                    // Removes the comma after the last cell of this row.
                    int bufferSize = buffer.length();
                    if (bufferSize > DELIMITER.length()) {
                        buffer.delete(bufferSize - DELIMITER.length(), bufferSize);
                    }
                    buffer.append("\n");
                });


        // Footer row: a dash under the day-name column, then one label per kept hour. It uses the
        // same hour filter as the data rows, so the columns line up.
        buffer.append("-").append(DELIMITER);
        // For each hour in the data's range
        DateTimeFormatter hourPattern = DateTimeFormatter.ofPattern("H");
        IntStream.rangeClosed(hmData.getMinHour(), hmData.getMaxHour())
                .filter(f -> !tableStyle.isCollapseHour() || hmData.includeHourOfDay(f))
                .forEachOrdered(hourOfDay -> {
                    // The hour number is parsed with pattern H into a temporal value that the
                    // style's hour formatter can render.
                    buffer.append(tableStyle.getHourFormatter().format(hourPattern.parse(Integer.toString(hourOfDay)))).append(DELIMITER);
                });

        int bufferSize = buffer.length();
        if (bufferSize > DELIMITER.length()) {
            buffer.delete(bufferSize - DELIMITER.length(), bufferSize);
        }
        buffer.append("\n");

        this.output.accept(buffer.toString());
        return true;
    }


    @Override
    public void addMessage(String message) {
        this.output.accept(message + "\n");

    }

    @Override
    public void finish() {
        return;
    }
}
