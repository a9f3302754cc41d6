/*
 * Turns a stream of search-result maps into text that is passed to an output callback. Callers
 * configure it with chained setters, then call start, then consume for each record, then stop. The
 * HTML subclasses open markup in start and close it in finish, so that order matters. consume
 * filters out excluded records, stamps each kept one with a rank from a shared counter, and hands
 * it to the subclass's accept.
 */
package com.wc.reporter.metric.client.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class SearchDataConsumer {
    /**
     * Column description: the record key to read, the header label, and the function that turns
     * the value into cell text. Only the outer class's addField methods can create one.
     */
    public static final class TableField {
        private String key;
        private String label;
        private Function<Object, String> formatter;

        private TableField(String key, String label, Function<Object, String> formatter) {
            this.key = key;
            this.label = label;
            this.formatter = formatter;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public Function<Object, String> getFormatter() {
            return formatter;
        }
    }

    private static final Function<Object, String> NO_FORMATTER = (e) -> e.toString();
    protected final List<TableField> fields = new ArrayList<>();
    /**
     * Row limit checked in consume. While it stays -1, consume returns false after the first kept
     * record.
     */
    private int numberOfEntries = -1;
    private final AtomicLong counter = new AtomicLong();
    protected final Consumer<String> output;
    protected Optional<String> tableTitle = Optional.empty();
    private final Set<Predicate<Map<String, Object>>> excludes = new HashSet<>();

    public SearchDataConsumer(final Consumer<String> output) {
        this.output = output;
    }

    public SearchDataConsumer setTableTitle(String title) {
        this.tableTitle = Optional.ofNullable(title);
        return this;
    }

    public SearchDataConsumer addField(String key, String label, Function<Object, String> formatter) {
        this.fields.add(new TableField(key, label, formatter));
        return this;
    }

    public SearchDataConsumer addField(String key, String label) {
        this.fields.add(new TableField(key, label, NO_FORMATTER));
        return this;
    }

    public SearchDataConsumer addField(String key) {
        this.fields.add(new TableField(key, key, NO_FORMATTER));
        return this;
    }

    public SearchDataConsumer setNumberOfEntries(int numberOfEntries) {
        this.numberOfEntries = numberOfEntries;
        return this;
    }

    public SearchDataConsumer addExcludedCategory(String category) {
        // Matches records whose category equals the given text, ignoring case. Each call adds
        // another predicate, and a record is skipped if any of them matches.
        this.excludes.add(entry -> entry.getOrDefault("category","").toString().equalsIgnoreCase(category));

        return this;
    }

    public long getCounter() {
        return this.counter.get();
    }

    public abstract void start();

    public abstract boolean accept(Map<String, Object> data);

    /**
     * Resolves a key first as a literal entry, then as a dot path through nested maps. Example:
     * for {user={name=x}}, "user.name" is not a literal key, so the walk enters user and returns
     * x. The walk returns the first non-map value it meets even if segments remain, returns an
     * empty string at the first missing segment, and falls through to an empty string when the
     * path ends on a map.
     */
    protected Object getValue(String fieldKey, Map<String, Object> data) {
        if (!data.containsKey(fieldKey)) {
            // Walk dotted keys through nested maps
            Map<String, Object> tmp = data;
            for (String subfield : Arrays.asList(fieldKey.split("[.]"))) {
                if (tmp.containsKey(subfield)) {
                    Object tmpVal = tmp.get(subfield);
                    if (tmpVal instanceof Map) {
                        tmp = (Map<String, Object>) tmpVal;
                    } else {
                        return tmpVal;
                    }
                } else {
                    return tmp.getOrDefault(subfield, "");
                }
            }
        }
        return data.getOrDefault(fieldKey, "");
    }

    /**
     * Returns whether the caller should keep feeding records. Excluded records return true without
     * touching the counter, so they get no rank and don't count toward the limit.
     */
    public boolean consume(Map<String, Object> data) {
        // Check if we have anything to exclude
        if (!this.excludes.isEmpty()) {
            Optional<Predicate<Map<String, Object>>> excluded =
                    this.excludes.parallelStream().filter(entry -> entry.test(data)).findAny();

            // Don't bother writing out excluded items
            // but still want to read through them
            if (excluded.isPresent()) {
                return true;
            }
        }

        // This writes into the caller's map, which must therefore be mutable. The pre-increment
        // makes the first kept record rank 1. Example: with a limit of 3, the third record is
        // rendered and then 3 < 3 returns false.
        data.put("rank", this.counter.incrementAndGet());
        return this.accept(data) && counter.get() < this.numberOfEntries;
    }

    public abstract void addMessage(String message);

    public void stop() {
        // The message is sent only when no record was kept, including when every record was
        // excluded.
        this.stop(Optional.ofNullable(this.counter.get() == 0 ? "No records found." : null));
    }

    public void stop(Optional<String> message) {
        message.ifPresent(this::addMessage);
        finish();
    }

    public abstract void finish();


}
