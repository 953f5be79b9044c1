/*
 * Checks one report() call end to end by standing up a plain TCP listener on loopback and reading
 * what arrives. The registry is private to this test, so only its counter and timer are checked.
 * Each is expected as a Graphite plaintext line of path, value and timestamp.
 */
package com.vmware.vcac.platform.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GraphiteMetricsReporterImplTest {

   @Test
   void reportSendsEveryMetricUnderReversedHostAndPrefix() throws Exception {
      MetricRegistry registry = new MetricRegistry();
      registry.counter("requests").inc(3);
      registry.timer("latency").update(5, TimeUnit.MILLISECONDS);
      // The expected path reverses the local host name's dot-separated parts and appends the
      // prefix, so host a.b.c gives c.b.a.vcac.
      List<String> hostParts =
         Arrays.asList(InetAddress.getLocalHost().getHostName().split("\\."));
      Collections.reverse(hostParts);
      String path = String.join(".", hostParts) + ".vcac.";

      // Port 0 picks a free port. report() runs before accept(), which works because the backlog
      // holds the pending connection. The 10 s timeout makes accept fail rather than hang.
      try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
         listener.setSoTimeout(10000);
         new GraphiteMetricsReporterImpl(registry, "vcac",
            InetAddress.getLoopbackAddress().getHostAddress(), listener.getLocalPort()).report();
         try (Socket connection = listener.accept();
            BufferedReader reader = new BufferedReader(
               new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Reading to the end of the stream needs the reporter to close its connection after
            // the report.
            List<String> lines = reader.lines().collect(Collectors.toList());
            assertTrue(lines.stream().anyMatch(line -> line.startsWith(path + "requests.count 3 ")),
               lines.toString());
            assertTrue(lines.stream().anyMatch(line -> line.startsWith(path + "latency.max 5.00 ")),
               lines.toString());
         }
      }
   }
}
