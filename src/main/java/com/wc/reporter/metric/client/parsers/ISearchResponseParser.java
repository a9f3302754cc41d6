/*
 * Marks a Consumer of whole search responses as a response parser.
 */
package com.wc.reporter.metric.client.parsers;

import java.util.function.Consumer;

import org.elasticsearch.action.search.SearchResponse;

public interface ISearchResponseParser extends Consumer<SearchResponse> {

}
