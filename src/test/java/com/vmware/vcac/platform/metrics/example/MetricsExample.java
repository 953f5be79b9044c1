package com.vmware.vcac.platform.metrics.example;

import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.MetricsLogger.MetricPair;
import com.vmware.vcac.platform.metrics.MetricsService;
import com.vmware.vcac.platform.metrics.Timed;
import com.vmware.vcac.platform.metrics.Timer;
import com.vmware.vcac.platform.metrics.impl.GraphiteMetricsReporterImpl;
import com.vmware.vcac.platform.metrics.impl.Slf4jMetricsReporterImpl;
import com.vmware.vcac.platform.metrics.impl.TimedAnnotationProcessor;

import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * A caller of the library: times a few operations, calls a @Timed method through a Spring AOP
 * proxy, then reports the shared registry to the log and to Graphite.
 * Arguments: [Graphite host] [Graphite port] [prefix], by default localhost 2003 vcac.
 */
public class MetricsExample {

   public static class ShippingService {

      @Timed("example.shipping")
      public void ship(String orderId) throws InterruptedException {
         Thread.sleep(15);
      }
   }

   public static void main(String[] args) throws Exception {
      String host = args.length > 0 ? args[0] : "localhost";
      int port = args.length > 1 ? Integer.parseInt(args[1]) : 2003;
      String prefix = args.length > 2 ? args[2] : "vcac";

      Timer.Context order = Timer.timer("example.order")
         .time(new MetricPair("orderId", "42"), new MetricPair("customer", "alice"));
      Thread.sleep(20);
      order.stop();

      // example.payment logs only from 10 ms on
      for (int attempt = 1; attempt <= 2; attempt++) {
         Timer.Context payment = Timer.timer("example.payment")
            .time(new MetricPair("attempt", attempt));
         Thread.sleep(attempt == 1 ? 2 : 12);
         payment.stop();
      }

      // not in metrics.properties, so off: nothing is recorded
      Timer.timer("example.unconfigured").time().stop();

      AspectJProxyFactory factory = new AspectJProxyFactory(new ShippingService());
      factory.addAspect(TimedAnnotationProcessor.class);
      ShippingService shipping = factory.getProxy();
      shipping.ship("42");

      new Slf4jMetricsReporterImpl(MetricsService.getMetricRegistry(),
         new MetricsLogger(LoggerFactory.getLogger("example.metrics"))).report();
      new GraphiteMetricsReporterImpl(MetricsService.getMetricRegistry(), prefix, host, port)
         .report();
   }
}
