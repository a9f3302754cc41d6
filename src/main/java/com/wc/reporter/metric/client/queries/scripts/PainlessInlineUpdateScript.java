/*
 * Builds an inline Painless script that overwrites document source fields with values passed as
 * script parameters. Each builder updateField call stores a value in the parameter map and appends
 * a matching assignment to the script text.
 */
package com.wc.reporter.metric.client.queries.scripts;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class PainlessInlineUpdateScript implements IUpdateScript {

  private final Map<String, Object> params = new HashMap<>();
  private final StringBuilder code = new StringBuilder();
  
  private PainlessInlineUpdateScript() {
  };

  private void addUpdateParam(String key, Object value) {
    this.params.put(key, value);
    // For example, updateField("count", 5) appends ctx._source.count=params.count; with a repeated
    // key, the map keeps the last value but the assignment is appended again.
    this.code.append("ctx._source.").append(key).append("=params.").append(key).append(";");
  }

  public String toString() {
    return "PainlessInlineUpdateScript{" + "params=" + this.params + ", code=" + this.code + '}';
  }

  @Override
  public Script getScript() {
    // With no fields added, the script source is empty.
    return new Script(ScriptType.INLINE, "painless", this.code.toString(), this.params);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private final PainlessInlineUpdateScript instance = new PainlessInlineUpdateScript();

    public Builder updateField(String key, Object value) {
      this.instance.addUpdateParam(key, value);
      return this;
    }

    public PainlessInlineUpdateScript build() {
      return this.instance;
    }
  }
}
