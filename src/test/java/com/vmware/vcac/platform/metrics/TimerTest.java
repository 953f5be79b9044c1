/*
 * Exercises Timer against the settings Configuration reads from the test metrics.properties.
 * Timers are fetched by name, and each stopped context adds to the shared registry's timer of that
 * name. Verbose log lines are captured by a logback ListAppender on the TimerContext logger.
 */
package com.vmware.vcac.platform.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class TimerTest {

   @Test
   void verboseTimerRecordsEachCallAndLogsFromThreshold() throws Exception {
      ListAppender<ILoggingEvent> appender = new ListAppender<>();
      appender.start();
      ((Logger) LoggerFactory.getLogger("com.vmware.vcac.platform.ext.TimerContext"))
         .addAppender(appender);

      // The assertions need test.threshold set enabled and verbose, with a threshold above an
      // immediate stop and below the 25 ms sleep.
      Timer timer = Timer.timer("test.threshold");
      timer.time(new MetricsLogger.MetricPair("user", "alice")).stop();
      assertEquals(1, timer.getCount());
      assertTrue(appender.list.isEmpty(), "below the threshold of 20 ms");

      Timer.Context context = timer.time(new MetricsLogger.MetricPair("user", "bob"));
      Thread.sleep(25);
      context.stop();
      // Reading the count straight from MetricsService shows that the Timer records into the
      // shared registry under its own name.
      assertEquals(2, MetricsService.getMetricRegistry().timer("test.threshold").getCount());
      assertEquals(1, appender.list.size());
      // The duration is a double in milliseconds, so the pattern also accepts exponent notation.
      assertTrue(appender.list.get(0).getFormattedMessage()
         .matches("name=\"test.threshold\" user=\"bob\" duration=\"\\d+\\.\\d+(E\\d+)?\" "
            + "unit=\"milliseconds\""), appender.list.get(0).getFormattedMessage());
   }

   @Test
   void unconfiguredOrDisabledTimerRecordsNothing() {
      // Both names are expected to leave the timer off, so neither stopped call is counted.
      for (String name : new String[] { "test.unconfigured", "test.disabled" }) {
         Timer timer = Timer.timer(name);
         timer.time().stop();
         assertEquals(0, timer.getCount(), name);
      }
   }

   @Test
   void keysLeftOutTakeTheDefaults() {
      MetricsConfiguration configuration =
         Configuration.getInstance().getMetricsConfiguration("test.enabledOnly");
      assertTrue(configuration.isEnabled());
      assertEquals(MetricsConstants.DEFAULT_BOOL, configuration.isVerbose());
      assertEquals(MetricsConstants.DEFAULT_INT, configuration.getThreshold());
      assertNull(Configuration.getInstance().getMetricsConfiguration("test.unconfigured"));
   }
}
