/*
 * Wraps Service in a Spring AOP proxy carrying TimedAnnotationProcessor. It checks that calls to
 * the @Timed method land in the shared registry's timer named by the annotation. Two calls return
 * and one throws, and the expected count of 2 means only completed calls are recorded.
 */
package com.vmware.vcac.platform.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.platform.metrics.MetricsService;
import com.vmware.vcac.platform.metrics.Timed;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

class TimedAnnotationProcessorTest {

   public static class Service {

      @Timed("test.timed")
      public String work(boolean fail) {
         if (fail) {
            throw new IllegalStateException("failed");
         }
         return "done";
      }
   }

   @Test
   void completedCallsOfTimedMethodAreRecorded() {
      AspectJProxyFactory factory = new AspectJProxyFactory(new Service());
      factory.addAspect(TimedAnnotationProcessor.class);
      // Only calls made through the proxy reach the aspect; calling the target directly would not
      // be timed.
      Service service = factory.getProxy();

      assertEquals("done", service.work(false));
      service.work(false);
      assertThrows(IllegalStateException.class, () -> service.work(true));

      assertEquals(2, MetricsService.getMetricRegistry().timer("test.timed").getCount());
   }
}
