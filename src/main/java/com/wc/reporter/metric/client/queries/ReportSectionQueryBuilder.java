package com.wc.reporter.metric.client.queries;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Base of the report sections: collects the indices and the filters into one search request,
 * and holds the metric aggregations that the sections share. Create a section through
 * newAuditBuilder(), newTopBuilder() or newHeatmapBuilder().
 */
public abstract class ReportSectionQueryBuilder implements IReportSearchRequest
{
	/**
	 * The sections set the size, source and aggregations on this builder; buildSearchRequest sets
	 * its query last.
	 */
	protected final SearchSourceBuilder searchBuilder = new SearchSourceBuilder();

	/**
	 * Empty until buildSearchRequest() runs; the sections return the kept request on later builds.
	 */
	protected Optional<SearchRequest> request = Optional.empty();

	/**
	 * Holds every filter added; its query is built only when buildSearchRequest runs.
	 */
	private final MetricQueryBuilder queryBuilder = new MetricQueryBuilder();

	/**
	 * With no index set, every index is searched.
	 */
	private String[] indices = new String[0];

	/**
	 * Without a date range, an open session is counted up to the time this builder was created.
	 */
	private ZonedDateTime stopTime = ZonedDateTime.now();

	public static ReportAuditSectionQueryBuilder newAuditBuilder()
	{
		return new ReportAuditSectionQueryBuilder();
	}

	public static ReportTopSectionQueryBuilder newTopBuilder()
	{
		return new ReportTopSectionQueryBuilder();
	}

	public static ReportHeatmapSectionQueryBuilder newHeatmapBuilder()
	{
		return new ReportHeatmapSectionQueryBuilder();
	}

	/**
	 * Encodes a metric name such as "bytes.lan.out" into "bytes_lan_out", which can stand in an
	 * aggregation name and a buckets_path, where '.' would select a value.
	 */
	public static String encodeMetric(String metric)
	{
		// Not reversible for names that already hold '_': "a_b" encodes to itself and decodes to
		// "a.b".
		return metric.replace('.', '_');
	}

	/**
	 * Gives back the metric name of an encoded one, e.g. "bytes_lan_out" gives "bytes.lan.out".
	 */
	public static String decodeMetric(String encoded)
	{
		return encoded.replace('_', '.');
	}

	@Override
	public IReportSearchRequest setIndices(String providerId)
	{
		// Replaces any earlier index, so only the last one set is searched.
		this.indices = new String[] {providerId};

		return this;
	}

	@Override
	public IReportSearchRequest addDateRangeFilter(ZonedDateTime start, ZonedDateTime stop)
	{
		this.queryBuilder.addDateRangeFilter(start, stop);
		// Only the last stop is kept; a null stop would make getStopTime throw.
		this.stopTime = stop;

		return this;
	}

	@Override
	public IReportSearchRequest addGroupFilter(Collection<String> groups, boolean inclusive)
	{
		this.queryBuilder.addGroupFilter(groups, inclusive);

		return this;
	}

	@Override
	public IReportSearchRequest addUserFilter(Collection<String> userIps, boolean inclusive)
	{
		this.queryBuilder.addUserFilter(userIps, inclusive);

		return this;
	}

	@Override
	public IReportSearchRequest addVisitFilter(boolean visitsonly)
	{
		this.queryBuilder.addVisitFilter(visitsonly);

		return this;
	}

	@Override
	public IReportSearchRequest addDeniedFilter(boolean deniedsonly)
	{
		this.queryBuilder.addDeniedFilter(deniedsonly);

		return this;
	}

	@Override
	public IReportSearchRequest addLogfileConfigFilter(Collection<String> logfileConfigs)
	{
		this.queryBuilder.addLogfileConfigFilter(logfileConfigs);

		return this;
	}

	@Override
	public IReportSearchRequest addUrlsFilter(Collection<String> urls, boolean inclusive)
	{
		this.queryBuilder.addUrlsFilter(urls, inclusive);

		return this;
	}

	@Override
	public IReportSearchRequest addCategoriesFilter(Collection<String> categories, boolean inclusive)
	{
		this.queryBuilder.addCategoriesFilter(categories, inclusive);

		return this;
	}

	@Override
	public IReportSearchRequest addClassificationFilter(Collection<String> classifications, boolean inclusive)
	{
		this.queryBuilder.addClassificationFilter(classifications, inclusive);

		return this;
	}

	@Override
	public IReportSearchRequest addNetworkFilter(Collection<String> networks, boolean inclusive)
	{
		this.queryBuilder.addNetworkFilter(networks, inclusive);

		return this;
	}

	@Override
	public IReportSearchRequest addSessionDurationFilter(Integer seconds, boolean longerthan)
	{
		this.queryBuilder.addSessionDurationFilter(seconds, longerthan);

		return this;
	}

	@Override
	public IReportSearchRequest addProviderFilter(Collection<String> providers, boolean inclusive)
	{
		this.queryBuilder.addTermsFilter("provider", inclusive, providers.toArray(new String[0]));

		return this;
	}

	@Override
	public IReportSearchRequest addFieldExists(String field, boolean exists)
	{
		this.queryBuilder.fieldExists(field, exists);

		return this;
	}

	@Override
	public IReportSearchRequest addRawStringFilter(String field, Collection<String> values, boolean exists)
	{
		this.queryBuilder.addTermsFilter(field, exists, values.toArray(new String[0]));

		return this;
	}

	@Override
	public IReportSearchRequest addLogoffDatetimeFilter(boolean exists)
	{
		this.queryBuilder.logOffDateExists(exists);

		return this;
	}

	/**
	 * The stop of the date range as an ISO instant, e.g. "2024-01-01T08:00:00Z", which
	 * ZonedDateTime.parse reads inside a script.
	 */
	protected String getStopTime()
	{
		return this.stopTime.format(DateTimeFormatter.ISO_INSTANT);
	}

	/**
	 * A session's time online in seconds: its timeonline, or for a session still open (timeonline
	 * 0) the seconds from its datetime to the stop of the date range.
	 */
	protected Script sessionTimeScript()
	{
		// The stop is written into the script as a literal when it is built, so a script made
		// before addDateRangeFilter counts open sessions up to the creation time.
		return new Script(ScriptType.INLINE, "painless", "(doc['timeonline'].value == 0)? ChronoUnit.SECONDS.between(doc['datetime'].value, ZonedDateTime.parse('" + getStopTime() + "')):" +
		                                                 "doc['timeonline'].value", Collections.emptyMap());
	}

	/**
	 * Adds the aggregation of one metric under rootAgg and returns the buckets_path of its value
	 * below rootAgg, or null when the metric has no numeric value (classification) or is unknown.
	 */
	protected String addFieldAggregation(AggregationBuilder rootAgg, String field)
	{
		// A null field adds nothing and returns null.
		if (field != null)
		{
			// Unknown field names add no sub-aggregation, so the buckets carry only document
			// counts.
			switch (field.toLowerCase(Locale.ENGLISH))
			{
				case "hits":

					// count is a value_count on "ip", so a document without an ip is not counted.
					rootAgg.subAggregation(AggregationBuilders.count("agg_hits").field("ip"));
					return "agg_hits";

				case "deniedhits":

					// count on "visit" counts documents in the filter that have a visit value.
					rootAgg.subAggregation(AggregationBuilders.filter("agg_deniedhits", QueryBuilders.termQuery("blocked", true)).subAggregation(AggregationBuilders.count(
							"deniedhits_count").field("visit")));
					// '>' steps from the filter bucket into its count, the single value the path
					// must reach.
					return "agg_deniedhits>deniedhits_count";

				case "visits":

					rootAgg.subAggregation(AggregationBuilders.filter("agg_visits", QueryBuilders.termQuery("visit", true)).subAggregation(AggregationBuilders.count("visits_count").field(
							"visit")));
					return "agg_visits>visits_count";

				case "deniedvisits":

					rootAgg.subAggregation(AggregationBuilders.filter("agg_deniedvisits", QueryBuilders.boolQuery().must(QueryBuilders.termQuery("visit", true)).must(
							QueryBuilders.termQuery("blocked", true))).subAggregation(AggregationBuilders.count("deniedvisits_count").field("visit")));
					return "agg_deniedvisits>deniedvisits_count";

				case "sessiontime":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_sessiontime").script(sessionTimeScript()));
					return "agg_sessiontime";

				case "timeonline":

					// Unlike sessiontime, an open session adds 0 here.
					rootAgg.subAggregation(AggregationBuilders.sum("agg_timeonline").field("timeonline"));
					return "agg_timeonline";

				case "duration":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_duration").field("duration"));
					return "agg_duration";

				case "classification":

					// The most frequent classification comes first.
					rootAgg.subAggregation(AggregationBuilders.terms("agg_classification").field("classification"));
					// Returns null because a terms result has no single value: callers neither
					// order nor sum by it.
					return null;

				case "bytes":

					// Each value is divided by 1024 before summing, so the sum is in kilobytes; if
					// the value is a long the division drops the remainder, e.g. 1500 bytes counts
					// as 1.
					rootAgg.subAggregation(AggregationBuilders.sum("agg_bytes").field("bytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					return "agg_bytes";

				case "totalbytes":

					// Same division by 1024 as for bytes, so the sum is in kilobytes.
					rootAgg.subAggregation(AggregationBuilders.sum("agg_totalbytes").field("totalbytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					return "agg_totalbytes";

				case "sentbytes":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_sentbytes").field("sentbytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					return "agg_sentbytes";

				case "receivedbytes":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_receivedbytes").field("receivedbytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					return "agg_receivedbytes";

				case "bytes.received":
				case "bytes.sent":
				case "bytes.lan.out":
				case "bytes.lan.in":
				case "bytes.wan.out":
				case "bytes.wan.in":
				{
					// The sub-aggregation name is made by encodeMetric, so readers of the response
					// must use the same encoding to find it.
					rootAgg.subAggregation(AggregationBuilders.sum("agg_" + encodeMetric(field)).field(field).script(new Script(ScriptType.INLINE, "painless", "_value/1024",
					                                                                 Collections.emptyMap())));
					// Returns the same encoded name that was just added, so the path always
					// matches the sub-aggregation.
					return "agg_" + encodeMetric(field);
				}
			}
		}
		// Null tells the caller there is no value path to order, sum or take the max of.
		return null;
	}

	/**
	 * Builds the search of the indices with searchBuilder, whose query is made of the filters, and
	 * keeps it in request.
	 */
	@Override
	public SearchRequest buildSearchRequest()
	{
		// Set on each call, so the query holds every filter added so far.
		this.searchBuilder.query(this.queryBuilder.build());
		this.request = Optional.of(new SearchRequest(this.indices).source(this.searchBuilder));

		return this.request.get();
	}
}
