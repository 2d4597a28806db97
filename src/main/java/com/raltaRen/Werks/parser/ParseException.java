/*
 * Checked exception, optionally carrying a message, which the numeric token readers of XMLReadUtil
 * declare.
 */
package com.raltaRen.Werks.parser;

public class ParseException extends Exception
{
	public ParseException()
	{
		super();
	}

	public ParseException(String msg)
	{
		super(msg);
	}
}
