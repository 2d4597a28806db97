/*
 * An image document icon that reuses DocIcon's fields and serialization, marks itself as an icon
 * of image type with neutral hostility, and stores its XML as an image block around DocIcon's
 * output.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ImgIcon extends DocIcon
{
	private static final long serialVersionUID = 99750L;
	protected void setType() {
		type = T_Image;
		isIcon = true;
		hostile = HT_Neutral;
	}

	public ImgIcon() {
		super();
	}
	public ImgIcon(String s) {
		super(s);
	}
	public ImgIcon(String s, boolean b) {
		super(s, b);
	}
	public ImgIcon(ImgIcon ai) {
		super(ai);
	}

	public void readExternal(ObjectInput oi) throws IOException {
		super.readExternal(oi);
	}
	public void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
	}

	public void readXML(XMLReadUtil xml) throws ParseException, Exception {
		String token;
		// Only a doc child is read, by DocIcon, and other children are skipped; errors are then
		// checked and the tooltip refreshed.
		xml.pushXMLBuffer();
		while (null != (token = xml.nextToken())) {
			if (token.equals("doc")) {
				super.readXML(xml);
			} else {
				xml.tokenSkip();
			}
		}
		if (!xml.isValid()) {
			throw new ParseException(xml.getErrorString());
		}
		xml.popXMLBuffer();
		setTipText();
	}

	public void writeXML(XMLUtil xml) throws IOException {
		xml.startBlock("image");
		super.writeXML(xml);
		xml.finishBlock();
	}
}
