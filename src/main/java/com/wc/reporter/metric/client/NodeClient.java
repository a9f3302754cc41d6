/*
 * Collects node statistics from an Elasticsearch cluster, stores them as documents and reports
 * daily disk usage per node from those stored documents. A NodeClientBuilder gathers host
 * addresses and a socket timeout, then wraps them in one RestHighLevelClient that every method
 * shares until close() is called. listNodes() reads the raw /_nodes/stats JSON through the
 * low-level client and maps each node into a MetricNode. saveNodeInfo() writes one MetricNodeData
 * as JSON, creating the index on first use. getDailyCummulativeNodesStats() runs a single
 * aggregation search over stored documents and turns its buckets into a DailyCumulativeNodesData.
 */
package com.wc.reporter.metric.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.wc.reporter.metric.client.models.DailyCumulativeNodesData;
import com.wc.reporter.metric.client.models.MetricNode;
import com.wc.reporter.metric.client.models.MetricNodeData;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.PipelineAggregatorBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.aggregations.pipeline.BucketHelpers;
import org.elasticsearch.search.aggregations.pipeline.MovFnPipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.ParsedBucketMetricValue;
import org.elasticsearch.search.aggregations.pipeline.ParsedSimpleValue;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;

/**
 * Owns the high-level client for its whole life, so callers should close it, for example with
 * try-with-resources, once they are done.
 */
public class NodeClient implements Closeable {

    private static final Level LEVEL_MED = Level.INFO;
    /**
     * Request, response and index-creation messages below are logged at this level, WARN, so they
     * still appear when INFO output is switched off.
     */
    private static final Level LEVEL_MIN = Level.WARN;
    private final RestHighLevelClient client;
    private final Logger logger = LogManager.getContext(false).getLogger(NodeClient.class);

    /**
     * Internal constructor
     *
     * @param client Build option
     */
    private NodeClient(final RestClientBuilder client) {
        // The high-level client builds its low-level RestClient from this builder here, and that
        // is when the builder's timeout callback runs.
        this.client = new RestHighLevelClient(client);
    }

    /**
     * @throws IOException on connection closed or any errors
     */
    @Override
    public void close() throws IOException {
        // Releases the HTTP connections held by both the high-level client and its low-level
        // client.
        this.client.close();
    }
    
    /**
     * Returns one MetricNode per node in the stats response, or an empty list when there is
     * nothing to map; a node missing any expected section or field fails with an exception from
     * the casts or lookups below.
     */
    public List<MetricNode> listNodes() throws IOException {
        RestClient lowClient = client.getLowLevelClient();
        // format=json asks for a JSON body, which Jackson maps below.
        Response lresponse = lowClient.performRequest(new Request("GET","/_nodes/stats?format=json"));
        if (lresponse == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN,"ERROR: No response from /_nodes/stats");
            }
            return new ArrayList<>();
        }

        // When the target is an untyped map, Jackson builds nested JSON objects as LinkedHashMap
        // and arrays as ArrayList; the casts below rely on this.
        ObjectMapper mapper = new ObjectMapper();
        String rawBody = EntityUtils.toString(lresponse.getEntity());
        TypeReference<LinkedHashMap<String, Object>> typeRef 
            = new TypeReference<LinkedHashMap<String, Object>>() {};
        LinkedHashMap<String, Object> nodeStats = mapper.readValue(rawBody, typeRef);
        if (nodeStats == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN,"ERROR: No templates found! "+rawBody);
            }
            return new ArrayList<>();
        }
        // Taken once, so every MetricNode from this call carries the same capture time.
        LocalDateTime now = LocalDateTime.now();
        // The nodes object is keyed by node id, so each entry's key becomes the MetricNode id, and
        // LinkedHashMap keeps the nodes in response order.
        return ((LinkedHashMap<String, LinkedHashMap<String, Object>>)nodeStats.get("nodes")).entrySet()
                        .stream()
                        .map(node -> {
                            LinkedHashMap<String, Object> nodeInfo = node.getValue();
                            MetricNode metricNode = new MetricNode();
                            metricNode.setDatetime(now);
                            metricNode.setId(node.getKey());
                            metricNode.setHost(nodeInfo.get("host").toString());
                            metricNode.setName(nodeInfo.get("name").toString());
                            LinkedHashMap<String, Object> os = (LinkedHashMap<String, Object>)nodeInfo.get("os");
                            MetricNode.NodeMem nodeMem = new MetricNode.NodeMem();
                            // Epoch-millisecond timestamps exceed the int range, so Jackson
                            // produces Long and this direct cast holds.
                            nodeMem.setTimestamp((Long)os.get("timestamp"));
                            // Reading the counters as Number accepts Integer, Long or Double alike
                            // before each is converted to the type its setter needs.
                            LinkedHashMap<String, Number> mems = (LinkedHashMap<String, Number>)os.get("mem");
                            nodeMem.setTotalBytes(mems.get("total_in_bytes").longValue());
                            nodeMem.setFreeBytes(mems.get("free_in_bytes").longValue());
                            nodeMem.setUsedBytes(mems.get("used_in_bytes").longValue());
                            nodeMem.setFreePercent(mems.get("free_percent").doubleValue());
                            nodeMem.setUsedPercent(mems.get("used_percent").doubleValue());
                            metricNode.setMemory(nodeMem);
                            LinkedHashMap<String, Object> fs = (LinkedHashMap<String, Object>)nodeInfo.get("fs");
                            MetricNode.NodeFs totalFs = new MetricNode.NodeFs();
                            // The node-wide fs.total figures are stored under the fixed path name
                            // Total, separate from the per-path entries added below.
                            totalFs.setPath("Total");
                            totalFs.setTimestamp((Long)fs.get("timestamp"));
                            LinkedHashMap<String, Number> tfs = (LinkedHashMap<String, Number>)fs.get("total");
                            totalFs.setTotalBytes(tfs.get("total_in_bytes").longValue());
                            totalFs.setFreeBytes(tfs.get("free_in_bytes").longValue());
                            totalFs.setAvailableBytes(tfs.get("available_in_bytes").longValue());
                            metricNode.setTotal(totalFs);
                            // Adds one NodeFs per data path, each stamped with the timestamp of
                            // the enclosing fs section.
                            ArrayList<LinkedHashMap<String, Object>> dfs = (ArrayList<LinkedHashMap<String, Object>>)fs.get("data");                            
                            dfs.forEach( dinfo -> {
                                MetricNode.NodeFs dataFs = new MetricNode.NodeFs();
                                dataFs.setPath(dinfo.get("path").toString());
                                dataFs.setTimestamp((Long)fs.get("timestamp"));
                                // Jackson reads byte counts below 2 GiB, such as a nearly full
                                // disk's free bytes, as Integer, so they are read as Number.
                                dataFs.setTotalBytes(((Number)dinfo.get("total_in_bytes")).longValue());
                                dataFs.setFreeBytes(((Number)dinfo.get("free_in_bytes")).longValue());
                                dataFs.setAvailableBytes(((Number)dinfo.get("available_in_bytes")).longValue());
                                metricNode.addDriveData(dataFs);
                            });

                            return metricNode;
                        })
                        .collect(Collectors.toList());
    }
    
    /**
     * Save Node Info to Index destination
     *
     * @param storeIndex
     * @param node
     * @return
     * @throws IOException 
     */
    public IndexResponse saveNodeInfo(final String storeIndex, MetricNodeData node) throws IOException {
        // When the index is missing it is created with one shard and no replicas, so a single-node
        // cluster has no unassigned replica copies for it.
        if (!client.indices().exists(new GetIndexRequest(storeIndex),RequestOptions.DEFAULT)) {
            CreateIndexRequest createIndexRequest = new CreateIndexRequest(storeIndex);
            
            createIndexRequest.settings(Settings.builder().put("index.number_of_shards", 1)
                .put("index.number_of_replicas", 0)
                .build());
            
            CreateIndexResponse createIndexResponse = client.indices().create(createIndexRequest, RequestOptions.DEFAULT);
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN,"Create Index Response: "+createIndexResponse.index()+": "+createIndexResponse.isAcknowledged());
            }
        }

        // A new mapper is built for each call; JavaTimeModule lets java.time values in the
        // document be written as JSON.
        ObjectMapper mapper = new ObjectMapper();
        // Configure the ObjectMapper with the required modules here
        mapper.registerModule(new JavaTimeModule());
        // No document id is given, so Elasticsearch assigns one and each call adds a new document
        // instead of replacing an earlier one.
        final IndexRequest request = new IndexRequest(storeIndex)
            .source(mapper.writeValueAsString(node),XContentType.JSON);

        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN,"Save Index request: " + request.toString());
        }

        // Runs synchronously; a failed indexing request surfaces as an exception rather than as a
        // returned response.
        return client.index(request, RequestOptions.DEFAULT);
    }
    

    /**
     * Returns null when no stored document for nodeId falls in the half-open range [startDatetime,
     * stopDatetime); otherwise returns one DailyMetricNodesData per calendar day plus averages and
     * peaks for the whole range.
     */
    public DailyCumulativeNodesData getDailyCummulativeNodesStats(final String storeIndex, 
        LocalDateTime startDatetime, LocalDateTime stopDatetime, String nodeId) throws IOException {

        SearchRequest request = new SearchRequest(storeIndex);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Size 0 returns no hits and only the aggregations, which are all this method reads.
        searchSourceBuilder.size(0);

        // Daily growth is the difference between the summed size of a day and the day before
        final MovFnPipelineAggregationBuilder movingFunction = PipelineAggregatorBuilders.movingFunction("daily_growth",
                new Script("return values.length > 1 ? values[1]-values[0] : Double.NaN"), "sum_daily_size", 2)
                .gapPolicy(BucketHelpers.GapPolicy.INSERT_ZEROS);
        // Shift 1 moves the window forward to include the current bucket, so with window 2 day n
        // sees [day n-1, day n]. Daily sums of 100 then 130 give the second day a growth of
        // 130-100=30, and the first day, with only one value, gets NaN.
        movingFunction.setShift(1);
        
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Documents stamped exactly at startDatetime are counted and those at stopDatetime are
        // not.
        queryBuilder.filter(QueryBuilders.rangeQuery("datetime").gte(startDatetime).lt(stopDatetime));
        // The keyword subfield makes the node id match exactly rather than through analyzed text.
        queryBuilder.must(QueryBuilders.termQuery("nodeId.keyword",nodeId));
        searchSourceBuilder.query(queryBuilder);

        // Configure the daily aggregation
        searchSourceBuilder.aggregation(
            AggregationBuilders.dateHistogram("growth_histo").field("datetime")
                .calendarInterval(DateHistogramInterval.DAY)
                .subAggregation(
                    AggregationBuilders.terms("nodes")
                        .size(500)
                        .field("nodeHost.keyword")
                        .subAggregation(AggregationBuilders.max("daily_max_size").field("diskUsedBytes")))
                .subAggregation(PipelineAggregatorBuilders.sumBucket("sum_daily_size", "nodes>daily_max_size"))
                .subAggregation(movingFunction)
        );
        
        // These top-level pipelines run across all day buckets and give the averages and maxima of
        // the daily sums and the daily growth.
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.avgBucket("avg_daily_size", "growth_histo>sum_daily_size"));
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.avgBucket("avg_daily_growth", "growth_histo>daily_growth"));
        // maxBucket also reports the key of the day holding the maximum, which is read below to
        // date the peak.
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.maxBucket("peak_daily_size", "growth_histo>sum_daily_size"));
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.maxBucket("peak_daily_growth", "growth_histo>daily_growth"));
        
        request.source(searchSourceBuilder);
        
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN,"Saved Index Search request: " + request);
        }
        
        // Blocking search; an error status from the cluster surfaces as an exception.
        SearchResponse response = client.search(request, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN,"Response: "+response.toString());
        }
        // No buckets means no document matched the node and range, and the caller sees this as
        // null.
        ParsedDateHistogram dateHistogram = response.getAggregations().get("growth_histo");
        if (dateHistogram == null || dateHistogram.getBuckets().isEmpty()) {
            return null;
        } else {
            DailyCumulativeNodesData result = new DailyCumulativeNodesData();
            result.setNodeId(nodeId);
            ParsedSimpleValue avgDailyGrowth = response.getAggregations().get("avg_daily_growth");
            // A result is copied only when its aggregation is present and has a string form;
            // otherwise the field keeps its default.
            if (avgDailyGrowth != null && avgDailyGrowth.getValueAsString() != null) {
                result.setAverageDailyGrowth(avgDailyGrowth.value());
            }
            ParsedSimpleValue avgDailySize = response.getAggregations().get("avg_daily_size");
            if (avgDailySize != null && avgDailySize.getValueAsString() != null) {
                result.setAverageDailySize(avgDailySize.value());
            }
            ParsedBucketMetricValue peakSize = response.getAggregations().get("peak_daily_size");
            if (peakSize != null && peakSize.getValueAsString() != null) {                
                // keys()[0] is the first day that reaches the peak, and its first ten characters
                // are the yyyy-MM-dd part of the bucket key that LocalDate.parse accepts. The
                // double value is truncated to whole bytes.
                result.setPeakDailySize(new DailyCumulativeNodesData.PeakDailyStat(
                    LocalDate.parse(peakSize.keys()[0].substring(0, 10)),
                    Double.valueOf(peakSize.value()).longValue()));
            }
            ParsedBucketMetricValue peakGrowth = response.getAggregations().get("peak_daily_growth");
            // Dated the same way as the peak size, with a key-count check so that an empty key
            // array yields no PeakDailyStat.
            if (peakGrowth != null && peakGrowth.getValueAsString() != null && peakGrowth.keys().length > 0) {
                result.setPeakDailyGrowth(new DailyCumulativeNodesData.PeakDailyStat(
                    LocalDate.parse(peakGrowth.keys()[0].substring(0, 10)),
                    Double.valueOf(peakGrowth.value()).longValue()));
            }

            // Adds one DailyMetricNodesData per histogram day, in the ascending date order the
            // histogram returns.
            dateHistogram.getBuckets().forEach(dailyData -> {
                DailyCumulativeNodesData.DailyMetricNodesData data = new DailyCumulativeNodesData.DailyMetricNodesData();
                LocalDate theDate = LocalDate.parse(dailyData.getKeyAsString().substring(0,10));
                data.setDate(theDate);
                // A day's size is the sum over hosts of each host's largest diskUsedBytes that
                // day. For example, hosts peaking at 40 and 60 give 100, and the terms aggregation
                // counts at most 500 hosts per day.
                ParsedSimpleValue sumDailySize = dailyData.getAggregations().get("sum_daily_size");
                if (sumDailySize != null && sumDailySize.getValueAsString() != null) {
                    data.setSize(Double.valueOf(sumDailySize.value()).longValue());
                }
                ParsedSimpleValue sumDailyGrowth = dailyData.getAggregations().get("daily_growth");
                if (sumDailyGrowth != null && sumDailyGrowth.getValueAsString() != null) {
                    // The value is truncated to a long; if a NaN growth is copied, Java's
                    // double-to-long conversion turns it into 0.
                    data.setGrowth(Double.valueOf(sumDailyGrowth.value()).longValue());
                }
                ParsedStringTerms nodes = dailyData.getAggregations().get("nodes");
                if (nodes != null && !nodes.getBuckets().isEmpty()) {
                    // Each host bucket sets the record's host, so after the loop it holds the key
                    // of the last bucket returned.
                    nodes.getBuckets().forEach(nodeBucket -> {
                        ParsedMax max = nodeBucket.getAggregations().get("daily_max_size");
                        long dailySize = 0L;
                        if (max != null) {
                            dailySize = Double.valueOf(max.getValue()).longValue();
                        }
                        data.setHost(nodeBucket.getKeyAsString());
                    });
                }
                result.addNode(data);
            });
            
            
            return result;
        }
        
    }

    /**
     * Configure NodeClient object
     *
     * @return NodeClientBuilder object
     */
    public static NodeClientBuilder newBuilder() {

        // A new builder starts with no hosts and a 5000 ms socket timeout.
        return new NodeClientBuilder();
    }

    /**
     * Build NodeClient object
     */
    public static final class NodeClientBuilder {

        /**
         * Hosts are kept in the order they were added, and the built low-level client spreads
         * requests across all of them.
         */
        private final List<HttpHost> metricServers = new ArrayList<>();
        /**
         * Socket timeout in milliseconds, read when build() runs; the connect and
         * connection-request timeouts keep the client defaults.
         */
        private int timeout = 5000;

        private NodeClientBuilder() {
            // Private constructor
        }

        /**
         * Create HttpHost object from build pattern
         *
         * @param host The host string
         * @param port Host port
         * @param protocol Host protocol
         * @return
         */
        public NodeClientBuilder addMasterMetric(final String host, final int port, final String protocol) {

            // Build master output destination
            metricServers.add(new HttpHost(host, port, protocol));

            return this;
        }

        /**
         * Set maximum timeout values
         *
         * @param timeout Unit ms
         * @return
         */
        public NodeClientBuilder setTimeout(final int timeout) {

            // Only clients built after this call use the new value, because the config callback
            // reads the field while build() runs.
            this.timeout = timeout;

            // Return object
            return this;
        }

        /**
         * Build NodeClient object
         *
         * @return NodeClient
         */
        public NodeClient build() {

            // RestClient.builder rejects an empty host array, so at least one addMasterMetric call
            // must come before build().
            final RestClientBuilder restClient = RestClient.builder(metricServers.toArray(new HttpHost[0]))
                    .setFailureListener(new RestClient.FailureListener() {
                        // The low-level client calls this when a request to a node fails; it only
                        // logs the node and leaves any retry to that client.
                        @Override
                        public void onFailure(final Node host) {
                            // Default Master logger
                            final Logger logger = LogManager.getContext(false)
                                    .getLogger(ReportClient.class);

                            // Only log if the logger is enabled
                            if (logger.isEnabled(Level.ERROR)) {

                                logger.error("Failed to connect to host "
                                        + host);
                            }
                        }
                    })
                    .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(final RequestConfig.Builder builder) {

                            // Applies the builder's timeout as the socket read timeout for every
                            // request made by the built client.
                            return builder.setSocketTimeout(timeout);
                        }
                    });

            // Return new object
            return new NodeClient(restClient);
        }
    }
}
