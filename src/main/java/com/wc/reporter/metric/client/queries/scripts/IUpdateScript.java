/*
 * Contract for objects that supply an Elasticsearch update Script.
 */
package com.wc.reporter.metric.client.queries.scripts;

import org.elasticsearch.script.Script;

public interface IUpdateScript {
    public Script getScript();
}
