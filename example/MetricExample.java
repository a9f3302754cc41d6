import com.wc.reporter.metric.client.MetricClient;
import com.wc.reporter.metric.client.NodeClient;
import com.wc.reporter.metric.client.models.MetricIndex;
import com.wc.reporter.metric.client.models.MetricNode;
import com.wc.reporter.metric.client.models.MetricNodeData;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Example: takes today's snapshot of a cluster's nodes and indices, saves it into two store
 * indices and prints what is saved for today and the growth of each index. The arguments are the
 * host and the port, 127.0.0.1 and 9200 if none are given.
 */
public class MetricExample {

    public static void main(final String[] args) throws Exception {
        final String host = args.length > 0 ? args[0] : "127.0.0.1";
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
        // Midnight of today, so the saved snapshots are read for the whole day and the growth
        // range runs to the next midnight.
        final LocalDateTime today = LocalDate.now().atStartOfDay();

        // Both clients are closed when the block ends, also when a call throws.
        try (NodeClient nodes = NodeClient.newBuilder().addMasterMetric(host, port, "http").build();
             MetricClient metrics = MetricClient.newBuilder().addMasterMetric(host, port, "http").build()) {
            for (final MetricNode node : nodes.listNodes()) {
                nodes.saveNodeInfo("metric-node-store", new MetricNodeData(node));
            }
            for (final MetricIndex index : metrics.listIndices()) {
                metrics.saveIndexInfo("metric-index-store", index);
            }
            // Elasticsearch makes new documents searchable within a second.
            Thread.sleep(2000);

            System.out.println("Saved today:");
            metrics.getSavedIndexInfo("metric-index-store", today).forEach(System.out::println);
            System.out.println("Daily growth:");
            // The stop is the next midnight, so the range holds today only.
            metrics.getDailyIndicesStats("metric-index-store", today, today.plusDays(1)).forEach(System.out::println);
        }
    }
}
