/*
 * Flat per-node snapshot: a timestamp, identity fields, and memory and disk byte counts. It is
 * either filled through the setters or copied from a `MetricNode`, whose total and memory
 * sub-objects supply the byte values. A private getter annotated `@JsonGetter` adds a derived
 * disk-used figure to the JSON output without exposing it as a public Java method.
 */
package com.wc.reporter.metric.client.models;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.time.LocalDateTime;

public class MetricNodeData {

  /**
   * The quoted `'Z'` is matched literally, so serialized times end in Z although the
   * `LocalDateTime` holds no zone.
   */
  @JsonFormat(
      shape = JsonFormat.Shape.STRING,
      pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
  private LocalDateTime datetime;

  private String nodeId;
  private String nodeName;
  private String nodeHost;
  private long memoryTotalBytes;
  private long memoryFreeBytes;
  private long memoryUsedBytes;

  private long diskTotalBytes;
  private long diskFreeBytes;
  private long diskAvailableBytes;

  public MetricNodeData()   {}

  /**
   * Pulls the timestamp, id, name and host from the node, and pulls the disk figures from
   * `getTotal()` and the memory figures from `getMemory()`.
   */
  public MetricNodeData(MetricNode node) {
    this.datetime = node.getDatetime();
    this.nodeId = node.getId();
    this.nodeName = node.getName();
    this.nodeHost = node.getHost();

    // `cacheAdj` is fixed at 0, so the additions and subtraction below copy values through
    // unchanged. A nonzero value would raise disk available, disk free and memory free, and lower
    // memory used, by the same amount while leaving both totals as they are.
    final long cacheAdj = 0;
    this.diskAvailableBytes = node.getTotal().getAvailableBytes() + cacheAdj;
    this.diskFreeBytes = node.getTotal().getFreeBytes() + cacheAdj;
    this.diskTotalBytes = node.getTotal().getTotalBytes();

    this.memoryUsedBytes = node.getMemory().getUsedBytes() - cacheAdj;
    this.memoryFreeBytes = node.getMemory().getFreeBytes() + cacheAdj;
    this.memoryTotalBytes = node.getMemory().getTotalBytes();
  }

  public LocalDateTime getDatetime() {
    return datetime;
  }

  public void setDatetime(LocalDateTime datetime) {
    this.datetime = datetime;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public String getNodeHost() {
    return nodeHost;
  }

  public void setNodeHost(String nodeHost) {
    this.nodeHost = nodeHost;
  }

  public long getMemoryTotalBytes() {
    return memoryTotalBytes;
  }

  public void setMemoryTotalBytes(long memoryTotalBytes) {
    this.memoryTotalBytes = memoryTotalBytes;
  }

  public long getMemoryFreeBytes() {
    return memoryFreeBytes;
  }

  public void setMemoryFreeBytes(long memoryFreeBytes) {
    this.memoryFreeBytes = memoryFreeBytes;
  }

  public long getMemoryUsedBytes() {
    return memoryUsedBytes;
  }

  public void setMemoryUsedBytes(long memoryUsedBytes) {
    this.memoryUsedBytes = memoryUsedBytes;
  }

  public long getDiskTotalBytes() {
    return diskTotalBytes;
  }

  public void setDiskTotalBytes(long diskTotalBytes) {
    this.diskTotalBytes = diskTotalBytes;
  }

  public long getDiskFreeBytes() {
    return diskFreeBytes;
  }

  public void setDiskFreeBytes(long diskFreeBytes) {
    this.diskFreeBytes = diskFreeBytes;
  }

  public long getDiskAvailableBytes() {
    return diskAvailableBytes;
  }

  public void setDiskAvailableBytes(long diskAvailableBytes) {
    this.diskAvailableBytes = diskAvailableBytes;
  }

  /**
   * Jackson names the property `diskUsedBytes` from this getter. It uses available rather than
   * free bytes, for example total 500 and available 120 give 380. The figure is not stored and is
   * absent from `toString`.
   */
  @JsonGetter
  private long getDiskUsedBytes() {
    return diskTotalBytes - diskAvailableBytes;
  }

  @Override
  public String toString() {
    return "MetricNodeData{"
        + "datetime=" + datetime
        + ", nodeId='" + nodeId + '\''
        + ", nodeName='" + nodeName + '\''
        + ", nodeHost='" + nodeHost + '\''
        + ", memoryTotalBytes=" + memoryTotalBytes
        + ", memoryFreeBytes=" + memoryFreeBytes
        + ", memoryUsedBytes=" + memoryUsedBytes
        + ", diskTotalBytes=" + diskTotalBytes
        + ", diskFreeBytes=" + diskFreeBytes
        + ", diskAvailableBytes=" + diskAvailableBytes
        + '}';
  }
}
