package com.raltaRen.Werks.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLparserTest {

  // CSParser's escaping reads the preferences, which main sets up before anything else.
  @BeforeClass
  public static void preferences() {
    Mapper.config = new Config();
  }

  // What the program writes with XMLUtil (values escaped the way the sheets escape them) must read
  // back unchanged through XMLReadUtil, the way campaigns and sheets are read.
  @Test
  public void readsBackWhatXMLUtilWrites() throws Exception {
    XMLUtil out = new XMLUtil();
    out.startXML();
    out.startBlock("doc");
    out.addTag("title", CSParser.procData("a < b & \"c\" > d", false));
    out.addTag("text", CSParser.procData("x < y &amp; z", true));
    out.startBlock("unknown");
    out.addTag("title", "skipped");
    out.finishBlock();
    out.addTag("colour", new Color(10, 20, 30), true);
    out.startBlock("note");
    out.addTag("title", CSParser.procData("inner <&>", false));
    out.finishBlock();
    out.finishBlock();

    XMLReadUtil in = new XMLReadUtil(out.getBuffer());
    assertEquals("doc", in.nextToken());
    in.pushXMLBuffer();
    assertEquals("title", in.nextToken());
    assertEquals("a < b & \"c\" > d", in.tokenValue());
    assertEquals("text", in.nextToken());
    assertEquals("x < y &amp; z", in.tokenValue());
    assertEquals("unknown", in.nextToken());
    in.tokenSkip();
    assertEquals("colour", in.nextToken());
    assertEquals(new Color(10, 20, 30), XMLUtil.readColour(in.tokenValue()));
    assertEquals("note", in.nextToken());
    in.pushXMLBuffer();
    assertEquals("title", in.nextToken());
    assertEquals("inner <&>", in.tokenValue());
    assertNull(in.nextToken());
    in.popXMLBuffer();
    assertNull(in.nextToken());
    in.popXMLBuffer();
    assertNull(in.nextToken());
    assertTrue(in.getErrorString(), in.isValid());
  }

  // Description files walk their entries with getToken(section, tag) and pick fields in any order
  // with getTokenValue(entry, tag).
  @Test
  public void findsSectionsAndEntries() {
    XMLparser xp = new XMLparser("<?xml version=\"1.0\"?><!-- a > b --><descs>"
        + "<item><desc>Sharp &amp; light</desc><name>Dagger</name></item>"
        + "<item><name>Club</name><desc>Heavy</desc></item></descs>");
    String section = xp.getToken("descs");
    assertNotNull(section);
    String item = xp.getToken(section, "item");
    assertEquals("Dagger", xp.getTokenValue(item, "name"));
    assertEquals("Sharp & light", xp.getTokenValue(item, "desc"));
    item = xp.getToken(section, "item");
    assertEquals("Club", xp.getTokenValue(item, "name"));
    assertNull(xp.getToken(section, "item"));
    xp.reset();
    assertEquals(section, xp.getToken("descs"));
  }

  // A value with no closing tag ends the read with an error instead of a wrong value.
  @Test
  public void missingClosingTagIsAnError() {
    XMLReadUtil in = new XMLReadUtil("<doc><name>x</name>");
    assertEquals("doc", in.nextToken());
    assertNull(in.tokenValue());
    assertFalse(in.isValid());
    assertTrue(in.getErrorString(), in.getErrorString().contains("</doc>"));
    assertNull(in.nextToken());
  }
}
