/*
 * Callback for arrays of search hits, bracketed by start and stop calls.
 */
package com.wc.reporter.metric.client.parsers;

import org.elasticsearch.search.SearchHit;

public interface IAuditSearchResponseParser {
    void start();

    boolean accept(SearchHit[] response);

    void stop();
}
