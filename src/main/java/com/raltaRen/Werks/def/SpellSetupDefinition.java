/*
 * Holds the names of a spell setup's tables and columns as plain strings, plus its label and
 * flags. SpellSetup's constructor resolves each name through a CSParser and throws if any is
 * unknown.
 */
package com.raltaRen.Werks.def;

public class SpellSetupDefinition {
    public String label;

    public String spell_level_table;

    public String spell_level_name;
    public String spell_level_max;
    public String spell_level_cur;

    public String spell_src_table;

    public String spell_src_name;
    public String spell_src_desc;
    public String spell_src_level;
    public String spell_src_cost;
    public String spell_src_mem;

    /**
     * Copied unchanged into the SpellSetup built from this definition.
     */
    public boolean dm_only;
    public boolean hidden;

    @Override
    protected void finalize() throws Throwable {
        label = null;

        spell_level_table = null;

        spell_level_name = null;
        spell_level_max = null;
        spell_level_cur = null;

        spell_src_table = null;

        spell_src_name = null;
        spell_src_desc = null;
        spell_src_level = null;
        spell_src_cost = null;
        spell_src_mem = null;
    }

    public SpellSetupDefinition() {
    }
}
