/*
 * Writes records as CSV: an optional #-prefixed title line, a header row of field labels, then one
 * row per record. Each field's value is looked up by getValue and passed through its formatter, in
 * the order the fields were added.
 */
package com.wc.reporter.metric.client.builders.formatters;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;

import java.util.Map;
import java.util.function.Consumer;

public class CsvTableBuilder extends SearchDataConsumer {
    private static final String DELIMITER = ",";

    public CsvTableBuilder(final Consumer<String> output) {
        super(output);
    }

    @Override
    public void start() {
        StringBuilder buffer = new StringBuilder();

        this.tableTitle.ifPresent((title) -> {
            buffer.append("#").append(title).append("\n");
        });
        this.fields.stream()
                .map(field -> field.getLabel())
                .forEachOrdered((label) -> {
            buffer.append(label).append(DELIMITER);
        });
        int bufferSize = buffer.length();
        if (bufferSize > DELIMITER.length()) {
            buffer.delete(bufferSize - DELIMITER.length(), bufferSize);
        }
        buffer.append("\n");
        this.output.accept(buffer.toString());
    }

    @Override
    public boolean accept(Map<String, Object> data) {
        StringBuilder buffer = new StringBuilder();

        // A field keyed rank shows the 1-based position that consume stored in the record.
        this.fields.stream().forEachOrdered((field) -> {
            buffer.append(field.getFormatter().apply(this.getValue(field.getKey(), data))).append(DELIMITER);
        });
        // Removes the comma after the last cell. With no fields the buffer is empty, so only the
        // newline is written.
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
