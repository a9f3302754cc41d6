/*
 * Runs the report, metric and node clients against the shared node from StandIn. The tests cover
 * failover past a closed port; indexing, scripted and by-query updates, counts and deletes;
 * cancelling an async update-by-query; and when a template or ingest pipeline is rewritten.
 * Monitor turns the listener callbacks of an async update into a CompletableFuture, which the test
 * thread waits on with a timeout. Each test opens its clients in try-with-resources and writes to
 * an index or template name of its own.
 */
package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.models.MetricTemplate;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;
import com.wc.reporter.metric.client.queries.MetricUpdateRequestBuilder;
import com.wc.reporter.metric.client.queries.scripts.PainlessInlineUpdateScript;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.junit.jupiter.api.Test;

class ReportClientTest {

    /**
     * Hands the async result to a future.
     */
    private static final class Monitor extends CancellableActionInterface<BulkByScrollResponse> {
        /**
         * Completed by whichever callback the client calls. Tests read it with a timed get, so a
         * callback that never comes fails the test instead of hanging it.
         */
        private final CompletableFuture<BulkByScrollResponse> result = new CompletableFuture<>();

        @Override
        public void onResponse(final BulkByScrollResponse response) {
            result.complete(response);
        }

        @Override
        public void onFailure(final Exception e) {
            // A CancellationException passed here makes the future count as cancelled, and get
            // throws it as is. Any other exception reaches get wrapped in an ExecutionException.
            result.completeExceptionally(e);
        }
    }

    /**
     * Builds the query with MetricQueryBuilder.build and returns only the hit count of
     * performCount.
     */
    private static long count(final ReportClient client, final String index, final MetricQueryBuilder query) throws Exception {
        return client.performCount(new CountRequest(index).query(query.build())).getCount();
    }

    @Test
    void clientsSkipAHostThatIsDown() throws Exception {
        // Binding port 0 takes a free port from the system. Closing the socket at once leaves that
        // port with no listener, so the first host listed for each client refuses connections.
        final int downPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        try (MetricClient metric = MetricClient.newBuilder().addMasterMetric("127.0.0.1", downPort, "http")
                .addMasterMetric("127.0.0.1", StandIn.port(), "http").setConnectTimeout(2000).setTimeout(60000).build();
             NodeClient node = NodeClient.newBuilder().addMasterMetric("127.0.0.1", downPort, "http")
                     .addMasterMetric("127.0.0.1", StandIn.port(), "http").setTimeout(60000).build();
             ReportClient report = ReportClient.builder().addMasterMetric("127.0.0.1", downPort, "http")
                     .addMasterMetric("127.0.0.1", StandIn.port(), "http").setConnectTimeout(2000).setTimeout(60000).build()) {
            // Each call runs twice, so it must succeed again after the client has already met the
            // closed port once.
            for (int i = 0; i < 2; i++) {
                assertNotNull(metric.listIndices());
                assertEquals("stand-in", node.listNodes().get(0).getName());
                // A count over every index ("*") can't know what other tests left behind, so only
                // a non-negative result is required.
                assertTrue(count(report, "*", new MetricQueryBuilder()) >= 0);
            }
        }
    }

    @Test
    void auditRecordsAreIndexedUpdatedCountedAndDeleted() throws Exception {
        final String index = "audit-upkeep";
        try (ReportClient client = StandIn.reportClient()) {
            client.performIndex(new IndexRequest(index).id("1").source(Map.of("user", "alice", "category", "news")));
            client.performBulkInsert(new BulkRequest(index).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                    .add(new IndexRequest().source(Map.of("user", "bob", "category", "news")))
                    .add(new IndexRequest().source(Map.of("user", "bob", "category", "games"))));

            // The script sets category of document 1 to reviewed. IMMEDIATE makes the change
            // visible to the count that follows.
            client.performUpdate(new UpdateRequest(index, "1").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                    .script(PainlessInlineUpdateScript.newBuilder().updateField("category", "reviewed").build().getScript()));
            // Only alice's record is reviewed; the two bob records keep news and games.
            assertEquals(1, count(client, index, new MetricQueryBuilder().addCategoriesFilter(List.of("reviewed"), true)));

            final Monitor monitor = new Monitor();
            // Update-by-query over the two bob records: category becomes blocked and a new field
            // level is set to 2, with the outcome delivered to monitor.
            client.performAsyncUpdate(new MetricUpdateRequestBuilder(index)
                    .setQuery(new MetricQueryBuilder().addUserFilter(true, "bob"))
                    .setUpdateScript(PainlessInlineUpdateScript.newBuilder().updateField("category", "blocked").updateField("level", 2).build())
                    .getRequest(), monitor);
            // Waits up to 60 seconds for the response; getUpdated counts both bob records.
            assertEquals(2, monitor.result.get(60, TimeUnit.SECONDS).getUpdated());
            // Both bob records now carry level 2, and no refresh call comes between the update and
            // this count.
            assertEquals(2, client.performCount(new CountRequest(index).query(QueryBuilders.termQuery("level", 2))).getCount());

            final DeleteByQueryRequest delete = new DeleteByQueryRequest(index).setQuery(QueryBuilders.termQuery("user.keyword", "bob"));
            // Without setRefresh, the deleted records could still be counted by the search right
            // after.
            delete.setRefresh(true);
            assertEquals(2, client.performDelete(delete).getDeleted());
            // Of the three records, only alice's document 1 remains.
            assertEquals(1, count(client, index, new MetricQueryBuilder()));
            // A count without a query is logged too.
            Configurator.setLevel(ReportClient.class.getName(), Level.WARN);
            try {
                assertEquals(1, client.performCount(new CountRequest(index)).getCount());
            } finally {
                // Set back to ERROR whatever the assertion does, so later tests log ReportClient
                // at ERROR again.
                Configurator.setLevel(ReportClient.class.getName(), Level.ERROR);
            }
        }
    }

    @Test
    void asyncUpdateCanBeCancelled() throws Exception {
        final String index = "audit-cancel";
        try (ReportClient client = StandIn.reportClient()) {
            client.performBulkInsert(new BulkRequest(index).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                    .add(new IndexRequest().source(Map.of("user", "a"))).add(new IndexRequest().source(Map.of("user", "b")))
                    .add(new IndexRequest().source(Map.of("user", "c"))));
            // One document a second keeps the update running while it is cancelled.
            final UpdateByQueryRequest slow = new MetricUpdateRequestBuilder(index)
                    .setUpdateScript(PainlessInlineUpdateScript.newBuilder().updateField("user", "x").build()).getRequest();
            // Batch size 1 together with one request a second makes each of the three documents
            // its own throttled batch.
            slow.setBatchSize(1);
            slow.setRequestsPerSecond(1);
            final Monitor monitor = new Monitor();
            client.performAsyncUpdate(slow, monitor);
            // The test requires cancel to end the future with a CancellationException within 30
            // seconds, not with a completed response.
            monitor.cancel();
            assertThrows(CancellationException.class, () -> monitor.result.get(30, TimeUnit.SECONDS));
        }
    }

    private static MetricTemplate template(final MetricClient client, final String name) throws Exception {
        // Looks the template up by exact name among all templates. orElseThrow throws
        // NoSuchElementException when none has that name.
        return client.listTemplates().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void templateAndPipelineAreWrittenOnlyWhenVersionOrDescriptionDiffers() throws Exception {
        try (ReportClient client = StandIn.reportClient(); MetricClient metric = StandIn.metricClient()) {
            // Version 1 is stored with the pattern setup-a*.
            client.performTemplateUpdate("setup", "{\"index_patterns\":[\"setup-a*\"],\"version\":1}");
            // Same version with another pattern: the assertion below requires the stored template
            // to stay as it was.
            client.performTemplateUpdate("setup", "{\"index_patterns\":[\"setup-b*\"],\"version\":1}");
            assertEquals(List.of("setup-a*"), template(metric, "setup").getIndexPatterns());
            // A higher version replaces the template, and getVersion gives it back as the string
            // "2".
            client.performTemplateUpdate("setup", "{\"index_patterns\":[\"setup-c*\"],\"version\":2}");
            assertEquals(List.of("setup-c*"), template(metric, "setup").getIndexPatterns());
            assertEquals("2", template(metric, "setup").getVersion());

            client.performPipelineUpdate("setup", "{\"description\":\"first\",\"processors\":[]}");
            // Same description with a version added: the raw GET below must show no version, so a
            // new version alone does not rewrite a pipeline whose description matches.
            client.performPipelineUpdate("setup", "{\"description\":\"first\",\"version\":7,\"processors\":[]}");
            // Reads the pipeline straight from the node's REST API, not through the library
            // clients.
            assertFalse(StandIn.perform("GET", "/_ingest/pipeline/setup").contains("\"version\""));
            // A new description rewrites the pipeline, and its version 8 is stored with it.
            client.performPipelineUpdate("setup", "{\"description\":\"second\",\"version\":8,\"processors\":[]}");
            final String pipeline = StandIn.perform("GET", "/_ingest/pipeline/setup");
            assertTrue(pipeline.contains("\"description\":\"second\"") && pipeline.contains("\"version\":8"), pipeline);
        }
    }
}
