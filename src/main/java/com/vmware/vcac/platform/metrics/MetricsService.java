package com.vmware.vcac.platform.metrics;

import com.codahale.metrics.MetricRegistry;

/**
 * Holds the one metric registry that the library's timers and reporters share.
 */
public final class MetricsService {

   private static final MetricRegistry metricRegistry = new MetricRegistry();

   private MetricsService() {
   }

   public static MetricRegistry getMetricRegistry() {
      return metricRegistry;
   }
}
