package com.wc.reporter.metric.client.queries;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Returns raw documents rather than aggregations, with a datetime sort added unless one was
 * requested.
 */
public class ReportAuditSectionQueryBuilder extends ReportSectionQueryBuilder
{
	/**
	 * A sorted set, so duplicate field names are fetched once and the order is stable.
	 */
	private final Set<String> fields;
	private boolean addedDateTimeSort;
	private final Map<String, Script> scriptedFields;

	protected ReportAuditSectionQueryBuilder()
	{
		this.fields = new TreeSet<>();
		this.addedDateTimeSort = false;
		this.scriptedFields = new HashMap<>();
	}

	@Override
	public IReportSearchRequest setSize(int size)
	{
		// Clamped to 10000, since larger from+size values are rejected by Elasticsearch's default
		// max_result_window.
		this.searchBuilder.size(Math.min(10000, size));

		return this;
	}

	@Override
	public IReportSearchRequest addOrderBy(String key, boolean asc)
	{
		this.searchBuilder.sort(key, asc ? SortOrder.ASC : SortOrder.DESC);

		// Remember a sort on datetime, so the default datetime sort isn't added as well.
		if ("datetime".equalsIgnoreCase(key) || "@timestamp".equalsIgnoreCase(key))
			this.addedDateTimeSort = true;

		return this;
	}

	@Override
	public IReportSearchRequest addGroupBy(String key)
	{
		// Ignore grouping.

		return this;
	}

	@Override
	public IReportSearchRequest addField(String key)
	{
		if ("sessiontime".equalsIgnoreCase(key))
		{
			// If session time is 0, use the stop time and compare against the datetime to obtain the time online.
			this.scriptedFields.put("timeonline", sessionTimeScript());
		}
		else
			this.fields.add(key);

		return this;
	}

	@Override
	public SearchRequest buildSearchRequest()
	{
		// Once a request exists it is returned as is, so the sort, source and scripted fields are
		// only added on the first build.
		if (request.isPresent())
			return request.get();

		// Sort by datetime ascending if no datetime sort was set.
		if (!this.addedDateTimeSort)
			this.searchBuilder.sort("datetime", SortOrder.ASC);

		// Only the requested fields are returned; with none requested the array is empty.
		this.searchBuilder.fetchSource(this.fields.toArray(new String[0]), null);

		this.scriptedFields.entrySet().stream().forEach(e -> this.searchBuilder.scriptField(e.getKey(), e.getValue()));

		return super.buildSearchRequest();
	}
}
