package com.wc.reporter.metric.client;

import com.wc.reporter.metric.stubs.StandInNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.node.Node;

/**
 * Test harness: one Elasticsearch stand-in node for the whole test run, on a free port of
 * 127.0.0.1, and the library's clients pointed at it.
 */
final class StandIn {

    /**
     * Null until port() first runs, then set once, so every client in the run talks to the same
     * node.
     */
    private static Node node;
    private static int port;
    private static final String AUDIT_INDEX = "audit-report";
    private static boolean auditWritten;

    private StandIn() {
    }

    /**
     * Synchronized so that tests on parallel threads start a single node. When start fails, node
     * stays null and the next call tries again.
     */
    static synchronized int port() {
        if (node == null) {
            try {
                node = StandInNode.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("The Elasticsearch stand-in did not start", e);
            }
            // start was given 0, so the port actually bound is read back from the running node.
            port = StandInNode.httpPort(node);
            // Closes the node when the JVM exits; a failure to close is only printed.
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

    /**
     * A new client on each call, with a 60-second timeout; the caller closes it.
     */
    static ReportClient reportClient() {
        return ReportClient.builder().addMasterMetric("127.0.0.1", port(), "http").setTimeout(60000).build();
    }

    /**
     * Makes what was written to the index visible to searches.
     */
    static void refresh(final String index) throws IOException {
        perform("POST", "/" + index + "/_refresh");
    }

    /**
     * Sends a request to the node and returns the body of its answer.
     */
    static String perform(final String method, final String path) throws IOException {
        // A low-level client per call, closed at once. performRequest throws a ResponseException
        // when the node answers with an error status, so a body is returned only on success.
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", port(), "http")).build()) {
            return EntityUtils.toString(client.performRequest(new Request(method, path)).getEntity());
        }
    }

    /**
     * The index of audit records that the report tests read, written once with the library's
     * audit template: three records of Monday 2026-03-02 (9:15, 9:40 and 14:30 UTC) and one of
     * Tuesday 14:05. The 9:40 session is still open (timeonline 0).
     */
    static synchronized String auditRecords() throws IOException {
        // The flag is set only after the bulk insert returns, so a failure here leaves the index
        // to be written again on the next call.
        if (!auditWritten) {
            try (ReportClient client = reportClient();
                 InputStream template = StandIn.class.getResourceAsStream("/audit-template.json")) {
                // The template goes in before the bulk insert creates the index, since
                // Elasticsearch applies index templates only when an index is created. A missing
                // resource gives null from getResourceAsStream and fails at readAllBytes.
                client.performTemplateUpdate("audit", new String(template.readAllBytes(), StandardCharsets.UTF_8));
                // IMMEDIATE makes all four records searchable before any report test reads them.
                client.performBulkInsert(new BulkRequest(AUDIT_INDEX).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                        .add(record("2026-03-02T09:15:00Z", "alice", "10.0.0.1", "www.example.com", "news", "good", true, false, 120, 2048))
                        .add(record("2026-03-02T09:40:00Z", "alice", "10.0.0.1", "example.com", "news", "good", false, false, 0, 1024))
                        .add(record("2026-03-02T14:30:00Z", "10.0.0.3", "10.0.0.3", "example.com", "news", "good", true, false, 30, 512))
                        .add(record("2026-03-03T14:05:00Z", "bob", "10.0.0.2", "other.org", "games", "bad", true, true, 60, 4096)));
            }
            auditWritten = true;
        }
        return AUDIT_INDEX;
    }

    static IndexRequest record(final String datetime, final String user, final String ip, final String domain, final String category,
                               final String classification, final boolean visit, final boolean blocked, final long timeonline, final long bytes) {
        // Map.of takes at most ten pairs and all ten are used here, so an eleventh field needs
        // Map.ofEntries. A null argument throws NullPointerException.
        return new IndexRequest().source(Map.of("datetime", datetime, "user", user, "ip", ip, "domain", domain, "category", category,
                "classification", classification, "visit", visit, "blocked", blocked, "timeonline", timeonline, "bytes", bytes));
    }
}
