/*
 * Wraps an XMLparser built from a parser, file, URL or string and copies the parser's error string
 * whenever it turns invalid. Callers alternate nextToken with a value read: a token stays current,
 * and nextToken keeps returning it, until a tokenValue method, tokenSkip or a buffer push marks
 * its value as consumed. Boolean tokens need no value. pushXMLBuffer stacks the current parser and
 * parses a nested buffer, by default the current token's value, and each push must be matched by a
 * popXMLBuffer.
 */
package com.raltaRen.Werks.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;

public class XMLReadUtil
{
	private Stack<XMLparser> parsers = new Stack<XMLparser>();
	private XMLparser xp;
	private String fileName = "Unknown";
	private String nextToken;
	/**
	 * Starts true so that the first nextToken call reads from the parser.
	 */
	private boolean value_retrieved=true;
	private String errString;

	@Override
	protected void finalize() throws Throwable
	{
		fileName=null;
		parsers=null;
		xp=null;
		nextToken=null;
		errString=null;
	}

	public XMLReadUtil(XMLparser xp)
	{
		this.xp = xp;
		if (!xp.isValid()) {
			errString = xp.getErrorString();
		}
	}

	public XMLReadUtil(File f)
	{
		fileName = f.getName();
		xp = new XMLparser(f);
		if (!xp.isValid()) {
			errString = xp.getErrorString();
		}
	}

	public XMLReadUtil(URL url) throws IOException
	{
		InputStream is = url.openStream();
		byte[] b;
		try {
			b = is.readAllBytes();
		} finally {
			is.close();
		}
    // new String(byte[]) decodes with the platform default charset.
    xp = new XMLparser(new String(b));
		if (!xp.isValid()) {
			errString = xp.getErrorString();
		}
	}

	public XMLReadUtil(String buf)
	{
		xp = new XMLparser(buf);
		if (!xp.isValid()) {
			errString = xp.getErrorString();
		}
	}

	public boolean isValid()
	{
		// errString is never cleared, so after the first error this stays false even after popping
		// back to a valid parser.
		return errString==null;

	}

	public void setFileName(String s)
	{
		fileName = s;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getErrorString()
	{
		return errString;
	}

	public int getBufferLen()
	{
		// Returns -1 while the current parser is invalid.
		if (!xp.isValid())
			return -1;
		return xp.getBufferLen();
	}

	public int getBufferPos()
	{
		if (!xp.isValid())
			return -1;
		return xp.getBufferPos();
	}

	public String nextToken()
	{
		if (!xp.isValid())
		{
			errString = xp.getErrorString();
			return null;
		}
		// the previous token's value has not been consumed yet
		if (!value_retrieved)
			return nextToken;
		nextToken = xp.nextToken();
		if (!xp.isValid())
		{
			errString = xp.getErrorString();
			return null;
		}
		// Example: a non-boolean token "name" sets this false, so calling nextToken again returns
		// "name" until tokenValue runs, and only then does the parser advance.
		value_retrieved = xp.isBool();
		return nextToken;
	}

	public String tokenValue()
	{
		String s = xp.nextTokenValue();
		if (!xp.isValid())
		{
			errString = xp.getErrorString();
			return null;
		}
		value_retrieved = true;
		return s;
	}

	/**
	 * The numeric readers leave errString unchanged, and a failure surfaces only as the
	 * ParseException thrown by the parser.
	 */
	public int tokenValueAsInt() throws ParseException
	{
		int i;
		i = xp.nextTokenValueAsInt(nextToken);
		value_retrieved = true;
		return i;
	}

	public long tokenValueAsLong() throws ParseException
	{
		long i;
		i = xp.nextTokenValueAsLong(nextToken);
		value_retrieved = true;
		return i;
	}

	public double tokenValueAsDouble() throws ParseException
	{
		double i;
		i = xp.nextTokenValueAsDouble(nextToken);
		value_retrieved = true;
		return i;
	}

	public float tokenValueAsFloat() throws ParseException
	{
		float i;
		i = xp.nextTokenValueAsFloat(nextToken);
		value_retrieved = true;
		return i;
	}

	public void tokenSkip()
	{
		value_retrieved = true;
		xp.nextTokenSkip();
	}

	public void pushXMLBuffer(String s)
	{
		parsers.push(xp);
		xp = new XMLparser(s);
		if (!xp.isValid()) {
			errString = xp.getErrorString();
		}
		// A new buffer starts with no pending value, so its first nextToken reads from the nested
		// parser.
		value_retrieved = true;
	}

	public void pushXMLBuffer()
	{
		pushXMLBuffer(tokenValue());
	}

	public void popXMLBuffer()
	{
		// Throws EmptyStackException without a matching push; afterwards the next nextToken reads
		// a fresh token from the restored parser.
		xp = parsers.pop();
		value_retrieved = true;
	}

	public Object[] nextAttributes()
	{
		return xp.getAttributes();
	}
}
