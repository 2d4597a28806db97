package com.raltaRen.Werks.script;

/**
 * Holds one queued update, given by icon, tag and data, for either a single row or a whole table.
 */
public class PendingCSUpdate
	{
	private Object icon;
	private int row;
	private String tag;
	private Object data;
	private boolean wholeTable;

	@Override
	protected void finalize() throws Throwable
		{
		icon = null;
		tag = null;
		data = null;
		super.finalize();
		}

	public PendingCSUpdate(Object icon, int row, String tag, Object data)
		{
		this.icon = icon;
		this.row = row;
		this.tag = tag;
		this.data = data;
		}

	/**
	 * Sets the whole-table flag; row stays 0 here and should not be read as a real row.
	 */
	public PendingCSUpdate(Object icon, String tag, Object data)
		{
		this.icon = icon;
		this.tag = tag;
		this.data = data;
		wholeTable = true;
		}

	public Object getData()
		{
		return data;
		}

	public Object getIcon()
		{
		return icon;
		}

	public int getRow()
		{
		return row;
		}

	public String getTag()
		{
		return tag;
		}

	public boolean isWholeTable()
		{
		return wholeTable;
		}
	}
