package com.raltaRen.Werks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in for the program's web servers (stubs/WebServices.java, started from the checkout's
 * root, surefire's working dir) on a free loopback port, with this JVM's HTTP proxy pointed at it
 * as the README's commands do.
 */
public final class WebStandIn implements AutoCloseable {

  private final Process process;
  private final StringBuffer log = new StringBuffer();
  private final int port;

  public WebStandIn(int build) throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebServices.java",
        Integer.toString(port), Integer.toString(build)).redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String first = in.readLine(); // printed once it listens
    if (first == null || !first.startsWith("web services stand-in on")) {
      close();
      throw new AssertionError("the stand-in did not start: " + first);
    }
    Thread t = new Thread(() -> in.lines().forEach(l -> log.append(l).append('\n')));
    t.setDaemon(true);
    t.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(port));
  }

  /** The settings that point another JVM's HTTP proxy at the stand-in. */
  public String[] jvmArgs() {
    return new String[] {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port};
  }

  /** The requests the stand-in has answered so far, one a line, for failure messages. */
  public String log() {
    return log.toString();
  }

  @Override
  public void close() throws Exception {
    process.destroy();
    process.waitFor(10, TimeUnit.SECONDS);
  }
}
