package com.raltaRen.Werks;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;

public class ResourceKeysTest {

  // res.getString("key"), Mapper.res.getString("key") and Mapper.getResource("key"); a class path
  // resource ("/icons/...") is no key.
  private static final Pattern KEY_READ =
      Pattern.compile("(?:\\bres\\s*\\.\\s*getString|(?<![.\\w])getResource|Mapper\\s*\\.\\s*getResource)"
          + "\\s*\\(\\s*\"([^\"/][^\"]*)\"");

  // Every string the program shows comes from the bundle, and a key missing from it throws where
  // it is read.
  @Test
  public void everyKeyReadInTheCodeIsInTheBundle() throws IOException {
    ResourceBundle res = ResourceBundle.getBundle("raltaRen_Werks");
    Set<String> missing = new TreeSet<>();
    int read = 0;
    try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
      for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
        Matcher m = KEY_READ.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        while (m.find()) {
          read++;
          if (!res.containsKey(m.group(1))) missing.add(m.group(1) + " (" + p.getFileName() + ")");
        }
      }
    }
    assertTrue("no key reads found", read > 500);
    assertTrue("keys missing from raltaRen_Werks.properties: " + missing, missing.isEmpty());
  }
}
