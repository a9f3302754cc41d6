/*
 * Fixed style for the detail table. It shares the wrapper, title and message classes with the data
 * table but uses its own table, header and data row classes.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable.styles;

import com.wc.reporter.metric.client.builders.formatters.htmltable.IHtmlTableStyle;

import java.util.Optional;

public class DetailTableStyle implements IHtmlTableStyle {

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
		return Optional.of("tableWrapper");
	}

	@Override
	public Optional<String> getTableClass() {
		return Optional.of("detailTable");
	}

	@Override
	public Optional<String> getHeaderRowClass() {
		return Optional.of("detailItemRowHeader");
	}

	@Override
	public Optional<String> getMessageRowClass() {
		return Optional.of("messageRow");
	}

	@Override
	public Optional<String> getDataRowClass() {
		return Optional.of("detailItemRow");
	}

	@Override
	public Optional<String> getRankDataRowClass() {
		// Empty, so a rank key set on the builder adds no class to any cell.
		return Optional.empty();
	}

}
