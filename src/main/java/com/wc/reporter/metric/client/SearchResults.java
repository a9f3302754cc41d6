/*
 * Turns a search response or a clear-scroll response into a plain record of status, hit count,
 * timing, shard counts and shard failure texts, so each request can be logged or inspected without
 * keeping the response itself. The two factory methods fill different fields, and whatever a
 * factory does not set stays null.
 */
package com.wc.reporter.metric.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;

public class SearchResults {
  private String status;
  private Long totalHits;
  private Long totalTime;
  private Integer totalShards;
  private Integer successfulShards;
  private Integer failedShards;
  private Integer skippedShards;
  private Integer numReducePhases;
  
  /**
   * Set only from a clear-scroll response, like succeeded; the hit, timing and shard fields are
   * set only from a search response.
   */
  private Integer numFreed;
  
  private Boolean terminatedEarly;
  private Boolean timedOut;
  private Boolean succeeded;
  
  /**
   * Final and filled only by the search factory; the getter returns this same list, not a copy.
   */
  private final List<String> shardFailures = new ArrayList<>();
  
  private SearchResults() {
  }

  /**
   * Only status, numFreed and succeeded are filled; every hit, timing and shard field stays null.
   */
  public static SearchResults createResult(ClearScrollResponse response) {
    SearchResults returnValue = new SearchResults();
    returnValue.status = response.status().name();
    returnValue.numFreed = response.getNumFreed();
    returnValue.succeeded = response.isSucceeded();
    return returnValue;
  }
  
  public static SearchResults createResult(SearchResponse response) {
    SearchResults returnValue = new SearchResults();
    returnValue.status = response.status().name();
    returnValue.totalHits = response.getHits().getTotalHits().value;
    returnValue.totalTime = response.getTook().getMillis();

    // The response may report null here; null is stored as false, so for search results this field
    // is never null.
    returnValue.terminatedEarly = response.isTerminatedEarly() == null ? false : response.isTerminatedEarly();
    returnValue.timedOut = response.isTimedOut();

    returnValue.totalShards = response.getTotalShards();
    returnValue.successfulShards = response.getSuccessfulShards();
    returnValue.skippedShards = response.getSkippedShards();
    returnValue.failedShards = response.getFailedShards();
    returnValue.numReducePhases = response.getNumReducePhases();

    // Each shard failure is kept as its string form, in the response's order; with no failures the
    // list stays empty.
    Arrays.asList(response.getShardFailures()).stream()
    .map(ShardSearchFailure::toString)
    .forEachOrdered(failure -> returnValue.shardFailures.add(failure));

    return returnValue;
  }

  public String getStatus() {
    return status;
  }

  public Long getTotalHits() {
    return totalHits;
  }

  public Long getTotalTime() {
    return totalTime;
  }

  public Integer getTotalShards() {
    return totalShards;
  }

  public Integer getSuccessfulShards() {
    return successfulShards;
  }

  public Integer getFailedShards() {
    return failedShards;
  }

  public Integer getSkippedShards() {
    return skippedShards;
  }
  
  public Integer getNumReducePhases() {
    return this.numReducePhases;
  }
  
  public Integer getNumFreed() {
    return this.numFreed;
  }

  public Boolean getTerminatedEarly() {
    return terminatedEarly;
  }

  public Boolean getTimedOut() {
    return timedOut;
  }
  
  public Boolean getSucceeded() {
    return succeeded;
  }

  public List<String> getShardFailures() {
    return shardFailures;
  }


  @Override
  public String toString() {
    // Fields the factory left unset print as null, for example totalHits in a clear-scroll result.
    return "SearchResults(status=" + this.getStatus() + ", totalHits=" + this.getTotalHits() + ", totalTime=" + this.getTotalTime() + ", totalShards=" + this.getTotalShards() + ", successfulShards=" + this.getSuccessfulShards() + ", failedShards=" + this.getFailedShards() + ", skippedShards=" + this.getSkippedShards() + ", numReducePhases=" + this.getNumReducePhases() + ", numFreed=" + this.getNumFreed() + ", terminatedEarly=" + this.getTerminatedEarly() + ", timedOut=" + this.getTimedOut() + ", succeeded=" + this.getSucceeded() + ", shardFailures=" + this.getShardFailures() + ")";
  }
}
