package com.raltaRen.Werks.def;

import com.raltaRen.Werks.icons.BaseIcon;

import java.util.ArrayList;

/**
 * The CharSheetData entries of one character sheet, tied to the icon that owns the sheet. The list
 * itself is never sent or saved: icons and messages carry toArray() instead.
 */
public class CharSheetDataList extends ArrayList<CharSheetData>
{
	private transient BaseIcon bi;

	public BaseIcon getBi()
	{
		return bi;
	}

	public void setBi(BaseIcon bi)
	{
		this.bi = bi;
	}
}
