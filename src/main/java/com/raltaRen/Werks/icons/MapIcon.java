/*
 * A map icon (type T_Map) that holds the MapDisplay it opens in parentMap. On the master, renaming
 * also renames the tree node and the matching tab, and dispose empties the map of its icons. XML
 * nests the "map-display" block inside the "map" block; the reader builds a fresh MapDisplay from
 * it and links it back to this icon.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;

import javax.swing.JScrollPane;

public class MapIcon
  extends BaseIcon
{
  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  @Override
  public void dispose() {
    // Only the master clears the map's icons before the base dispose.
    if (parentMap != null && isMaster())
      parentMap.removeAllIcons(false);
    super.dispose();
  }

  @Override
  protected void setType() {
    type = T_Map;
  }

  public MapIcon(long id, String name) {
    super(name);
    this.id = id;
  }

  public MapIcon() {
    super(null, null);
  }

  public MapIcon(String s) {
    super(s);
  }

  public MapIcon(String s, boolean b) {
    super(s, b);
  }

  @Override
  public void setName(String n) {
    super.setName(n);
    if (isMaster()) {
      TopLevel tl = TopLevel.getInstance();
      MapDisplay md = parentMap;
      int tc;
      // The tab count is read once under the pane lock. The loop then retitles the first tab whose
      // scroll pane belongs to this map and returns.
      synchronized (tl.mapPane) {
        tc = tl.mapPane.getTabCount();
      }
      tl.updateNode(this);
      for (int i = 0; i < tc; i++) {
        try {
          JScrollPane sp;
          synchronized (tl.mapPane) {
            sp = (JScrollPane) tl.mapPane.getComponentAt(i);
          }
          if (md != null && md.getScrollComponent() == sp) {
            synchronized (tl.mapPane) {
              tl.mapPane.setTitleAt(i, n);
              return;
            }
          }
        } catch (ClassCastException cce) {
          // tab does not hold a map scroll pane
          continue;
        } catch (IndexOutOfBoundsException ex) {
          // tabs changed while iterating
          return;
        }
      }
    }
  }

  private static final long serialVersionUID = -2355750L;

  @Override
  public void readXML(XMLReadUtil xml) throws ParseException, Exception {
    // BaseIcon parses the buffered block first; a second pass over the same buffer then picks out
    // "map-display".
    String buf = xml.tokenValue();
    xml.pushXMLBuffer(buf);
    super.readXML(xml);
    xml.popXMLBuffer();
    xml.pushXMLBuffer(buf);
    String token;
    while ((token = xml.nextToken()) != null) {
      if (token.equals("map-display")) {
        parentMap = new MapDisplay();
        parentMap.readXML(xml);
        parentMap.setMapIcon(this);
      } else {
        xml.tokenSkip();
      }
    }
    if (!xml.isValid())
      throw new ParseException(xml.getErrorString());
    xml.popXMLBuffer();
  }

  @Override
  public void writeXML(XMLUtil xml) throws IOException {
    xml.startBlock("map");
    super.writeXML(xml);
    // Non-mutable maps write only the base fields, with no display.
    if (!mutable) {
      xml.finishBlock();
      return;
    }
    if (parentMap != null)
      parentMap.writeXML(xml);
    xml.finishBlock();
  }

}
