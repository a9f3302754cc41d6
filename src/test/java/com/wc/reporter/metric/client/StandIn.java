package com.wc.reporter.metric.client;

import com.wc.reporter.metric.stubs.StandInNode;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.node.Node;

/**
 * Test harness: one Elasticsearch stand-in node for the whole test run, on a free port of
 * 127.0.0.1, and the library's clients pointed at it.
 */
final class StandIn {

    private static Node node;
    private static int port;

    private StandIn() {
    }

    static synchronized int port() {
        if (node == null) {
            try {
                node = StandInNode.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("The Elasticsearch stand-in did not start", e);
            }
            port = StandInNode.httpPort(node);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    node.close();
                } catch (IOException e) {
                    System.err.println("Could not stop the stand-in: " + e);
                }
            }));
        }
        return port;
    }

    static MetricClient metricClient() {
        return MetricClient.newBuilder().addMasterMetric("127.0.0.1", port(), "http").setTimeout(60000).build();
    }

    static NodeClient nodeClient() {
        return NodeClient.newBuilder().addMasterMetric("127.0.0.1", port(), "http").setTimeout(60000).build();
    }

    static ReportClient reportClient() {
        return ReportClient.builder().addMasterMetric("127.0.0.1", port(), "http").setTimeout(60000).build();
    }

    /**
     * Makes what was written to the index visible to searches.
     */
    static void refresh(final String index) throws IOException {
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", port(), "http")).build()) {
            client.performRequest(new Request("POST", "/" + index + "/_refresh"));
        }
    }
}
