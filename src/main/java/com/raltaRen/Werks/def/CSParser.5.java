package com.raltaRen.Werks.def;
import com.raltaRen.Werks.gui.MyCalendar;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.util.NameValuePair;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads definition sections from XML into dice, conditions, tool tips and a calendar. Every nested
 * element follows one pattern: push the buffer, read child tokens until null, check isValid, then
 * pop. Pushes and pops must stay paired, or the reader is left in the wrong element.
 */
public class CSParser implements Externalizable
{
   /**
    * Keys are die ids in lower case, so lookups must lower-case the id first.
    */
   public HashMap diceTable = new HashMap();
   
   private ArrayList<Conditions> conditionsList;
   /**
    * Holds ToolTip entries and, for each non-empty block, an ArrayList of ToolTip as one entry.
    * Stays as it was when a load yields no entries.
    */
   private ArrayList             tipList;            // see ToolTip
   
   private MyCalendar   calendar;      
   
   private void loadCalendar(XMLReadUtil xml) throws ParseException
   {
      MyCalendar cal = new MyCalendar();
      String     token;
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
         if(token.equals("minutes-per-hour")) {
            cal.setMinutesPerHour(xml.tokenValueAsInt());  
         } else if(token.equals("hours-per-day")) {
            cal.setHoursPerDay(xml.tokenValueAsInt());
         } else if(token.equals("days")) {
            ArrayList<String> al = new ArrayList();

            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("day"))
                  al.add(xml.tokenValue());
               else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            // An empty days list leaves the calendar's own days untouched.
            if(al.size() > 0)
               cal.setDays((String[]) al.toArray(new String[0]));
            
         } else if(token.equals("months")) {
            ArrayList<String> monthList    = new ArrayList();
            ArrayList<Integer> monthDayList = new ArrayList();

            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("month")) {
                  String name = null;
                  int    days = -1;
                  
                  xml.pushXMLBuffer();
                  while ((token = xml.nextToken()) != null)
                  {
                     if(token.equals("name"))
                        name = xml.tokenValue();
                     else if(token.equals("num-days")) {
                        days = xml.tokenValueAsInt();
                        // Only an explicit non-positive value is rejected. A month with no
                        // num-days tag is still added with -1.
                        if(days <= 0)
                           throw(new ParseException("Invalid value for num-days"));
                     } else 
                        xml.tokenSkip();
                  }
                  if(!xml.isValid())
                     throw new ParseException(xml.getErrorString());
            
                  xml.popXMLBuffer();
                  
                  // Both lists grow once per month, so index i of the names matches index i of the
                  // day counts. A month with no name tag adds a null name.
                  monthList.add(name);
                  monthDayList.add(Integer.valueOf(days));
                  
               } else {
                  xml.tokenSkip();
               }
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            
            cal.setMonths((String[]) monthList.toArray(new String[0]));
            cal.setDaysPerMonth((Integer[]) monthDayList.toArray(new Integer[0]));
            
         } else if(token.equals("weather-conditions")) {
            ArrayList<String[]> wcList = new ArrayList();
            
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("weather-condition")) {
                  String name = null;
                  String image = null;
                  
                  xml.pushXMLBuffer();
                  while ((token = xml.nextToken()) != null)
                  {
                     if(token.equals("name"))
                        name = xml.tokenValue();
                     else if(token.equals("image")) {
                        image = xml.tokenValue();
                     } else 
                        xml.tokenSkip();
                  }
                  if(!xml.isValid())
                     throw new ParseException(xml.getErrorString());
            
                  xml.popXMLBuffer();
                  
                  // Each entry is a two-element array of name then image, and either may be null.
                  wcList.add(new String[]{name, image});
                  
               } else {
                  xml.tokenSkip();
               }
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            
            cal.setWeather(wcList.toArray());
         } else
            xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
      // Assigned only after every section parsed, so a ParseException leaves any earlier calendar
      // in place.
      calendar = cal;
   }
   
   // tool tip types: 1 = format, 2 = text, 3 = field, 4 = formula
   private void loadToolTips(XMLReadUtil xml) throws ParseException
   {
      ArrayList al = new ArrayList();
      String    token;
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
        if(token.equals("full-detail") || token.equals("partial-detail")) {
           // Every entry in this section inherits this flag. It is true only under partial-detail.
           boolean show_in_partial = token.equals("partial-detail");
           
           xml.pushXMLBuffer();
           while ((token = xml.nextToken()) != null) {
              ToolTip tt = new ToolTip();
              
              tt.show_in_partial = show_in_partial;
              tt.show_if_cond    = false;
              
              if(token.equals("block")) {
                 ArrayList<ToolTip> blist = new ArrayList();
                 xml.pushXMLBuffer();
                 while ((token = xml.nextToken()) != null) {
                    ToolTip ttt = new ToolTip();
                    
                    ttt.show_in_partial = show_in_partial;
                    ttt.show_if_cond    = false;
                    
                    if(token.equals("field")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = 3;
                    } else if(token.equals("format")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = 1;
                    } else if(token.equals("text")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = 2;
                    } else if(token.equals("formula")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = 4;
                    } else if(token.equals("field-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = 3;                    
                    } else if(token.equals("format-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = 1;
                    } else if(token.equals("text-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = 2;
                    } else if(token.equals("formula-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = 4;
                    } else {
                       xml.tokenSkip();
                       // Unknown tags are skipped and add no entry.
                       ttt = null;
                    }
                    if(ttt != null)
                      blist.add(ttt);
                 }
                 if(!xml.isValid())
                    throw new ParseException(xml.getErrorString());
                 xml.popXMLBuffer();
                 // The block's children were collected into blist, so the placeholder tip is
                 // dropped here rather than added on its own.
                 tt = null;
                 // The whole block becomes one element of al. A block with no recognised children
                 // adds nothing.
                 if(blist.size() > 0)
                   al.add(blist);
                 
              } else if(token.equals("field")) {
                 tt.str  = xml.tokenValue();
                 tt.type = 3;
              } else if(token.equals("format")) {
                 tt.str  = xml.tokenValue();
                 tt.type = 1;
              } else if(token.equals("text")) {
                 tt.str  = xml.tokenValue();
                 tt.type = 2;
              } else if(token.equals("formula")) {
                 tt.str  = xml.tokenValue();
                 tt.type = 4;
              } else if(token.equals("field-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = 3;                    
              } else if(token.equals("format-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = 1;
              } else if(token.equals("text-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = 2;
              } else if(token.equals("formula-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = 4;
              } else {
                 xml.tokenSkip();
                 tt = null;
              }
              if(tt != null)
                al.add(tt);
           }
           if(!xml.isValid())
              throw new ParseException(xml.getErrorString());
              
           xml.popXMLBuffer();
                                       
        } else 
          xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
      // tipList is replaced only when at least one entry was read.
      if(al.size() > 0)
         tipList = al;
   }

   protected void loadDice(XMLReadUtil xml) throws ParseException
   {
      String    token;

      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
         if(token.equals("die")) {
            Die d = new Die();

            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               // Ids are lower-cased so that ids differing only in case collide as duplicates.
               if(token.equals("id"))
                  d.id = xml.tokenValue().toLowerCase();
               else if(token.equals("parse-script"))
                  d.parse_script = xml.tokenValue();
               else if(token.equals("post-script"))
                  d.post_script = xml.tokenValue();                  
               else if(token.equals("add-to-roll"))
                  d.addToRoll = xml.tokenValue();
               else if(token.equals("sides"))
                  d.sides = xml.tokenValueAsInt();
               else if(token.equals("how-many"))
                  d.num_to_use = xml.tokenValueAsInt();
               else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            if(d.id == null)
               throw new ParseException("ID tag missing for die");
               
            // Only negative sides are rejected, so zero passes.
            if(d.sides < 0)
               throw new ParseException("SIDES tag missing or invalid for die: " + d.id);
               
            // put runs before the duplicate test, so when the exception is raised the later die
            // has already replaced the first in the table. Dice read before a failure stay in the
            // table.
            if(diceTable.put(d.id, d) != null)
               throw new ParseException("Duplicate dice id: " + d.id);
               
         } else 
            xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
   }
   
   // compare types: 1 = greater, 2 = greater or equal, 3 = less or equal, 7 = less,
   // 4 = current equals, 5 = current greater or equal, 6 = current less or equal
   protected void loadConditions(XMLReadUtil xml) throws ParseException
   {
      String     token;
      // One Conditions group is built per call and always appended, even with no conditions or
      // apply-to entries.
      Conditions nc = new Conditions();
      
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
         if(token.equals("condition")) {
            Condition c = new Condition();
            
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               // If several compare tags appear, the last one read sets both value and
               // compareType.
               if(token.equals("greater-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 1;
               } else if(token.equals("greater-or-equal-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 2;
               } else if(token.equals("less-or-equal-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 3;
               } else if(token.equals("less-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 7;
               } else if(token.equals("current-equals")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 4;
               } else if(token.equals("current-greater-or-equal")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 5;
               } else if(token.equals("current-less-or-equal")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = 6;
               } else if(token.equals("label")) {
                  c.label       = xml.tokenValue();
                  
               } else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            // A compareType of 0 means no compare tag was read.
            if(c.compareType == 0)
               throw new ParseException("no compare type for condition");
            if(c.label == null)
               throw new ParseException("no label for condition");
               
            nc.conditionList.add(c);
            
         } else if(token.equals("apply-to")) {
            ApplyCondition ac = new ApplyCondition();
            
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("current-field"))
                  ac.curFieldDef = xml.tokenValue();
               else if(token.equals("maximum-field"))
               {
                  ac.maxFieldDef = xml.tokenValue();
               }
               else if(token.equals("maximum-value"))
               {
                  ac.maxValue = xml.tokenValueAsInt();
               }
               else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            if(ac.curFieldDef == null)
               throw new ParseException("no current field defined for condition apply-to");
            // Accepted when either a maximum field or a non-negative maximum value is given.
            if ( ac.maxFieldDef == null && ac.maxValue < 0 )
               throw new ParseException("no max field defined for condition apply-to");
               
            nc.applyList.add(ac);
            
         } else 
            xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer(); 
      
      // Created on first use, so the list stays null until a conditions section is loaded.
      if(conditionsList == null)
         conditionsList = new ArrayList();
         
      conditionsList.add(nc);  
   }

   private ScriptEx loadScriptEx(XMLReadUtil xml) throws ParseException
   {
      // Reads the children of the current element. It is called in place of tokenValue, so the
      // element's content is consumed here.
      ScriptEx sx = new ScriptEx();
      String   token;
      
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
        if(token.equals("script"))
          sx.setScript(xml.tokenValue());
        else if(token.equals("args")) {
           
           xml.pushXMLBuffer();
           while((token = xml.nextToken()) != null) {
              if(token.equals("arg")) {
                 NameValuePair nvp = new NameValuePair();
              
                 xml.pushXMLBuffer();
                 while ((token = xml.nextToken()) != null)
                 {
                    if(token.equals("name"))
                       nvp.setName(xml.tokenValue());
                    else if(token.equals("value"))
                       nvp.setValue(xml.tokenValue());
                    else 
                       xml.tokenSkip();
                 }
                 if(!xml.isValid())
                     throw new ParseException(xml.getErrorString());
              
                 xml.popXMLBuffer();
                 
                 // Args are kept in file order. An arg lacking a name or value tag is still added
                 // with that part unset.
                 sx.addArg(nvp);
              } else 
                 xml.tokenSkip();
           }
           if(!xml.isValid())
              throw new ParseException(xml.getErrorString());
         
           xml.popXMLBuffer();
        } else 
          xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();  
      
      return sx;
   }
   
   /**
    * Handles reading in the XML files and creating the modifier list's
    *
    * @param xml     The XML buffer to be reading from
    *
    * @return the list of modifiers read
    *
    * @exception  ParseException
    */
   protected ArrayList<Modifier> loadModifiers(XMLReadUtil xml) throws ParseException
   {
      ArrayList<Modifier> al = new ArrayList();
      String token;
      
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null) {
        if(token.equals("modifier")) {
          al.add(new Modifier(xml.tokenValue()));
        }else if (token.equals("modifier-positive")) {
          al.add(new Modifier(xml.tokenValue(),1));
        }else if (token.equals("modifier-negative")) {
          al.add(new Modifier(xml.tokenValue(),2));
        }else if(token.equals("modifier-script")) {
          // loadScriptEx does its own push and pop for this element.
          al.add(new Modifier(loadScriptEx(xml)));
        } else        
          xml.tokenSkip();                    
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
      return al;
   }  
}
