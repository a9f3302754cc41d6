/*
 * Snapshot of one index row: health, status, name, uuid, template, the `pri` and `rep` counts,
 * document counts, store sizes and a timestamp. The constructor is private and no setters exist,
 * so instances come from `newBuilder()`, whose `build` copies every builder field. The timestamp
 * is a `LocalDateTime` carrying no zone, and `toString` formats only the two store sizes through
 * `SizeUtils`.
 */
package com.wc.reporter.metric.client.models;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.wc.reporter.metric.client.queries.SizeUtils;

import java.time.LocalDateTime;

public class MetricIndex {

  private String health;
  private String status;
  private String index;
  private String template;
  private String uuid;
  private int pri;
  private int rep;
  private long docsCount;
  private long docsDeleted;
  private long storeSize;
  private long priStoreSize;

  /**
   * The quoted `'Z'` is a literal character in this pattern, so Jackson writes a trailing Z and
   * expects one when reading, but no offset is parsed and the value keeps no zone.
   */
  @JsonFormat(
      shape = JsonFormat.Shape.STRING,
      pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

  private LocalDateTime datetime;

  private MetricIndex() {
  }

  public String getHealth() {
    return health;
  }

  public String getStatus() {
    return status;
  }

  public String getIndex() {
    return index;
  }

  public String getTemplate() {
    return template;
  }

  public String getUuid() {
    return uuid;
  }

  public int getPri() {
    return pri;
  }

  public int getRep() {
    return rep;
  }

  public long getDocsCount() {
    return docsCount;
  }

  public long getDocsDeleted() {
    return docsDeleted;
  }

  public long getStoreSize() {
    return storeSize;
  }

  public long getPriStoreSize() {
    return priStoreSize;
  }

  public LocalDateTime getDatetime() {
    return datetime;
  }

  @Override
  public String toString() {
    return "MetricIndex{"
        + "datetime='" + datetime + '\''
        + ", health='" + health + '\''
        + ", status='" + status + '\''
        + ", index='" + index + '\''
        + ", uuid='" + uuid + '\''
        + ", template='" + template + '\''
        + ", pri=" + pri
        + ", rep=" + rep
        + ", docsCount=" + docsCount
        + ", docsDeleted=" + docsDeleted
        + ", storeSize=" + SizeUtils.toString(storeSize)
        + ", priStoreSize=" + SizeUtils.toString(priStoreSize)
        + '}';
  }

  // builder

  public static MetricIndexBuilder newBuilder() {
    return new MetricIndexBuilder();
  }

  /**
   * Mutable builder whose fields default to null or 0; anything not set carries those defaults
   * into the built index.
   */
  public static class MetricIndexBuilder {

    private String health;
    private String status;
    private String index;
    private String template;
    private String uuid;
    private int pri;
    private int rep;
    private long docsCount;
    private long docsDeleted;
    private long storeSize;
    private long priStoreSize;
    private LocalDateTime datetime;

    private MetricIndexBuilder() {
    }

    public MetricIndexBuilder setHealth(String health) {
      this.health = health;
      return this;
    }

    public MetricIndexBuilder setStatus(String status) {
      this.status = status;
      return this;
    }

    public MetricIndexBuilder setIndex(String index) {
      this.index = index;
      return this;
    }

    public MetricIndexBuilder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public MetricIndexBuilder setTemplate(String template) {
      this.template = template;
      return this;
    }

    public MetricIndexBuilder setPri(int pri) {
      this.pri = pri;
      return this;
    }

    public MetricIndexBuilder setRep(int rep) {
      this.rep = rep;
      return this;
    }

    public MetricIndexBuilder setDocsCount(long docsCount) {
      this.docsCount = docsCount;
      return this;
    }

    public MetricIndexBuilder setDocsDeleted(long docsDeleted) {
      this.docsDeleted = docsDeleted;
      return this;
    }

    public MetricIndexBuilder setStoreSize(long storeSize) {
      this.storeSize = storeSize;
      return this;
    }

    public MetricIndexBuilder setPriStoreSize(long priStoreSize) {
      this.priStoreSize = priStoreSize;
      return this;
    }

    /**
     * Named `setDateTime`, but it fills the `datetime` field.
     */
    public MetricIndexBuilder setDateTime(LocalDateTime localDateTime) {
      this.datetime = localDateTime;
      return this;
    }

    /**
     * Each call creates a new `MetricIndex` from the builder's current values, so reusing the
     * builder afterwards does not affect indexes already built.
     */
    public MetricIndex build() {
      MetricIndex index = new MetricIndex();
      index.health = health;
      index.status = status;
      // `this.` is required here: the local variable `index` shadows the builder field, and a
      // plain `index` would refer to the `MetricIndex` itself rather than the name string.
      index.index = this.index;
      index.uuid = uuid;
      index.template = template;
      index.pri = pri;
      index.rep = rep;
      index.docsCount = docsCount;
      index.docsDeleted = docsDeleted;
      index.storeSize = storeSize;
      index.priStoreSize = priStoreSize;
      index.datetime = datetime;
      return index;
    }
  }
}
