/*
 * Runs Slf4jMetricsReporterImpl over the shared MetricsService registry and inspects the lines it
 * writes. It writes through a MetricsLogger whose logback logger feeds an in-memory ListAppender.
 * The registry outlives each test and holds other tests' metrics, so every check first filters the
 * captured lines by a metric name prefix.
 */
package com.vmware.vcac.platform.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.MetricsService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class Slf4jMetricsReporterImplTest {

   private final ListAppender<ILoggingEvent> appender = new ListAppender<>();
   private final MetricsLogger metricsLogger;

   Slf4jMetricsReporterImplTest() {
      Logger logger = (Logger) LoggerFactory.getLogger("test.reporter");
      appender.start();
      logger.addAppender(appender);
      // Non-additive, so the captured lines are not also passed to the root logger's appenders.
      logger.setAdditive(false);
      metricsLogger = new MetricsLogger(logger);
   }

   private List<String> lines(String namePrefix) {
      return appender.list.stream().map(ILoggingEvent::getFormattedMessage)
         .filter(line -> line.startsWith("name=\"" + namePrefix)).collect(Collectors.toList());
   }

   @Test
   void reportWritesOneLinePerMetric() {
      MetricRegistry registry = MetricsService.getMetricRegistry();
      registry.gauge("report.gauge", () -> (Gauge<Integer>) () -> 42);
      registry.counter("report.counter").inc(3);
      registry.histogram("report.histogram").update(7);
      registry.meter("report.meter").mark(2);
      registry.timer("report.timer").update(5, TimeUnit.MILLISECONDS);

      new Slf4jMetricsReporterImpl(registry, metricsLogger).report();

      // With one sample every snapshot statistic equals that sample, so %1$s repeats a single
      // value and stddev is 0.0.
      String snapshot = " min=\"%1$s\" max=\"%1$s\" mean=\"%1$s\" stddev=\"0.0\" median=\"%1$s\""
         + " p75=\"%1$s\" p95=\"%1$s\" p98=\"%1$s\" p99=\"%1$s\" p999=\"%1$s\"";
      // mean_rate depends on elapsed time and is left open. The one, five and fifteen minute rates
      // stay 0.0 until the exponentially weighted averages first tick after five seconds.
      String rates =
         " mean_rate=\"[0-9.E-]+\" m1=\"0.0\" m5=\"0.0\" m15=\"0.0\" rate_unit=\"events/second\"";
      List<String> expected = List.of(
         "name=\"report.gauge\" type=\"gauge\" value=\"42\"",
         "name=\"report.counter\" type=\"counter\" count=\"3\"",
         "name=\"report.histogram\" type=\"histogram\" count=\"1\"" + String.format(snapshot, "7.0"),
         "name=\"report.meter\" type=\"meter\" count=\"2\"" + rates,
         "name=\"report.timer\" type=\"timer\" count=\"1\"" + String.format(snapshot, "5.0") + rates
            + " duration_unit=\"milliseconds\"");
      List<String> lines = lines("report.");
      assertEquals(expected.size(), lines.size());
      for (int i = 0; i < lines.size(); i++) {
         // The expected order follows report(): gauges, counters, histograms, meters, then timers,
         // each entry read as a regular expression.
         assertTrue(lines.get(i).matches(expected.get(i)), lines.get(i));
      }
   }

   @Test
   void startReportsOnScheduleUntilStopped() throws Exception {
      MetricsService.getMetricRegistry().counter("scheduled.counter").inc();
      Slf4jMetricsReporterImpl reporter =
         new Slf4jMetricsReporterImpl(MetricsService.getMetricRegistry(), metricsLogger);
      // At a 10 ms period, 100 ms should give at least two passes; after stop, another 50 ms must
      // add no line.
      reporter.start(10, TimeUnit.MILLISECONDS);
      Thread.sleep(100);
      reporter.stop();
      int reported = lines("scheduled.").size();
      assertTrue(reported >= 2, "reported " + reported + " times");
      Thread.sleep(50);
      assertEquals(reported, lines("scheduled.").size());
   }
}
