package com.raltaRen.Werks;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JFrame;

/**
 * Starts the program the way a person does, through raltaRenWerks.main with the fast start (no
 * option dialog), once per test JVM: surefire gives each test class a JVM of its own. The working
 * dir (lib/, with defs/) and a fresh user.home come from the surefire settings in pom.xml.
 */
public final class ProgramRun {

  private ProgramRun() {}

  /** Starts the Master and returns its main window once it shows. */
  public static TopLevel master() throws Exception {
    System.setProperty("raltaRen.isMaster", "true");
    start();
    return (TopLevel) waitForFrame();
  }

  /** Starts a Client and returns its main window once it shows. */
  public static ClientTop client() throws Exception {
    System.setProperty("raltaRen.isMaster", "false");
    start();
    return (ClientTop) waitForFrame();
  }

  private static void start() {
    if (System.getProperty("raltaRen.workingDir") == null)
      throw new IllegalStateException("run through Maven: raltaRen.workingDir is not set");
    freshHome();
    raltaRenWerks.main(new String[] {"-FS"});
  }

  /**
   * Gives this JVM a user.home of its own below the one surefire sets, so no preferences that an
   * earlier test class saved (such as the Master or Client mode) carry over.
   */
  public static void freshHome() {
    try {
      java.nio.file.Path base = java.nio.file.Paths.get(System.getProperty("user.home"));
      java.nio.file.Files.createDirectories(base);
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory(base, "run").toString());
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  private static JFrame waitForFrame() throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      JFrame f = onEdt(() -> {
        JFrame frame = Boolean.getBoolean("raltaRen.isMaster") ? TopLevel.getInstance() : ClientTop.getInstance();
        return frame != null && frame.isShowing() ? frame : null;
      });
      if (f != null) {
        EventQueue.invokeAndWait(() -> {});
        return f;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("the main window did not show within 60 s");
  }

  /** Runs c on the event thread and hands back its result or its exception. */
  public static <T> T onEdt(Callable<T> c) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /** The first component of the given type inside c, searched depth first; null if none. */
  public static <T> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null) return t;
      }
    }
    return null;
  }
}
