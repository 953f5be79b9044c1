/*
 * Turns each pass of the Dropwizard ScheduledReporter into log lines. The base class hands report
 * the registry's metrics as five name-sorted maps. Each metric is built into a list of MetricPairs
 * and passed to MetricsLogger.log, which writes one INFO line. Lines come out grouped as gauges,
 * counters, histograms, meters, then timers, alphabetical within each group. The rate and duration
 * units given to the constructor are held by the base class and applied through convertRate and
 * convertDuration.
 */
package com.vmware.vcac.platform.metrics.impl;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.MetricsLogger.MetricPair;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleUnaryOperator;

/**
 * Writes one line per metric of the registry through a {@link MetricsLogger}, with durations and
 * rates converted to the reporter's units.
 */
class Slf4jReporterCustom extends ScheduledReporter {

   private final MetricsLogger logger;

   Slf4jReporterCustom(MetricRegistry registry,
      MetricsLogger logger,
      TimeUnit ratesUnit,
      TimeUnit durationsUnit,
      MetricFilter filter) {
      // The name passed here labels the base class's scheduler thread; filter decides which
      // registry metrics reach report.
      super(registry, "slf4j-reporter", filter, ratesUnit, durationsUnit);
      this.logger = logger;
   }

   @Override
   @SuppressWarnings("rawtypes")
   public void report(SortedMap<String, Gauge> gauges,
      SortedMap<String, Counter> counters,
      SortedMap<String, Histogram> histograms,
      SortedMap<String, Meter> meters,
      SortedMap<String, Timer> timers) {
      // A gauge carries no count, so its pairs are built directly. Its value goes through
      // StringBuilder.append(Object), so a null value prints as null.
      gauges.forEach((name, gauge) -> logger.log(name,
         List.of(new MetricPair("type", "gauge"), new MetricPair("value", gauge.getValue()))));
      counters.forEach((name, counter) -> logger.log(name, counted("counter", counter)));
      histograms.forEach((name, histogram) -> {
         List<MetricPair> pairs = counted("histogram", histogram);
         // Histogram samples have no unit, so the identity function leaves them as recorded:
         // update(7) prints 7.0.
         addSnapshot(pairs, histogram.getSnapshot(), value -> value);
         logger.log(name, pairs);
      });
      meters.forEach((name, meter) -> {
         List<MetricPair> pairs = counted("meter", meter);
         addRates(pairs, meter);
         logger.log(name, pairs);
      });
      timers.forEach((name, timer) -> {
         List<MetricPair> pairs = counted("timer", timer);
         // Timer samples are kept in nanoseconds. convertDuration divides them into the duration
         // unit, so a 5 ms update (5000000 ns) prints as 5.0 with milliseconds.
         addSnapshot(pairs, timer.getSnapshot(), this::convertDuration);
         addRates(pairs, timer);
         pairs.add(new MetricPair("duration_unit", getDurationUnit()));
         logger.log(name, pairs);
      });
   }

   /**
    * Copies into an ArrayList because List.of is immutable and histograms, meters and timers
    * append further pairs to the result.
    */
   private static List<MetricPair> counted(String type, Counting counting) {
      return new ArrayList<>(List.of(new MetricPair("type", type),
         new MetricPair("count", counting.getCount())));
   }

   private void addSnapshot(List<MetricPair> pairs, Snapshot snapshot, DoubleUnaryOperator convert) {
      pairs.add(new MetricPair("min", convert.applyAsDouble(snapshot.getMin())));
      pairs.add(new MetricPair("max", convert.applyAsDouble(snapshot.getMax())));
      pairs.add(new MetricPair("mean", convert.applyAsDouble(snapshot.getMean())));
      pairs.add(new MetricPair("stddev", convert.applyAsDouble(snapshot.getStdDev())));
      pairs.add(new MetricPair("median", convert.applyAsDouble(snapshot.getMedian())));
      pairs.add(new MetricPair("p75", convert.applyAsDouble(snapshot.get75thPercentile())));
      pairs.add(new MetricPair("p95", convert.applyAsDouble(snapshot.get95thPercentile())));
      pairs.add(new MetricPair("p98", convert.applyAsDouble(snapshot.get98thPercentile())));
      pairs.add(new MetricPair("p99", convert.applyAsDouble(snapshot.get99thPercentile())));
      pairs.add(new MetricPair("p999", convert.applyAsDouble(snapshot.get999thPercentile())));
   }

   /**
    * Metered rates are per second, and convertRate scales them to the rate unit: 0.5 per second
    * becomes 30.0 with minutes.
    */
   private void addRates(List<MetricPair> pairs, Metered metered) {
      pairs.add(new MetricPair("mean_rate", convertRate(metered.getMeanRate())));
      pairs.add(new MetricPair("m1", convertRate(metered.getOneMinuteRate())));
      pairs.add(new MetricPair("m5", convertRate(metered.getFiveMinuteRate())));
      pairs.add(new MetricPair("m15", convertRate(metered.getFifteenMinuteRate())));
      pairs.add(new MetricPair("rate_unit", "events/" + getRateUnit()));
   }
}
