package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.components.EditableTable;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the parsed sheet definitions (pages, fields, tables, dice, modifiers, tool-tips and
 * expression tabs) and links them into Field objects in buildPages.
 */
public class CSParser implements Externalizable{
    
    private ArrayList pageList = new ArrayList();

    /**
     * Maps id to FieldDefinition. It is filled by the first pass of buildPages and also read
     * directly by the temp-mod and expression-tab lookups.
     */
    private HashMap fieldTable = new HashMap();
    /**
     * Filled by the second pass of buildPages, with tagged section fields under their tag and
     * spell setups under spellSetupN keys.
     */
    private HashMap tableHash = new HashMap();
    /**
     * Dice by name. buildPages reads the modifier pool's die from here.
     */
    public HashMap diceTable = new HashMap();

    /**
     * Fields whose expressions are created at the end of buildPages; the list is emptied there.
     */
    private ArrayList<Field> allFields = new ArrayList<Field>();

        
    /**
     * Ids taken from the definition. A null id leaves the matching Field below null, and a set id
     * must resolve or buildPages fails.
     */
    private String resolveInitDef = null;
    private String disabledDef = null;
    private String disabledCompareDef = null;
    private String deadDef = null;
    private String deadCompareDef = null;
    private String bloodiedDef = null;
    private String bloodiedCompareDef = null;
    private String taDef = null;
    private String sizeDef = null;
    private String scaleDef = null;
    private String altDef = null;
    private String lightDef = null;
    private String attacksDef = null;
    private String soundDef = null;

    private String tempModDef = null;
    private String cxpDef = null;
    private String nxpDef = null;
    
    private String hdDef = null;
    private String cfDef = null;

    private String playerDef = null;

    private String classDef = null;

    private String recritDef = null;
    
    private Field resolveInitField=null;
    private Field disabledField=null;
    private Field disabledCompareField=null;
    private Field deadField=null;
    private Field deadCompareField=null;
    private Field bloodiedField=null;
    private Field bloodiedCompareField=null;
    /**
     * These lists start with unbound modifiers. buildPages binds the field modifiers and replaces
     * each list with a rebuilt one.
     */
    private ArrayList<Modifier> deadModList=null;
    private ArrayList<Modifier> bloodiedModList=null;
    private ArrayList<Modifier> disabledModList=null;
    private Field taField=null;
    private Field sizeField=null;
    private Field scaleField=null;
    private Field altField=null;
    private Field lightField=null;
    private Field attacksField=null;
    private Field soundField=null;
    private Field cxpField=null;
    private Field nxpField=null;
    private Field cfField=null;
    private Field playerField=null;
    private Field classField=null;
    private Table tempModTable=null;
    private Field hdField=null;
    private Field recritField = null;

    private ArrayList<Conditions> conditionsList = null;

    /**
     * Entries are ToolTip objects or lists of them.
     */
    private ArrayList tipList = null;

    private ModPool modPool = null;

    private ArrayList<ExpressionTab> expressionTabList = null;
    
    /**
     * Incremented for each spell setup registered in tableHash.
     */
    private int spellSetupCount = 0;
    
    private ArrayList<EditableTable> editableTables = new ArrayList<EditableTable>();
    
    private String npcDeadDef = null;
    private String npcDeadCompareDef = null;

    private ArrayList<Modifier> npcDeadModList=null;

    /**
     * When no NPC ids are given, these become the same Fields as deadField and deadCompareField.
     */
    private Field npcDeadField=null;
    private Field npcDeadCompareField=null;

    private ArrayList<String> altTags = null;
    
    /**
     * Holds the reason for the last failed buildPages.
     */
    public String errString;
    
   /**
    * Links the parsed definitions together. It indexes every field definition by id, resolves each
    * configured id to a Field, then rebuilds every section with resolved fields and their parents.
    * It returns false at the first failure with errString set, and anything resolved before that
    * point stays resolved. errString is not cleared on success.
    */
   private boolean buildPages()
       {
       //index all field definitions, including those inside tables, by id
       for(Iterator it = pageList.iterator(); it.hasNext();)
           {
           // Entries that are not Page objects are ignored here and in the second pass.
           Object npo = it.next();
           if(npo instanceof Page)
               {
               Page p = (Page)npo;
               if(p.sections != null)
                   {
                   if(p.sections.size() > 0)
                       {
                       for(Iterator it2 = p.sections.iterator(); it2.hasNext();)
                           {
                           Section s = (Section)it2.next();
                           if(s.fields != null)
                               {
                               if(s.fields.size() > 0)
                                   {
                                   for(Iterator it3 = s.fields.iterator(); it3.hasNext();)
                                       {
                                       Object o = it3.next();
                                       // Only definitions with an id are indexed, and a later
                                       // definition with the same id overwrites the earlier one.
                                       // Table rows go into the same index as section-level
                                       // fields, so ids must be unique across both.
                                       if(o instanceof FieldDefinition)
                                           {
                                           FieldDefinition fd = (FieldDefinition)o;
                                           if(fd.id != null)
                                               fieldTable.put(fd.id, fd);
                                           }
                                       else if(o instanceof Table)
                                           {
                                           Table t = (Table)o;
                                           if(t.fields != null)
                                               {
                                               if(t.fields.size() > 0)
                                                   {
                                                   for(Iterator it4 = t.fields.iterator(); it4.hasNext();)
                                                       {
                                                       // Every entry in a table's field list is cast to
                                                       // FieldDefinition, so tables may hold only
                                                       // definitions at this stage.
                                                       FieldDefinition fd = (FieldDefinition)it4.next();
                                                       if(fd.id != null)
                                                           fieldTable.put(fd.id, fd);
                                                       }
                                                   }
                                               }
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }    
               }
           }
       
       // From here on each configured id is resolved in turn. A null id is skipped and its Field
       // stays null. A set id that does not resolve stops the build.
       if(resolveInitDef != null)
           {
           try
               {
               resolveInitField = findField(resolveInitDef);
               if(resolveInitField == null)
                   {
                   errString = "Field not found: "+resolveInitDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               // getMessage() may return null, so errString can be null after a failed return.
               errString = npe.getMessage();
               return false;
               }
           }
       if(disabledDef != null)
           {
               try
               {
               disabledField = findField(disabledDef);
               if(disabledField == null)
                   {
                   errString = "Field not found: "+disabledDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(disabledCompareDef != null)
           {
               try
               {
               disabledCompareField = findField(disabledCompareDef);
               if(disabledCompareField == null)
                   {
                   errString = "Field not found: "+disabledCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(deadDef != null)
           {
               try
               {
               deadField = findField(deadDef);
               if(deadField == null)
                   {
                   errString = "Field not found: "+deadDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(deadCompareDef != null)
           {
               try
               {
               deadCompareField = findField(deadCompareDef);
               if(deadCompareField == null)
                   {
                   errString = "Field not found: "+deadCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
        
       // Keep this after the deadDef lookup. With no NPC-specific id, npcDeadField falls back to
       // deadField, which is only set above. If this moved earlier, the fallback would copy null.
       if(npcDeadDef != null)
           {
               try
               {
               npcDeadField = findField(npcDeadDef);
               if(npcDeadField == null)
                   {
                   errString = "Field not found: "+npcDeadDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       else
           npcDeadField = deadField;
       
       // Like the NPC dead field, this falls back to deadCompareField when no id is given, so it
       // must also follow that lookup.
       if(npcDeadCompareDef != null)
           {
               try
               {
               npcDeadCompareField = findField(npcDeadCompareDef);
               if(npcDeadCompareField == null)
                   {
                   errString = "Field not found: "+npcDeadCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       else
           npcDeadCompareField = deadCompareField;
       
       if(bloodiedDef != null)
           {
               try
               {
               bloodiedField = findField(bloodiedDef);
               if(bloodiedField == null)
                   {
                   errString = "Field not found: "+bloodiedDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(bloodiedCompareDef != null)
           {
               try
               {
               bloodiedCompareField = findField(bloodiedCompareDef);
               if(bloodiedCompareField == null)
                   {
                   errString = "Field not found: "+bloodiedCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       // Field modifiers are bound to their Field, and other modifiers are kept unchanged, all in
       // the original order. A modifier naming a missing field aborts the whole build.
       if(disabledModList != null)
           {
           if(disabledModList.size() > 0)
               {
               ArrayList dml = new ArrayList();
               for(Iterator it = disabledModList.iterator(); it.hasNext();)
                   {
                   Modifier m = (Modifier)it.next();
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               // The old list object is emptied before the rebuilt one replaces it, so any other
               // reference to it sees an empty list.
               disabledModList.clear();
               disabledModList = dml;
               }
           }
       if(deadModList != null)
           {
           if(!deadModList.isEmpty())
               {
               ArrayList<Modifier> dml = new ArrayList<Modifier>();
               for(Modifier m : deadModList)
                   {
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               deadModList.clear();
               deadModList = dml;
               }
           }
       if(npcDeadModList != null)
           {
           if(!npcDeadModList.isEmpty())
               {
               ArrayList<Modifier> dml = new ArrayList<Modifier>();
               for(Modifier m : npcDeadModList)
                   {
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               npcDeadModList.clear();
               npcDeadModList = dml;
               }
           }
       if(bloodiedModList != null)
           {
           if(!bloodiedModList.isEmpty())
               {
               ArrayList<Modifier> dml = new ArrayList<Modifier>();
               for(Modifier m : bloodiedModList)
                   {
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               bloodiedModList.clear();
               bloodiedModList = dml;
               }
           }
       if(taDef != null)
           {
           try
               {
               taField = findField(taDef);
               if(taField == null)
                   {
                   errString = "Field not found: "+taDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(sizeDef != null)
           {
            try
               {
               sizeField = findField(sizeDef);
               if(sizeField == null)
                   {
                   errString = "Field not found: "+sizeDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(scaleDef != null)
           {
            try
               {
               scaleField = findField(scaleDef);
               if(scaleField == null)
                   {
                   errString = "Field not found: "+scaleDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(altDef != null)
           {
            try
               {
               altField = findField(altDef);
               if(altField == null)
                   {
                   errString = "Field not found: "+altDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(cfDef != null)
           {
            try
               {
               cfField = findField(cfDef);
               if(cfField == null)
                   {
                   errString = "Field not found: "+cfDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       
       
       if(recritDef != null)
           {
            try
               {
               recritField = findField(recritDef);
               if(recritField == null)
                   {
                   errString = "Field not found: " + recritDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       // Each editable table is linked to the Table with its id. An unknown id aborts the build.
       for (EditableTable et : editableTables)
           {
            try
               {
               Table t = findTable(et.getTableId());
               if(t != null)
                   {
                   et.setTable(t);
                   }
               else
                   {
                   errString = "Table not found: "+et.getTableId();
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       
       if(lightDef != null)
           {
            try
               {
               lightField = findField(lightDef);
               if(lightField == null)
                   {
                   errString = "Field not found: "+lightDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(attacksDef != null)
           {
            try
               {
               attacksField = findField(attacksDef);
               if(attacksField == null)
                   {
                   errString = "Field not found: "+attacksDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(soundDef != null)
           {
            try
               {
               soundField = findField(soundDef);
               if(soundField == null)
                   {
                   errString = "Field not found: "+soundDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(cxpDef != null)
           {
            try
                {
               cxpField = findField(cxpDef);
               if(cxpField == null)
                   {
                   errString = "Field not found: "+cxpDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(nxpDef != null)
           {
            try
               {
               nxpField = findField(nxpDef);
               if(nxpField == null)
                   {
                   errString = "Field not found: "+nxpDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(hdDef != null)
           {
            try
               {
               hdField = findField(hdDef);
               if(hdField == null)
                   {
                   errString = "Field not found: "+hdDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(playerDef != null)
           {
            try
               {
               playerField = findField(playerDef);
               if(playerField == null)
                   {
                   errString = "Field not found: "+playerDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       
       if(classDef != null)
           {
            try
               {
               classField = findField(classDef);
               if(classField == null)
                   {
                   errString = "Field not found: "+classDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       if(tempModDef != null)
           {
            try
               {
               // This lookup goes straight to the id index from the first pass, not through
               // findField, so that index must already be filled. A missing id is reported as a
               // missing table.
               tempModTable = (Table)(fieldTable.get(tempModDef));
               if(tempModTable == null)
                   {
                   errString = "Table not found: "+tempModDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       if(modPool != null)
           {
           // poolList comes in holding field id strings and leaves holding Field objects in the
           // same order. The snapshot is taken before clearing so the ids can still be read while
           // the list refills. Each entry must be an id on entry, since it is cast to String.
           Object[] po = modPool.poolList.toArray();
           modPool.poolList.clear();
           // The die name is swapped for the Die object from diceTable, then dropped. A name
           // absent from diceTable leaves dieToUse null without an error.
           if(modPool.die_to_use != null)
               {
               modPool.dieToUse = (Die)diceTable.get(modPool.die_to_use);
               modPool.die_to_use = null;
               }

           for(int i=0; i<po.length; i++)
               {
                try
                   {
                   Field f = findField((String)po[i]);
                   if(f != null)
                       modPool.poolList.add(f);
                   else
                       {
                       errString = "Field not found: "+po[i];
                       return false;
                       }
                   }
               catch(NullPointerException expp)
                   {
                   errString = expp.getMessage();
                   return false;
                   }
               }
           }

       if(conditionsList != null)
           {
           for(Conditions c : conditionsList)
               {
               for(ApplyCondition ac : c.applyList)
                   {
                   // Each id is replaced by its Field and then cleared, so after success only the
                   // Field remains. Both ids are optional.
                   if(ac.curFieldDef != null)
                       {
                       try
                           {
                           ac.curField = findField(ac.curFieldDef);
                           if(ac.curField == null)
                               {
                               errString = "Field not found: "+ac.curFieldDef;
                               return false;
                               }
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                       ac.curFieldDef = null;
                       }
                   if(ac.maxFieldDef != null)
                       {
                       try
                           {
                           ac.maxField = findField(ac.maxFieldDef);
                           if(ac.maxField == null)
                               {
                               errString = "Field not found: "+ac.maxFieldDef;
                               return false;
                               }
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                       ac.maxFieldDef = null;
                       }
                   }
               }
           }

       if(tipList != null)
           {
           for(Iterator it = tipList.iterator(); it.hasNext();)
               {
               Object o = it.next();
               if(o instanceof ToolTip)
                   {
                   ToolTip tt = (ToolTip)o;
                   // only tool-tips of type 3 refer to a field
                   if(tt.type != 3) continue;

                   // On success the name is cleared once the Field is linked, leaving the tool-tip
                   // holding only the Field.
                   if(tt.str != null)
                       {
                       try
                           {
                           tt.field = findField(tt.str);
                           if(tt.field == null)
                               {
                               errString = "Field not found: "+tt.str;
                               return false;
                               }
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                       tt.str = null;
                       }
                   else
                       {
                       errString = "empty field in tool-tip";
                       return false;
                       }
                   }
               else if(o instanceof ArrayList)
                   {
                   // A nested list holds tool-tips only and each is handled the same way as a
                   // single entry.
                   for(Iterator it2 = ((ArrayList)o).iterator(); it2.hasNext();)
                       {
                       ToolTip tt = (ToolTip)it2.next();
                       if(tt.type != 3) continue;

                       if(tt.str != null)
                           {
                           try
                               {
                               tt.field = findField(tt.str);
                               if(tt.field == null)
                                   {
                                   errString = "Field not found: "+tt.str;
                                   return false;
                                   }
                               }
                           catch(NullPointerException npe)
                               {
                               errString = npe.getMessage();
                               return false;
                               }
                           tt.str = null;
                           }
                       else
                           {
                           errString = "empty field in tool-tip";
                           return false;
                           }
                       }
                   }
               }
           }

       if(expressionTabList != null)
           {
           for(ExpressionTab et : expressionTabList)
               {
               Object[] oo = et.contentList.toArray();
               // contentList is rebuilt from the snapshot in the original order. Entries of any
               // type not handled below are dropped.
               et.contentList.clear();
               for(int i=0; i<oo.length; i++)
                   {
                    if(oo[i] instanceof String)
                       {
                       Object o;
                       // String entries are ids in the index from the first pass. An id that is
                       // not there aborts the build.
                       if((o = fieldTable.get(oo[i])) == null)
                           {
                           errString = "could not locate id: "+oo[i];
                           return false;
                           }
                        // A definition becomes its Field, and any other indexed object goes in as
                        // it is.
                        if(o instanceof FieldDefinition)
                           {
                           try
                               {
                               Field f;
                               // A definition for which findField returns null is left out
                               // silently rather than failing the build.
                               if((f = findField((FieldDefinition)o)) != null)
                                   et.contentList.add(f);
                               }
                           catch(NullPointerException npe)
                               {
                               errString = npe.getMessage();
                               return false;
                               }
                           }    
                        else
                           et.contentList.add(o);
                       }
                   else if(oo[i] instanceof FieldDefinition)
                      {
                       try
                           {
                           Field f;
                           if((f = findField((FieldDefinition)oo[i])) != null)
                              et.contentList.add(f);
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                      }
                   else if(oo[i] instanceof ComboDefinition)
                       {
                       try{
                       // Combos and spell setups are built with this parser passed in and keep the
                       // entry's original position.
                       et.contentList.add(new Combo(this, (ComboDefinition)oo[i]));
                       }
                       catch(NullPointerException npe)
                          {
                          errString = npe.getMessage();
                          return false;
                          }
                       }
                   else if(oo[i] instanceof SpellSetupDefinition)
                       {
                       try{
                       et.contentList.add(new SpellSetup(this, (SpellSetupDefinition)oo[i]));
                       }
                       catch(NullPointerException npe)
                          {
                          errString = npe.getMessage();
                          return false;
                          }
                       }
                   else if(oo[i] instanceof FilterFieldDummy)
                   		{
                        // The filter is stored on the tab and is not put back into contentList.
                        et.setFilterField((FilterFieldDummy)oo[i]);
                   		}
                   }
               // hitList and dmgList hold field ids on entry and resolved Fields afterwards, in
               // the same order. Any missing id aborts the build.
               if((et.hitList != null))
                   {
                   if(et.hitList.size() > 0)
                       {
                       oo = et.hitList.toArray();
                       et.hitList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           Field f = findField((String)oo[i]);
                           if(f == null)
                               {
                               errString = "Missing ac-type field: "+oo[i];
                               return false;
                               }
                           et.hitList.add(f);
                           }
                       }
                   }
               if((et.dmgList != null))
                   {
                   if(et.dmgList.size() > 0)
                       {
                       oo = et.dmgList.toArray();
                       et.dmgList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           Field f = findField((String)oo[i]);
                           if(f == null)
                               {
                               errString = "Missing hp-type field: "+oo[i];
                               return false;
                               }
                           et.dmgList.add(f);
                           }
                       }
                   }

              if((et.dmgReduceList != null))
                   {
                   if(et.dmgReduceList.size() > 0)
                       {
                       // Each DamageReduction object is reused: its field id is swapped for the
                       // resolved Field and then cleared.
                       oo = et.dmgReduceList.toArray();
                       et.dmgReduceList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           DamageReduction dr = (DamageReduction)oo[i];
                           Field f = findField(dr.fieldDef);
                           if(f == null)
                               {
                               errString = "Missing reduced-by field: "+dr.fieldDef;
                               return false;
                               }
                           dr.fieldDef = null;
                           dr.field = f;
                           et.dmgReduceList.add(dr);
                           }
                       }
                   }
              // Handled the same way as dmgReduceList, with the same error text.
              if((et.hitReduceList != null))
                   {
                   if(et.hitReduceList.size() > 0)
                       {
                       oo = et.hitReduceList.toArray();
                       et.hitReduceList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           DamageReduction dr = (DamageReduction)oo[i];
                           Field f = findField(dr.fieldDef);
                           if(f == null)
                               {
                               errString = "Missing reduced-by field: "+dr.fieldDef;
                               return false;
                               }
                           dr.fieldDef = null;
                           dr.field = f;
                           et.hitReduceList.add(dr);
                           }
                       }
                   }
               }
           }

       //replace the definitions in each section by the resolved fields and set their parents
       for(Iterator it = pageList.iterator(); it.hasNext();)
           {
           Object npo = it.next();
           if(npo instanceof Page)
               {
               Page p = (Page)npo;
               if(p.sections != null)
                   {
                   if(p.sections.size() > 0)
                       {
                       for(Iterator it2 = p.sections.iterator(); it2.hasNext();)
                           {
                           Section s = (Section)it2.next();
                           if(s.fields != null)
                               {
                               if(s.fields.size() > 0)
                                   {
                                   // Each section's list is rebuilt from a snapshot in the
                                   // original order, with definitions replaced by Fields. Entries
                                   // other than tables, definitions, portraits and spell setups
                                   // are dropped.
                                   Object[] o = s.fields.toArray();
                                   s.fields.clear();
                                   
                                   for(int i=0; i<o.length; i++)
                                       {
                                       if(o[i] instanceof Table)
                                           {
                                           Table t = (Table)o[i];
                                           
                                           if(t.fields != null)
                                               {
                                               if(t.fields.size() > 0)
                                                   {
                                                   Object[] oo = t.fields.toArray();
                                                   t.fields.clear();
                                                   for(int ii = 0; ii < oo.length; ii++)
                                                       {
                                                       FieldDefinition fd2 = (FieldDefinition)oo[ii];

                                                       try
                                                           {
                                                           Field f;
                                                           if((f = findField(fd2)) != null)
                                                               {
                                                               // Fields inside a table get the table as parent, and
                                                               // a row that does not resolve aborts the build.
                                                               f.parent = t;
                                                               t.addField(f);
                                                               }
                                                           else
                                                               {
                                                               errString = "Field not found: "+fd2.id;
                                                               return false;
                                                               }
                                                           }
                                                       catch(NullPointerException npe)
                                                           {
                                                           errString = npe.getMessage();
                                                           return false;
                                                           }
                                                       }
                                                   }
                                               }
                                           // The table itself stays in the section at its original
                                           // position, now holding Fields.
                                           s.fields.add(t);
                                           }    
                                       else if(o[i] instanceof FieldDefinition)
                                           {
                                           FieldDefinition fd = (FieldDefinition)o[i];

                                           try
                                               {
                                               Field f;
                                               // Unlike table rows, a section-level definition that
                                               // resolves to null is left out without an error.
                                               if((f = findField(fd)) != null)
                                                   {
                                                   f.parent = s;
                                                   s.fields.add(f);
                                                   // Only section-level fields are registered by tag. A
                                                   // later field with the same tag replaces the earlier
                                                   // entry.
                                                   if(f.tag != null) tableHash.put(f.tag, f);
                                                   }                                                                      
                                               }
                                           catch(NullPointerException npe)
                                               {
                                               errString = npe.getMessage();
                                               return false;
                                               }
                                           }
                                       else if(o[i] instanceof Portrait)
                                           s.fields.add(o[i]);
                                       else if(o[i] instanceof SpellSetupDefinition)
                                           {
                                           try
                                              {
                                              SpellSetup ss = new SpellSetup(this, (SpellSetupDefinition)o[i]);
                                              s.fields.add(ss);
                                              // Keys run spellSetup0, spellSetup1 and so on in
                                              // page order. The counter is a field, so it keeps
                                              // counting across repeated calls.
                                              tableHash.put("spellSetup"+spellSetupCount++, ss);
                                              }
                                          catch(NullPointerException npe)
                                              {
                                              errString = npe.getMessage();
                                              return false;
                                              }
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               }

           }

       // This runs last, after every section and table holds its resolved fields and parents. The
       // list is then emptied, so a repeated call does not run createExpressions again on the same
       // fields.
       for(Field fff : allFields)
           fff.createExpressions();
       allFields.clear();

       return true;
       }

   /**
    * Returns true only when altTags is set and holds a string equal to tag. The match is exact and
    * case-sensitive, and a null tag never matches.
    */
   private boolean matchAltTags(String tag)
       {
       if(altTags != null)
           {
           for(String s : this.altTags)
               if(s.equals(tag)) return true;
           }
       return false;
       }
       
   }
