/*
 * A template's name, index patterns, order and version, built only through `newBuilder()`. `build`
 * copies the builder's pattern list into the template's own list, so later builder calls do not
 * reach templates already built. Patterns can be supplied as a collection or as one bracketed,
 * comma-separated string, and both forms append to the patterns already collected.
 */
package com.wc.reporter.metric.client.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MetricTemplate {

  private String name;
  private final List<String> indexPatterns = new ArrayList<>();
  private int order;
  private String version;

  private MetricTemplate() {
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the template's own live list, so a caller can change the patterns of a built template
   * through it.
   */
  public List<String> getIndexPatterns() {
    return indexPatterns;
  }

  public int getOrder() {
    return order;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return "MetricTemplate{"
        + "name='" + name + '\''
        + ", indexPatterns=" + indexPatterns
        + ", order=" + order
        + ", version=" + version
        + '}';
  }

  // builder

  public static MetricTemplateBuilder newBuilder() {
    return new MetricTemplateBuilder();
  }

  public static class MetricTemplateBuilder {

    private String name;
    private final List<String> indexPatterns = new ArrayList<>();
    private int order;
    private String version;

    private MetricTemplateBuilder() {
    }

    public MetricTemplateBuilder setName(String name) {
      this.name = name;
      return this;
    }

    /**
     * Appends rather than replaces, so two calls collect the patterns from both.
     */
    public MetricTemplateBuilder setIndexPatterns(Collection<String> indexPatterns) {
      this.indexPatterns.addAll(indexPatterns);
      return this;
    }

    /**
     * Strips the first and last characters and splits the rest on commas. For example
     * `"[logs-*,metrics-*]"` gives `logs-*` and `metrics-*`, while `"[a, b]"` keeps the space in
     * `" b"`. Input of two characters or fewer, such as `"[]"`, adds nothing, and null throws on
     * `length()`.
     */
    public MetricTemplateBuilder setIndexPatterns(String indexPatterns) {
      if (indexPatterns.length() > 2) {
        this.indexPatterns.addAll(Arrays.asList(
            indexPatterns.substring(1, indexPatterns.length() - 1).split(",")));
      }

      return this;
    }

    public MetricTemplateBuilder setOrder(int order) {
      this.order = order;
      return this;
    }

    public MetricTemplateBuilder setVersion(String version) {
      this.version = version;
      return this;
    }

    public MetricTemplate build() {
      MetricTemplate template = new MetricTemplate();
      template.name = name;
      template.indexPatterns.addAll(indexPatterns);
      template.order = order;
      template.version = version;
      return template;
    }
  }
}
