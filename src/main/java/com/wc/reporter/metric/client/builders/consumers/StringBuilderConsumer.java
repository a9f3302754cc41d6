/*
 * Output callback that appends each string, with no separator, to a caller-supplied StringBuilder
 * that collects all output.
 */
package com.wc.reporter.metric.client.builders.consumers;

import java.util.function.Consumer;

public class StringBuilderConsumer implements Consumer<String>{
    private final StringBuilder buffer;

    public StringBuilderConsumer(final StringBuilder buffer) {
        this.buffer = buffer;
    }

    @Override
    public void accept(final String s) {
        this.buffer.append(s);
    }
}
