/*
 * Registers a script engine of type painless for the moving-function, aggregation, field, filter
 * and update contexts, which runs only a fixed set of script texts picked by regular expression.
 */
package com.wc.reporter.metric.stubs;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.fielddata.ScriptDocValues;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.ScriptPlugin;
import org.elasticsearch.script.AggregationScript;
import org.elasticsearch.script.FieldScript;
import org.elasticsearch.script.FilterScript;
import org.elasticsearch.script.JodaCompatibleZonedDateTime;
import org.elasticsearch.script.ScriptContext;
import org.elasticsearch.script.ScriptEngine;
import org.elasticsearch.script.UpdateScript;
import org.elasticsearch.search.aggregations.pipeline.MovingFunctionScript;

/**
 * STAND-IN, not part of the library: Elasticsearch's painless script language is served by no
 * registry, so this engine of type "painless" runs the few script texts that the library sends,
 * computing each result from the document, the bucket values or _value as painless would. Any
 * other source is refused with an error that names it.
 */
public class PainlessStandIn extends Plugin implements ScriptPlugin {

    private static final Pattern MOVING_DIFFERENCE =
            Pattern.compile("return values\\.length > 1 \\? values\\[1\\]-values\\[0\\] : (values\\[0\\]|Double\\.NaN)");
    private static final Pattern DATE_PART = Pattern.compile("doc\\['([^']+)'\\]\\.value\\.get(DayOfWeek|Hour)\\(\\)");
    private static final Pattern VALUE_IN_KB = Pattern.compile("_value/1024");
    private static final Pattern SESSION_TIME = Pattern.compile("\\(doc\\['timeonline'\\]\\.value == 0\\)\\? ChronoUnit\\.SECONDS\\.between"
            + "\\(doc\\['datetime'\\]\\.value, ZonedDateTime\\.parse\\('([^']+)'\\)\\):doc\\['timeonline'\\]\\.value");
    private static final Pattern EQUAL_FIELDS = Pattern.compile("doc\\['([^']+)'\\]\\.value == doc\\['([^']+)'\\]\\.value");
    private static final Pattern UPDATES = Pattern.compile("(ctx\\._source\\.(\\w+)=params\\.(\\w+);)+");
    private static final Pattern UPDATE = Pattern.compile("ctx\\._source\\.(\\w+)=params\\.(\\w+);");

    @Override
    public ScriptEngine getScriptEngine(final Settings settings, final Collection<ScriptContext<?>> contexts) {
        return new ScriptEngine() {
            @Override
            public String getType() {
                return "painless";
            }

            @Override
            public Set<ScriptContext<?>> getSupportedContexts() {
                return Set.of(MovingFunctionScript.CONTEXT, AggregationScript.CONTEXT, FieldScript.CONTEXT, FilterScript.CONTEXT, UpdateScript.CONTEXT);
            }

            @Override
            public <T> T compile(final String name, final String code, final ScriptContext<T> context, final Map<String, String> options) {
                // Only outer whitespace is trimmed, so a text must match a pattern exactly, unlike
                // painless, which accepts any spacing.
                return context.factoryClazz.cast(factory(code.trim(), context));
            }
        };
    }

    private static Object factory(final String code, final ScriptContext<?> context) {
        if (context == MovingFunctionScript.CONTEXT && MOVING_DIFFERENCE.matcher(code).matches()) {
            final boolean firstIsNaN = code.endsWith("Double.NaN");
            return (MovingFunctionScript.Factory) () -> new MovingFunctionScript() {
                @Override
                public double execute(final Map<String, Object> params, final double[] values) {
                    return values.length > 1 ? values[1] - values[0] : firstIsNaN ? Double.NaN : values[0];
                }
            };
        }
        // Only statements of the form ctx._source.field=params.name; are run, unlike painless,
        // which runs any update script.
        if (context == UpdateScript.CONTEXT && UPDATES.matcher(code).matches()) {
            return (UpdateScript.Factory) (params, ctx) -> new UpdateScript(params, ctx) {
                @Override
                @SuppressWarnings("unchecked")
                public void execute() {
                    final Matcher m = UPDATE.matcher(code);
                    while (m.find()) {
                        ((Map<String, Object>) getCtx().get("_source")).put(m.group(1), getParams().get(m.group(2)));
                    }
                }
            };
        }
        final BiFunction<Map<String, ScriptDocValues<?>>, Object, Object> expression = docExpression(code);
        if (expression != null && context == AggregationScript.CONTEXT) {
            return (AggregationScript.Factory) (params, lookup) -> new AggregationScript.LeafFactory() {
                @Override
                public AggregationScript newInstance(final org.apache.lucene.index.LeafReaderContext leaf) {
                    return new AggregationScript(params, lookup, leaf) {
                        @Override
                        public Object execute() {
                            return expression.apply(getDoc(), get_value());
                        }
                    };
                }

                @Override
                public boolean needs_score() {
                    return false;
                }
            };
        }
        if (expression != null && context == FieldScript.CONTEXT) {
            return (FieldScript.Factory) (params, lookup) -> leaf -> new FieldScript(params, lookup, leaf) {
                @Override
                public Object execute() {
                    return expression.apply(getDoc(), null);
                }
            };
        }
        if (expression != null && context == FilterScript.CONTEXT) {
            return (FilterScript.Factory) (params, lookup) -> reader -> new FilterScript(params, lookup, reader) {
                @Override
                public boolean execute() {
                    return (Boolean) expression.apply(getDoc(), null);
                }
            };
        }
        // Any other source or context is refused at compile time here, unlike painless, which
        // compiles any valid script.
        throw new IllegalArgumentException("the painless stand-in does not run the " + context.name + " script [" + code + "]");
    }

    /**
     * The document scripts, as functions of the document's values and _value; null for any other
     * source.
     */
    private static BiFunction<Map<String, ScriptDocValues<?>>, Object, Object> docExpression(final String code) {
        Matcher m = DATE_PART.matcher(code);
        if (m.matches()) {
            final String field = m.group(1);
            final boolean dayOfWeek = m.group(2).equals("DayOfWeek");
            return (doc, value) -> {
                final JodaCompatibleZonedDateTime date = (JodaCompatibleZonedDateTime) doc.get(field).get(0);
                // ISO day of the week, Monday 1 to Sunday 7.
                return dayOfWeek ? date.getDayOfWeekEnum().getValue() : date.getHour();
            };
        }
        if (VALUE_IN_KB.matcher(code).matches()) {
            // As in painless, a long divided by an int stays a long.
            return (doc, value) -> value instanceof Long ? (Object) ((Long) value / 1024) : (Object) (((Number) value).doubleValue() / 1024);
        }
        m = SESSION_TIME.matcher(code);
        if (m.matches()) {
            final ZonedDateTime stop = ZonedDateTime.parse(m.group(1));
            return (doc, value) -> {
                final long timeonline = ((Number) doc.get("timeonline").get(0)).longValue();
                return timeonline == 0 ? ChronoUnit.SECONDS.between((Temporal) doc.get("datetime").get(0), stop) : timeonline;
            };
        }
        m = EQUAL_FIELDS.matcher(code);
        if (m.matches()) {
            final String left = m.group(1);
            final String right = m.group(2);
            return (doc, value) -> Objects.equals(doc.get(left).get(0), doc.get(right).get(0));
        }
        return null;
    }
}
