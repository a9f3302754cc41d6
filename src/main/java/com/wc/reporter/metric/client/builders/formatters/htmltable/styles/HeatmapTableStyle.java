/*
 * Heatmap table style with fixed CSS classes; its locale, hour and weekday formats and three flags
 * are set through a builder. The private constructor leaves newBuilder as the only way to get an
 * instance. The builder fills one instance in place, and build returns that same object. Colors
 * come from a shared constant list.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable.styles;

import com.wc.reporter.metric.client.builders.formatters.htmltable.IHtmlHeatmapTableStyle;

import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class HeatmapTableStyle implements IHtmlHeatmapTableStyle {

	/**
	 * Defaults are the English locale, full weekday names and the hour pattern "h a", which prints
	 * values such as "3 PM".
	 */
	private Locale locale = Locale.ENGLISH;
	private TextStyle weekDayFormatStyle = TextStyle.FULL;
	private DateTimeFormatter hourFormatter = DateTimeFormatter.ofPattern("h a", Locale.ENGLISH);
	/**
	 * All three flags default to off.
	 */
	private boolean collapseWeek = false;
	private boolean collapseHour = false;
	private boolean disableWeekend = false;

	private HeatmapTableStyle() {
	}

	@Override
	public Optional<String> getSectionWrapperClass() {
		return Optional.of("sectionWrapper");
	}

	@Override
	public Optional<String> getSectionTitleClass() {
		return Optional.of("sectionHeader");
	}

	@Override
	public Optional<String> getTableWrapperClass() {
		return Optional.of("hmTableWrapper");
	}

	@Override
	public Optional<String> getTableClass() {
		return Optional.of("hmTable");
	}

	@Override
	public Optional<String> getHeaderRowClass() {
		return Optional.of("sectionHeaderRow");
	}

	@Override
	public Optional<String> getMessageRowClass() {
		return Optional.of("messageRow");
	}

	@Override
	public Optional<String> getDataRowClass() {
		return Optional.of("hmDataRow");
	}

	@Override
	public Optional<String> getRankDataRowClass() {
		return Optional.of("cntCol");
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public DateTimeFormatter getHourFormatter() {
		return hourFormatter;
	}

	@Override
	public TextStyle getWeekDayFormatStyle() {
		return weekDayFormatStyle;
	}

	@Override
	public List<String> getColors() {
		// No builder setter changes the colors.
		return HeatmapColorShade.CYFIN_COLORS;
	}

	@Override
	public boolean isCollapseWeek() {
		return collapseWeek;
	}

	@Override
	public boolean isCollapseHour() {
		return collapseHour;
	}

	@Override
	public boolean isDisableWeekend() {
		return disableWeekend;
	}

	public static HeatMapTableStyleBuilder newBuilder() {
		return new HeatMapTableStyleBuilder();
	}

	public final static class HeatMapTableStyleBuilder {

		/**
		 * The one instance being configured. Its setters write the style's private fields
		 * directly, which a nested class is allowed to do.
		 */
		HeatmapTableStyle instance;

		private HeatMapTableStyleBuilder() {
			instance = new HeatmapTableStyle();
		}

		public HeatMapTableStyleBuilder setLocale(Locale locale) {
			instance.locale = locale;
			return this;
		}

		public HeatMapTableStyleBuilder setWeekDayFormatter(TextStyle style) {
			instance.weekDayFormatStyle = style;
			return this;
		}

		public HeatMapTableStyleBuilder setHourFormatter(DateTimeFormatter formatter) {
			instance.hourFormatter = formatter;
			return this;
		}

		public HeatMapTableStyleBuilder setCollapseWeek(boolean collapse) {
			instance.collapseWeek = collapse;
			return this;
		}

		public HeatMapTableStyleBuilder setCollapseHour(boolean collapse) {
			instance.collapseHour = collapse;
			return this;
		}

		public HeatMapTableStyleBuilder setDisableWeekend(boolean disable) {
			instance.disableWeekend = disable;
			return this;
		}

		/**
		 * Returns the configured instance itself, so setters called after build still change the
		 * style already returned.
		 */
		public HeatmapTableStyle build() {
			return instance;
		}
	}
}
