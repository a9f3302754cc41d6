/*
 * Declares the fluent contract that report sections use to build an Elasticsearch search. Each
 * configuring method returns an IReportSearchRequest, so calls can be chained. buildSearchRequest
 * then turns the collected settings into a SearchRequest.
 */
package com.wc.reporter.metric.client.queries;

import java.time.ZonedDateTime;
import java.util.Collection;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.script.Script;

public interface IReportSearchRequest
{
	/**
	 * The audit builder caps this at 10000 hits. The heatmap builder ignores it and always asks
	 * for zero hits.
	 */
	public IReportSearchRequest setSize(int size);

	public IReportSearchRequest setIndices(String providerId);

	/**
	 * Both the audit and heatmap builders ignore grouping and return themselves unchanged.
	 */
	public IReportSearchRequest addGroupBy(String key);

	public IReportSearchRequest addOrderBy(String key, boolean asc);

	public IReportSearchRequest addDateRangeFilter(ZonedDateTime start, ZonedDateTime stop);

	public IReportSearchRequest addGroupFilter(Collection<String> groups, boolean inclusive);

	public IReportSearchRequest addUserFilter(Collection<String> userIps, boolean inclusive);

	public IReportSearchRequest addVisitFilter(boolean visitsonly);

	public IReportSearchRequest addDeniedFilter(boolean deniedsonly);

	public IReportSearchRequest addLogfileConfigFilter(Collection<String> logfileConfigs);

	public IReportSearchRequest addUrlsFilter(Collection<String> urls, boolean inclusive);

	public IReportSearchRequest addCategoriesFilter(Collection<String> categories, boolean inclusive);

	public IReportSearchRequest addClassificationFilter(Collection<String> classifications, boolean inclusive);

	public IReportSearchRequest addNetworkFilter(Collection<String> networks, boolean inclusive);

	public IReportSearchRequest addSessionDurationFilter(Integer seconds, boolean longerthan);

	public IReportSearchRequest addProviderFilter(Collection<String> providers, boolean inclusive);

	public IReportSearchRequest addField(String key);

	public IReportSearchRequest addFieldExists(String field, boolean exists);

	public IReportSearchRequest addRawStringFilter(String field, Collection<String> values, boolean exists);

	/**
	 * Does nothing by default, so an implementation that does not override it silently drops the
	 * script field.
	 */
	public default IReportSearchRequest addScriptField(String name, Script script)
	{
		return this;
	}

	public IReportSearchRequest addLogoffDatetimeFilter(boolean exists);

	/**
	 * Call this last. The audit and heatmap implementations return an already held request if one
	 * is present; otherwise they first apply their pending sort, fields or aggregations.
	 */
	public SearchRequest buildSearchRequest();
}
