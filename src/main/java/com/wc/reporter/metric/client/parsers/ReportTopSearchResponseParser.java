/*
 * Turns a response holding one or more "top_" terms aggregations into one flat row per bucket and
 * passes each row to the optional consumer. A first pass over the top-level aggregations collects
 * totals from "sum_" aggregations and maxima from "max_" aggregations into a MetricCalculator,
 * keyed by metric name. A second pass walks each "top_" aggregation's buckets. For each bucket it
 * stores the bucket key under a decoded group-by column, resolves a classification, reads each
 * metric sub-aggregation and asks the calculator for percentage columns. The first pass must
 * finish before the second, because the percentages read the collected totals. The consumer is
 * started once before both passes and stopped once after them.
 */
package com.wc.reporter.metric.client.parsers;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilder;
import com.wc.reporter.metric.client.queries.ReportTopSectionQueryBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.filter.ParsedFilter;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.ParsedTopHits;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;
import org.elasticsearch.search.aggregations.pipeline.ParsedBucketMetricValue;
import org.elasticsearch.search.aggregations.pipeline.ParsedSimpleValue;

public class ReportTopSearchResponseParser implements ISearchResponseParser {

    private Optional<SearchDataConsumer> consumer;

    public ReportTopSearchResponseParser() {
        consumer = Optional.empty();
    }

    public ReportTopSearchResponseParser(SearchDataConsumer consumer) {
        this.consumer = Optional.ofNullable(consumer);
    }

    /**
     * Holds the denominators for one response: percents holds the "sum_" totals and
     * barchartPercents holds the "max_" maxima, both keyed by metric name. A new instance is made
     * for each accept call, so values from an earlier response are not carried over.
     */
    private class MetricCalculator {
        Map<String, Double> percents = new HashMap<>();
        Map<String, Double> barchartPercents = new HashMap<>();

        /**
         * Adds derived columns for one metric to the row. With a value of 50, a total of 200 and a
         * maximum of 100, it adds field_percent 25.0 and field_barchart_percent [50.0, 25.0,
         * classification]. A field missing from a map gets no column from that map. The divisions
         * are done in double, so a zero denominator gives Infinity or NaN rather than an
         * exception.
         */
        protected void computeFields(String field, double value, Map<String, Object> aggEntry){
            if (this.percents.containsKey(field)) {
                aggEntry.put(field + "_percent", value * 100.0 / this.percents.get(field));
            }
            if (this.barchartPercents.containsKey(field)) {
                // The barchart list reads the percent column written just above and the row's
                // classification. The percent must therefore be computed first, and the
                // classification set before any metric; -1 and "" are the defaults when either is
                // missing.
                aggEntry.put(field + "_barchart_percent", Arrays.asList(value * 100.0 / this.barchartPercents.get(field), aggEntry.getOrDefault(field + "_percent", -1), aggEntry.getOrDefault("classification","")));
            }
        }
    }

    @Override
    public void accept(SearchResponse searchResponse) {
        consumer.ifPresent(SearchDataConsumer::start);

        MetricCalculator metricCalc = new MetricCalculator();

        // With no aggregations no row is produced, but the consumer is still started and stopped.
        if (searchResponse.getAggregations() != null) {

            // find max/sum aggregations for percentage calculations
            searchResponse.getAggregations().asMap().entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith("max_") || entry.getKey().startsWith("sum_"))
                    .forEach(entry -> {
                        // The four-character "max_" or "sum_" prefix is removed and the rest is
                        // decoded into the metric's name, e.g. "sum_bytes_lan_out" gives
                        // "bytes.lan.out", the same name as the bucket metrics below.
                        String key = ReportSectionQueryBuilder.decodeMetric(entry.getKey().substring(4).replaceAll("_", "."));
                        if (entry.getKey().startsWith("max_")) {
                            // Maxima arrive as bucket-metric pipeline values and totals as simple
                            // pipeline values; a "max_" or "sum_" aggregation of any other type
                            // fails these casts.
                            metricCalc.barchartPercents.put(key, ((ParsedBucketMetricValue)entry.getValue()).value());
                        } else {
                            metricCalc.percents.put(key, ((ParsedSimpleValue)entry.getValue()).value());
                        }
                    });

            // Second pass: each "top_" aggregation is handled on its own, and its rows go to the
            // same consumer one after another.
            searchResponse.getAggregations().asMap().entrySet().stream().filter(entry -> entry.getKey().startsWith("top_")).forEach(entry -> {

                // The name after the four-character "top_" prefix is decoded into the column under
                // which each bucket's key is stored.
                String keyName = ReportTopSectionQueryBuilder.decodeGroupByAggName(entry.getKey().substring(4));

                ParsedTerms topEntries = (ParsedTerms)entry.getValue();

                // iterate over the results
                for (Terms.Bucket bucket : topEntries.getBuckets()) {
                    // A fresh row is made for each bucket, so rows never share a map.
                    HashMap<String, Object> aggEntry = new HashMap<>();
                    aggEntry.put(keyName, bucket.getKey());

                    // The classification comes from "agg_classification" when that aggregation
                    // exists, even if it has no buckets; "agg_mostrecent_classification" is tried
                    // only when it is absent.
                    Aggregation classAgg = bucket.getAggregations().<Aggregation>get("agg_classification");
                    if (classAgg != null) {
                        ParsedStringTerms topAggEntries = (ParsedStringTerms)classAgg;
                        // just set the classification if there are entries - and just take the first result
                        if (!topAggEntries.getBuckets().isEmpty()) {
                            // The first bucket, in the order the terms aggregation returned them,
                            // becomes the row's classification.
                            Terms.Bucket topClass = topAggEntries.getBuckets().get(0);
                            aggEntry.put("classification", topClass.getKeyAsString());
                        }
                    } else {
                        classAgg = bucket.getAggregations().<Aggregation>get("agg_mostrecent_classification");
                        if (classAgg != null) {
                            ParsedTopHits recentClassEntry = (ParsedTopHits)classAgg;
                            // The top-hits fallback reads the "classification" field of the first
                            // hit, and no classification is set when that hit or field is null.
                            SearchHit classHit = recentClassEntry.getHits().getAt(0);
                            if (classHit != null) {
                                DocumentField classField = classHit.getFields().get("classification");
                                if (classField != null) {
                                    aggEntry.put("classification", classField.getValue());
                                }
                            }
                        }
                    }

                    // iterate over the sub aggregations
                    bucket.getAggregations().asMap().entrySet().stream()
                            .filter(agg -> !agg.getKey().equalsIgnoreCase("agg_classification"))
                            .filter(agg -> !agg.getKey().equalsIgnoreCase("agg_mostrecent_classification"))
                            .forEach(subagg -> {
                        // Each metric is stored and then passed to computeFields, whose barchart
                        // list needs the classification resolved above. A name with no case adds
                        // nothing.
                        switch (subagg.getKey()) {
                            case "agg_hits":
                                long hits = ((ParsedValueCount)subagg.getValue()).getValue();
                                aggEntry.put("hits", hits);
                                // The long count is widened to double for the percentage
                                // arithmetic, while the row keeps the long.
                                metricCalc.computeFields("hits", hits, aggEntry);
                                break;
                            case "agg_deniedhits":
                                long deniedHits = ((ParsedValueCount)(((ParsedFilter)subagg.getValue()).getAggregations().get("deniedhits_count"))).getValue();
                                aggEntry.put("deniedhits", deniedHits);
                                metricCalc.computeFields("deniedhits", deniedHits, aggEntry);
                                break;
                            case "agg_visits":
                                long visits = ((ParsedValueCount)(((ParsedFilter)subagg.getValue()).getAggregations().get("visits_count"))).getValue();
                                aggEntry.put("visits", visits);
                                metricCalc.computeFields("visits", visits, aggEntry);
                                break;
                            case "agg_deniedvisits":
                                long deniedVisits = ((ParsedValueCount)(((ParsedFilter)subagg.getValue()).getAggregations().get("deniedvisits_count"))).getValue();
                                aggEntry.put("deniedvisits", deniedVisits);
                                metricCalc.computeFields("deniedvisits", deniedVisits, aggEntry);
                                break;
                            case "agg_sessiontime":
                                double sessiontimeonline = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put("sessiontime", sessiontimeonline);
                                metricCalc.computeFields("sessiontime", sessiontimeonline, aggEntry);
                                break;
                            case "agg_timeonline":
                                double timeonline = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put("timeonline", timeonline);
                                metricCalc.computeFields("timeonline", timeonline, aggEntry);
                                break;
                            case "agg_bytes":
                                double bytes = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put("bytes", bytes);
                                metricCalc.computeFields("bytes", bytes, aggEntry);
                                break;
                            case "agg_totalbytes":
                                double totalbytes = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put("totalbytes", totalbytes);
                                metricCalc.computeFields("totalbytes", totalbytes, aggEntry);
                                break;
                            case "agg_sentbytes":
                                double sentbytes = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put("sentbytes", sentbytes);
                                metricCalc.computeFields("sentbytes", sentbytes, aggEntry);
                                break;
                            case "agg_receivedbytes":
                                double receivedbytes = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put("receivedbytes", receivedbytes);
                                metricCalc.computeFields("receivedbytes", receivedbytes, aggEntry);
                                break;
                            case "agg_bytes_received":
                            case "agg_bytes_sent":
                            case "agg_bytes_lan_out":
                            case "agg_bytes_lan_in":
                            case "agg_bytes_wan_out":
                            case "agg_bytes_wan_in":
                            case "agg_duration":
                                // The "agg_" prefix is removed and the rest decoded into the
                                // metric's name, e.g. "agg_bytes_lan_out" gives "bytes.lan.out",
                                // the name under which its total is kept.
                                String metric = ReportSectionQueryBuilder.decodeMetric(subagg.getKey().substring(4));
                                // The decoded name is both the row key and the lookup key into the
                                // totals, so percentages appear only when the "sum_"/"max_" pass
                                // produced the same name.
                                double bts = ((ParsedSum)subagg.getValue()).getValue();
                                aggEntry.put(metric, bts);
                                metricCalc.computeFields(metric, bts, aggEntry);
                                break;
                        }
                    });

                    // A consumer returning false ends only the bucket loop of this "top_"
                    // aggregation; the forEach goes on to any remaining "top_" aggregations.
                    // Without a consumer every row is built and then dropped.
                    if (consumer.isPresent() && !consumer.get().consume(aggEntry)) {
                        break;
                    }
                }
            });
        }

        // Stop runs once after all aggregations, including when the consumer asked to stop early.
        consumer.ifPresent(SearchDataConsumer::stop);
    }
}
