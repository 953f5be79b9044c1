package com.vmware.vcac.platform.metrics;

/**
 * The settings of one metric name.
 */
public class MetricsConfiguration {

   private final boolean enabled;
   private final boolean verbose;
   private final int threshold;

   MetricsConfiguration(boolean enabled, boolean verbose, int threshold) {
      this.enabled = enabled;
      this.verbose = verbose;
      this.threshold = threshold;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isVerbose() {
      return verbose;
   }

   /**
    * @return the threshold in milliseconds above which a verbose timer logs.
    */
   public int getThreshold() {
      return threshold;
   }
}
