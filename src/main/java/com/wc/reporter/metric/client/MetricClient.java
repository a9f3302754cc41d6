/*
 * Wraps an Elasticsearch high-level REST client to read cluster state and to keep and query daily
 * snapshots of it in a store index. listIndices pulls rows from the _cat/indices endpoint and tags
 * each index with a matching template found through listTemplates. saveIndexInfo writes one such
 * snapshot row as a JSON document, and getSavedIndexInfo and deleteSavedIndexInfo read or remove
 * the rows of a day. getMinMaxDate, getDailyIndicesStats and getDailyCummulativeIndicesStats run
 * aggregation searches over the store index's "datetime", "index.keyword" and "storeSize" fields.
 * Instances come only from MetricClientBuilder.build(), and every method shares the one wrapped
 * client until close() is called.
 */
package com.wc.reporter.metric.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.wc.reporter.metric.client.models.DailyCumulativeIndicesData;
import com.wc.reporter.metric.client.models.MetricDateStats;
import com.wc.reporter.metric.client.models.MetricField;
import com.wc.reporter.metric.client.models.MetricIndex;
import com.wc.reporter.metric.client.models.MetricIndexDailyData;
import com.wc.reporter.metric.client.models.MetricTemplate;
import com.wc.reporter.metric.client.queries.SizeUtils;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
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
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.PipelineAggregatorBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.ParsedMin;
import org.elasticsearch.search.aggregations.pipeline.BucketHelpers;
import org.elasticsearch.search.aggregations.pipeline.MovFnPipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.ParsedBucketMetricValue;
import org.elasticsearch.search.aggregations.pipeline.ParsedSimpleValue;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;

public class MetricClient implements Closeable {
    private static final org.apache.logging.log4j.Level LEVEL_MED = org.apache.logging.log4j.Level.INFO;
    /**
     * Every request, response and result in this class is logged at this WARN level, so they all
     * appear whenever WARN is enabled for this logger.
     */
    private static final org.apache.logging.log4j.Level LEVEL_MIN = org.apache.logging.log4j.Level.WARN;

    /**
     * Shared by all methods; the low-level RestClient inside it also serves the raw _cat calls in
     * listTemplates and listIndices.
     */
    private final RestHighLevelClient client;
    private final org.apache.logging.log4j.Logger logger = LogManager.getContext(false).getLogger(MetricClient.class);

    /**
     * Private so that instances are made only by MetricClientBuilder.build(), which supplies the
     * hosts, timeouts and failure listener.
     */
    private MetricClient(final RestClientBuilder client) {
        this.client = new RestHighLevelClient(client);
    }

    /**
     * Closes the connection
     */
    @Override
    public void close() throws IOException {
        // Closing the high-level client also closes the low-level RestClient it wraps, so the raw
        // _cat requests stop working along with the search calls.
        client.close();
    }

    /**
     * Sends a search with size 0, so no hits come back and only the two aggregations over
     * "datetime" are computed across the whole store index.
     */
    public MetricDateStats getMinMaxDate(final String storeIndex, final ZoneId zoneId) throws IOException {

        final SearchRequest request = new SearchRequest(storeIndex);
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);
        searchSourceBuilder.aggregation(AggregationBuilders.min("min_date").field("datetime"));
        searchSourceBuilder.aggregation(AggregationBuilders.max("max_date").field("datetime"));
        request.source(searchSourceBuilder);

        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Min Max Date Search request: " + request);
        }
        final org.elasticsearch.action.search.SearchResponse response = client.search(request, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Response: " + response.toString());
        }
        // Returns null instead of throwing when the response lacks either aggregation, so callers
        // must check for null before using the result.
        if (response.getAggregations() == null
            || response.getAggregations().get("min_date") == null
            || response.getAggregations().get("max_date") == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN, "Result: No aggregation found");
            }
            return null;
        }
        final ParsedMin minDate = response.getAggregations().get("min_date");
        final ParsedMax maxDate = response.getAggregations().get("max_date");
        // The stored millis are read as a GMT wall-clock time, then withZoneSameLocal keeps that
        // clock reading but attaches zoneId, so the instant moves. Example: a value of 10:00 GMT
        // with zoneId UTC+2 becomes 10:00 at UTC+2, which is 08:00 GMT. This treats the stored
        // times as local times in zoneId.
        final MetricDateStats returnValue = new MetricDateStats(
                Instant.ofEpochMilli(Double.valueOf(minDate.getValue()).longValue()).atZone(ZoneId.of("GMT")).withZoneSameLocal(zoneId),
                Instant.ofEpochMilli(Double.valueOf(maxDate.getValue()).longValue()).atZone(ZoneId.of("GMT")).withZoneSameLocal(zoneId));
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Result: " + returnValue);
        }
        return returnValue;
    }

    public List<MetricTemplate> listTemplates() throws IOException {
        final RestClient lowClient = client.getLowLevelClient();
        // With format=json the _cat endpoint returns a JSON array of flat objects whose values are
        // all strings, which fits the List of String maps read below.
        final Response lresponse = lowClient.performRequest(new Request("GET", "/_cat/templates?v=true&format=json"));
        if (lresponse == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN, "ERROR: No response from /_cat/templates");
            }
            // A missing response gives an empty list rather than an error.
            return new ArrayList<>();
        }
        final ObjectMapper mapper = new ObjectMapper();
        final String rawBody = EntityUtils.toString(lresponse.getEntity());

        // The anonymous subclass keeps the full generic type at runtime, so Jackson builds
        // HashMaps of strings instead of untyped objects.
        final TypeReference<List<HashMap<String, String>>> typeRef = new TypeReference<List<HashMap<String, String>>>() {
        };

        final List<HashMap<String, String>> list = mapper.readValue(rawBody, typeRef);
        if (list == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN, "ERROR: No templates found! " + rawBody);
            }
            return new ArrayList<>();
        }
        // Each row becomes one MetricTemplate. "order" goes through Integer.parseInt, so a row
        // with a missing or non-numeric order throws NumberFormatException and aborts the whole
        // listing.
        return list
                .stream()
                .map(x -> MetricTemplate.newBuilder()
                        .setIndexPatterns(x.get("index_patterns"))
                        .setName(x.get("name"))
                        .setOrder(Integer.parseInt(x.get("order")))
                        .setVersion(x.get("version"))
                        .build())
                .collect(Collectors.toList());
    }

    public List<MetricIndex> listIndices() throws IOException {
        final RestClient lowClient = client.getLowLevelClient();
        // Same raw _cat pattern as listTemplates, but for indices; each row carries health,
        // status, counts and sizes as strings.
        final Response lresponse = lowClient.performRequest(new Request("GET", "/_cat/indices?v=true&format=json"));
        if (lresponse == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN, "ERROR: No response from /_cat/indices");
            }
            return new ArrayList<>();
        }
        final ObjectMapper mapper = new ObjectMapper();
        final String rawBody = EntityUtils.toString(lresponse.getEntity());

        final TypeReference<List<HashMap<String, String>>> typeRef = new TypeReference<List<HashMap<String, String>>>() {
        };

        final List<HashMap<String, String>> list = mapper.readValue(rawBody, typeRef);
        if (list == null) {
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN, "ERROR: No indices found! " + rawBody);
            }
            return new ArrayList<>();
        }

        // Builds a map from template name to a predicate that is true when an index name matches
        // any of that template's patterns. Templates without patterns are left out. If two rows
        // share a name, the merge function ORs their predicates instead of throwing on the
        // duplicate key.
        final Map<String, Predicate<String>> templates = listTemplates().stream().filter(template -> !template.getIndexPatterns().isEmpty())
                .collect(Collectors.toMap(MetricTemplate::getName,
                        template -> {
                            final List<Predicate<String>> preds = template.getIndexPatterns().stream()
                                    .map(indexPattern -> {
                                        // Each '*' becomes '.*' and the rest is quoted, so '.'
                                        // matches only itself, and the whole index name must
                                        // match.
                                        return Pattern.compile(Pattern.quote(indexPattern).replace("*", "\\E.*\\Q")).asMatchPredicate();
                                    }).collect(Collectors.toList());
                            // Folds the pattern predicates with OR. On the first pass pred takes
                            // the first predicate and is then ORed with itself, which leaves the
                            // result unchanged. Example: patterns "logs-*" and "app-*" give a
                            // predicate true for "logs-x" or "app-y" but false for "mylogs-x".
                            Predicate<String> pred = null;
                            for (final Predicate<String> tmp : preds) {
                                if (pred == null) pred = tmp;
                                pred = pred.or(tmp);
                            }
                            // The never-matching fallback keeps every map value non-null.
                            return pred != null ? pred : (index -> false);
                        },
                        (a, b) -> a.or(b)
                ));

        // Returns the name of a template whose patterns match the index, or null when none does.
        // The map is a HashMap and findAny is used, so when several templates match, which name is
        // returned is not tied to template order or priority.
        final java.util.function.Function<String, String> findTemplate = indexName -> templates.entrySet().stream()
                .filter(x -> x.getValue().test(indexName))
                .map(Map.Entry::getKey)
                .findAny()
                .orElse(null);
        // Taken once before mapping, so every MetricIndex in one listing carries the same
        // timestamp and a saved snapshot falls on a single day.
        final LocalDateTime localDateTime = LocalDateTime.now();

        return list
                .stream()
                .map(x -> {
                    // "pri" and "rep" are parsed without a default, so a row lacking either throws
                    // NumberFormatException. The counts and sizes below fall back to "0".
                    return MetricIndex.newBuilder()
                            .setDateTime(localDateTime)
                            .setHealth(x.get("health"))
                            .setStatus(x.get("status"))
                            .setIndex(x.get("index"))
                            .setUuid(x.get("uuid"))
                            .setTemplate(findTemplate.apply(x.get("index")))
                            .setPri(Integer.parseInt(x.get("pri")))
                            .setRep(Integer.parseInt(x.get("rep")))
                            // A closed index is listed without counts or sizes, so they read as 0.
                            .setDocsCount(Long.parseLong(Objects.toString(x.get("docs.count"), "0")))
                            .setDocsDeleted(Long.parseLong(Objects.toString(x.get("docs.deleted"), "0")))
                            .setStoreSize(SizeUtils.parse(Objects.toString(x.get("store.size"), "0")))
                            .setPriStoreSize(SizeUtils.parse(Objects.toString(x.get("pri.store.size"), "0")))
                            .build();
                }).collect(Collectors.toList());
    }

    public Collection<MetricField> getFields(final String index) throws IOException {
        // The set orders fields by name, ignoring case, and TreeSet.add never replaces an existing
        // entry. So names that differ only in case, or the same field seen in several indices'
        // mappings, collapse into the first one added.
        final TreeSet<MetricField> fields = new TreeSet<>((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));
        final GetIndexRequest indexRequest = new GetIndexRequest(index);
        // The request can name more than one index, and the response then holds one mapping per
        // index; all of their fields are merged into the one set.
        final GetIndexResponse indexResponse = client.indices().get(indexRequest, RequestOptions.DEFAULT);

        @SuppressWarnings("SpellCheckingInspection")
        final Map<String, MappingMetadata> mappings = indexResponse.getMappings();

        // A mapping with no "properties" key yields an empty map, so that index simply adds no
        // fields.
        mappings.values().stream()
                .map(MappingMetadata::getSourceAsMap)
                .map(z -> (Map<String, Object>) z.getOrDefault("properties", new HashMap<>()))
                .forEachOrdered(y -> y.forEach((key, value) -> {
                    // Each top-level field definition must be a LinkedHashMap for this cast and
                    // for extractFieldType's parameter.
                    @SuppressWarnings("unchecked") final LinkedHashMap<String, Object> fieldData = (LinkedHashMap<String, Object>) value;
                    extractFieldType(fields, key, fieldData);
                }));

        return fields;
    }

    /**
     * @noinspection unchecked 
     **/
    private static void extractFieldType(final Set<MetricField> fields, final String name, final LinkedHashMap<String, Object> fieldData) {
        // Recursively turns one mapping entry into fields named by their dotted path. Example:
        // user → properties → name {type text, fields {keyword {type keyword}}} yields "user.name"
        // as text and "user.name.keyword" as keyword. "user" itself has no type and is not added.
        if (fieldData.containsKey("type")) {
            fields.add(MetricField.newBuilder().setName(name).setType((String) fieldData.get("type")).build());
        }
        // Multi-fields get the parent name plus "." plus the sub-field key, and take the
        // sub-field's own type.
        if (fieldData.containsKey("fields")) {
            final LinkedHashMap<String, LinkedHashMap<String, Object>> additionalFields =
                    (LinkedHashMap<String, LinkedHashMap<String, Object>>) fieldData.get("fields");

            additionalFields.forEach((key, value) -> {
                fields.add(MetricField.newBuilder().setName(name + "." + key).setType((String) value.get("type")).build());
            });
        }
        // Object fields recurse with the path extended, so nesting of any depth produces names
        // like "a.b.c".
        if (fieldData.containsKey("properties")) {
            final LinkedHashMap<String, Object> subFieldData = (LinkedHashMap<String, Object>) fieldData.get("properties");
            subFieldData.forEach((key, value) -> extractFieldType(fields, name + "." + key, (LinkedHashMap<String, Object>) value));
        }
    }

    public IndexResponse saveIndexInfo(final String storeIndex, final MetricIndex index) throws IOException {
        // On first use the store index is created with one shard and no replicas; later calls skip
        // creation because the exists check passes.
        if (!client.indices().exists(new GetIndexRequest(storeIndex), RequestOptions.DEFAULT)) {
            final CreateIndexRequest createIndexRequest = new CreateIndexRequest(storeIndex);
            createIndexRequest.settings(Settings.builder()
                    .put("index.number_of_shards", 1)
                    .put("index.number_of_replicas", 0)
                    .build());
            final CreateIndexResponse createIndexResponse = client.indices().create(createIndexRequest, RequestOptions.DEFAULT);
            if (logger.isEnabled(LEVEL_MIN)) {
                logger.log(LEVEL_MIN, "Create Index Response: " + createIndexResponse.index() + ": " + createIndexResponse.isAcknowledged());
            }
        }
        final ObjectMapper mapper = new ObjectMapper();
        // Registering JavaTimeModule lets the mapper write MetricIndex's java.time date-time;
        // getSavedIndexInfo registers it again to read the value back.
        mapper.registerModule(new JavaTimeModule());
        // No document id is set, so each call adds a new document with a generated id. Saving the
        // same snapshot twice stores it twice.
        final IndexRequest request = new IndexRequest(storeIndex).source(mapper.writeValueAsString(index), XContentType.JSON);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Save Index request: " + request.toString());
        }
        return client.index(request, RequestOptions.DEFAULT);
    }

    public List<MetricIndex> getSavedIndexInfo(final String storeIndex) throws IOException {
        // Both bounds are empty, so this reads with match-all, capped at 1000 hits.
        return getSavedIndexInfo(storeIndex, Optional.empty(), Optional.empty());
    }

    public List<MetricIndex> getSavedIndexInfo(final String storeIndex, final LocalDateTime dateTime) throws IOException {
        // Truncating to days turns any time on a day d into the half-open window from d 00:00 up
        // to, but not including, the next midnight. That is the same window deleteSavedIndexInfo
        // removes.
        final LocalDateTime day = dateTime.truncatedTo(ChronoUnit.DAYS);
        return getSavedIndexInfo(storeIndex, Optional.of(day), Optional.of(day.plusDays(1)));
    }

    public List<MetricIndex> getSavedIndexInfo(final String storeIndex, final Optional<LocalDateTime> startDatetime, final Optional<LocalDateTime> stopDatetime) throws IOException {

        final SearchRequest request = new SearchRequest(storeIndex);
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Only the first 1000 matching documents are returned, and there is no paging beyond them.
        searchSourceBuilder.size(1000);

        // The range filter is used only when both bounds are present; with just one of them the
        // query falls back to match-all.
        if (startDatetime.isPresent() && stopDatetime.isPresent()) {
            searchSourceBuilder.query(QueryBuilders.rangeQuery("datetime")
                    .gte(startDatetime.get())
                    .lt(stopDatetime.get()));
        } else {
            searchSourceBuilder.query(QueryBuilders.matchAllQuery());
        }
        request.source(searchSourceBuilder);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Saved Index Search request: " + request);
        }
        final org.elasticsearch.action.search.SearchResponse response = client.search(request, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Response: " + response.toString());
        }
        final SearchHit[] searchHit = response.getHits().getHits();
        final List<MetricIndex> savedIndices = new ArrayList<>();
        // Each hit's source map is converted straight to a MetricIndex; an empty search gives an
        // empty list, never null.
        if (searchHit.length > 0) {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            Arrays.stream(searchHit)
                    .forEach(hit -> savedIndices.add(mapper.convertValue(hit.getSourceAsMap(), MetricIndex.class)));
        }
        return savedIndices;
    }

    public List<MetricIndexDailyData> getDailyIndicesStats(final String storeIndex,
                                                           final LocalDateTime startDatetime,
                                                           final LocalDateTime stopDatetime) throws IOException {

        final SearchRequest request = new SearchRequest(storeIndex);
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);
        // With a window of 2 and shift 1, the window for each day holds the previous day and the
        // current one. So values[1]-values[0] is today's maximum minus yesterday's. The first day
        // has only one value, so its growth equals its size. Example: daily maxima 100, 150 and
        // 130 give growth 100, 50 and -20.
        final MovFnPipelineAggregationBuilder movingFunction = PipelineAggregatorBuilders.movingFunction("daily_growth",
                new Script("return values.length > 1 ? values[1]-values[0] : values[0]"),
                "daily_max_size",
                2)
                .gapPolicy(BucketHelpers.GapPolicy.INSERT_ZEROS);
                // The shift is set after construction because the builder's setShift does not
                // return the builder for chaining.
                movingFunction.setShift(1);
        // filter data that is within the date range
        // aggregate  terms (index)
        //  aggregate  dateHistogram (day)
        //  search for max index size in a day
        //  use moving function to calculate daily growth
        searchSourceBuilder.query(QueryBuilders.rangeQuery("datetime")
                .gte(startDatetime)
                .lt(stopDatetime));

        // Buckets by index name, up to 500 names, with extra names dropped from the results.
        // Inside each name a day histogram takes the largest storeSize per day and its growth.
        // Sibling bucket pipelines then average those daily values and pick their maximum over the
        // whole range.
        searchSourceBuilder.aggregation(AggregationBuilders.terms("indices")
                .size(500)
                .field("index.keyword")
                .subAggregation(AggregationBuilders.dateHistogram("growth_histo")
                        .field("datetime")
                        .calendarInterval(DateHistogramInterval.DAY)
                        .subAggregation(AggregationBuilders.max("daily_max_size").field("storeSize")
                        )
                        .subAggregation(movingFunction)

                )
                .subAggregation(PipelineAggregatorBuilders.avgBucket("avg_daily_size", "growth_histo>daily_max_size"))
                .subAggregation(PipelineAggregatorBuilders.avgBucket("avg_daily_growth_size", "growth_histo>daily_growth"))
                .subAggregation(PipelineAggregatorBuilders.maxBucket("peak_daily_size", "growth_histo>daily_max_size"))
                .subAggregation(PipelineAggregatorBuilders.maxBucket("peak_daily_growth_size", "growth_histo>daily_growth")));
        request.source(searchSourceBuilder);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Saved Index Search request: " + request);
        }
        final org.elasticsearch.action.search.SearchResponse response = client.search(request, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Response: " + response.toString());
        }
        // An empty list, not null, comes back when no index has data in the range.
        final ParsedStringTerms indices = response.getAggregations().get("indices");
        if (indices == null || indices.getBuckets().isEmpty()) {
            return Collections.emptyList();
        }

        final List<MetricIndexDailyData> results = new ArrayList<>();
        indices.getBuckets().forEach(indexBucket -> {
            final MetricIndexDailyData data = new MetricIndexDailyData();
            data.setIndex(indexBucket.getKeyAsString());

            // Each summary value is set only when the response carries one; otherwise the
            // MetricIndexDailyData keeps its own default for that value.
            final ParsedSimpleValue avgSize = indexBucket.getAggregations().get("avg_daily_size");
            if (avgSize != null && avgSize.getValueAsString() != null) {
                data.setAvgSize(avgSize.value());
            }

            final ParsedSimpleValue avgDailyGrowth = indexBucket.getAggregations().get("avg_daily_growth_size");
            if (avgDailyGrowth != null && avgDailyGrowth.getValueAsString() != null) {
                data.setAvgDailyGrowth(avgDailyGrowth.value());
            }

            final ParsedBucketMetricValue peakSize = indexBucket.getAggregations().get("peak_daily_size");
            if (peakSize != null && peakSize.getValueAsString() != null) {
                // Peak values arrive as doubles and are truncated to long bytes.
                data.setPeakSize(Double.valueOf(peakSize.value()).longValue());
            }

            final ParsedBucketMetricValue peakGrowth = indexBucket.getAggregations().get("peak_daily_growth_size");
            if (peakGrowth != null && peakGrowth.getValueAsString() != null) {
                data.setPeakDailyGrowth(Double.valueOf(peakGrowth.value()).longValue());
            }

            // The object is added before its days are filled in; the loop below fills the same
            // instance, so the list entry still gets every day.
            results.add(data);

            final ParsedDateHistogram histo = indexBucket.getAggregations().get("growth_histo");
            if (histo == null || histo.getBuckets().isEmpty()) {
                return;
            }
            histo.getBuckets().forEach(dailyData -> {
                // The histogram key string starts with an ISO date, and its first ten characters
                // (yyyy-MM-dd) give the calendar day. No time zone is set on the histogram, so
                // days split at UTC midnight.
                final LocalDate theDate = LocalDate.parse(dailyData.getKeyAsString().substring(0, 10));
                final ParsedMax max = dailyData.getAggregations().get("daily_max_size");
                long dailySize = 0;
                if (max != null) {
                    dailySize = Double.valueOf(max.getValue()).longValue();
                }
                long dailyGrowth = 0;
                // Growth stays 0 when the moving function gave no value for this day.
                final ParsedSimpleValue growth = dailyData.getAggregations().get("daily_growth");
                if (growth != null && growth.getValueAsString() != null) {
                    dailyGrowth = Double.valueOf(growth.value()).longValue();
                }
                data.addDailyData(theDate, new MetricIndexDailyData.DailyIndexData(dailySize, dailyGrowth));
            });
        });
        return results;
    }

    public DailyCumulativeIndicesData getDailyCummulativeIndicesStats(final String storeIndex,
                                                                      final LocalDateTime startDatetime,
                                                                      final LocalDateTime stopDatetime, final String...indexNames) throws IOException {

        final SearchRequest request = new SearchRequest(storeIndex);
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);
        // Same two-day difference as in getDailyIndicesStats, but applied to the per-day sum of
        // all selected indices' maxima instead of to one index.
        final MovFnPipelineAggregationBuilder movingFunction = PipelineAggregatorBuilders.movingFunction("daily_growth",
                new Script("return values.length > 1 ? values[1]-values[0] : values[0]"),
                "sum_daily_size",
                2)
                .gapPolicy(BucketHelpers.GapPolicy.INSERT_ZEROS);
        movingFunction.setShift(1);
        // filter data that is within the date range
        // aggregate dateHistogram (day)
        //   aggregate  terms (index)
        //     search for max index size in a day
        //   add daily max of indices and get total daily size
        //  use moving function to calculate daily growth
        final  BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
                // The date range is a filter clause, so it restricts matches without affecting
                // scoring.
                queryBuilder.filter(QueryBuilders.rangeQuery("datetime")
                        .gte(startDatetime)
                        .lt(stopDatetime));
        final StringBuilder queryIndexName = new StringBuilder();

        // Each name is a wildcard on "index.keyword". Because the bool query already has a filter
        // clause, should clauses would otherwise be optional; minimumShouldMatch(1) makes a
        // document match at least one name. The names are joined for the result label, e.g.
        // "logs-*" and "app-*" give "logs-*, app-*". With no names, all indices count and the
        // label is "*".
        if(indexNames.length > 0) {
            queryBuilder.minimumShouldMatch(1);
            Arrays.stream(indexNames).forEachOrdered(indexName -> {
                queryBuilder.should(QueryBuilders.wildcardQuery("index.keyword", indexName));
                if(queryIndexName.length() != 0) queryIndexName.append(", ");
                queryIndexName.append(indexName);
            });
        } else {
            queryIndexName.append("*");
        }
        searchSourceBuilder.query(queryBuilder);
        // The nesting is the reverse of getDailyIndicesStats: days first, then up to 500 indices
        // per day with their largest storeSize. sum_daily_size adds those maxima into one total
        // per day, and the growth is taken from that total.
        searchSourceBuilder.aggregation(AggregationBuilders.dateHistogram("growth_histo")
                .field("datetime")
                .calendarInterval(DateHistogramInterval.DAY)
                .subAggregation(AggregationBuilders.terms("indices")
                        .size(500)
                        .field("index.keyword")
                        .subAggregation(AggregationBuilders.max("daily_max_size").field("storeSize"))
                )
                .subAggregation(PipelineAggregatorBuilders.sumBucket("sum_daily_size", "indices>daily_max_size"))
                .subAggregation(movingFunction)
        );
        // These top-level pipelines read the per-day total and growth across every day bucket,
        // giving averages and peaks for the whole range.
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.avgBucket("avg_daily_size", "growth_histo>sum_daily_size"));
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.avgBucket("avg_daily_growth", "growth_histo>daily_growth"));
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.maxBucket("peak_daily_size", "growth_histo>sum_daily_size"));
        searchSourceBuilder.aggregation(PipelineAggregatorBuilders.maxBucket("peak_daily_growth", "growth_histo>daily_growth"));
        request.source(searchSourceBuilder);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Saved Index Search request: " + request);
        }
        final org.elasticsearch.action.search.SearchResponse response = client.search(request, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Response: " + response.toString());
        }
        final ParsedDateHistogram dateHistogram = response.getAggregations().get("growth_histo");

        // Unlike getDailyIndicesStats, which returns an empty list, this returns null when the
        // range holds no days.
        if (dateHistogram == null || dateHistogram.getBuckets().isEmpty()) {
            return null;
        }
        final DailyCumulativeIndicesData result = new DailyCumulativeIndicesData();
        result.setIndexPattern(queryIndexName.toString());

        final ParsedSimpleValue avgDailyGrowth = response.getAggregations().get("avg_daily_growth");
        if (avgDailyGrowth != null && avgDailyGrowth.getValueAsString() != null) {
            result.setAverageDailyGrowth(avgDailyGrowth.value());
        }

        final ParsedSimpleValue avgDailySize = response.getAggregations().get("avg_daily_size");
        if (avgDailySize != null && avgDailySize.getValueAsString() != null) {
            result.setAverageDailySize(avgDailySize.value());
        }

        final ParsedBucketMetricValue peakSize = response.getAggregations().get("peak_daily_size");
        if (peakSize != null && peakSize.getValueAsString() != null) {
            // keys() holds the histogram key of the day that had the maximum, and its first ten
            // characters give the date. If several days tie, the first key is taken.
            result.setPeakDailySize(new DailyCumulativeIndicesData.PeakDailyStat(LocalDate.parse(peakSize.keys()[0].substring(0, 10)), Double.valueOf(peakSize.value()).longValue()));
        }

        final ParsedBucketMetricValue peakGrowth = response.getAggregations().get("peak_daily_growth");
        if (peakGrowth != null && peakGrowth.getValueAsString() != null && peakGrowth.keys().length > 0) {
            result.setPeakDailyGrowth(new DailyCumulativeIndicesData.PeakDailyStat(LocalDate.parse(peakGrowth.keys()[0].substring(0, 10)),
                    Double.valueOf(peakGrowth.value()).longValue()));
        }
        // One entry per day bucket, holding the total size, its growth and each index's largest
        // size that day.
        dateHistogram.getBuckets().forEach(dailyData -> {
            final DailyCumulativeIndicesData.DailyMetricIndicesData data = new DailyCumulativeIndicesData.DailyMetricIndicesData();
            final LocalDate theDate = LocalDate.parse(dailyData.getKeyAsString().substring(0, 10));
            data.setDate(theDate);

            final ParsedSimpleValue sumDailySize = dailyData.getAggregations().get("sum_daily_size");
            if (sumDailySize != null && sumDailySize.getValueAsString() != null) {
                data.setSize(Double.valueOf(sumDailySize.value()).longValue());
            }

            final ParsedSimpleValue sumDailyGrowth = dailyData.getAggregations().get("daily_growth");
            if (sumDailyGrowth != null && sumDailyGrowth.getValueAsString() != null) {
                data.setGrowth(Double.valueOf(sumDailyGrowth.value()).longValue());
            }

            final ParsedStringTerms indices = dailyData.getAggregations().get("indices");
            if (indices != null && !indices.getBuckets().isEmpty()) {
                indices.getBuckets().forEach(index -> {
                    final ParsedMax max = index.getAggregations().get("daily_max_size");
                    long dailySize = 0;
                    if (max != null) {
                        // An index with no max aggregation in this day's bucket is recorded with
                        // size 0.
                        dailySize = Double.valueOf(max.getValue()).longValue();
                    }
                    data.addIndex(new DailyCumulativeIndicesData.MetricIndexData(index.getKeyAsString(), dailySize));
                });

            }
            // Days are appended in the histogram's bucket order, which runs by ascending date.
            result.addIndex(data);
        });

        return result;
    }

    public boolean deleteSavedIndexInfo(final String storeIndex, final LocalDateTime dateTime) throws IOException {
        // Removes the same day window that getSavedIndexInfo(storeIndex, dateTime) reads, from
        // midnight up to, but not including, the next midnight.
        final LocalDateTime day = dateTime.truncatedTo(ChronoUnit.DAYS);
        final DeleteByQueryRequest request = new DeleteByQueryRequest(storeIndex);
        // "proceed" counts version conflicts instead of aborting the whole delete on the first
        // one.
        request.setConflicts("proceed");
        request.setQuery(QueryBuilders.rangeQuery("datetime")
                .gte(day)
                .lt(day.plusDays(1)));
        // Refreshing after the delete makes the removal visible to searches that run right after
        // it returns.
        request.setRefresh(true);
        final BulkByScrollResponse bulkResponse = client.deleteByQuery(request, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN)) {
            logger.log(LEVEL_MIN, "Response: " + bulkResponse.toString());
        }
        // True only when the request did not time out and had no bulk or search failures;
        // conflicts counted under "proceed" do not make it false.
        return !bulkResponse.isTimedOut() && bulkResponse.getBulkFailures().isEmpty() && bulkResponse.getSearchFailures().isEmpty();
    }

    /**
     * Creates a new {@link MetricClientBuilder}
     *
     * @return the {@code MetricClientBuilder}
     */
    public static MetricClientBuilder newBuilder() {
        return new MetricClientBuilder();
    }

    @SuppressWarnings("WeakerAccess")
    public static final class MetricClientBuilder {

        /**
         * Hosts keep the order they were added. At least one must be added before build(), because
         * RestClient.builder rejects an empty host list.
         */
        private final List<HttpHost> metricServers = new ArrayList<>();

        /**
         * Both timeouts are in milliseconds, as the Apache HttpClient RequestConfig expects, and
         * default to five seconds each.
         */
        private int connectTimeout = 5000;
        private int timeout = 5000;

        private MetricClientBuilder() {

        }

        /**
         * Assigns (add to current list) the Elastic hostname and port to connect to
         *
         * @param host     the Elastic hostname
         * @param port     the Elastic port
         * @param protocol protocol used ( http or https )
         */
        public MetricClientBuilder addMasterMetric(final String host, final int port, final String protocol) {
            // Each call appends a host without checking for duplicates; calling it again adds a
            // second host rather than replacing the first.
            metricServers.add(new HttpHost(host, port, protocol));
            return this;
        }

        /**
         * Becomes the socket timeout, the longest wait for data on an open connection.
         */
        public MetricClientBuilder setTimeout(final int timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Becomes the connect timeout, the longest wait to open a connection to a host.
         */
        public MetricClientBuilder setConnectTimeout(final int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public MetricClient build() {
            // Every call makes a fresh RestClientBuilder from the current host list and timeouts,
            // so the builder can be reused after changing its settings.
            final RestClientBuilder restClient = RestClient.builder(metricServers.toArray(new HttpHost[]{}))
                    .setFailureListener(new RestClient.FailureListener() {
                        @Override
                        public void onFailure(final Node host) {
                            // The listener only logs, at ERROR, each host the low-level client
                            // marks as failed; the request itself is retried or failed by the
                            // client.
                            final org.apache.logging.log4j.Logger flogger = LogManager.getContext(false).getLogger(ReportClient.class);
                            if (flogger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
                                flogger.error("Failed to connect to host " + host);
                            }
                        }
                    })
                    .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(final RequestConfig.Builder builder) {
                            // The callback reads the builder's fields when the client is built, so
                            // settings changed on this builder afterwards do not affect that
                            // client.
                            builder.setConnectTimeout(connectTimeout);
                            return builder.setSocketTimeout(timeout);
                        }
                    });
            return new MetricClient(restClient);
        }
    }
}
