/*
 * Binds a spell display to two tables, one listing spell levels and one listing spell sources,
 * each described by column indexes. The constructor turns a name-based SpellSetupDefinition into
 * table objects and column numbers through a CSParser. It fails on the first name it cannot
 * resolve. Serialization keeps the label, tables, indexes and flags but not the parser or the
 * parent; Section resets parent after reading, while csp stays null on a deserialized copy.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SpellSetup implements Externalizable {

    private static final long serialVersionUID = 49221003L;

    @Override
    protected void finalize() throws Throwable {
        parent = null;
        csp = null;
        label = null;
        spell_level_table = null;
        spell_src_table = null;
    }

    /**
     * Set by Section.readExternal after deserialization; the constructor leaves it null.
     */
    public Section parent = null;
    public CSParser csp = null;

    public String label;

    public Table spell_level_table;

    public int spell_level_name;
    public int spell_level_max;
    public int spell_level_cur;

    public Table spell_src_table;

    public int spell_src_name;
    public int spell_src_desc;
    public int spell_src_level;
    public int spell_src_cost;
    public int spell_src_mem;

    public boolean dm_only;
    public boolean hidden;

    public SpellSetup() {
    }

    /**
     * Tables and fields are resolved in a fixed order, so a definition missing several items
     * reports only the first. The thrown NullPointerException carries the name that could not be
     * found.
     */
    public SpellSetup(CSParser csp, SpellSetupDefinition ssd) {
        this.csp = csp;

        dm_only = ssd.dm_only;
        hidden = ssd.hidden;

        label = ssd.label;

        spell_level_table = csp.findTable(ssd.spell_level_table);
        if (spell_level_table == null) {
            throw new NullPointerException("Missing spell level table: " + ssd.spell_level_table);
        }

        Field f;
        f = csp.findField(ssd.spell_level_name);
        if (f == null) {
            throw new NullPointerException("Missing spell level name field: " + ssd.spell_level_name);
        }
        // Only the found field's column number is kept, not the Field object itself.
        spell_level_name = f.column;

        f = csp.findField(ssd.spell_level_max);
        if (f == null) {
            throw new NullPointerException("Missing spell level max field: " + ssd.spell_level_max);
        }
        spell_level_max = f.column;

        f = csp.findField(ssd.spell_level_cur);
        if (f == null) {
            throw new NullPointerException("Missing spell level cur field: " + ssd.spell_level_cur);
        }
        spell_level_cur = f.column;

        spell_src_table = csp.findTable(ssd.spell_src_table);
        if (spell_src_table == null) {
            throw new NullPointerException("Missing spell source table: " + ssd.spell_src_table);
        }

        f = csp.findField(ssd.spell_src_name);
        if (f == null) {
            throw new NullPointerException("Missing spell source name field: " + ssd.spell_src_name);
        }
        spell_src_name = f.column;

        f = csp.findField(ssd.spell_src_desc);
        if (f == null) {
            throw new NullPointerException("Missing spell source desc field: " + ssd.spell_src_desc);
        }
        spell_src_desc = f.column;

        f = csp.findField(ssd.spell_src_level);
        if (f == null) {
            throw new NullPointerException("Missing spell source level field: " + ssd.spell_src_level);
        }
        spell_src_level = f.column;

        f = csp.findField(ssd.spell_src_cost);
        if (f == null) {
            throw new NullPointerException("Missing spell source cost field: " + ssd.spell_src_cost);
        }
        spell_src_cost = f.column;

        f = csp.findField(ssd.spell_src_mem);
        if (f == null) {
            throw new NullPointerException("Missing spell source mem field: " + ssd.spell_src_mem);
        }
        spell_src_mem = f.column;
    }

    @Override
    public void readExternal(ObjectInput ois) throws IOException {
        // ifv comes from the system property raltaRen.ifv. When that property is absent or not an
        // integer, ifv stays 0, which reads every field the writer emits.
        int ifv = 0;
        try {
            ifv = Integer.parseInt(System.getProperty("raltaRen.ifv"));
        } catch (NullPointerException | NumberFormatException e) {
        }

        try {
            label = (String) ois.readObject();

            spell_level_table = (Table) ois.readObject();
            spell_level_name = ois.readInt();
            spell_level_max = ois.readInt();
            spell_level_cur = ois.readInt();

            spell_src_table = (Table) ois.readObject();
            spell_src_name = ois.readInt();
            spell_src_desc = ois.readInt();
            spell_src_level = ois.readInt();
            spell_src_cost = ois.readInt();
            spell_src_mem = ois.readInt();

            // The trailing flags depend on ifv: 0 reads both, a value above 1116 such as 1200
            // reads dm_only only, and 1 to 1116 reads neither, leaving them false.
            if (ifv == 0 || ifv > 1116) {
                dm_only = ois.readBoolean();
            }

            if (ifv == 0) {
                hidden = ois.readBoolean();
            }
        } catch (ClassNotFoundException ie) {
        }
    }

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        // Objects and ints are written in exactly the order readExternal reads them back.
        oos.writeObject(label);

        oos.writeObject(spell_level_table);
        oos.writeInt(spell_level_name);
        oos.writeInt(spell_level_max);
        oos.writeInt(spell_level_cur);

        oos.writeObject(spell_src_table);
        oos.writeInt(spell_src_name);
        oos.writeInt(spell_src_desc);
        oos.writeInt(spell_src_level);
        oos.writeInt(spell_src_cost);
        oos.writeInt(spell_src_mem);

        oos.writeBoolean(dm_only);
        oos.writeBoolean(hidden);
    }
}
