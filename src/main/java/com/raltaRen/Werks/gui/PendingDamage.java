/*
 * Records damage not yet applied: the inflictor's name, an amount, a list of Field objects and a
 * list of DamageReduction objects. It is stored in two ways. The binary form uses Externalizable
 * and runs Mapper.csp.repairFields on each list after reading it. The XML form writes fields by id
 * and reductions through their own writeXML. readXML resolves each id with Mapper.csp.findField
 * and drops any that do not resolve.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.def.DamageReduction;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class PendingDamage implements Externalizable {
    private static final long serialVersionUID = 211289L;

    private String inflictor;
    private int dmg;
    /**
     * writeXML emits only the elements that are Field instances and skips anything else.
     */
    private Object[] dmg_list;
    /**
     * writeXML emits only the elements that are DamageReduction instances and skips anything else.
     */
    private Object[] dr_list;

    /**
     * Destructor
     */
    protected void finalize() throws Throwable {
        inflictor = null;
        dmg_list = null;
        dr_list = null;
    }

    /**
     * Default Constructor
     */
    public PendingDamage() {
    }

    /**
     * Value Constructor
     */
    public PendingDamage(String name, int dmg, Object[] dmg_list, Object[] dr_list) {
        inflictor = name;
        this.dmg = dmg;
        this.dmg_list = dmg_list;
        this.dr_list = dr_list;
    }

    /**
     * Copy Constructor
     */
    public PendingDamage(PendingDamage other) {
        // Copies references only, so the copy and the original share the same two list arrays.
        inflictor = other.inflictor;
        dmg = other.dmg;
        dmg_list = other.dmg_list;
        dr_list = other.dr_list;
    }

    public String getInflictor() {
        return inflictor;
    }

    public void setInflictor(String inflictor) {
        this.inflictor = inflictor;
    }

    public int getDmg() {
        return dmg;
    }

    public void setDmg(int dmg) {
        this.dmg = dmg;
    }

    public Object[] getDmg_list() {
        return dmg_list;
    }

    public void setDmg_list(Object[] dmg_list) {
        this.dmg_list = dmg_list;
    }

    public Object[] getDr_list() {
        return dr_list;
    }

    public void setDr_list(Object[] dr_list) {
        this.dr_list = dr_list;
    }

    /**
     * Reads in writeExternal's order: inflictor, dmg, damage list, reduction list. A
     * ClassNotFoundException on a list skips its repairFields call and leaves that field
     * unchanged.
     */
    public void readExternal(ObjectInput in) throws IOException {
        try {
            inflictor = (String) in.readObject();
        } catch (ClassNotFoundException e) {
        }

        dmg = in.readInt();

        try {
            dmg_list = (Object[]) in.readObject();
            Mapper.csp.repairFields(dmg_list);
        } catch (ClassNotFoundException e) {
        }

        try {
            dr_list = (Object[]) in.readObject();
            Mapper.csp.repairFields(dr_list);
        } catch (ClassNotFoundException e) {
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(inflictor);
        out.writeInt(dmg);
        out.writeObject(dmg_list);
        out.writeObject(dr_list);
    }

    public void readXML(XMLReadUtil script) throws ParseException {
        ArrayList al;
        String token;

        // Each pushXMLBuffer is paired with a popXMLBuffer after its token loop, including the
        // nested pushes for the damage-list and dr-list blocks; unrecognized tokens are passed
        // over with tokenSkip.
        script.pushXMLBuffer();
        while ((token = script.nextToken()) != null) {
            if (token.equals("inflictor"))
                inflictor = script.tokenValue();
            else if (token.equals("dmg"))
                dmg = script.tokenValueAsInt();
            else if (token.equals("damage-list")) {
                /*
                 * These are Fields
                 */
                script.pushXMLBuffer();
                al = new ArrayList();
                while ((token = script.nextToken()) != null) {
                    if (token.equals("field")) {
                        String s = script.tokenValue();
                        // An id that findField cannot resolve is logged and dropped, and continue
                        // moves on to the next token without adding it.
                        Field f = Mapper.csp.findField(s);
                        if (f == null) {
                            Mapper.updateDebug("INFO: Could not find field for damage list: " +
                                               s + " (discarded)");
                            continue;
                        }
                        al.add(f);
                    } else
                        script.tokenSkip();
                }
                // Validity is checked before the nested buffer is popped, so a parse error throws
                // while that buffer is still pushed.
                if (!script.isValid())
                    throw new ParseException(script.getErrorString());
                script.popXMLBuffer();
                // An empty block leaves dmg_list at its previous value instead of setting an empty
                // array.
                if (al.size() > 0)
                    dmg_list = al.toArray();
            } else if (token.equals("dr-list")) {
                /*
                 * These are DamageReductions
                 */
                script.pushXMLBuffer();
                al = new ArrayList();
                while ((token = script.nextToken()) != null) {
                    if (token.equals("dmg-red")) {
                        DamageReduction dr = new DamageReduction();
                        dr.readXML(script);
                        // A reduction whose field stayed null after its own readXML is dropped.
                        if (dr.field != null)
                            al.add(dr);
                    } else
                        script.tokenSkip();
                }
                if (!script.isValid())
                    throw new ParseException(script.getErrorString());
                script.popXMLBuffer();
                if (al.size() > 0)
                    dr_list = al.toArray();
            } else
                script.tokenSkip();
        }
        if (!script.isValid())
            throw new ParseException(script.getErrorString());
        script.popXMLBuffer();
    }

    /**
     * Null or empty lists produce no list block at all; readXML then leaves those fields at their
     * previous values.
     */
    public void writeXML(XMLUtil xml) throws IOException {
        xml.startBlock("pending-damage");
        xml.addTag("inflictor", inflictor);
        xml.addTag("dmg", dmg);
        if (dmg_list != null && dmg_list.length > 0) {
            xml.startBlock("damage-list");
            for (Object o : dmg_list) {
                if (o instanceof Field)
                    xml.addTag("field", ((Field) o).id);
            }

            xml.finishBlock();
        }
        if (dr_list != null && dr_list.length > 0) {
            xml.startBlock("dr-list");
            for (Object o : dr_list) {
                if (o instanceof DamageReduction)
                    ((DamageReduction) o).writeXML(xml);
            }

            xml.finishBlock();
        }
        xml.finishBlock();
    }
}
