/*
 * Holds the daily storage report for one index pattern: a list of per-day entries, each with a
 * total size, a growth figure and the sizes of its individual indices, plus summary peak and
 * average figures. Nothing here computes those figures. Callers fill every field through the
 * setters and `addIndex`, so the peaks stay null and the averages stay 0.0 until a caller sets
 * them. `toString` nests the whole tree and formats byte amounts with `SizeUtils.toString`.
 */
package com.wc.reporter.metric.client.models;

import com.wc.reporter.metric.client.queries.SizeUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DailyCumulativeIndicesData {

  /**
   * Immutable pairing of a day with one long value, used for both the peak size and the peak
   * growth of the pattern.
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
   * Immutable name and byte size of a single index on a given day.
   */
  public static class MetricIndexData {

    private final String index;
    private final long size;

    public MetricIndexData(String index, long size) {
      this.index = index;
      this.size = size;
    }

    public String getIndex() { return index; }
    public long getSize() { return size; }

    @Override
    public String toString() {
      return "MetricIndexData{"
          + "index='" + index + '\''
          + ", size=" + SizeUtils.toString(size)
          + '}';
    }
  }

  /**
   * Mutable entry for one day: the date is null and size and growth are 0 until set, and its
   * indices are kept in insertion order with duplicates allowed.
   */
  public static class DailyMetricIndicesData {

    private LocalDate date;
    private long size;
    private long growth;
    private final List<MetricIndexData> indices = new ArrayList<>();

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

    /**
     * Returns the live list, so additions or removals made through it show up in this entry and
     * its `toString`.
     */
    public List<MetricIndexData> getIndices() {
      return indices;
    }

    public void addIndex(MetricIndexData index) {
      indices.add(index);
    }

    @Override
    public String toString() {
      return "DailyMetricIndicesData{"
          + "date=" + date
          + ", size=" + SizeUtils.toString(size)
          + ", growth=" + SizeUtils.toString(growth)
          + ", indices=" + indices
          + '}';
    }
  }

  private String   indexPattern;
  private PeakDailyStat   peakDailySize;
  private PeakDailyStat   peakDailyGrowth;
  /**
   * The averages are kept as doubles, unlike the long peak values, and are passed to
   * `SizeUtils.toString` as doubles.
   */
  private double   averageDailySize;
  private double   averageDailyGrowth;
  private final List<DailyMetricIndicesData> indices = new ArrayList<>();

  public String getIndexPattern() {
    return indexPattern;
  }

  public void setIndexPattern(String indexPattern) {
    this.indexPattern = indexPattern;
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
   * Returns the live list that `addIndex` appends to, not a copy.
   */
  public List<DailyMetricIndicesData> getIndices() {
    return indices;
  }

  /**
   * The parameter is a single day's entry despite its plural name; it is appended without checking
   * for an existing entry with the same date, so one date can appear twice.
   */
  public void addIndex(DailyMetricIndicesData indices) {
    this.indices.add(indices);
  }

  @Override
  public String toString() {
    // Output grows with every day and every index, because each nested entry prints its own index
    // list.
    return "DailyCumulativeIndicesData{"
        + "indexPattern='" + indexPattern + '\''
        + ", averageDailySize=" + SizeUtils.toString(averageDailySize)
        + ", averageDailyGrowth=" + SizeUtils.toString(averageDailyGrowth)
        + ", peakDailySize=" + peakDailySize
        + ", peakDailyGrowth=" + peakDailyGrowth
        + ", indices=" + indices
        + '}';
  }
}
