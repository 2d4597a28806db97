package com.raltaRen.Werks;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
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

  // ImageCache.getIcon/getSmallIcon/getBigIcon/getBufferedImage/getTexture("key", "name") or
  // ("name"), OptionDialog.getIcon and the panels' setTexture: each looks the name up as /icons/name.
  private static final Pattern IMAGE_LOAD =
      Pattern.compile("(?:getIcon|getSmallIcon|getBigIcon|getBufferedImage|getTexture|setTexture)"
          + "\\s*\\(\\s*(?:\"[^\"]*\"\\s*,\\s*)?\"([^\"]+\\.(?:png|gif|jpg))\"");

  /** Each match of p in the program's sources: its first group and the file it stands in. */
  private static List<String[]> found(Pattern p) throws IOException {
    List<String[]> found = new ArrayList<>();
    try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
      for (Path f : (Iterable<Path>) files.filter(j -> j.toString().endsWith(".java"))::iterator) {
        Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        while (m.find()) found.add(new String[] {m.group(1), m.group(1) + " (" + f.getFileName() + ")"});
      }
    }
    return found;
  }

  // Every string the program shows comes from the bundle, and a key missing from it throws where
  // it is read.
  @Test
  public void everyKeyReadInTheCodeIsInTheBundle() throws IOException {
    ResourceBundle res = ResourceBundle.getBundle("raltaRen_Werks");
    Set<String> missing = new TreeSet<>();
    List<String[]> reads = found(KEY_READ);
    for (String[] r : reads) if (!res.containsKey(r[0])) missing.add(r[1]);
    assertTrue("no key reads found", reads.size() > 500);
    assertTrue("keys missing from raltaRen_Werks.properties: " + missing, missing.isEmpty());
  }

  // A missing image leaves its button a few pixels wide, with nothing to see or hit.
  @Test
  public void everyImageTheCodeLoadsByNameShips() throws IOException {
    Set<String> missing = new TreeSet<>();
    List<String[]> loads = found(IMAGE_LOAD);
    for (String[] l : loads) if (getClass().getResource("/icons/" + l[0]) == null) missing.add(l[1]);
    assertTrue("no image loads found", loads.size() > 400);
    assertTrue("images missing from src/main/resources/icons: " + missing, missing.isEmpty());
  }
}
