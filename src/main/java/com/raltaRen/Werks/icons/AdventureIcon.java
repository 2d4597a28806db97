/*
 * Adventure-typed icon that leaves all field handling to BaseIcon and adds only an "adventure" XML
 * block on write. On read, it pushes the current token's value as a nested buffer for the base
 * reader.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;

public class AdventureIcon extends BaseIcon
{
	@Override
  protected void setType()
	{
		type = T_Adventure;
	}

	public AdventureIcon()
	{
		super(null, null);
	}

	public AdventureIcon(String name)
	{
		super(name);
		type = T_Adventure;
	}

	public AdventureIcon(String name, boolean master)
	{
		super(name, master);
		type = T_Adventure;
	}

  public AdventureIcon(AdventureIcon other)
  {
    super(other);
  }

  @Override
  public void readXML(XMLReadUtil xml) throws ParseException, Exception
  {
  	String buf = xml.tokenValue();
  	
  	// The base reader parses only inside the pushed buffer, and popping it afterwards returns the
  	// parser to the enclosing content.
  	xml.pushXMLBuffer(buf);
  	
  	super.readXML(xml);
  	
  	xml.popXMLBuffer();
  }

  @Override
	public void writeXML(XMLUtil xml) throws IOException
  {
    xml.startBlock("adventure");
    super.writeXML(xml);
    xml.finishBlock();
  }
}
