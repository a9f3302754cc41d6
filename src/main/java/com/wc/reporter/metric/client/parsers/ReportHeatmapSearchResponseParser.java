/*
 * Turns a day-of-week by hour aggregation response into one nested map and hands it to the
 * optional consumer in a single consume call. Each bucket of the top-level "dayofweek" terms
 * aggregation becomes a map keyed by the buckets of its nested "hour" terms aggregation. Each hour
 * then maps metric names to numbers read from that hour's sub-aggregations. Start and stop are
 * called on the consumer around every call, even when the response has no aggregations or no day
 * buckets. Without a consumer the maps are still built and then dropped.
 */
package com.wc.reporter.metric.client.parsers;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilder;

import java.util.HashMap;
import java.util.Optional;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.filter.ParsedFilter;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.metrics.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;

public class ReportHeatmapSearchResponseParser implements ISearchResponseParser {

    private Optional<SearchDataConsumer> consumer;

    public ReportHeatmapSearchResponseParser() {
        consumer = Optional.empty();
    }

    public ReportHeatmapSearchResponseParser(SearchDataConsumer consumer) {
        this.consumer = Optional.ofNullable(consumer);
    }

    @Override
    public void accept(SearchResponse searchResponse) {
        // The consumer is started before the response is checked, so it is started and stopped
        // once per response whatever the response holds.
        consumer.ifPresent(SearchDataConsumer::start);
        if (searchResponse.getAggregations() != null) {
            ParsedStringTerms dayOfWeek = searchResponse.getAggregations().get("dayofweek");
            // With no "dayofweek" aggregation, or no buckets in it, nothing is consumed and
            // control goes straight to stop.
            if (dayOfWeek != null && !dayOfWeek.getBuckets().isEmpty()) {

                // Result map for the whole response; for day bucket "1" with hour bucket "13" it
                // looks like {"1": {"13": {"hits": 5, "bytes": 2048.0}}}. It is filled from inside
                // the lambdas below, which is why it is created outside them.
                HashMap<String, Object> aggEntry = new HashMap<>();

                dayOfWeek.getBuckets().stream().forEach(weekday -> {

                    String weekDayString = weekday.getKeyAsString();
                    HashMap<String, Object> dayOfWeekEntry = new HashMap<>();
                    // The day map is registered before it is filled, so a day without an "hour"
                    // aggregation still appears with an empty map. A repeated day key replaces the
                    // earlier entry.
                    aggEntry.put(weekDayString, dayOfWeekEntry);

                    ParsedStringTerms hourly = weekday.getAggregations().get("hour");
                    if (hourly != null) {
                        hourly.getBuckets().stream().forEach(hourOfDay -> {

                            String hourOfDayString = hourOfDay.getKeyAsString();
                            HashMap<String, Object> hourOfDayEntry = new HashMap<>();
                            // Hours follow the same pattern: the hour map is registered before its
                            // metrics are added, and a repeated hour key within one day replaces
                            // the earlier one.
                            dayOfWeekEntry.put(hourOfDayString, hourOfDayEntry);

                            // The two classification sub-aggregations are filtered out, so each
                            // hour cell holds only the numeric metrics from the switch below.
                            hourOfDay.getAggregations().asMap().entrySet().stream()
                                .filter(agg -> !agg.getKey().equalsIgnoreCase("agg_classification"))
                                .filter(agg -> !agg.getKey().equalsIgnoreCase("agg_mostrecent_classification"))
                                .forEach(subagg -> {
                                // Dispatch is by sub-aggregation name. A name with no case is
                                // ignored, so a new metric needs its own case here and must arrive
                                // under that name in the response.
                                switch (subagg.getKey()) {
                                    case "agg_hits" :
                                        // Plain value counts are stored as long, while the sum
                                        // metrics below are stored as double, so consumers see two
                                        // number types in one cell.
                                        long hits = ((ParsedValueCount)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("hits", hits);
                                        break;
                                    case "agg_deniedhits" :
                                        // Filtered counts sit one level deeper: the value is held
                                        // by the filter aggregation's child count, for example
                                        // "deniedhits_count" inside "agg_deniedhits".
                                        long deniedHits = ((ParsedValueCount)(((ParsedFilter)subagg.getValue()).getAggregations().get("deniedhits_count"))).getValue();
                                        hourOfDayEntry.put("deniedhits", deniedHits);
                                        break;
                                    case "agg_visits" :
                                        long visits = ((ParsedValueCount)((ParsedFilter)subagg.getValue()).getAggregations().get("visits_count")).getValue();
                                        hourOfDayEntry.put("visits", visits);
                                        break;
                                    case "agg_deniedvisits" :
                                        long deniedVisits = ((ParsedValueCount)(((ParsedFilter)subagg.getValue()).getAggregations().get("deniedvisits_count"))).getValue();
                                        hourOfDayEntry.put("deniedvisits", deniedVisits);
                                        break;
                                    case "agg_sessiontime" :
                                        double sessiontimeonline = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("sessiontime", sessiontimeonline);
                                        break;
                                    case "agg_timeonline" :
                                        double timeonline = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("timeonline", timeonline);
                                        break;
                                    case "agg_bytes" :
                                        double bytes = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("bytes", bytes);
                                        break;
                                    case "agg_totalbytes" :
                                        double totalbytes = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("totalbytes", totalbytes);
                                        break;
                                    case "agg_sentbytes" :
                                        double sentbytes = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("sentbytes", sentbytes);
                                        break;
                                    case "agg_receivedbytes" :
                                        double receivedbytes = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put("receivedbytes", receivedbytes);
                                        break;
                                    case "agg_bytes_received" :
                                    case "agg_bytes_sent" :
                                    case "agg_bytes_lan_out" :
                                    case "agg_bytes_lan_in" :
                                    case "agg_bytes_wan_out" :
                                    case "agg_bytes_wan_in" :
                                        // The four-character "agg_" prefix is dropped, and the
                                        // remainder (for example "bytes_lan_out" from
                                        // "agg_bytes_lan_out") is decoded by
                                        // ReportSectionQueryBuilder into the key under which the
                                        // sum is stored.
                                        String metric = ReportSectionQueryBuilder.decodeMetric(subagg.getKey().substring(4));
                                        double bts = ((ParsedSum)subagg.getValue()).getValue();
                                        hourOfDayEntry.put(metric, bts);
                                        break;
                                }
                            });
                        });
                    }
                });
                // The whole nested map goes to the consumer in one call, and its boolean result is
                // ignored because no further rows follow.
                consumer.ifPresent(e -> e.consume(aggEntry));
            }
        }
        // Stop runs on every normal return, including the empty cases above.
        consumer.ifPresent(SearchDataConsumer::stop);
    }
}
