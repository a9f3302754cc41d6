/*
 * Supplies the optional CSS class for each element of a generated HTML table; an empty value makes
 * the builder omit that class attribute.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable;

import java.util.Optional;

public interface IHtmlTableStyle {
	public Optional<String> getSectionWrapperClass();
	public Optional<String> getSectionTitleClass();
	public Optional<String> getTableWrapperClass();
	public Optional<String> getTableClass();
	public Optional<String> getHeaderRowClass();
	public Optional<String> getDataRowClass();
	public Optional<String> getMessageRowClass();
	public Optional<String> getRankDataRowClass();
}
