package com.raltaRen.Werks.util;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * Adds jars to the running class path. Since Java 9 the system class loader is no
 * URLClassLoader, so this goes through java.lang.instrument: when the jar's manifest names this
 * class as Launcher-Agent-Class, java -jar calls agentmain before main and hands it the
 * Instrumentation. Without it, addFile throws an IOException.
 */
public class ClassPathHacker
{
  private static Instrumentation instrumentation;

  public static void agentmain(String args, Instrumentation inst)
  {
    instrumentation = inst;
  }

  public static void addFile(File f) throws IOException
  {
    if (instrumentation == null)
      throw new IOException("cannot add to the class path: not started with Launcher-Agent-Class");
    instrumentation.appendToSystemClassLoaderSearch(new JarFile(f));
  }
}
