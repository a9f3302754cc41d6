/*
 * Holds heatmap values keyed by day-of-week key and then hour, and can only be built by parseData.
 * It also keeps the overall maximum and the lowest and highest hours seen. The maximum scales
 * values onto a color list in getColorShade.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HeatmapData {
	private double max;
	/**
	 * Starts above any hour of day so the first parsed hour replaces it; with no data, minHour
	 * stays 25 and maxHour stays 0.
	 */
	private int minHour = 25;
	private int maxHour = 0;
	private Map<String, Map<Integer, Number>> values = new HashMap<>();

	private HeatmapData() {
	}

	public double getMax() {
		return max;
	}

	public int getMinHour() {
		return minHour;
	}

	public int getMaxHour() {
		return maxHour;
	}

	public boolean includeHourOfDay(Integer hour) {
		return values.values().stream().anyMatch(e -> e.containsKey(hour));
	}

	public boolean includeDayOfWeek(String dayOfWeek) {
		return !values.getOrDefault(dayOfWeek, new HashMap<>()).isEmpty();
	}

	public Collection<Integer> getDistinctHours() {
		List<Integer> hours = new ArrayList<>();
		values.values().stream().flatMap(e -> e.keySet().stream())
				.mapToInt(e -> e).distinct().sorted()
				.forEachOrdered(hours::add);
		return hours;
	}

	public Map<Integer, Number> getDayOfWeek(String dayOfWeek) {
		return values.getOrDefault(dayOfWeek, new HashMap<>());
	}

	public String getColorShade(List<String> colors, Number hourValue) {
		// A zero value takes the first color without dividing by max.
		if (0 == hourValue.intValue()) {
			return colors.get(0);
		}
		
		// Scales the value to an index and truncates it. With five colors and max 80, a value of
		// 40 gives 40*4/80 = 2, and a value equal to max gives the last index.
		int shadeIndex = new Double((hourValue.longValue() * (colors.size() - 1)) / max).intValue();
		return colors.get(shadeIndex);
	}

	public static HeatmapData parseData(String field, Map<String, Object> rawData) {
		HeatmapData data = new HeatmapData();

		rawData.entrySet().stream()
				.filter(e -> !"rank".equalsIgnoreCase(e.getKey()))
				.forEach(e -> {
					String dayOfWeek = e.getKey();
					@SuppressWarnings("unchecked")
					Map<String, Map<String, Object>> vals = (Map<String, Map<String, Object>>) e.getValue();
					data.values.put(dayOfWeek,
							vals.entrySet().stream().collect(Collectors.toMap(
									f -> Integer.parseInt(f.getKey()),
									f -> (Number) f.getValue().get(field))));
				});

		data.max = data.values.entrySet().stream()
				.flatMap(e -> e.getValue().values().stream())
				.mapToDouble(e -> {
					// Values must be Long or Double; max is -1 when there are none.
					if (e instanceof Long) {
						return e.doubleValue();
					} else {
						return (Double) e;
					}
				})
				.max()
				.orElse(-1);

		data.values.values().stream().flatMap(e -> e.keySet().stream())
				.forEach(e -> {
					data.minHour = Math.min(data.minHour, e.intValue());
					data.maxHour = Math.max(data.maxHour, e.intValue());
				});

		return data;
	}

	@Override
	public String toString() {
		return "HeatmapData{" + "max=" + max + ", minHour=" + minHour + ", maxHour=" + maxHour + ", values=" + values + '}';
	}

}
