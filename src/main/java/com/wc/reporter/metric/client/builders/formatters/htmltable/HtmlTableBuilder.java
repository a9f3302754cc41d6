/*
 * Streams an HTML table to the output consumer one fragment at a time. start writes the section
 * wrapper, an optional title and a header row of field labels; accept and addMessage each write
 * one row; finish closes the table and both wrapper divs, so the calls must run in that order for
 * the markup to nest. Every CSS class comes from the injected style, and an empty Optional leaves
 * that class attribute out.
 */
package com.wc.reporter.metric.client.builders.formatters.htmltable;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class HtmlTableBuilder extends SearchDataConsumer {

	protected Optional<String> rankFieldKey = Optional.empty();
	protected final IHtmlTableStyle tableStyle;

	public HtmlTableBuilder(IHtmlTableStyle style, Consumer<String> output) {
		super(output);
		this.tableStyle = style;
		// Defaults the title to a non-breaking space entity, so the title div is written even when
		// no title is set.
		tableTitle = Optional.of("&nbsp;");
	}

	public SearchDataConsumer setRankFieldKey(String key) {
		// A null key clears the rank column through ofNullable.
		this.rankFieldKey = Optional.ofNullable(key);
		return this;
	}

	private void appendClassNotation(StringBuilder buffer, String clazz) {
		buffer.append(" class=\"").append(clazz).append("\"");
	}

	@Override
	public void start() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n<div");
		tableStyle.getSectionWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">\n");
		if (tableTitle.isPresent()) {
			buffer.append("\t<div");
			tableStyle.getSectionTitleClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
			buffer.append(">").append(tableTitle.get()).append("</div>\n");
		}

		buffer.append("\t<div");
		tableStyle.getTableWrapperClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">\n");

		buffer.append("\t\t<table");
		tableStyle.getTableClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">\n");

		buffer.append("\t\t\t<tr");
		tableStyle.getHeaderRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">\n");

		fields.stream().map(field -> field.getLabel()).forEachOrdered(
				(label) -> buffer.append("\t\t\t\t<th>").append(label).append("</th>\n"));
		buffer.append("\t\t\t</tr>\n");

		output.accept(buffer.toString());
	}

	@Override
	public boolean accept(Map<String, Object> data) {
		StringBuilder buffer = new StringBuilder();

		buffer.append("\t\t\t<tr");
		tableStyle.getDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">\n");

		fields.stream().forEachOrdered(field -> {
			buffer.append("\t\t\t\t<td");
			rankFieldKey.ifPresent(rankKey -> {
				// The key match ignores case, so a rank key of "RANK" marks a field keyed "rank".
				// The style may still supply no class for it.
				if (field.getKey().equalsIgnoreCase(rankKey)) {
					tableStyle.getRankDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
				}
			});
			// Cell text is the field formatter's output on the record's value, HTML-escaped before
			// it is written.
			buffer.append(">").append(HtmlPageableTableBuilder.escapeHtml(field.getFormatter().apply(getValue(field.getKey(), data))));
			buffer.append("</td>\n");
		});

		buffer.append("\t\t\t</tr>\n");
		output.accept(buffer.toString());
		// Returns true for every record.
		return true;
	}

	@Override
	public void addMessage(String message) {
		StringBuilder buffer = new StringBuilder();

		buffer.append("\t\t\t<tr");
		tableStyle.getDataRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">\n");

		// The colspan equals the field count, so the message cell spans the full header width;
		// with three fields it is colspan="3".
		buffer.append("\t\t\t\t<td colspan=\"").append(fields.size()).append("\"");
		tableStyle.getMessageRowClass().ifPresent(clazz -> appendClassNotation(buffer, clazz));
		buffer.append(">").append(message).append("</td>\n");

		buffer.append("\t\t\t</tr>\n");
		output.accept(buffer.toString());
	}

	@Override
	public void finish() {
		// Closes the table, the table wrapper div and the section div opened by start.
		output.accept("\t\t</table>\n\t</div>\n</div>\n");
	}

}
