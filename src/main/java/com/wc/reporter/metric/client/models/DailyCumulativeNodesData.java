/*
 * Holds the daily storage report for one node: summary peak and average figures plus a list of
 * per-day size and growth entries. It has the same shape as the per-index-pattern report, but its
 * `PeakDailyStat` is a separate nested type and cannot be passed where the other one is expected.
 * All values arrive through the setters and `addNode`, so the peaks are null and the averages 0.0
 * until set.
 */
package com.wc.reporter.metric.client.models;

import com.wc.reporter.metric.client.queries.SizeUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DailyCumulativeNodesData {

  /**
   * Immutable date and value pair, shared by the peak size and the peak growth fields.
   */
  public static class PeakDailyStat {

    private final LocalDate date;
    private final long value;

    public PeakDailyStat(LocalDate date, long value) {
      this.date = date;
      this.value = value;
    }

    public LocalDate getDate()   { return date; }
    public long   getValue()     { return value; }

    @Override
    public String toString() {
      return "PeakDailyStat{"
          + "date=" + date
          + ", value=" + SizeUtils.toString(value)
          + '}';
    }
  }

  /**
   * Mutable per-day entry. The host is stored on each entry rather than once per node, so entries
   * in the same list may carry different host values.
   */
  public static class DailyMetricNodesData {

    private LocalDate date;
    private long size;
    private long growth;
    private String host;

    public LocalDate getDate() {
      return date;
    }

    public void setDate(LocalDate date) {
      this.date = date;
    }

    public long getSize() {
      return size;
    }

    public void setSize(long size) {
      this.size = size;
    }

    public long getGrowth() {
      return growth;
    }

    public void setGrowth(long growth) {
      this.growth = growth;
    }

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    @Override
    public String toString() {
      return "DailyMetricNodesData{"
          + "date=" + date
          + ", host=" + host
          + ", size=" + SizeUtils.toString(size)
          + ", growth=" + SizeUtils.toString(growth)
          + '}';
    }
  }

  private String   nodeId;
  private PeakDailyStat   peakDailySize;
  private PeakDailyStat   peakDailyGrowth;
  /**
   * The averages are doubles and are formatted through `SizeUtils.toString` like the long sizes.
   */
  private double   averageDailySize;
  private double   averageDailyGrowth;
  private final List<DailyMetricNodesData> nodes = new ArrayList<>();

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public PeakDailyStat getPeakDailySize() {
    return peakDailySize;
  }

  public void setPeakDailySize(PeakDailyStat peakDailySize) {
    this.peakDailySize = peakDailySize;
  }

  public PeakDailyStat getPeakDailyGrowth() {
    return peakDailyGrowth;
  }

  public void setPeakDailyGrowth(PeakDailyStat peakDailyGrowth) {
    this.peakDailyGrowth = peakDailyGrowth;
  }

  public double getAverageDailySize() {
    return averageDailySize;
  }

  public void setAverageDailySize(double averageDailySize) {
    this.averageDailySize = averageDailySize;
  }

  public double getAverageDailyGrowth() {
    return averageDailyGrowth;
  }

  public void setAverageDailyGrowth(double averageDailyGrowth) {
    this.averageDailyGrowth = averageDailyGrowth;
  }

  /**
   * Returns the live list, so changes made through it are seen by `toString` and by `addNode`.
   */
  public List<DailyMetricNodesData> getNodes() {
    return nodes;
  }

  /**
   * Appends one day's entry without checking for duplicate dates; the list keeps insertion order.
   */
  public void addNode(DailyMetricNodesData nodes) {
    this.nodes.add(nodes);
  }

  @Override
  public String toString() {
    return "DailyCumulativeNodesData{"
        + "nodeId='" + nodeId + '\''
        + ", averageDailySize=" + SizeUtils.toString(averageDailySize)
        + ", averageDailyGrowth=" + SizeUtils.toString(averageDailyGrowth)
        + ", peakDailySize=" + peakDailySize
        + ", peakDailyGrowth=" + peakDailyGrowth
        + ", nodes=" + nodes
        + '}';
  }
}
