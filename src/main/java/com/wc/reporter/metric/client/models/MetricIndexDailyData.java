/*
 * Summary of one index's daily data: average and peak size, average and peak daily growth, and a
 * map from date to that day's size and growth. All figures are set from outside; none are derived
 * here. Within this class the map is written only by `addDailyData` and read only by `toString`.
 */
package com.wc.reporter.metric.client.models;

import com.wc.reporter.metric.client.queries.SizeUtils;

import java.time.LocalDate;
import java.util.Collections;
import java.util.TreeMap;

public class MetricIndexDailyData {


	private String index;

	private double avgSize;

	private long peakDailyGrowth;

	private long peakSize;

	private double avgDailyGrowth;

	/**
	 * Mutable size and growth for a single day, both 0 when built with the no-arg constructor.
	 */
	public static class DailyIndexData {

		private long size;

		private long growth;

		public DailyIndexData() {
		}

		public DailyIndexData(long size, long growth) {
			this.size = size;
			this.growth = growth;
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

		@Override
		public String toString() {
			return "DailyIndexData{" +
					"size=" + SizeUtils.toString(size) +
					", growth=" + SizeUtils.toString(growth) +
					'}';
		}
	}

	/**
	 * The reverse-order comparator makes iteration, and therefore `toString`, list the newest date
	 * first. A null date throws `NullPointerException` because the comparator calls `compareTo` on
	 * the key.
	 */
	private final TreeMap<LocalDate, DailyIndexData> dailyData = new TreeMap<>(Collections.reverseOrder());


	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public double getAvgSize() {
		return avgSize;
	}

	public void setAvgSize(double avgSize) {
		this.avgSize = avgSize;
	}

	public long getPeakDailyGrowth() {
		return peakDailyGrowth;
	}

	public void setPeakDailyGrowth(long peakDailyGrowth) {
		this.peakDailyGrowth = peakDailyGrowth;
	}

	public long getPeakSize() {
		return peakSize;
	}

	public void setPeakSize(long peakSize) {
		this.peakSize = peakSize;
	}

	public double getAvgDailyGrowth() {
		return avgDailyGrowth;
	}

	public void setAvgDailyGrowth(double avgDailyGrowth) {
		this.avgDailyGrowth = avgDailyGrowth;
	}

	/**
	 * Adding a date already present replaces that day's data instead of keeping both entries.
	 */
	public void addDailyData(LocalDate date, DailyIndexData data) {
		dailyData.put(date, data);
	}

	@Override
	public String toString() {
		// Only the summary values are formatted through `SizeUtils`; the map prints each
		// `DailyIndexData` with its own `toString`.
		return "MetricIndexDailyData{" +
				"index='" + index + '\'' +
				", avgSize=" + SizeUtils.toString(avgSize) +
				", peakSize=" + SizeUtils.toString(peakSize) +
				", avgDailyGrowth=" + SizeUtils.toString(avgDailyGrowth) +
				", peakDailyGrowth=" + SizeUtils.toString(peakDailyGrowth) +
				", dailyData=" + dailyData  +
				'}';
	}
}
