/*
 * Wraps a Slf4jReporterCustom built over the given registry and MetricsLogger and passes start,
 * stop and report straight to it. The short constructor uses per-second rates, millisecond
 * durations and a filter that accepts every metric.
 */
package com.vmware.vcac.platform.metrics.impl;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.MetricsReporter;

import java.util.concurrent.TimeUnit;

public class Slf4jMetricsReporterImpl implements MetricsReporter {

   private final Slf4jReporterCustom slf4jReporter;

   public Slf4jMetricsReporterImpl(
      MetricRegistry registry,
      MetricsLogger logger) {
      this(
         registry,
         logger,
         TimeUnit.SECONDS,
         TimeUnit.MILLISECONDS,
         MetricFilter.ALL);
   }

   public Slf4jMetricsReporterImpl(
      MetricRegistry registry,
      MetricsLogger logger,
      TimeUnit ratesUnit,
      TimeUnit durationsUnit,
      MetricFilter filter) {
      // The reporter is created once here and the same instance serves every later start, stop and
      // report call.
      slf4jReporter = new Slf4jReporterCustom(
         registry,
         logger,
         ratesUnit,
         durationsUnit,
         filter);
   }

   /**
    * Package-private access to the wrapped reporter, typed as its ScheduledReporter base.
    */
   ScheduledReporter getReporter() {
      return slf4jReporter;
   }

   @Override
   public void start(long period, TimeUnit unit) {
      slf4jReporter.start(period, unit);
   }

   @Override
   public void stop() {
      slf4jReporter.stop();
   }

   @Override
   public void report() {
      slf4jReporter.report();
   }
}
