/*
 * Passes raw search hits to an optional consumer, one map per hit, and forwards start and stop to
 * that consumer. Before consume is called, each hit's source map is merged with its fetched
 * fields.
 */
package com.wc.reporter.metric.client.parsers;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;

import java.util.Map;
import java.util.Optional;

import org.elasticsearch.search.SearchHit;

public class ReportAuditSearchResponseParser implements IAuditSearchResponseParser {

    private Optional<SearchDataConsumer> consumer;

    public ReportAuditSearchResponseParser() {
        consumer = Optional.empty();
    }

    public ReportAuditSearchResponseParser(SearchDataConsumer consumer) {
        this.consumer = Optional.ofNullable(consumer);
    }

    @Override
    public void start() {
        // initialize the consumer
        consumer.ifPresent(cons -> cons.start());
    }

    @Override
    public boolean accept(SearchHit[] hits) {
        // Returns false when there is no consumer, or when consume returns false, which stops at
        // that hit. An empty array returns true.
        if (consumer.isPresent()) {
            for (SearchHit hit : hits) {
                Map<String, Object> result = hit.getSourceAsMap();
                hit.getFields().entrySet().stream().forEachOrdered(e -> {
                    // A field overwrites a source key of the same name, and only the field's first
                    // value is kept.
                    result.put(e.getKey(), e.getValue().getValue());
                });
                if (!consumer.get().consume(result)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // deinitialize the consumer
        consumer.ifPresent(cons -> cons.stop());
    }
}
