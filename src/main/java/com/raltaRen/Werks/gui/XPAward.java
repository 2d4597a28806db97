/*
 * Holds one experience award as a reason, an integer amount and a date string. It can be copied,
 * read and written by column index for table-style editing, and saved either through Java
 * externalization or as an "xp" XML block. The stream form and the XML form each store the same
 * three fields.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.KInteger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class XPAward implements Externalizable {
	private static final long serialVersionUID = 39114991L;

	private String reason;
	private int amount;
	private String date;
	
	protected void finalize() throws Throwable {
		reason = null; date = null;
	}
	
	public XPAward()
	{
	}
	public XPAward(String reason, String amt)
	{
		this(reason, amt, "");
	}
	public XPAward(String reason, String amt, String date)
	{
		int i=0;
		// If KInteger.parseInt throws NumberFormatException, the amount stays 0, so bad text never
		// fails construction.
		try { i = KInteger.parseInt(amt); } catch (NumberFormatException nfe) { }
		this.reason = reason; this.amount = i; this.date = date;
	}
	public XPAward(String reason, int amount, String date)
	{
		this.reason = reason;
		this.amount = amount;
		this.date = date;
	}
	public XPAward(XPAward xpa)
	{
		this.reason = xpa.reason;
		this.amount = xpa.amount;
		this.date = xpa.date;
	}
	
	public String getReason() { return reason; }
	public int getAmount() { return amount; }
	public String getDate() { return date; }
	
	/**
	 * Column order is 0 amount, 1 reason, 2 date; any other index yields null.
	 */
	public String getColumn(int c)
	{
		switch (c) {
			case 0: return Integer.toString(amount);
			case 1: return reason;
			case 2: return date;
			default: return null;
		}
	}
	/**
	 * Non-String values are ignored outright. Unparsable amount text leaves the previous amount
	 * unchanged rather than zeroing it.
	 */
	public void setColumn(int c, Object v)
	{
		if (!(v instanceof String)) return;
		switch (c) {
			case 0: try { amount = KInteger.parseInt((String)v); } catch (NumberFormatException nfe) { }
				break;
			case 1: reason = (String)v; break;
			case 2: date = (String)v; break;
		}
	}
	
	public String toString() { return "Amount: " + amount + " - " + reason; }
	
	/**
	 * Fields must be read in the exact order writeExternal writes them: reason, amount, date. A
	 * ClassNotFoundException is swallowed, which can leave later fields unread.
	 */
	public void readExternal(ObjectInput oi) throws IOException
	{
		try {
		reason = (String)oi.readObject(); amount = oi.readInt(); date = (String)oi.readObject();
		} catch (ClassNotFoundException cnfe) { }
	}
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeObject(reason); oo.writeInt(amount); oo.writeObject(date);
	}

	/**
	 * Consumes child tokens inside a pushed buffer until nextToken returns null, skipping any
	 * unknown tag. Validity is checked only after the loop, and a failure throws ParseException
	 * with the reader's error text.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException
	{
		xml.pushXMLBuffer(); String s;
		while ((s = xml.nextToken()) != null) {
			if (s.equals("reason")) { reason = xml.tokenValue(); continue; }
			if (s.equals("amount")) { amount = xml.tokenValueAsInt(); continue; }
			if (s.equals("date")) { date = xml.tokenValue(); continue; }
			xml.tokenSkip();
		}
		if (!xml.isValid()) throw new ParseException(xml.getErrorString());
		xml.popXMLBuffer();
	}
	/**
	 * Tag names match those readXML recognises, so a written block can be read back.
	 */
	public void writeXML(XMLUtil xml) throws IOException
	{
		xml.startBlock("xp");
		xml.addTag("reason", reason); xml.addTag("amount", amount);
		xml.addTag("date", date);
		xml.finishBlock();
	}
}
