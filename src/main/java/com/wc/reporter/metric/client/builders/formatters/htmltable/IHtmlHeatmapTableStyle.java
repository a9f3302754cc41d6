/*
 * Extends the table style with the settings a heatmap needs: a locale, hour and weekday formats, a
 * color list, and flags for collapsing weeks or hours and disabling weekends.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable;

import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

public interface IHtmlHeatmapTableStyle extends IHtmlTableStyle {
	public Locale getLocale();
	public DateTimeFormatter getHourFormatter();
	public TextStyle getWeekDayFormatStyle();
	public List<String> getColors();
	public boolean isCollapseWeek();
	public boolean isCollapseHour();
	public boolean isDisableWeekend();
}
