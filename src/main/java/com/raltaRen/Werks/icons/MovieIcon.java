package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class which defines a icon for a movie file.
 * This class is really just a wrapper for the DocIcon, stored in its own
 * "movie" XML block.
 */
public class MovieIcon extends DocIcon {
  private static final long serialVersionUID = 41921032L;

  protected void setType() {
    type      = T_Movie;
    isIcon    = true;
    hostile   = HT_Neutral;
  }

  public MovieIcon() {
    super();
  }
  public MovieIcon(String name) {
    super(name);
  }
  public MovieIcon(String name, boolean masterLoad) {
    super(name, masterLoad);
  }

  /**
   * Utility Copy Constructor
   */
  public MovieIcon(MovieIcon source) {
    super(source);
  }


  /**
   * Adds no fields of its own, so serialization is DocIcon's alone.
   */
  public void readExternal(ObjectInput in) throws IOException {
    super.readExternal(in);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
  }


  public void readXML(XMLReadUtil xml) throws ParseException, Exception {
    String tag;

    // Each "doc" block inside the movie block is handed to DocIcon; any other tags are skipped.
    xml.pushXMLBuffer();

    while ((tag= xml.nextToken()) != null) {

      if (tag.equals("doc"))
        super.readXML(xml);
      else
        xml.tokenSkip(); // skip all other known (parent) tags
    }

    if (!xml.isValid()) {
      throw new ParseException(xml.getErrorString());
    }

    xml.popXMLBuffer();
  }


  public void writeXML(XMLUtil xml) throws IOException {

    // The movie block wraps DocIcon's output, which is the nesting readXML expects.
    xml.startBlock("movie");

    super.writeXML(xml);

    xml.finishBlock();
  }
}
