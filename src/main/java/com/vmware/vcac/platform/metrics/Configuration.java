package com.vmware.vcac.platform.metrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the metric settings once from the file metrics.properties on the classpath, with the keys
 * &lt;metric name&gt;.enabled, &lt;metric name&gt;.verbose and &lt;metric name&gt;.threshold.
 * Without the file, no name is configured.
 */
public class Configuration {

   private final static Logger logger = LoggerFactory.getLogger(Configuration.class);

   private static final String SETTINGS_FILE = "metrics.properties";
   private static final Configuration instance = new Configuration();

   private final Properties properties = new Properties();

   private Configuration() {
      try (InputStream input =
         Configuration.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
         if (input != null) {
            properties.load(input);
         }
      } catch (IOException e) {
         logger.error("Cannot read " + SETTINGS_FILE, e);
      }
   }

   public static Configuration getInstance() {
      return instance;
   }

   /**
    * @param name - the name of the metric
    * @return its settings, a key left out taking the MetricsConstants default, or null when none
    * of its keys is set.
    */
   public MetricsConfiguration getMetricsConfiguration(String name) {
      String enabled = properties.getProperty(name + ".enabled");
      String verbose = properties.getProperty(name + ".verbose");
      String threshold = properties.getProperty(name + ".threshold");
      if (enabled == null && verbose == null && threshold == null) {
         return null;
      }
      return new MetricsConfiguration(
         enabled == null ? MetricsConstants.DEFAULT_BOOL : Boolean.parseBoolean(enabled),
         verbose == null ? MetricsConstants.DEFAULT_BOOL : Boolean.parseBoolean(verbose),
         threshold == null ? MetricsConstants.DEFAULT_INT : Integer.parseInt(threshold));
   }
}
