package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.Table;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A Swing table model over rows stored as Object arrays, with a view mode that shows String cells
 * after passing them through CSParser.getModifiedFieldData with the attached data list and table.
 * Display values are cached per row in viewData, which is kept index-aligned with data and uses
 * null for a row not yet computed. Setters clear the affected cache entries, and add and remove
 * update both vectors together. The cache exists only after setDataList or invalidateViewData has
 * sized it, and it is read only while setView(true) is in effect. numRows is kept by hand and is
 * the count reported to the table.
 */
public class MultiModel extends AbstractTableModel
{
    protected Vector<String> names;
    protected Vector data;
    /**
     * Each entry is null or the computed display array for the row at the same index in data.
     */
    protected Vector viewData;
    protected int numRows;
    protected int numCols;
    private CharSheetDataList dataList;
    private Table table;
    private boolean view;
    private CSParser csp;
    private Class []colClasses;
    /**
     * Key -1 holds the per-column defaults, and any other key is a row index whose array overrides
     * those defaults for that row.
     */
    private HashMap<Integer, Boolean[]> readOnly;

    protected void finalize() throws Throwable
    {
        names = null;
        data = null;
        viewData = null;
        dataList = null;
        table = null;
        csp = null;
        colClasses = null;
        readOnly = null;
        super.finalize();
    }
    
    /**
     * With zero columns, every column-indexed method returns early or returns a default value.
     */
    public MultiModel()
    {
        numCols = 0;
        numRows = 0;
        data = new Vector();
    }
    
    /**
     * values should hold one Object[] per row, since the getters and setters cast each row to an
     * array.
     */
    public MultiModel(Vector<String> names, Vector values)
    {
        numCols = names.size();
        colClasses = new Class[numCols];
        numRows = values.size();
        this.names = new Vector<String>(names);
        data = new Vector<Object>(values);
    }

    /**
     * Throws away every cached display row and makes a fresh cache with one null per data row.
     * This also turns caching on for a model whose cache was still null.
     */
    public void invalidateViewData()
    {
        if (data!=null)
        {
            int i = data.size();
            viewData = new Vector();
            for (;i>0;--i)
                viewData.addElement(null);
        }
    }

    public void setTable(Table t)
    {
        table=t;
    }
    
    public CharSheetDataList getDataList()
    {
        return dataList;
    }

    /**
     * The display cache is rebuilt empty because cached values were computed against the previous
     * data list.
     */
    public void setDataList(CharSheetDataList al)
    {
        dataList=al;
        if (data!=null)
        {
            int i = data.size();
            viewData = new Vector();
            for (;i>0;--i)
                viewData.addElement(null);
        }
    }

    public void setCSP(CSParser csp)
    {
        this.csp=csp;
    }
    
    public CSParser getCSP()
    {
        return csp;
    }
    
    public void setView(boolean b)
    {
        view = b;
    }
    
    /**
     * Gives the row its own array with every column set to b, and this array wins over the column
     * defaults in isCellEditable. Rows outside 0 to numRows-1 are ignored. Example: after
     * setColumnReadOnly(2,true), calling setRowReadOnly(5,false) makes every cell of row 5
     * editable, column 2 included.
     */
    public void setRowReadOnly(int row, boolean b)
    {
        if (row<0 || row>=numRows) return;
        if (readOnly==null) readOnly = new HashMap<Integer,Boolean[]>();
        Boolean[] bb = readOnly.get(row);
        if (bb==null)
        {
            Boolean[] tbb = readOnly.get(-1);
            bb = new Boolean[numCols];
            if (tbb!=null)
                for (int i=0; i<numCols; ++i)
                    bb[i]=tbb[i];
        }
        for (int i=0; i<numCols; ++i)
            bb[i] = b;
        readOnly.put(row, bb);
    }
    
    /**
     * Updates column c in the defaults stored under key -1, creating an all-false array the first
     * time. Rows that already have their own array are not affected.
     */
    public void setColumnReadOnly(int c, boolean b)
    {
        if (c<0 || c>=numCols) return;
        if (readOnly==null) readOnly = new HashMap<Integer,Boolean[]>();
        Boolean[] bb = readOnly.get(-1);
        if (bb==null)
        {
            bb = new Boolean[numCols];
            for (int i=0; i<numCols; ++i)
                bb[i] = Boolean.FALSE;
        }
        bb[c]=b;
        readOnly.put(-1, bb);
    }
    
    @Override
    public int getColumnCount()
    {
        return numCols;
    }
    
    @Override
    public int getRowCount()
    { 
        return numRows;
    }

    @Override
    public String getColumnName(int col)
    { 
        if (col<0 || col>=numCols)
            return "";
        return names.elementAt(col);
    }
    
    public Object getValueAt(int row, int col)
    {
        // Rows beyond numRows or beyond data, and rows that are not Object arrays, read as null.
        if (row>=numRows || row>=data.size())
            return null;
        Object ot = data.elementAt(row);
        if (ot instanceof Object[])
        {
            Object[] o = (Object [])ot;
            if (view && viewData!=null)
            {
                Object[] oo=null;
                try
                {
                    // When the cache is shorter than data, the lookup throws here and the row is
                    // treated as not yet computed.
                    oo = (Object[])viewData.elementAt(row);
                } catch (ArrayIndexOutOfBoundsException e) { }
                // The first view-mode read of a row computes and caches every cell in that row,
                // not only col.
                if (oo==null)
                {
                    oo=new Object[o.length];
                    for (int i=0; i<o.length; ++i)
                    {
                        try
                        {
                            // The property is true only while the parser call runs and is reset to
                            // false after each cell.
                            System.setProperty("raltaRen.viewData",
                                Boolean.toString(true));
                            oo[i]=csp.getModifiedFieldData(
                                dataList, table, row, i, (String)o[i]);
                        }
                        catch (ClassCastException ex)
                        {
                            // A non-String cell fails the cast before the parser is called, so the
                            // raw value is shown.
                            oo[i]=o[i];
                        }
                        System.setProperty("raltaRen.viewData",
                            Boolean.toString(false));
                    }
                    viewData.setElementAt(oo,row);
                    return oo[col];
                }
                else
                {
                    // In a cached row, a String cell is recomputed only when setValueAt has
                    // cleared its entry.
                    if (o[col] instanceof String)
                    {
                        if (oo[col]==null)
                        {
                            try
                            {
                                System.setProperty("raltaRen.viewData",
                                    Boolean.toString(true));
                                oo[col]=csp.getModifiedFieldData(
                                    dataList, table, row ,col, (String)o[col]);
                            }
                            catch (ClassCastException e) { }
                            System.setProperty("raltaRen.viewData",
                                Boolean.toString(false));
                        }
                    }
                    else
                    {
                        // Non-String cells are copied straight from data whenever they differ, so
                        // the cache follows edits without going through the parser.
                        if (o[col]==null || !o[col].equals(oo[col]))
                            oo[col]=o[col];
                    }
                    return oo[col];
                }
            }
            return o[col];
        }
        return null;
    }

    /**
     * In view mode this returns the whole display row, computing and caching it on first use. The
     * returned array is the cache entry itself, so changing it changes what getValueAt shows.
     */
    public Object[] getValueAt(int row)
    {
        if (row>=numRows) return null;
        Object[] o = (Object[])data.elementAt(row);
        if (view && viewData!=null)
        {
            Object[] oo=null;
            try
            {
                oo = (Object[])viewData.elementAt(row);
            } catch(ArrayIndexOutOfBoundsException e) { }
            if (oo!=null) return oo;
            oo=new Object[o.length];
            for (int i=0; i<o.length; ++i)
            {
                try
                {
                    System.setProperty("raltaRen.viewData",
                        Boolean.toString(true));
                    oo[i]=csp.getModifiedFieldData(
                        dataList, table, row, i, (String)o[i]);
                }
                catch (ClassCastException ex)
                {
                    oo[i]=o[i];
                }
                System.setProperty("raltaRen.viewData",
                    Boolean.toString(false));
            }
            viewData.setElementAt(oo,row);
            return oo;
        }
        return o;
    } 

    @Override
    public void setValueAt(Object v, int row, int col)
    {
        // A row or column of -1 is ignored.
        if (row==-1 || col==-1)
            return;
        Object[] o = (Object[])data.elementAt(row);
        o[col]=v;
        if (viewData!=null)
        {
            // Only this cell of the cached row is cleared, so the next view read recomputes just
            // that cell and the other cached cells stay valid.
            o = (Object[])viewData.elementAt(row);
            if (o!=null)
            {
                o[col]=null;
                viewData.setElementAt(o,row);
            }
        }
        fireTableCellUpdated(row,col);
    }

    public void setValueAt(Object[] v, int row)
    {
        if (row==-1)
            return;
        // Replacing a whole row drops its cached display row, so the next view read recomputes the
        // entire row.
        data.setElementAt(v,row);
        if (viewData!=null)
        {
            viewData.setElementAt(null,row);
        }
        fireTableRowsUpdated(row, row);
    }

    public void addElement(Object v)
    {
        data.addElement(v);
        // A null placeholder keeps viewData the same length as data.
        if (viewData!=null)
        {
            viewData.addElement(null);
        }
        // numRows is not derived from data, so each insert and removal must adjust it.
        ++numRows;
        fireTableRowsInserted(numRows-1, numRows-1);
    }
    
    public void add(int idx, Object v)
    {
        data.add(idx,v);
        if (viewData!=null)
            viewData.add(idx,null);
        ++numRows;
        fireTableRowsInserted(numRows, numRows);
    }
    
    public Object[] toArray()
    {
        Object[] o = new Object[numRows];
        data.copyInto(o);
        return o;
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // Without any read-only settings, every cell is editable.
        if (readOnly==null) return true;
        Boolean[] b = readOnly.get(row);
        if (b==null)
        {
            b = readOnly.get(-1);
            if (b==null) return true;
            else return !b[col];
        }
        else return !b[col];
    }
    
    @Override
    public Class getColumnClass(int c)
    {
        if (c<0 || c>=numCols) return String.class;
        // The class comes from the value in row 0, which in view mode is the parsed display value
        // and may fill the cache for row 0. When that value is null, colClasses is used and then
        // String.
        Object o = getValueAt(0,c);
        if (o!=null) return o.getClass();
        else
        {
            if (colClasses!=null && colClasses[c]!=null)
                return colClasses[c];
            else return String.class;
        }
    }

    public void setColumnClass(int c, Class cl)
    {
        if (c<0 || c>=numCols) return;
        colClasses[c]=cl;
    }
    
    public int size ()
    {
    	return numRows;
    }

    public Object remove(int row)
    {
        Object o = data.remove(row);
        if (viewData!=null)
            viewData.remove(row);
        // The row is removed from the cache at the same index, so later rows keep their cached
        // values aligned with data.
        --numRows;
        fireTableRowsDeleted(row, row);
        return o;
    }

    public void clear()
    {
        data.removeAllElements();
        if (viewData!=null)
            viewData.removeAllElements();
        // The old count is taken before the reset so the event covers rows 0 to oldRows-1. The
        // event is skipped when the model was already empty.
        int oldRows = numRows;
        numRows=0;
        if (oldRows>0)
            fireTableRowsDeleted(0, oldRows-1);
    }
}
