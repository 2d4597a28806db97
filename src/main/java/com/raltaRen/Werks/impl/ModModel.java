package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A Swing table model showing a list of IconEffectBaseMod objects in two columns: the mod's name
 * and the mod object itself as the modifier cell. The mutators change the backing Vector first and
 * then fire the matching table event, so the indexes in the event refer to the updated list. Only
 * modifier cells of mods that are not IconEffectBoolMod can be edited. postSort reorders the list
 * without firing an event.
 */
public class ModModel extends AbstractTableModel
{
    public static final String[] names = 
        { "Token" , "Modifier" };
    protected Vector<IconEffectBaseMod> data = null;

    protected void finalize() throws Throwable
    {
        data = null;
        super.finalize();
    }
    
    public ModModel()
    {
        data = new Vector<IconEffectBaseMod>();
    }
    
    /**
     * Copies the given vector, so later additions or removals on values do not reach the model.
     */
    public ModModel(Vector<IconEffectBaseMod> values)
    {
        data = new Vector<IconEffectBaseMod>(values);
    }
    
    @Override
    public int getColumnCount()
    {
        return names.length;
    }
    
    @Override
    public int getRowCount()
    { 
    	if (data != null)
    	{
    		return data.size();
    	}
    	else 
    	{
    		return 0;
    	}
    }

    @Override
    public String getColumnName(int col)
    { 
        if (col<0 || col>=names.length)
            return "";
        return names[col];
    }
    
    /**
     * Column 1 returns the whole mod rather than a number. Rows at or past the end give null.
     */
    public Object getValueAt(int row, int col)
    {
        if (data!=null && row<data.size())
        {
            IconEffectBaseMod bm = data.elementAt(row);
            switch (col)
            {
                case 0:
                    return bm.getName();
                case 1:
                    return bm;
                default:
                    return "";
            }
        }
        return null;
    }

    public IconEffectBaseMod getValueAt(int row)
    {
        if (data!=null && row<data.size())
            return data.elementAt(row);
        return null;
    } 

    @Override
    public void setValueAt(Object v, int row, int col)
    {
        // Edits are taken only for the modifier column, and v is cast to IconEffectBaseMod.
        if (col==1)
        {
            data.setElementAt((IconEffectBaseMod)v, row);
            fireTableCellUpdated(row,col);
        }
    }

    public void setValueAt(IconEffectBaseMod v, int row)
    {
        data.setElementAt(v,row);
        fireTableRowsUpdated(row, row);
    }

    public void addElement(IconEffectBaseMod v)
    {
        data.addElement(v);
        // The inserted index is the new last row, read after the addition.
        fireTableRowsInserted(data.size() - 1, data.size() - 1);
    }
    
    public void add(int idx, IconEffectBaseMod v)
    {
        data.add(idx,v);
        fireTableRowsInserted(idx, idx);
    }

    public IconEffectBaseMod[] toArray()
    {
        IconEffectBaseMod[] o = new IconEffectBaseMod[data.size()];
        data.copyInto(o);
        return o;
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        if (col>0)
        {
            IconEffectBaseMod bm = getValueAt(row);
            return (bm!=null && !(bm instanceof IconEffectBoolMod));
        }
        else return false;
    }
    
    @Override
    public Class getColumnClass(int c)
    {
        switch (c)
        {
            case 0:
                return String.class;
            case 1:
                return Integer.class;
            default:
                return String.class;
        }
    }

    public int size ()
    {
        if (data!=null)
            return data.size();
        else
            return 0;
    }

    public IconEffectBaseMod remove(int row)
    {
        IconEffectBaseMod o = data.remove(row);
        fireTableRowsDeleted(row, row);
        return o;
    }

    public void clear()
    {
        int rows = data.size();
        data.removeAllElements();
        // The event is skipped for an empty model, where the range would run from 0 to -1.
        if (rows > 0)
            fireTableRowsDeleted(0, rows - 1);
    }
    
    /**
     * Rebuilds the list so that new row i is old row ni[i]. ni needs at least size() entries, each
     * a valid old index. Example: rows [A,B,C] with ni {2,0,1} become [C,A,B].
     */
    public void postSort(int []ni)
    {
        IconEffectBaseMod[] o = toArray();
        data.removeAllElements();
        for (int i = 0; i < o.length; i++)
            data.add(o[ni[i]]);        
    }
}
