package com.vmware.vcac.platform.metrics;

/**
 * Settings of a metric name that has no configuration: timers stay off.
 */
public final class MetricsConstants {

   public static final boolean DEFAULT_BOOL = false;
   public static final int DEFAULT_INT = 0;

   private MetricsConstants() {
   }
}
