/*
 * Builds a Graphite ScheduledReporter through reflection and exposes it through the
 * MetricsReporter start, stop and report calls. The constructor loads the Graphite classes by name
 * and runs the builder chain: forRegistry, prefixedWith, convertRatesTo, convertDurationsTo,
 * filter, then build. The prefix joins the reversed local hostname with the caller's prefix. Any
 * construction failure becomes a RuntimeException, so a constructed instance always holds a built
 * reporter.
 */
package com.vmware.vcac.platform.metrics.impl;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.vmware.vcac.platform.metrics.MetricsReporter;
import com.vmware.vcac.platform.util.StringUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphiteMetricsReporterImpl implements MetricsReporter {

   private final static Logger logger = LoggerFactory.getLogger(GraphiteMetricsReporterImpl.class);

   private static final String GRAPHITE_CLASS = "com.codahale.metrics.graphite.Graphite";
   private static final String REPORTER_CLASS =
      "com.codahale.metrics.graphite.GraphiteReporter";
   private static final String REPORTER_BUILDER_CLASS =
      "com.codahale.metrics.graphite.GraphiteReporter$Builder";

   private final ScheduledReporter graphiteReporter;

   public GraphiteMetricsReporterImpl(MetricRegistry registry,
      String prefix,
      String graphiteHostname,
      int graphitePort) {
      // Defaults report rates per second and durations in milliseconds.
      this(registry,
           prefix,
           graphiteHostname,
           graphitePort,
           TimeUnit.SECONDS,
           TimeUnit.MILLISECONDS);
   }

   public GraphiteMetricsReporterImpl(MetricRegistry registry,
      String prefix,
      String graphiteHostname,
      int graphitePort,
      TimeUnit ratesUnit,
      TimeUnit durationsUnit) {
      try {
         Class graphiteClazz = Class.forName(GRAPHITE_CLASS);
         Class graphiteReporterClazz = Class.forName(REPORTER_CLASS);
         Class builderClazz = Class.forName(REPORTER_BUILDER_CLASS);
         // InetSocketAddress tries to resolve the hostname here; an unresolvable name still yields
         // an address object rather than an exception.
         Object graphite = graphiteClazz.getConstructor(InetSocketAddress.class)
            .newInstance(new InetSocketAddress(graphiteHostname, graphitePort));

         String reversedHostName = reverseHostname(getLocalHostname());
         Object reporterBuilder = graphiteReporterClazz
            .getMethod("forRegistry", MetricRegistry.class)
            .invoke(null, registry);
         // Each builder method returns the builder, so the result is reassigned and passed to the
         // next invoke.
         reporterBuilder = builderClazz.getMethod("prefixedWith", String.class)
            .invoke(reporterBuilder, createPrefix(reversedHostName, prefix));
         reporterBuilder = builderClazz.getMethod("convertRatesTo", TimeUnit.class)
            .invoke(reporterBuilder, ratesUnit);
         reporterBuilder = builderClazz.getMethod("convertDurationsTo", TimeUnit.class)
            .invoke(reporterBuilder, durationsUnit);
         reporterBuilder = builderClazz.getMethod("filter", MetricFilter.class)
            .invoke(reporterBuilder, MetricFilter.ALL);
         // build takes the Graphite instance, so it is looked up by the loaded Graphite class
         // rather than a compile-time type.
         graphiteReporter = (ScheduledReporter) builderClazz
            .getMethod("build", graphiteClazz)
            .invoke(reporterBuilder, graphite);
      } catch (ClassNotFoundException e) {
         // Missing Graphite classes are reported apart from other failures, which include
         // reflection errors and a null prefix rejected in createPrefix.
         throw new RuntimeException("Error loading Graphite classes", e);
      } catch (Exception e) {
         throw new RuntimeException("Error initializing Graphite", e);
      }
   }

   @Override
   public void start(long period, TimeUnit unit) {
      graphiteReporter.start(period, unit);
   }

   @Override
   public void stop() {
      graphiteReporter.stop();
   }

   @Override
   public void report() {
      graphiteReporter.report();
   }

   private String getLocalHostname() {
      // An unknown local host leaves the name empty, so the prefix later omits the host part.
      String hostName = "";
      try {
         hostName = InetAddress.getLocalHost().getHostName();
      } catch(UnknownHostException e) {
         logger.error("Cannot get local hostname", e);
      }
      return hostName;
   }

   private String reverseHostname(String name) {
      if(StringUtil.isNullOrEmpty(name)) {
         return "";
      }
      StringBuilder builder = new StringBuilder();
      // Segments are appended in reverse with dots between them, e.g. "web01.dc.local" becomes
      // "local.dc.web01".
      String[] nameArray = name.split("\\.");
      for (int i = nameArray.length - 1; i >= 0; i--) {
         if(builder.length() > 0) {
            builder.append(".");
         }
         builder.append(nameArray[i]);
      }

      return builder.toString();
   }

   private String createPrefix(String hostName, String prefix) {
      StringBuilder prefixBuilder = new StringBuilder();
      // With host "local.dc.web01" and prefix "app" the result is "local.dc.web01.app"; an empty
      // host gives just "app", and an empty prefix leaves a trailing dot, "local.dc.web01.".
      if (hostName.isEmpty()) {
         logger.warn("hostname is empty");
      } else {
         prefixBuilder.append(hostName).append(".");
      }
      // prefix must not be null; isEmpty would throw, and the constructor wraps that as an
      // initialization error.
      if (!prefix.isEmpty()) {
         prefixBuilder.append(prefix);
      }
      return prefixBuilder.toString();
   }
}
