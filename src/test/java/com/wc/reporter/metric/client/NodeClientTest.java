/*
 * Checks NodeClient by listing the single node, saving its data under two days and reading back
 * the daily used-disk sums and growth for that node. The second save reuses the same data object
 * with a later datetime and 150 fewer available bytes.
 */
package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.models.DailyCumulativeNodesData;
import com.wc.reporter.metric.client.models.MetricNode;
import com.wc.reporter.metric.client.models.MetricNodeData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NodeClientTest {

    @Test
    void nodeStatsAreSavedAndSummedPerDay() throws Exception {
        final String store = "node-store";
        final LocalDateTime day1 = LocalDateTime.of(2026, 6, 1, 9, 0);
        try (NodeClient client = StandIn.nodeClient()) {
            final List<MetricNode> nodes = client.listNodes();
            assertEquals(1, nodes.size());
            final MetricNode node = nodes.get(0);
            assertEquals("stand-in", node.getName());
            // Used disk is the summed filesystem's total bytes less its available bytes.
            final long used = node.getTotal().getTotalBytes() - node.getTotal().getAvailableBytes();
            assertTrue(used > 0 && node.getMemory().getTotalBytes() > 0);

            final MetricNodeData data = new MetricNodeData(node);
            data.setDatetime(day1);
            client.saveNodeInfo(store, data);
            data.setDatetime(day1.plusDays(1));
            // Lowering the available bytes by 150 raises the used disk by 150.
            data.setDiskAvailableBytes(data.getDiskAvailableBytes() - 150);
            client.saveNodeInfo(store, data);
            StandIn.refresh(store);

            // The range spans both saved days, and the last argument limits the sums to this
            // node's id.
            final DailyCumulativeNodesData stats = client.getDailyCummulativeNodesStats(store, day1.minusDays(1), day1.plusDays(2), node.getId());
            // The used disk is total less available, 150 bytes more on the second day.
            assertEquals(List.of(used, used + 150), stats.getNodes().stream().map(DailyCumulativeNodesData.DailyMetricNodesData::getSize)
                    .collect(Collectors.toList()));
            // The first day has no day before it: its growth is NaN, read as 0.
            assertEquals(List.of(0L, 150L), stats.getNodes().stream().map(DailyCumulativeNodesData.DailyMetricNodesData::getGrowth)
                    .collect(Collectors.toList()));
            // The second day, at used + 150, has the larger size.
            assertEquals(LocalDate.of(2026, 6, 2), stats.getPeakDailySize().getDate());
            // Each day keeps the host of the node it was read from.
            assertEquals(node.getHost(), stats.getNodes().get(0).getHost());
        }
    }
}
