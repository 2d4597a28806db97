/*
 * Campaign-typed icon built like AdventureIcon: BaseIcon handles the fields, and writing wraps
 * them in a "campaign" block. Reading parses the current token's value through a pushed nested
 * buffer.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;

public class CampaignIcon extends BaseIcon
{
	@Override
  protected void setType()
	{
		type = T_Campaign;
	}

	public CampaignIcon()
	{
	}

	public CampaignIcon(String name)
	{
		super(name);
	}

	public CampaignIcon(String name, boolean master)
	{
		super(name, master);
	}

  public CampaignIcon(CampaignIcon other)
  {
    super(other);
  }

  @Override
  public void readXML(XMLReadUtil xml) throws ParseException, Exception
  {
  	String buf = xml.tokenValue();
  	
  	xml.pushXMLBuffer(buf);
  	
  	super.readXML(xml);
  	
  	xml.popXMLBuffer();
  }

  @Override
	public void writeXML(XMLUtil xml) throws IOException
  {
    // The block opens before super writes its tags and closes after, so the base fields nest
    // inside "campaign".
    xml.startBlock("campaign");
    super.writeXML(xml);
    xml.finishBlock();
  }
}
