package com.wc.reporter.metric.client.queries;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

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
