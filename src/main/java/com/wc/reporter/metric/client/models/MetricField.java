/*
 * A name and a type, buildable only through `newBuilder()` because the constructor is private.
 * `build` copies the builder's current values into a fresh instance, so one builder can produce
 * several fields, and setter calls made afterwards do not change fields already built.
 */
package com.wc.reporter.metric.client.models;

public class MetricField {

  private String name;
  private String type;

  private MetricField() {
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return "MetricField{"
        + "name='" + name + '\''
        + ", type='" + type + '\''
        + '}';
  }

  // builder

  public static MetricFieldBuilder newBuilder() {
    return new MetricFieldBuilder();
  }

  public static class MetricFieldBuilder {

    private String name;
    private String type;

    private MetricFieldBuilder() {
    }

    public MetricFieldBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public MetricFieldBuilder setType(String type) {
      this.type = type;
      return this;
    }

    /**
     * Unset builder values stay null in the result.
     */
    public MetricField build() {
      MetricField field = new MetricField();
      field.name = name;
      field.type = type;
      return field;
    }
  }
}
