package com.raltaRen.Werks.parser;

import com.raltaRen.Werks.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Pull parser over an XML buffer in the form XMLUtil writes. nextToken returns the name of the
 * next start tag (closing tags, declarations and comments are passed over) and null at the end of
 * the buffer; an empty tag such as &lt;tag/&gt; is a boolean (isBool) and has no value to read.
 * Otherwise the caller reads the tag's value with nextTokenValue or passes over it with
 * nextTokenSkip; a value holding child tags comes back as it is, to be parsed again, while a plain
 * value comes back with &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; turned into the characters
 * they stand for. A read error (no file, no closing tag) leaves the parser invalid with the reason
 * in getErrorString, and every later read returns null.
 */
public class XMLparser
{
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	private String buf;
	private int pos;
	private String errString;
	/** name and start of the last start tag read */
	private String token;
	private int tokenStart;
	/** the last start tag was an empty tag */
	private boolean bool;
	/** the last start tag's value has not been read or skipped yet */
	private boolean pending;
	private Object[] attributes = new Object[0];
	/** the element getToken(String, String) walks through and its own parser */
	private String subBuf;
	private XMLparser sub;

	public XMLparser(String buf)
	{
		this.buf = buf;
		if (buf == null)
			errString = "No XML data";
	}

	public XMLparser(File f)
	{
		try {
			buf = new String(Files.readAllBytes(f.toPath()));
		}
		catch (IOException e) {
			errString = "Could not read " + f + ": " + e.getMessage();
		}
	}

	public XMLparser(GZIPInputStream gz)
	{
		try {
			buf = new String(gz.readAllBytes());
		}
		catch (IOException e) {
			errString = "Could not read compressed data: " + e.getMessage();
		}
	}

	/** Reads the document sent as one String object */
	public XMLparser(ObjectInputStream ois)
	{
		try {
			buf = (String)ois.readObject();
		}
		catch (Exception e) {
			errString = "Could not read XML data: " + e;
		}
	}

	public boolean isValid()
	{
		return errString == null;
	}

	public String getErrorString()
	{
		return errString;
	}

	public int getBufferPos()
	{
		return pos;
	}

	public int getBufferLen()
	{
		return buf.length();
	}

	/** Goes back to the start of the buffer */
	public void reset()
	{
		pos = 0;
		pending = false;
		subBuf = null;
	}

	/** True if the last tag read was an empty tag (&lt;tag/&gt;), which has no value */
	public boolean isBool()
	{
		return bool;
	}

	/** Attributes of the last start tag, each a String[] {name, value} */
	public Object[] getAttributes()
	{
		return attributes;
	}

	/** Returns the name of the next start tag, or null at the end of the buffer or on an error */
	public String nextToken()
	{
		pending = false;
		while (isValid()) {
			int s = buf.indexOf('<', pos);
			if (s == -1) {
				pos = buf.length();
				return null;
			}
			if (buf.startsWith("<!--", s)) {
				int e = buf.indexOf("-->", s);
				if (e == -1)
					return error("Unterminated comment at " + s);
				pos = e + 3;
				continue;
			}
			int e = buf.indexOf('>', s);
			if (e == -1)
				return error("Unterminated tag at " + s);
			pos = e + 1;
			char c = buf.charAt(s + 1);
			if (c == '/' || c == '?' || c == '!')
				continue;
			String t = buf.substring(s + 1, e).trim();
			bool = t.endsWith("/");
			if (bool)
				t = t.substring(0, t.length() - 1);
			int n = 0;
			while (n < t.length() && !Character.isWhitespace(t.charAt(n)))
				n++;
			ArrayList<String[]> al = new ArrayList<String[]>();
			Matcher m = ATTRIBUTE.matcher(t.substring(n));
			while (m.find())
				al.add(new String[] { m.group(1), unescape(m.group(3) != null ? m.group(3) : m.group(4)) });
			attributes = al.toArray();
			token = t.substring(0, n);
			tokenStart = s;
			pending = !bool;
			return token;
		}
		return null;
	}

	/**
	 * Returns the value of the last start tag, up to its closing tag, and moves past it. An empty
	 * tag, or one already read, gives "". Null on an error.
	 */
	public String nextTokenValue()
	{
		if (!isValid())
			return null;
		if (!pending)
			return "";
		int end = findClose();
		if (end == -1)
			return null;
		String s = buf.substring(pos, end);
		pos = buf.indexOf('>', end) + 1;
		pending = false;
		if (s.indexOf("</") == -1 && s.indexOf("/>") == -1)
			s = unescape(s);
		return s;
	}

	/** Moves past the value of the last start tag */
	public void nextTokenSkip()
	{
		if (pending)
			nextTokenValue();
	}

	public int nextTokenValueAsInt(String token) throws ParseException
	{
		String s = nextTokenValue();
		try {
			return Integer.parseInt(s.trim());
		}
		catch (Exception e) {
			throw new ParseException("Invalid integer value for " + token + ": " + s);
		}
	}

	public long nextTokenValueAsLong(String token) throws ParseException
	{
		String s = nextTokenValue();
		try {
			return Long.parseLong(s.trim());
		}
		catch (Exception e) {
			throw new ParseException("Invalid long value for " + token + ": " + s);
		}
	}

	public float nextTokenValueAsFloat(String token) throws ParseException
	{
		String s = nextTokenValue();
		try {
			return Float.parseFloat(s);
		}
		catch (Exception e) {
			throw new ParseException("Invalid float value for " + token + ": " + s);
		}
	}

	public double nextTokenValueAsDouble(String token) throws ParseException
	{
		String s = nextTokenValue();
		try {
			return Double.parseDouble(s);
		}
		catch (Exception e) {
			throw new ParseException("Invalid double value for " + token + ": " + s);
		}
	}

	/**
	 * Finds the next element named tag, at any depth, from the current position and moves past it.
	 * Returns the whole element (start tag to closing tag), or null if there is none.
	 */
	public String getToken(String tag)
	{
		String t;
		while ((t = nextToken()) != null)
			if (t.equals(tag)) {
				int s = tokenStart;
				nextTokenSkip();
				return isValid() ? buf.substring(s, pos) : null;
			}
		return null;
	}

	/**
	 * Returns the next element named tag inside the element buf (as getToken returned it); each
	 * call with the same buf moves on to the following one, null after the last.
	 */
	public String getToken(String buf, String tag)
	{
		if (buf != subBuf) {
			subBuf = buf;
			sub = new XMLparser(buf);
			sub.nextToken();
		}
		return sub.getToken(tag);
	}

	/** Returns the value of an element as getToken returned it */
	public String getTokenValue(String element)
	{
		XMLparser xp = new XMLparser(element);
		xp.nextToken();
		return xp.nextTokenValue();
	}

	/** Returns the value of the first element named tag inside element, or "" if it has none */
	public String getTokenValue(String element, String tag)
	{
		String s = new XMLparser(element).getToken(tag);
		return s == null ? "" : getTokenValue(s);
	}

	/** Returns each element in buf as a pair of its name and value */
	public ArrayList<Pair<String>> nextValues(String buf)
	{
		ArrayList<Pair<String>> al = new ArrayList<Pair<String>>();
		XMLparser xp = new XMLparser(buf);
		String t;
		while ((t = xp.nextToken()) != null)
			al.add(new Pair<String>(t, xp.nextTokenValue()));
		return al;
	}

	/**
	 * Adds up the value elements of a modifiers block; with total false only the first (base)
	 * modifier is taken. Values that are not numbers count as 0.
	 */
	public String nextTokenModifiers(String buf, boolean total)
	{
		XMLparser xp = new XMLparser(buf);
		int sum = 0;
		String v;
		while ((v = xp.getToken("value")) != null) {
			try {
				sum += Integer.parseInt(getTokenValue(v).trim());
			}
			catch (NumberFormatException e) {
			}
			if (!total)
				break;
		}
		return Integer.toString(sum);
	}

	/** Position of the closing tag that matches the last start tag, counting nested tags of the same name */
	private int findClose()
	{
		int depth = 0;
		for (int i = buf.indexOf('<', pos); i != -1; i = buf.indexOf('<', i + 1)) {
			if (buf.startsWith(token, i + 2) && buf.charAt(i + 1) == '/' && nameEnds(i + 2 + token.length())) {
				if (depth-- == 0)
					return i;
			}
			else if (buf.startsWith(token, i + 1) && nameEnds(i + 1 + token.length())) {
				int e = buf.indexOf('>', i);
				if (e != -1 && buf.charAt(e - 1) != '/')
					depth++;
			}
		}
		error("No closing tag </" + token + "> for the tag at " + tokenStart);
		return -1;
	}

	private boolean nameEnds(int i)
	{
		return i < buf.length() && (buf.charAt(i) == '>' || buf.charAt(i) == '/' || Character.isWhitespace(buf.charAt(i)));
	}

	private String error(String s)
	{
		errString = s;
		pending = false;
		return null;
	}

	private static String unescape(String s)
	{
		if (s.indexOf('&') == -1)
			return s;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
