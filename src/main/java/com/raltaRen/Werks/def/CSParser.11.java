package com.raltaRen.Werks.def;

import com.raltaRen.Werks.parser.XMLparser;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Pair;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Imports character data into a CharSheetDataList using the fields and tables held by this sheet
 * definition.
 */
public class CSParser implements Externalizable {
  /**
   * Maps table tag names such as "weapons", "skills" and "spells" to Table definitions. A name
   * missing here makes the matching import branch leave its table untouched.
   */
  private HashMap tableHash = new HashMap();

  // Reads eTools character data from XML and stores the values into the character sheet.
  private void readEToolsData(CharSheetDataList dl, String buf) {
    // Each top-level element is either read with nextTokenValue, usually into a fresh XMLparser
    // for its children, or passed to nextTokenSkip. The nested loops follow the same pattern.
    // Repeated elements overwrite single fields, so the last occurrence wins.
    XMLparser xp = new XMLparser(buf);
    String token;
    // With no matching elements, the joined values written after the loop come out as "/".
    String gender = "";
    String age = "";
    String hair = "";
    String eyes = "";
    // Maps spell name to short description. It is filled by spells and read by spells-known. A
    // duplicate name keeps the last description, and a spell without a name element is stored
    // under "".
    HashMap spellTable = new HashMap();
    while ((token = xp.nextToken()) != null) {
      if (token.equals("name")) {
        Field f;
        if ((f = findField("NAME")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("player")) {
        Field f;
        if ((f = findField("PLAYER")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("gender")) {
        gender = xp.nextTokenValue();
      }
      else if (token.equals("hair")) {
        hair = xp.nextTokenValue();
      }
      else if (token.equals("eyes")) {
        eyes = xp.nextTokenValue();
      }
      else if (token.equals("race")) {
        Field f;
        if ((f = findField("RACE")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("experience")) {
        Field f;
        if ((f = findField("EXPERIENCE")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("alignment")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Field f;
        // The alignment body is read before this check, so a missing field still skips the element
        // as a whole.
        if ((f = findField("ALIGNMENT")) == null) continue;
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("name")) {
            setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("size")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        String height = "";
        String weight = "";
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("category")) {
            Field f;
            if ((f = findField("SIZE")) != null) setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else if (token.equals("type")) {
            Field f;
            if ((f = findField("TYPE")) != null) setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else if (token.equals("height")) {
            height = xp2.nextTokenValue();
          }
          else if (token.equals("weight")) {
            weight = xp2.nextTokenValue();
          }
          else if (token.equals("face")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("x")) {
                Field f;
                if ((f = findField("THREATENED_AREA")) != null) setFieldData(dl, 0, f, xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
        Field f;
        // This is written once per size element even when height and weight are absent, giving
        // "/".
        if ((f = findField("HEIGHT-WEIGHT")) != null) setFieldData(dl, 0, f, height + '/' + weight);
      }
      else if (token.equals("age")) {
        age = xp.nextTokenValue();
      }
      else if (token.equals("hit-dice")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("hit-die")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String die = "";
            String bonus = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("die")) {
                die = xp3.nextTokenValue();
              }
              else if (token.equals("bonus")) {
                bonus = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            if ((f = findField("HIT-DICE")) != null) setFieldData(dl, 0, f, die + bonus);
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("classes")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("total")) {
            Field f;
            if ((f = findField("LEVEL")) != null) setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else if (token.equals("class")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String cname = null;
            String clevel = null;
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                cname = xp3.nextTokenValue();
              }
              else if (token.equals("level")) {
                clevel = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            // A level field needs both the class name and its level.
            if (cname != null && clevel != null) {
              f = null;
              if (cname.equals("Barbarian")) {
                f = findField("BARB-LEVEL");
              }
              else if (cname.equals("Bard")) {
                f = findField("BARD-LEVEL");
              }
              else if (cname.equals("Cleric")) {
                f = findField("CLERIC-LEVEL");
              }
              else if (cname.equals("Druid")) {
                f = findField("DRUID-LEVEL");
              }
              else if (cname.equals("Dwarven Defender")) {
                f = findField("DWARF-DEF-LEVEL");
              }
              else if (cname.equals("Fighter")) {
                f = findField("FIGHTER-LEVEL");
              }
              else if (cname.equals("Loremaster")) {
                f = findField("LOREMASTER-LEVEL");
              }
              else if (cname.equals("Monk")) {
                f = findField("MONK-LEVEL");
              }
              else if (cname.equals("Paladin")) {
                f = findField("PALADIN-LEVEL");
              }
              else if (cname.equals("Ranger")) {
                f = findField("RANGER-LEVEL");
              }
              else if (cname.equals("Rogue")) {
                f = findField("ROGUE-LEVEL");
              }
              else if (cname.equals("Shadowdancer")) {
                f = findField("SHADOW-LEVEL");
              }
              else if (cname.equals("Sorcerer")) {
                f = findField("SORCERER-LEVEL");
              }
              else if (cname.equals("Wizard")) {
                f = findField("WIZARD-LEVEL");
              }
              if (f != null) setFieldData(dl, 0, f, clevel);
            }
            // CLASS is set for every class element with a name, so with several classes it holds
            // the last one. Class names not listed above still update CLASS but no level field.
            if (cname != null && (f = findField("CLASS")) != null) setFieldData(dl, 0, f, cname);
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("features")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        //traits
        Table t = (Table) tableHash.get("racial-traits");
        // The element body was already consumed by nextTokenValue above, so this continue skips
        // the whole features element when the table is missing.
        if (t == null) continue;
        CharSheetData csd = getCharSheetData(dl, t);
        if (csd == null) continue;
        ArrayList al = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          // Special qualities, race features and special attacks go into one flat list in document
          // order.
          if (token.equals("special-qualities")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("special-quality")) {
                al.add(xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("race-features")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("race-feature")) {
                al.add(xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("special-attacks")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("special-attack")) {
                al.add(xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("feats")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            Table tt = (Table) tableHash.get("feats");
            // This continue only leaves the feats element. The racial-traits list is still stored
            // at the end of features.
            if (tt == null) continue;
            CharSheetData csd2 = getCharSheetData(dl, tt);
            if (csd2 == null) continue;
            ArrayList al2 = new ArrayList();
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("feat")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String fname = null;
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("name")) {
                    fname = xp4.nextTokenValue();
                  }
                  else xp4.nextTokenSkip();
                }
                // Feats without a name element are dropped.
                if (fname != null) al2.add(new String[]{fname});
              }
              else xp3.nextTokenSkip();
            }
            csd2.setData(al2.toArray());
          }
        }
        csd.setData(al.toArray());
      }
      else if (token.equals("abilities")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("ability")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String abbr = null;
            String base = null;
            String mod = null;
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("abbr")) {
                abbr = xp3.nextTokenValue();
              }
              else if (token.equals("base")) {
                base = xp3.nextTokenValue();
              }
              else if (token.equals("modifier")) {
                mod = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            // The score field tag is the abbreviation itself, and the modifier field tag is the
            // abbreviation plus "mod". All three values must be present, or neither field is
            // written.
            if (abbr != null && base != null && mod != null) {
              if ((f = findField(abbr)) != null) setFieldData(dl, 0, f, base);
              if ((f = findField(abbr + "mod")) != null) setFieldData(dl, 0, f, mod);
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("hit-points")) {
        String hp = xp.nextTokenValue();
        Field f;
        // The single hit-points value sets both current and maximum.
        if ((f = findField("CUR_HIT_POINTS")) != null) setFieldData(dl, 0, f, hp);
        if ((f = findField("MAX_HIT_POINTS")) != null) setFieldData(dl, 0, f, hp);
      }
      else if (token.equals("initiative")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("modifiers")) {
            Field f;
            if ((f = findField("INITIATIVE")) != null) {
              setFieldData(dl, 0, f, xp2.nextTokenModifiers(xp2.nextTokenValue(), true));
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("saving-throws")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("saving-throw")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String abbr = null;
            String mod = null;
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("abbr")) {
                // Upper-cased so the abbreviation matches the field tag directly.
                abbr = xp3.nextTokenValue().toUpperCase();
              }
              else if (token.equals("modifiers")) {
                mod = xp3.nextTokenModifiers(xp3.nextTokenValue(), false);
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            if (abbr != null && mod != null) {
              if ((f = findField(abbr)) != null) {
                setFieldData(dl, 0, f, mod);
              }
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("attacks")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("melee")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("modifiers")) {
                Field f;
                if ((f = findField("MELEE")) != null) {
                  setFieldData(dl, 0, f, xp3.nextTokenModifiers(xp3.nextTokenValue(), true));
                }
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("ranged")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("modifiers")) {
                Field f;
                if ((f = findField("RANGED")) != null) {
                  setFieldData(dl, 0, f, xp3.nextTokenModifiers(xp3.nextTokenValue(), true));
                }
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("equiped-items")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("weapons");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        Iterator ttit = tt.fields.iterator();
        int ic = 0;
        int name_i = -1;
        int hand_i = -1;
        int atk_i = -1;
        int dmg_i = -1;
        int crit_i = -1;
        int range_i = -1;
        // Each column's position is looked up by tag. Any tag the table lacks stays -1 and is
        // passed on as it is.
        while (ttit.hasNext()) {
          Field tf = (Field) ttit.next();
          if (tf.tag.equals("w-name")) {
            name_i = ic;
          }
          else if (tf.tag.equals("hand")) {
            hand_i = ic;
          }
          else if (tf.tag.equals("atk-mod")) {
            atk_i = ic;
          }
          else if (tf.tag.equals("damage")) {
            dmg_i = ic;
          }
          else if (tf.tag.equals("critical")) {
            crit_i = ic;
          }
          else if (tf.tag.equals("range")) {
            range_i = ic;
          }
          ic++;
        }
        ArrayList wl = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("weapons")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("weapon")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String name = "";
                String hand = "";
                String atk = "";
                String dmg = "";
                String crit = "";
                String range = "";
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("name")) {
                    name = xp4.nextTokenValue();
                  }
                  else if (token.equals("bonus")) {
                    atk = xp4.nextTokenValue();
                  }
                  else if (token.equals("range")) {
                    range = xp4.nextTokenValue();
                  }
                  else if (token.equals("critical")) {
                    crit = xp4.nextTokenValue();
                  }
                  else if (token.equals("damage")) {
                    dmg = xp4.nextTokenValue();
                  }
                  else if (token.equals("use-type")) {
                    hand = xp4.nextTokenValue();
                  }
                  else xp4.nextTokenSkip();
                }
                if (atk.length() > 0) { // expand the single attack bonus into iterative attacks
                  int atv = 0;
                  try { atv = KInteger.parseInt(atk); } catch (NumberFormatException nfe) {}
                  atk = "";
                  int natk = 0;
                  // "12" gives "+12/+7/+2", and "21" gives "+21/+16/+11/+6" because of the cap of
                  // four. "0", a negative value, or text that throws NumberFormatException leaves
                  // atk empty.
                  while (atv > 0 && natk < 4) {
                    atk += '+' + Integer.toString(atv);
                    atv -= 5;
                    natk++;
                    if (atv > 0 && natk < 4) atk += '/';
                  }
                }
                // Columns not filled below stay null.
                String[] wss = new String[tt.columns];
                setImportedField(wss, name_i, name);
                setImportedField(wss, hand_i, hand);
                setImportedField(wss, atk_i, atk);
                setImportedField(wss, dmg_i, dmg);
                setImportedField(wss, crit_i, crit);
                setImportedField(wss, range_i, range);
                wl.add(wss);
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
        // The result is the imported rows first, then the stored rows whose column 0 matched none
        // of them. With no stored data, the import replaces the table.
        Object[] slo = csd2.getData();
        if (slo != null && slo.length > 0) {
          for (int ij = 0; ij < slo.length; ij++) {
            String[] cds = (String[]) slo[ij];
            Iterator itt = wl.iterator();
            boolean found = false;
            while (itt.hasNext()) {
              String[] sls = (String[]) itt.next();
              // Rows match on column 0, ignoring case. That column is the name only when "w-name"
              // is the first field of the weapons table.
              if (sls[0] != null && sls[0].equalsIgnoreCase(cds[0])) {
                found = true;
                // row exists; fill in the trailing fields that aren't set
                for (int ji = sls.length - 1; ji >= 0 && (sls[ji] == null || sls[ji].length() == 0); ji--) {
                  // Imported {"Longsword", "", "+5", "", ""} and stored {"Longsword",
                  // "One-handed", "+3", "1d8", "19-20"} give {"Longsword", "", "+5", "1d8",
                  // "19-20"}. The walk stops at "+5", so the empty second column stays empty.
                  // Stored rows must be at least as wide as the imported row.
                  sls[ji] = cds[ji];
                }
                break;
              }
            }
            if (! found) wl.add(cds); // row doesn't exist, add it back in
          }
          csd2.setData(wl.toArray());
        }
        else csd2.setData(wl.toArray());
      }
      else if (token.equals("armor-class")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("modifiers")) {
            Field f;
            if ((f = findField("AC-FINAL")) != null) {
              setFieldData(dl, 0, f, xp2.nextTokenModifiers(xp2.nextTokenValue(), true));
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("speeds")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("speed")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("value")) {
                Field f;
                if ((f = findField("SPEED")) != null) setFieldData(dl, 0, f, xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("skills")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("skills");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        Iterator ttit = tt.fields.iterator();
        int ic = 0;
        int name_i = -1;
        int total_i = -1;
        int ability_i = -1;
        while (ttit.hasNext()) {
          Field tf = (Field) ttit.next();
          if (tf.tag.equals("skill-name")) {
            name_i = ic;
          }
          else if (tf.tag.equals("total")) {
            total_i = ic;
          }
          else if (tf.tag.equals("ability")) {
            ability_i = ic;
          }
          ic++;
        }
        ArrayList sl = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("skill")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String name = "";
            String total = "";
            String ability = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                name = xp3.nextTokenValue();
              }
              else if (token.equals("ability")) {
                ability = xp3.nextTokenValue();
              }
              else if (token.equals("modifiers")) {
                total = xp3.nextTokenModifiers(xp3.nextTokenValue(), true);
              }
              else xp3.nextTokenSkip();
            }
            String[] wss = new String[tt.columns];
            setImportedField(wss, name_i, name);
            setImportedField(wss, total_i, total);
            setImportedField(wss, ability_i, ability);
            sl.add(wss);
          }
          else xp2.nextTokenSkip();
        }
        // Skills, equipment, languages and wealth replace the stored table outright, with no merge
        // against earlier rows.
        csd2.setData(sl.toArray());
      }
      else if (token.equals("items")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("equipment");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        ArrayList el = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("item")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String name = "";
            String desc = "";
            String type = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                name = xp3.nextTokenValue();
              }
              else if (token.equals("type")) {
                type = xp3.nextTokenValue() + ": ";
              }
              else if (token.equals("damage")) {
                desc += "Damage:" + xp3.nextTokenValue() + " ";
              }
              else if (token.equals("damage-type")) {
                desc += "Type:" + xp3.nextTokenValue() + " ";
              }
              else if (token.equals("size")) {
                desc += "Size:" + xp3.nextTokenValue() + " ";
              }
              else if (token.equals("weight")) {
                desc += "Weight:" + xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            // Each row has two columns: "type: name", and the description pieces in the order
            // their elements appear.
            el.add(new String[]{type + name, desc});
          }
          else xp2.nextTokenSkip();
        }
        csd2.setData(el.toArray());
      }
      else if (token.equals("spells")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("spell")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String name = "";
            String desc = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                name = xp3.nextTokenValue();
              }
              else if (token.equals("short-description")) {
                desc = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            spellTable.put(name, desc);
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("languages")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("languages");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        ArrayList<String> ll = new ArrayList<String>();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("language")) {
            ll.add(xp2.nextTokenValue());
          }
          else xp2.nextTokenSkip();
        }
        csd2.setData(ll.toArray());
      }
      else if (token.equals("currency")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("wealth");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        ArrayList<String[]> wl = new ArrayList<String[]>();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("gp")) {
            // The third column is always "0".
            wl.add(new String[]{"Gold", xp2.nextTokenValue(), "0"});
          }
          else if (token.equals("ep")) {
            wl.add(new String[]{"Electrum", xp2.nextTokenValue(), "0"});
          }
          else if (token.equals("sp")) {
            wl.add(new String[]{"Silver", xp2.nextTokenValue(), "0"});
          }
          else if (token.equals("cp")) {
            wl.add(new String[]{"Copper", xp2.nextTokenValue(), "0"});
          }
          else xp2.nextTokenSkip();
        }
        csd2.setData(wl.toArray());
      }
      else if (token.equals("spells-known")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("class")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            Table tt = (Table) tableHash.get("magic-abilities");
            Table ttt = (Table) tableHash.get("spells");
            // continue moves to the next child of spells-known. The class body is already consumed
            // into xp3, so that class is dropped.
            if (tt == null || ttt == null) continue;
            boolean is_wiz = false; // set when the class is not a Sorcerer
            CharSheetData csd2 = getCharSheetData(dl, tt);
            CharSheetData csd3 = getCharSheetData(dl, ttt);
            if (csd2 == null || csd3 == null) continue;
            ArrayList sl = new ArrayList();
            ArrayList ssl = new ArrayList();
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("spells-per-day")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String level = "";
                String max = "";
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("level")) {
                    for (Pair<String> v : xp4.nextValues(xp4.nextTokenValue())) {
                      if (v.getFirst().equals("name")) {
                        level = v.getSecond();
                      }
                      else if (v.getFirst().equals("value")) {
                        max = v.getSecond();
                      }
                    }
                    // "1st" becomes "1". One-character and empty names are kept as they are.
                    if (level.length() > 1) { // keep only the first character of names like "1st"
                      sl.add(new String[]{level.substring(0, 1), max, max});
                    }
                    else {
                      sl.add(new String[]{level, max, max});
                    }
                  }
                  else xp4.nextTokenSkip();
                }
              }
              else if (token.equals("full-name")) {
                // Only the spells-per-day rows already collected get "--" in their third column.
                // Rows read after full-name keep the max value in both columns.
                if (! xp3.nextTokenValue().equals("Sorcerer")) {
                  Object[] o = sl.toArray();
                  is_wiz = true;
                  sl.clear();
                  for (int i = 0; i < o.length; i++) {
                    String ss[] = (String[]) o[i];
                    ss[2] = "--";
                    sl.add(ss);
                  }
                }
              }
              else if (token.equals("spell")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String name = "";
                String level = "";
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("name")) {
                    name = xp4.nextTokenValue();
                  }
                  if (token.equals("level")) {
                    level = xp4.nextTokenValue();
                  }
                  else xp4.nextTokenSkip();
                }
                String tss[] = new String[ttt.columns];
                // The cases fall through on purpose. A table with N columns fills indexes N-1 down
                // to 0, and a table of 6 or more columns fills only the first six, leaving the
                // rest null. With 4 columns, for example, the row gets description, level, level
                // and name.
                switch (ttt.columns) {
                  default:
                    tss[5] = "1";
                  case 5:
                    // is_wiz is set only once full-name has been read, so spell elements that come
                    // before full-name always get "--" here.
                    tss[4] = is_wiz? "0" : "--";
                  case 4:
                    // This is null when the spell name never appeared under an earlier spells
                    // element, since spellTable only holds what has been read so far.
                    tss[3] = (String)spellTable.get(name);
                  case 3:
                    tss[2] = level;
                  case 2:
                    tss[1] = level;
                  case 1:
                    tss[0] = name;
                  case 0:
                    break;
                }
                ssl.add(tss);
              }
              else xp3.nextTokenSkip();
            }
            // Imported per-day rows take precedence over stored ones with the same level name in
            // column 0. Unmatched stored rows are appended after them.
            Object[] slo = csd2.getData();
            if (slo != null && slo.length > 0) {
              for (int ij = 0; ij < slo.length; ij++) {
                String[] cds = (String[]) slo[ij];
                Iterator itt = sl.iterator();
                boolean found = false;
                while (itt.hasNext()) {
                  String[] sls = (String[]) itt.next();
                  if (sls[0] != null && sls[0].equalsIgnoreCase(cds[0])) {
                    // row exists; leave row as-is and don't add from stored values
                    found = true;
                    break;
                  }
                }
                if (! found) sl.add(cds); // row doesn't exist, add it back in
              }
              csd2.setData(sl.toArray());
            }
            else csd2.setData(sl.toArray());
            slo = csd3.getData();
            if (slo != null && slo.length > 0) {
              for (int ij = 0; ij < slo.length; ij++) {
                String[] cds = (String[]) slo[ij];
                Iterator itt = ssl.iterator();
                boolean found = false;
                while (itt.hasNext()) {
                  String[] sls = (String[]) itt.next();
                  // Spell rows match on name and both level columns, so the same spell at another
                  // level counts as a separate row. Stored rows need at least three columns.
                  if (sls[0] != null && sls[0].equalsIgnoreCase(cds[0])
                      && sls[1] != null && sls[1].equalsIgnoreCase(cds[1])
                      && sls[2] != null && sls[2].equalsIgnoreCase(cds[2])) {
                    // row exists; fill in the trailing fields that aren't set
                    for (int ji = sls.length - 1; ji >= 0 && (sls[ji] == null || sls[ji].length() == 0); ji--) {
                      // Only trailing empty or null columns are taken from the stored row, such as
                      // a description missing from the import. The walk stops at the first filled
                      // column from the end.
                      sls[ji] = cds[ji];
                    }
                    found = true;
                    break;
                  }
                }
                if (! found) ssl.add(cds); // row doesn't exist, add it back in
              }
              csd3.setData(ssl.toArray());
            }
            else csd3.setData(ssl.toArray());
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("notes")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        StringBuilder noteText = new StringBuilder();
        while ((token = xp2.nextToken()) != null) {
          String title = null;
          String ts = null;
          if (token.equals("description")) {
            title = "Description";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("combat")) {
            title = "Combat";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("special-attacks")) {
            title = "Special Attacks";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("special-qualities")) {
            title = "Special Qualities";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("society")) {
            title = "Society";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("characters")) {
            title = "Characters";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("misc")) {
            title = "Misc";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("appearance")) {
            title = "Appearance";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("background")) {
            title = "Background";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("journal")) {
            title = "Journal";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("campaign")) {
            title = "Campaign";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("reference")) {
            title = "Reference";
            ts = xp2.nextTokenValue();
          }
          else xp2.nextTokenSkip();
          // Only sections with non-empty text are added, each as title, blank line, text, blank
          // line.
          if (ts != null && ts.length() > 0) noteText.append(title).append("\n\n").append(ts).append("\n\n");
        }
        // No note is added when every section was empty or absent.
        if (noteText.length() > 0) addNote(dl, "eTools Notes", noteText.toString(), false);
      }
      else xp.nextTokenSkip();
    }
    // These are written after the loop so each pair can arrive in any order or in separate
    // elements.
    Field f;
    if (age != null && gender != null) {
      if ((f = findField("AGE-SEX")) != null) setFieldData(dl, 0, f, age + '/' + gender);
    }
    if (hair != null && eyes != null) {
      if ((f = findField("HAIR-EYES")) != null) setFieldData(dl, 0, f, hair + '/' + eyes);
    }
  }
}
