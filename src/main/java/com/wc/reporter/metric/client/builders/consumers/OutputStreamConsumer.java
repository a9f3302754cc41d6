/*
 * Output callback that prints each string as its own line on standard output.
 */
package com.wc.reporter.metric.client.builders.consumers;

import java.util.function.Consumer;

public class OutputStreamConsumer implements Consumer<String>{
    @Override
    public void accept(final String s) {
        System.out.println(s);
    }
}
