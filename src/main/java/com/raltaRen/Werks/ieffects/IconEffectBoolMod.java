/*
 * A modification that acts as a flag: it has only the name and token from the base class, reports
 * the value TRUE, and is saved in its own "bool-mod" XML block, the tag that IconEffect.readXML
 * looks for.
 */
package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;

public class IconEffectBoolMod extends IconEffectBaseMod
{
	private static final long serialVersionUID = 94813452334L;

	public IconEffectBoolMod()
	{
	}

	public IconEffectBoolMod(String name, String token)
	{
		super(name, token);
	}

	public IconEffectBoolMod(IconEffectBaseMod bm)
	{
		super(bm);
	}

	/**
	 * Copies through the name and token getters, giving the same result as the base-type
	 * constructor.
	 */
	public IconEffectBoolMod(IconEffectBoolMod bm)
	{
		super(bm.getName(), bm.getToken());
	}

	/**
	 * The value is TRUE only outside tooltips, so a tooltip lists just the token.
	 */
	public String getModString(boolean for_tip)
	{
		if (! for_tip)
			return "TRUE";
		return "";
	}

	public boolean equals(Object obj)
	{
		// Equal only to another bool mod with the same token, so a mod of another type with a
		// matching token is not equal.
		return (obj instanceof IconEffectBoolMod && super.equals(obj));
	}

	public void readXML(XMLReadUtil xml) throws ParseException
	{
		// Reads the fields inside its own pushed buffer, which is popped once the block has been
		// checked for validity.
		xml.pushXMLBuffer();
		String token;
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("name"))
			{
				setName(xml.tokenValue());
			}
			else
			if (token.equals("token"))
			{
				setToken(xml.tokenValue());
			}
			else
				xml.tokenSkip();
		}
		if (!xml.isValid())
			throw new ParseException(xml.getErrorString());
		xml.popXMLBuffer();
	}

	public void writeXML(XMLUtil xml) throws IOException
	{
		xml.startBlock("bool-mod");
		super.writeXML(xml);
		xml.finishBlock();
	}
}
