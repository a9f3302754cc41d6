/*
 * Collects Elasticsearch query clauses into one shared bool query. Each add method may append a
 * clause and returns this, so calls chain and each call adds to earlier ones rather than replacing
 * them. Inclusive value filters become filter clauses and exclusions become must_not, while
 * positive existence checks and the multi-field user and domain filters use must. All clauses are
 * combined with AND. build is called last and hands the bool query, or match_all when nothing was
 * added, to a search or update-by-query request.
 */
package com.wc.reporter.metric.client.queries;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class MetricQueryBuilder
{
	/**
	 * Shared by every method and never reset, so one instance describes one query.
	 */
	private final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

	/**
	 * A single value containing '*' becomes a wildcard query, a single plain value becomes a term
	 * query, and several values become a terms query in which '*' is matched literally. When
	 * inclusive is true the clause goes into filter, otherwise into must_not. For example,
	 * ["10.0.*"] gives a wildcard query and ["a", "b"] gives a terms query. A null collection
	 * throws at size().
	 */
	private MetricQueryBuilder createTermsFilter(String key, Collection<String> values, boolean inclusive)
	{
		if (inclusive)
		{
			if (values.size() == 1)
			{
				String v = values.iterator().next();
				if(v.contains("*"))
					queryBuilder.filter(QueryBuilders.wildcardQuery(key, values.iterator().next()));
				else
					queryBuilder.filter(QueryBuilders.termQuery(key, values.iterator().next()));

			}
			else
			{
				queryBuilder.filter(QueryBuilders.termsQuery(key, values));
			}
		}
		else
		{
			if (values.size() == 1)
			{
				String v = values.iterator().next();
				if(v.contains("*"))
					queryBuilder.mustNot(QueryBuilders.wildcardQuery(key, values.iterator().next()));
				else
					queryBuilder.mustNot(QueryBuilders.termQuery(key, values.iterator().next()));

			}
			else
			{
				queryBuilder.mustNot(QueryBuilders.termsQuery(key, values));
			}
		}

		return this;
	}

	public MetricQueryBuilder addDateRangeFilter(ZonedDateTime start, ZonedDateTime stop) {
		return addDateRangeFilter("datetime", start, stop);
	}

	/**
	 * The range is half-open, with start included and stop excluded, so back-to-back ranges never
	 * overlap. ISO_INSTANT renders both ends in UTC; for example, 10:00 at offset +02:00 is sent
	 * as 08:00Z.
	 */
	public MetricQueryBuilder addDateRangeFilter(String key, ZonedDateTime start, ZonedDateTime stop)
	{
		DateTimeFormatter format = DateTimeFormatter.ISO_INSTANT;

		queryBuilder.filter(QueryBuilders.rangeQuery(key).gte(start.format(format)).lt(stop.format(format)));

		return this;
	}

	public MetricQueryBuilder addDateCheck(boolean before, ZonedDateTime timestamp) {
		return addDateCheck("datetime", before, timestamp);
	}

	/**
	 * before uses lte and otherwise gt, so the two cases split the documents exactly. A document
	 * at the timestamp itself counts as before.
	 */
	public MetricQueryBuilder addDateCheck(String key, boolean before, ZonedDateTime timestamp)
	{
		DateTimeFormatter format = DateTimeFormatter.ISO_INSTANT;
		queryBuilder.filter(before ? QueryBuilders.rangeQuery(key).lte(timestamp.format(format)) : QueryBuilders.rangeQuery(key).gt(timestamp.format(format)));

		return this;
	}

	/**
	 * With exists true this adds a scoring must clause rather than a filter. With exists false it
	 * keeps only documents that lack the field.
	 */
	public MetricQueryBuilder fieldExists(String field, boolean exists)
	{
		if (!exists)
			queryBuilder.mustNot(QueryBuilders.existsQuery(field));
		else
			queryBuilder.must(QueryBuilders.existsQuery(field));

		return this;
	}

	public MetricQueryBuilder logOffDateExists(boolean exists) {
		return fieldExists("logoffdatetime", exists);
	}

	public MetricQueryBuilder assignedIpExists(boolean exists) {
		return fieldExists("assignedip", exists);
	}

	public MetricQueryBuilder groupExists(boolean exists) {
		return fieldExists("group", exists);
	}

	public MetricQueryBuilder addTermsFilter(String key, boolean rule, String... args)
	{
		createTermsFilter(key, Arrays.asList(args), rule);

		return this;
	}

	/**
	 * Compares a boolean field with rule itself, so rule false keeps documents whose field is
	 * false. Unlike addVisitFilter, it always adds a clause.
	 */
	public MetricQueryBuilder addTermFilter(String key, boolean rule)
	{
		queryBuilder.filter(QueryBuilders.termQuery(key, rule));

		return this;
	}

	public MetricQueryBuilder addVpnServerFilter(boolean rule, String... vpnservers) {
		createTermsFilter("vpnserver", Arrays.asList(vpnservers), rule);

		return this;
	}

	public MetricQueryBuilder addGroupFilter(Collection<String> group, boolean rule)
	{
		createTermsFilter("group", group, rule);

		return this;
	}

	public MetricQueryBuilder addUserFilter(boolean rule, String... userips) {
		return addUserFilter(Arrays.asList(userips), rule);
	}

	/**
	 * Keeps (rule true) or drops (rule false) documents whose user or ip matches;
	 * minimumShouldMatch(1) means one matching should clause is enough. A single value with '*' is
	 * wildcard-matched on user and on ip.keyword. Otherwise, exact term or terms matches run on
	 * user.keyword and ip.keyword.
	 */
	public MetricQueryBuilder addUserFilter(Collection<String> userips, boolean rule)
	{
		BoolQueryBuilder q = QueryBuilders.boolQuery();
		q.minimumShouldMatch(1);

		if(userips.size() == 1) {
			String u = userips.iterator().next();
			if(u.contains("*")) {
				q.should(QueryBuilders.wildcardQuery("user", u));
				q.should(QueryBuilders.wildcardQuery("ip.keyword", u));
			} else {
				q.should(QueryBuilders.termQuery("user.keyword", u));
				q.should(QueryBuilders.termQuery("ip.keyword", u));
			}
		} else {
			q.should(QueryBuilders.termsQuery("user.keyword", userips));
			q.should(QueryBuilders.termsQuery("ip.keyword", userips));
		}

		if(rule)
			queryBuilder.must(q);
		else
			queryBuilder.mustNot(q);

		return this;
	}

	public MetricQueryBuilder addIpsFilter(boolean rule, String... ips) {
		return addIpRangeFilter(Arrays.asList(ips), rule);
	}

	public MetricQueryBuilder addIpRangeFilter(Collection<String> ips, boolean rule)
	{
		createTermsFilter("ip", ips, rule);

		return this;
	}

	public MetricQueryBuilder addAssignedIpsFilter(boolean rule, String... ips)
	{
		createTermsFilter("assignedip", Arrays.asList(ips), rule);

		return this;
	}


	/**
	 * false adds nothing; it does not exclude visits.
	 */
	public MetricQueryBuilder addVisitFilter(boolean visitsOnly) {
		if (visitsOnly)
		{
			queryBuilder.filter(QueryBuilders.termQuery("visit", true));
		}

		return this;
	}

	/**
	 * false adds nothing; it does not exclude denied entries.
	 */
	public MetricQueryBuilder addDeniedFilter(boolean deniedsOnly)
	{
		if (deniedsOnly)
		{
			queryBuilder.filter(QueryBuilders.termQuery("blocked", true));
		}

		return this;
	}

	/**
	 * Always inclusive, so only documents whose identity is among the given ids remain.
	 */
	public MetricQueryBuilder addLogfileConfigFilter(Collection<String> logfileConfigIds)
	{
		createTermsFilter("identity", logfileConfigIds, true);

		return this;
	}

	public MetricQueryBuilder addUrlsFilter(Collection<String> value, boolean rule)
	{
		createTermsFilter("url", value, rule);

		return this;
	}

	public MetricQueryBuilder addAppsiteFilter(Collection<String> value, boolean rule)
	{
		createTermsFilter("appsite", value, rule);

		return this;
	}

	public MetricQueryBuilder addCategoriesFilter(Collection<String> value, boolean rule)
	{
		createTermsFilter("category", value, rule);

		return this;
	}

	public MetricQueryBuilder addClassificationFilter(Collection<String> value, boolean rule)
	{
		createTermsFilter("classification", value, rule);

		return  this;
	}

	public MetricQueryBuilder addNetworkFilter(Collection<String> value, boolean rule)
	{
		createTermsFilter("network", value, rule);

		return  this;
	}

	public MetricQueryBuilder addSessionDurationFilter(Integer seconds, boolean longerthan)
	{
		// Longer keeps sessions of more than the given seconds online, otherwise those of at most
		// that many.
		queryBuilder.filter(longerthan ? QueryBuilders.rangeQuery("timeonline").gt(seconds) : QueryBuilders.rangeQuery("timeonline").lte(seconds));

		return  this;
	}

	public MetricQueryBuilder addDomainsFilter(Collection<String> urls, boolean rule)
	{
		return addDomainTermsFilter("domain", null, urls, rule);
	}

	public MetricQueryBuilder addDomainFilter(String url, boolean rule)
	{
		// List.of throws on a null url.
		return addDomainTermsFilter("domain", null, List.of(url), rule);
	}

	public MetricQueryBuilder addRefererDomainFilter(String url, boolean rule)
	{
		return addDomainTermsFilter("refererdomain", null, List.of(url), rule);
	}

	public MetricQueryBuilder addDomainAndRefererFilter(Collection<String> urls, boolean rule)
	{
		return addDomainTermsFilter("domain", "refererdomain", urls, rule);
	}

	/**
	 * For each url, matches the exact value on the keyword subfield and any subdomain through a
	 * "*." wildcard on the base field. For example, "example.com" matches "example.com" and
	 * "mail.example.com" but not "badexample.com". When key2 is set, the same pair of clauses is
	 * added for that field, so a match in either field counts. rule false excludes all such
	 * documents.
	 */
	private MetricQueryBuilder addDomainTermsFilter(String key1, String key2, Collection<String> urls, boolean rule)
	{
		BoolQueryBuilder q = QueryBuilders.boolQuery();
		q.minimumShouldMatch(1);

		// Match each specified domain exactly as well as any of its subdomains.
		for (String s : urls)
		{
			q.should(QueryBuilders.termQuery(key1 + ".keyword", s));
			q.should(QueryBuilders.wildcardQuery(key1, "*." + s));

			if(key2 != null) {
				q.should(QueryBuilders.termQuery(key2 + ".keyword", s));
				q.should(QueryBuilders.wildcardQuery(key2, "*." + s));
			}
		}
		if(rule)
			queryBuilder.must(q);
		else
			queryBuilder.mustNot(q);
		return this;
	}

	/**
	 * Several values, or one value without '*', are matched exactly on domain.keyword, without the
	 * subdomain matching of addDomainsFilter.
	 */
	public MetricQueryBuilder addDomainFilter(Collection<String> urls, boolean rule)
	{
		// If there is only one value and it contains a wildcard, we want to filter on the actual full domain, rather
		// than the keyword.
		if (urls.size() == 1 && urls.iterator().next().contains("*"))
			createTermsFilter("domain", urls, rule);
		else
			createTermsFilter("domain.keyword", urls, rule);

		return this;
	}

	/**
	 * Makes the same choice as addDomainFilter, for the user field: a single wildcard value goes
	 * to user, anything else gets exact matching on user.keyword.
	 */
	public MetricQueryBuilder addUserKeywordFilter(Collection<String> inclusives, boolean include)
	{
		if (inclusives.size() == 1 && inclusives.iterator().next().contains("*"))
		{
			createTermsFilter("user", inclusives, include);
		}
		else
		{
			createTermsFilter("user.keyword", inclusives, include);
		}

		return this;
	}

	/**
	 * Evaluates a painless script for each document and keeps only those whose ip.keyword value
	 * equals their user.keyword value.
	 */
	public MetricQueryBuilder addIpAsUserFilter()
	{
		queryBuilder.filter(QueryBuilders.scriptQuery(new Script(ScriptType.INLINE, "painless", "doc['ip.keyword'].value == doc['user.keyword'].value", Collections.emptyMap())));

		return this;
	}

	/**
	 * hasClauses is false when no clause was added, for example when only addVisitFilter(false)
	 * was called. match_all then selects every document.
	 */
	public QueryBuilder build() {
		return queryBuilder.hasClauses() ? queryBuilder : QueryBuilders.matchAllQuery();
	}
}
