/*
 * Times each method carrying the Timed annotation: the advice gets a Timer named by the
 * annotation's value, starts a context, runs the method and stops the context before returning its
 * result.
 */
package com.vmware.vcac.platform.metrics.impl;

import com.vmware.vcac.platform.metrics.Timed;
import com.vmware.vcac.platform.metrics.Timer;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class TimedAnnotationProcessor {

   @Around("@annotation(com.vmware.vcac.platform.metrics.Timed)")
   public Object aroundAdviceForTimer(ProceedingJoinPoint joinPoint) throws Throwable {
      MethodSignature signature = (MethodSignature) joinPoint.getSignature();
      Timed annotation = signature.getMethod().getAnnotation(Timed.class);
      // A new Timer, with freshly read configuration, is built on every call.
      Timer timer = Timer.timer(annotation.value());
      Timer.Context context = timer.time();
      // If the method throws, the exception passes through and stop is never reached, so that call
      // is not timed.
      Object result = joinPoint.proceed();
      // This will log too
      context.stop();
      return result;
   }
}
