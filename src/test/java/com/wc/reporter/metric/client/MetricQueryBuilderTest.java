/*
 * Checks the filters of MetricQueryBuilder by counting how many audit records each built query
 * matches; a builder with no filter counts all four.
 */
package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

import java.time.ZonedDateTime;
import java.util.List;

import org.elasticsearch.client.core.CountRequest;
import org.junit.jupiter.api.Test;

/**
 * The filters of MetricQueryBuilder, counted on the audit records of {@link StandIn#auditRecords()}:
 * alice twice on 10.0.0.1 (www.example.com, example.com), 10.0.0.3 as its own user, bob on
 * 10.0.0.2 (other.org); three in category news, one in games.
 */
class MetricQueryBuilderTest {

    /**
     * Opens a client for each call and counts the matches of the built query in the audit records
     * without fetching them.
     */
    private static long count(final MetricQueryBuilder query) throws Exception {
        try (ReportClient client = StandIn.reportClient()) {
            return client.performCount(new CountRequest(StandIn.auditRecords()).query(query.build())).getCount();
        }
    }

    @Test
    void termsFiltersIncludeOrExcludeByTermWildcardOrTerms() throws Exception {
        assertEquals(4, count(new MetricQueryBuilder()));
        assertEquals(3, count(new MetricQueryBuilder().addCategoriesFilter(List.of("news"), true)));
        assertEquals(1, count(new MetricQueryBuilder().addCategoriesFilter(List.of("news"), false)));
        // A single value containing '*' matches as a wildcard, here the three news records.
        assertEquals(3, count(new MetricQueryBuilder().addCategoriesFilter(List.of("n*"), true)));
        assertEquals(4, count(new MetricQueryBuilder().addCategoriesFilter(List.of("news", "games"), true)));
        // With more than one value a '*' is no wildcard.
        assertEquals(1, count(new MetricQueryBuilder().addCategoriesFilter(List.of("n*", "games"), true)));
    }

    @Test
    void domainFilterMatchesTheDomainAndItsSubdomains() throws Exception {
        assertEquals(3, count(new MetricQueryBuilder().addDomainsFilter(List.of("example.com"), true)));
        assertEquals(1, count(new MetricQueryBuilder().addDomainsFilter(List.of("example.com"), false)));
    }

    @Test
    void userFilterMatchesTheUserOrTheIp() throws Exception {
        // The value is also matched against the IP, which selects bob's single record on 10.0.0.2.
        assertEquals(1, count(new MetricQueryBuilder().addUserFilter(true, "10.0.0.2")));
        assertEquals(2, count(new MetricQueryBuilder().addUserFilter(List.of("ali*"), true)));
        assertEquals(2, count(new MetricQueryBuilder().addUserFilter(false, "alice")));
        // Counts the one record whose user is its own IP, 10.0.0.3.
        assertEquals(1, count(new MetricQueryBuilder().addIpAsUserFilter()));
    }

    @Test
    void dateRangeIncludesItsStartAndExcludesItsStop() throws Exception {
        // The start is 09:15 UTC and the stop is 14:30 UTC, since the offsets are compared as
        // instants.
        assertEquals(2, count(new MetricQueryBuilder().addDateRangeFilter(ZonedDateTime.parse("2026-03-02T10:15:00+01:00"),
                ZonedDateTime.parse("2026-03-02T14:30:00Z"))));
    }

    @Test
    void sessionDurationFilterKeepsLongerOrShorterSessions() throws Exception {
        assertEquals(1, count(new MetricQueryBuilder().addSessionDurationFilter(60, true)));
        // Shorter-than matches the other three records, so the two counts together make all four.
        assertEquals(3, count(new MetricQueryBuilder().addSessionDurationFilter(60, false)));
    }
}
