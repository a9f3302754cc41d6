/*
 * Holds one node's statistics as plain mutable beans, created empty through no-argument
 * constructors and filled through setters. A MetricNode ties its identity and datetime to one
 * NodeMem, one summed NodeFs and an ordered list of per-path NodeFs. toString prints the whole
 * tree with the nested objects included. Callers read used disk from it as the summed total bytes
 * less its available bytes.
 */
package com.wc.reporter.metric.client.models;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * One node as read from _nodes/stats: identity, memory, the summed filesystem and each data path.
 */
public class MetricNode {

  /**
   * Operating system memory of the node at the time of its timestamp.
   */
  public static class NodeMem {

    /**
     * Boxed so it can stay null, in which case toString prints "timestamp=null".
     */
    private Long timestamp;
    private long totalBytes;
    private long freeBytes;
    private long usedBytes;
    /**
     * Stored as given; the percentages are not derived from the byte fields.
     */
    private double freePercent;
    private double usedPercent;

    public NodeMem() {}

    public void setTimestamp(Long timestamp) {
      this.timestamp = timestamp;
    }

    public long getTotalBytes() {
      return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    public long getFreeBytes() {
      return freeBytes;
    }

    public void setFreeBytes(long freeBytes) {
      this.freeBytes = freeBytes;
    }

    public long getUsedBytes() {
      return usedBytes;
    }

    public void setUsedBytes(long usedBytes) {
      this.usedBytes = usedBytes;
    }

    public void setFreePercent(double freePercent) {
      this.freePercent = freePercent;
    }

    public void setUsedPercent(double usedPercent) {
      this.usedPercent = usedPercent;
    }

    @Override
    public String toString() {
      return "NodeMem{"
          + "timestamp=" + timestamp
          + ", totalBytes=" + totalBytes
          + ", freeBytes=" + freeBytes
          + ", usedBytes=" + usedBytes
          + ", freePercent=" + freePercent
          + ", usedPercent=" + usedPercent
          + '}';
    }
  }

  /**
   * One filesystem of the node, or their sum under the path "Total".
   */
  public static class NodeFs {

    /**
     * "Total" for the summed entry, otherwise the data path this entry describes.
     */
    private String path;
    private Long timestamp;
    private long totalBytes;
    private long freeBytes;
    /**
     * Kept apart from freeBytes; the node test takes used disk as totalBytes minus availableBytes.
     */
    private long availableBytes;

    public NodeFs() {}

    public void setPath(String path) {
      this.path = path;
    }

    public void setTimestamp(Long timestamp) {
      this.timestamp = timestamp;
    }

    public long getTotalBytes() {
      return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    public long getFreeBytes() {
      return freeBytes;
    }

    public void setFreeBytes(long freeBytes) {
      this.freeBytes = freeBytes;
    }

    public long getAvailableBytes() {
      return availableBytes;
    }

    public void setAvailableBytes(long availableBytes) {
      this.availableBytes = availableBytes;
    }

    @Override
    public String toString() {
      return "NodeFs{"
          + "path='" + path + '\''
          + ", timestamp=" + timestamp
          + ", totalBytes=" + totalBytes
          + ", freeBytes=" + freeBytes
          + ", availableBytes=" + availableBytes
          + '}';
    }
  }

  /**
   * Null until setDatetime is called; it is not derived from the memory or filesystem timestamps.
   */
  private LocalDateTime datetime;
  private String id;
  private String host;
  private String name;
  /**
   * Null until set, and toString then prints "memory=null".
   */
  private NodeMem memory;
  private NodeFs total;
  /**
   * Final and created empty, so addDriveData can append without a null check, and no setter can
   * replace the list.
   */
  private final List<NodeFs> drives = new ArrayList<>();

  public MetricNode() {}

  public LocalDateTime getDatetime() {
    return datetime;
  }

  public void setDatetime(LocalDateTime datetime) {
    this.datetime = datetime;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public NodeMem getMemory() {
    return memory;
  }

  public void setMemory(NodeMem memory) {
    this.memory = memory;
  }

  public NodeFs getTotal() {
    return total;
  }

  public void setTotal(NodeFs total) {
    this.total = total;
  }

  /**
   * Appends one data path's filesystem, in the order the node lists them.
   */
  public void addDriveData(NodeFs drive) {
    // Duplicates are kept, so adding the same NodeFs twice lists it twice.
    this.drives.add(drive);
  }

  @Override
  public String toString() {
    // Nested objects print through their own toString, and drives prints as a bracketed list, or
    // "[]" when no drive was added.
    return "MetricNode{"
        + "datetime=" + datetime
        + ", id='" + id + '\''
        + ", host='" + host + '\''
        + ", name='" + name + '\''
        + ", memory=" + memory
        + ", total=" + total
        + ", drives=" + drives
        + '}';
  }
}
