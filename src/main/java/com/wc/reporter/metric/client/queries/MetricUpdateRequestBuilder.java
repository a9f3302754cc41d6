/*
 * Wraps an Elasticsearch update-by-query request over the given indices with fixed defaults. It
 * takes the query from a MetricQueryBuilder and the script from an IUpdateScript, and getRequest
 * then hands the request out. Calling a setter again replaces the earlier query or script.
 */
package com.wc.reporter.metric.client.queries;

import com.wc.reporter.metric.client.queries.scripts.IUpdateScript;

import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;

public class MetricUpdateRequestBuilder {
    private final UpdateByQueryRequest request;

    public MetricUpdateRequestBuilder(String... indices)
    {
        this.request = new UpdateByQueryRequest(indices);

        // Set defaults
        this.request.setConflicts("proceed");
        this.request.setSlices(2);
        this.request.setRefresh(true);

        this.request.setBatchSize(100);
        this.request.setTimeout(TimeValue.timeValueMinutes(5));
        this.request.setScroll(TimeValue.timeValueMinutes(4));
    }

    public MetricUpdateRequestBuilder setQuery(MetricQueryBuilder query)
    {
        this.request.setQuery(query.build());

        return this;
    }

    public MetricUpdateRequestBuilder setUpdateScript(IUpdateScript scriptBuilder)
    {
        this.request.setScript(scriptBuilder.getScript());

        return this;
    }

    public UpdateByQueryRequest getRequest() {
        return request;
    }
}
