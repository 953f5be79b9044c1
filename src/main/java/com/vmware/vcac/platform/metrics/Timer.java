package com.vmware.vcac.platform.metrics;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enable users to measure the time needed to execute a method. Manage
 * internally the retrieval of a com.codahale.metrics.Timer instance and keep
 * the timer information for later usage.
 *
 */
public class Timer {

   // An empty context instance used when a timer is disabled.
   // Avoid allocating the context for each metrics operation
   // that will not be submitted by the reporter.
   private static final Context emptyContext = new Context() {
      // Must stay a no-op: the inherited stop() would dereference the null inner context of this
      // instance.
      @Override
      public void stop() {
      }
   };

   /**
    * Measures a single timed operation. Takes the verbose flag and threshold
    * of its timer on creation; these decide whether the elapsed time is
    * logged when the context is stopped.
    *
    */
   public static class Context {

      private static final Logger logger =
         LoggerFactory.getLogger("com.vmware.vcac.platform.ext.TimerContext");
      /**
       * Converts nanoseconds to milliseconds; for example, 2,500,000 ns times 1/1,000,000 gives
       * 2.5 ms.
       */
      private static final double elapsedTimeFactor =
          1.0 / TimeUnit.MILLISECONDS.toNanos(1);
      /**
       * Locale.US keeps the "milliseconds" label the same whatever the default locale is.
       */
      private static final String elapsedTimeUnit =
          TimeUnit.MILLISECONDS.toString().toLowerCase(Locale.US);

      private final com.codahale.metrics.Timer.Context context;
      private final boolean isVerboseEnabled;
      private final String metricName;
      private final int threshold;
      private MetricsLogger.MetricPair[] metadata;

      private Context() {
         // creates a timer context that will not be reported
         this.context = null;
         this.isVerboseEnabled = MetricsConstants.DEFAULT_BOOL;
         this.metricName = null;
         this.threshold = MetricsConstants.DEFAULT_INT;
      }

      /**
       * The metadata array is stored as passed, not copied.
       */
      private Context(Timer thisTimer, MetricsLogger.MetricPair ...metadataMetrics) {
         this.context = thisTimer.innerTimer.time();
         this.isVerboseEnabled = thisTimer.isVerboseEnabled;
         this.metricName = thisTimer.metricName;
         this.threshold = thisTimer.threshold;
         this.metadata = metadataMetrics;
      }

      public void stop() {
         // The inner stop() records the duration in the registry timer whether or not it is logged
         // below, and returns nanoseconds.
         double elapsedTime = context.stop() * elapsedTimeFactor;

         // log only when the threshold is reached, or always if no threshold is set
         if (isVerboseEnabled) {
            // The threshold is in milliseconds. With a threshold of 100, 99.9 is not logged and
            // 100.0 is; zero or a negative value logs every stop.
            if (threshold > 0 && elapsedTime >= threshold || threshold <= 0) {
               StringBuffer buffer = new StringBuffer();

               buffer.append("name=\"").append(this.metricName).append("\" ");

               // Null metadata is allowed and simply adds no name/value pairs.
               for (int i =0; metadata != null && i < metadata.length; i++) {
                  buffer.append(metadata[i].getName()).append("=\"")
                  .append(metadata[i].getValue()).append("\" ");
               }

               buffer.append("duration=\"").append(elapsedTime).append("\" ");

               buffer.append("unit=\"").append(elapsedTimeUnit).append("\"");

               logger.info(buffer.toString().trim());
            }
         }
      }
   };

   private final boolean isEnabled;
   private final boolean isVerboseEnabled;
   private final String metricName;
   private final int threshold;
   private final com.codahale.metrics.Timer innerTimer;

   /**
    * The registry returns the timer already registered under this name if there is one, so all
    * Timer objects with the same name share counts. Settings fall back to MetricsConstants
    * defaults when no configuration exists for the name.
    */
   private Timer(String name) {
      this.metricName = name;
      this.innerTimer =
         MetricsService.getMetricRegistry().timer(name);

      MetricsConfiguration metricsConfiguration =
         Configuration.getInstance().getMetricsConfiguration(name);

      if (metricsConfiguration != null) {
         this.isEnabled = metricsConfiguration.isEnabled();
         this.isVerboseEnabled = metricsConfiguration.isVerbose();
         this.threshold = metricsConfiguration.getThreshold();
       } else {
         this.isEnabled = MetricsConstants.DEFAULT_BOOL;
         this.isVerboseEnabled = MetricsConstants.DEFAULT_BOOL;
         this.threshold = MetricsConstants.DEFAULT_INT;
       }
    }

   /**
    * Static factory for the {@link Timer} class. The underlying timer is
    * registered in the metric registry of the MetricsService.
    * @param name - the name of the timer
    * @return a newly constructed {@link Timer} registered under the name provided.
    */
   public static Timer timer(String name) {
      // Each call builds a new wrapper and rereads the configuration for the name.
      return new Timer(name);
   }

   static void removeTimer(final String name) {
      // Timer objects built earlier keep their reference and keep recording into the removed
      // timer, which is no longer reported.
      MetricsService.getMetricRegistry().remove(name);
   }

   /**
    * Wrapper method that returns a context that will check on time elapsed.
    * @param metadataMetrics array to information regarding the task happening.
    * @return Context - a new context, or a shared no-op context when the timer is disabled.
    */
   public Context time(MetricsLogger.MetricPair ...metadataMetrics) {
      // When disabled, the inner timer is never started, so getCount() does not grow.
      if (isEnabled) {
         return new Context(this, metadataMetrics);
      }
      return emptyContext;
   }

   /**
    * Returns the count of the wrapped timer.
    * @return underlying timer count.
    */
   long getCount()
   {
      return innerTimer.getCount();
   }
}
