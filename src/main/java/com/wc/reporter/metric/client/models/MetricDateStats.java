/*
 * Immutable pair of the earliest and latest timestamps, exposed through `minDate()` and
 * `maxDate()`. Nothing checks that min precedes max, and either may be null.
 */
package com.wc.reporter.metric.client.models;

import java.time.ZonedDateTime;

public class MetricDateStats {

  private final ZonedDateTime minDate;
  private final ZonedDateTime maxDate;

  public MetricDateStats(ZonedDateTime minDate, ZonedDateTime maxDate) {
    this.minDate = minDate;
    this.maxDate = maxDate;
  }

  public ZonedDateTime minDate() {
    return minDate;
  }

  public ZonedDateTime maxDate() {
    return maxDate;
  }

  @Override
  public String toString() {
    return "MetricDateStats{"
        + "minDate=" + minDate
        + ", maxDate=" + maxDate
        + '}';
  }
}
