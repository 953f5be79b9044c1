package com.vmware.vcac.platform.metrics;

import java.util.concurrent.TimeUnit;

/**
 * Reports the metrics of a registry, once or on a schedule.
 */
public interface MetricsReporter {

   void start(long period, TimeUnit unit);

   void stop();

   void report();
}
