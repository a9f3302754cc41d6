package com.wc.reporter.metric.client.queries;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.PipelineAggregatorBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

/**
 * Returns the top groups of a field, one "top_" terms aggregation per group-by field, with the
 * metrics of each group and, over the first group-by, the "sum_" and "max_" of each numeric metric
 * for its percentages. The search itself returns no hits.
 */
public class ReportTopSectionQueryBuilder extends ReportSectionQueryBuilder
{
	private final List<String> groupBys = new ArrayList<>();

	/**
	 * Kept in the order they were added; a repeated field is aggregated once.
	 */
	private final Set<String> fields = new LinkedHashSet<>();

	/**
	 * Ten top groups per group-by field unless setSize is called.
	 */
	private int size = 10;

	private String orderKey;

	private boolean orderAsc;

	protected ReportTopSectionQueryBuilder() {}

	/**
	 * Encodes a field name, e.g. "user.keyword", into a name that is safe inside a buckets_path.
	 */
	public static String encodeGroupByAggName(String key)
	{
		// URL-safe Base64 without padding uses only letters, digits, '-' and '_', none of which
		// breaks a buckets_path; e.g. "ab" gives "YWI".
		return Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Gives back the field name of an encoded one.
	 */
	public static String decodeGroupByAggName(String encoded)
	{
		return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	@Override
	public IReportSearchRequest setSize(int size)
	{
		// The number of top groups, not of hits.
		this.size = size;

		return this;
	}

	@Override
	public IReportSearchRequest addGroupBy(String key)
	{
		this.groupBys.add(key);

		return this;
	}

	@Override
	public IReportSearchRequest addOrderBy(String key, boolean asc)
	{
		// The group-by field orders by the group key, a metric by its value; otherwise the groups
		// keep the most documents first.
		this.orderKey = key;
		this.orderAsc = asc;

		return this;
	}

	@Override
	public IReportSearchRequest addField(String key)
	{
		this.fields.add(key);

		return this;
	}

	@Override
	public SearchRequest buildSearchRequest()
	{
		// A later call returns the kept request; group-bys, fields, order or filters added since
		// are not applied.
		if (request.isPresent())
			return request.get();

		// Only the aggregations are read, so no hits or sources are fetched.
		this.searchBuilder.fetchSource(false);
		this.searchBuilder.size(0);

		// Only the first group-by gets the sum_ and max_ pipelines, whose names hold the metric
		// but not the group-by.
		boolean first = true;
		for (String groupBy : this.groupBys)
		{
			TermsAggregationBuilder topAgg = AggregationBuilders.terms("top_" + encodeGroupByAggName(groupBy)).field(groupBy).size(this.size);

			for (String field : this.fields)
			{
				String path = addFieldAggregation(topAgg, field);
				// Such a field is still aggregated, but it cannot order the groups or be summed.
				if (path == null)
					continue;

				if (field.equals(this.orderKey))
					topAgg.order(BucketOrder.aggregation(path, this.orderAsc));

				if (first)
				{
					// The path runs through each top bucket, e.g. "top_dXNlcg>agg_hits" for
					// group-by "user", so the sum covers only the returned top groups.
					this.searchBuilder.aggregation(PipelineAggregatorBuilders.sumBucket("sum_" + encodeMetric(field), topAgg.getName() + ">" + path));
					this.searchBuilder.aggregation(PipelineAggregatorBuilders.maxBucket("max_" + encodeMetric(field), topAgg.getName() + ">" + path));
				}
			}

			if (groupBy.equals(this.orderKey))
				topAgg.order(BucketOrder.key(this.orderAsc));

			this.searchBuilder.aggregation(topAgg);
			first = false;
		}

		// The base sets the query and keeps the request, so the next call returns early.
		return super.buildSearchRequest();
	}
}
