/*
 * Holds two lists, conditions and the conditions to apply, and externalizes them as two objects in
 * a fixed order: conditionList first, then applyList.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Conditions that can modify behaviour/anything else under certain circumstances.
 */
public class Conditions implements Externalizable {

    private final static long serialVersionUID = 6689234L;

    /**
     * Both lists start empty, so an instance that never reads a stream still has lists to work
     * with.
     */
    ArrayList<Condition> conditionList = new ArrayList<Condition>();
    ArrayList<ApplyCondition> applyList = new ArrayList<ApplyCondition>();

    @Override
    protected void finalize() throws Throwable {
        if (conditionList != null) {
            conditionList.clear();
            conditionList = null;
        }
        if (applyList != null) {
            applyList.clear();
            applyList = null;
        }
    }

    public void readExternal(ObjectInput ois) throws IOException {
        try {
            // Reads in the same order writeExternal writes; if a class can't be resolved, the
            // catch leaves any list not yet read as it was.
            conditionList = (ArrayList) ois.readObject();
            applyList = (ArrayList) ois.readObject();
        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    public void writeExternal(ObjectOutput oos) throws IOException {
        oos.writeObject(conditionList);
        oos.writeObject(applyList);
    }
}
