package com.vmware.vcac.platform.metrics;

import org.slf4j.Logger;

/**
 * Writes metrics through the SLF4J logger it is given, one INFO line per metric:
 * name="&lt;metric&gt;" key="value" ...
 */
public class MetricsLogger {

   /**
    * A name and a value that describe a metric.
    */
   public static class MetricPair {

      private final String name;
      private final Object value;

      public MetricPair(String name, Object value) {
         this.name = name;
         this.value = value;
      }

      public String getName() {
         return name;
      }

      public Object getValue() {
         return value;
      }
   }

   private final Logger logger;

   public MetricsLogger(Logger logger) {
      this.logger = logger;
   }

   public void log(String metricName, Iterable<MetricPair> pairs) {
      StringBuilder builder = new StringBuilder();
      builder.append("name=\"").append(metricName).append("\"");
      for (MetricPair pair : pairs) {
         builder.append(" ").append(pair.getName()).append("=\"")
            .append(pair.getValue()).append("\"");
      }
      logger.info(builder.toString());
   }
}
