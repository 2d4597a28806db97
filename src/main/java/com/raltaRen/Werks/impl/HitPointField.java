/*
 * Holds the names of a current and a maximum hit-point field alongside their resolved Field
 * objects, plus a stored maximum value.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.def.Field;

/*
 *  Container for current and max hit point fields
 */

public class HitPointField
{
    private String curName;
    private String maxName;
    private Field curField;
    private Field maxField;
    /**
     * Stored apart from maxField, with no link between them here; setting one does not update the
     * other.
     */
    private int maxValue;

    @Override
    protected void finalize() throws Throwable
    {
        curName = null;
        maxName = null;
        curField = null;
        maxField = null;
        super.finalize();
    }

    public Field getCurField() {
        return curField;
    }

    public void setCurField(Field curField) {
        this.curField = curField;
    }

    public String getCurName() {
        return curName;
    }

    public void setCurName(String curName) {
        this.curName = curName;
    }

    public Field getMaxField() {
        return maxField;
    }

    public void setMaxField(Field maxField) {
        this.maxField = maxField;
    }

    public String getMaxName() {
        return maxName;
    }

    public void setMaxName(String maxName) {
        this.maxName = maxName;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }
}
