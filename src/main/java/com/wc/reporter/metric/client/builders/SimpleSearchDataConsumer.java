/*
 * Writes each record as one line of comma-separated key:value pairs, in the map's iteration order,
 * straight to the output callback. start and finish do nothing and accept always asks for more, so
 * stopping depends only on the entry limit set in the constructor.
 */
package com.wc.reporter.metric.client.builders;

import java.util.Map;
import java.util.function.Consumer;

public class SimpleSearchDataConsumer extends SearchDataConsumer {
    private int counter = 0;

    public SimpleSearchDataConsumer(final Consumer<String> output, int numberOfEntries) {
        super(output);
        this.setNumberOfEntries(numberOfEntries);
    }

    @Override
    public void start() {
        return;
    }

    /**
     * Example: {a=1, b=2} becomes "a:1,b:2" when the map iterates a first.
     */
    public String parse(Map<String, Object> data) {
        StringBuilder buffer = new StringBuilder();

        data.entrySet().stream().forEachOrdered(entry ->
                buffer.append(entry.getKey()).append(":").append(entry.getValue()).append(","));

        // Drops the trailing comma; an empty map gives an empty string.
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }

        return buffer.toString();
    }

    @Override
    public boolean accept(Map<String, Object> data) {
        output.accept(this.parse(data));
        return true;
    }


    @Override
    public void addMessage(String message) {
        output.accept(message);

    }

    @Override
    public void finish() {
        return;
    }
}
