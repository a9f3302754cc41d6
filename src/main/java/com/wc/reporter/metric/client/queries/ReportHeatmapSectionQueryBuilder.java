package com.wc.reporter.metric.client.queries;

import java.util.Collections;
import java.util.Locale;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;

public class ReportHeatmapSectionQueryBuilder extends ReportSectionQueryBuilder
{
	/**
	 * Only the last field passed to addField is aggregated.
	 */
	private String field;

	private final String datetimeFieldKey = "datetime";

	protected ReportHeatmapSectionQueryBuilder() {}

	@Override
	public IReportSearchRequest setSize(int size)
	{
		// Size is ignored: the build always sets size 0, since only aggregation buckets are read.
		return this;
	}

	@Override
	public IReportSearchRequest addGroupBy(String key)
	{
		// We don't need to group by anything for the heatmap, we have a fixed aggregation layout
		return this;
	}

	@Override
	public IReportSearchRequest addOrderBy(String key, boolean asc)
	{
		return this;
	}

	@Override
	public IReportSearchRequest addField(String key)
	{
		// Only the last field is kept; its aggregation is added when the request is built.
		this.field = key;

		return this;
	}

	private void addFieldAggregation(AggregationBuilder rootAgg, String field)
	{
		if (field != null)
		{
			// Unknown field names add no sub-aggregation, so the hour buckets carry only document
			// counts.
			switch (field.toLowerCase(Locale.ENGLISH))
			{
				case "hits":

					rootAgg.subAggregation(AggregationBuilders.count("agg_hits").field("ip"));
					break;

				case "deniedhits":

					// count on "visit" counts documents in the filter that have a visit value.
					rootAgg.subAggregation(AggregationBuilders.filter("agg_deniedhits", QueryBuilders.termQuery("blocked", true)).subAggregation(AggregationBuilders.count(
							"deniedhits_count").field("visit")));
					break;

				case "visits":

					rootAgg.subAggregation(AggregationBuilders.filter("agg_visits", QueryBuilders.termQuery("visit", true)).subAggregation(AggregationBuilders.count("visits_count").field(
							"visit")));
					break;

				case "deniedvisits":

					rootAgg.subAggregation(AggregationBuilders.filter("agg_deniedvisits", QueryBuilders.boolQuery().must(QueryBuilders.termQuery("visit", true)).must(
							QueryBuilders.termQuery("blocked", true))).subAggregation(AggregationBuilders.count("deniedvisits_count").field("visit")));
					break;

				case "bytes":

					// Each value is divided by 1024 before summing, so the sum is in kilobytes; if
					// the value is a long the division drops the remainder, e.g. 1500 bytes counts
					// as 1.
					rootAgg.subAggregation(AggregationBuilders.sum("agg_bytes").field("bytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					break;

				case "totalbytes":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_totalbytes").field("totalbytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					break;

				case "sentbytes":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_sentbytes").field("sentbytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					break;

				case "receivedbytes":

					rootAgg.subAggregation(AggregationBuilders.sum("agg_receivedbytes").field("receivedbytes").script(new Script(ScriptType.INLINE, "painless", "_value/1024", Collections.emptyMap())));
					break;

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
					break;
				}
			}
		}
	}

	@Override
	public SearchRequest buildSearchRequest()
	{
		if (request.isPresent())
			return request.get();

		this.searchBuilder.fetchSource(false);
		this.searchBuilder.size(0);

		// With no field set, no aggregation is added and the response carries only totals.
		if (field != null)
		{
			// Outer aggregation is based on the day of the week of the datetime field.
			TermsAggregationBuilder weekdaysAgg = AggregationBuilders.terms("dayofweek").size(10).order(BucketOrder.key(true)).script(new Script("doc['datetime'].value.getDayOfWeek()"));

			// Hourly aggregations is aggregated within the day of week property.
			TermsAggregationBuilder hourlyAgg = AggregationBuilders.terms("hour").size(30).order(BucketOrder.key(true)).script(new Script("doc['datetime'].value.getHour()"));

			addFieldAggregation(hourlyAgg, this.field);

			weekdaysAgg.subAggregation(hourlyAgg);

			this.searchBuilder.aggregation(weekdaysAgg);
		}

		return super.buildSearchRequest();
	}
}
