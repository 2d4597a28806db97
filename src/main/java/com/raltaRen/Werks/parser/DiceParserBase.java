/*
 * Evaluates arithmetic expressions that may hold dice terms such as 2d6, either rolling the dice
 * or keeping them as text while reducing the numeric parts around them. The main path,
 * newSolveFor, rewrites a working string in passes (parentheses, dice, '*' and '/', then '+' and
 * '-'). It marks kept characters with control-code placeholders that later passes step over and a
 * final pass turns back into printable text. newExpression and isExpression wrap it, store the
 * numeric outcome in the result field and format it, and getIntResult converts that field under
 * the round-down or round-up rule of a CSParser chosen by master or player mode. When
 * Mapper.ddebug is set, the list-based solveFor and basicSolveFor are used instead.
 */
package com.raltaRen.Werks.parser;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

/** Parse a die string
  */
@SuppressWarnings("unchecked")
public class DiceParserBase
{
   /**
    * Numeric outcome of the last isExpression or newExpression call whose output parsed as a
    * number; getIntResult and getDoubleResult read it. A call whose output fails to parse leaves
    * the previous value in place, because the assignment never happens.
    */
   private double result;
   /**
    * Boolean.getBoolean is true only when the raltaRen.isMaster system property holds the text
    * true, ignoring case, so an unset property means player mode.
    */
   protected static boolean isMaster()
   {
      return Boolean.getBoolean("raltaRen.isMaster");
   }
   protected static boolean isPlayer()
   {
      return !isMaster();
   }
   /**
    * Starts from the raltaRen.viewData property. isExpression turns it on for the length of its
    * evaluation so that fractional sums in newSolveFor and the rebuild in basicSolveFor skip the
    * rounding rules, then sets it to false.
    */
   private boolean ignoreRoundingRules = Boolean.getBoolean("raltaRen.viewData");
   /**
    * Set by the skip-dice pass of newSolveFor when it meets a 'd' outside a kept span. Nothing in
    * this class clears it, so it tells whether any call on this object so far saw dice.
    */
   private boolean hasDice;

   /**
    * Converts result to int under the current rounding rule: master mode asks the shared
    * Mapper.csp, player mode asks the ClientTop instance for its current CSParser. A cast
    * truncates toward zero while floor and ceil do not, so for -2.5 round-down gives -3, round-up
    * gives -2 and the plain cast gives -2. With raltaRen.viewData set, or for a player with no
    * current CSParser, the plain cast is used.
    */
   public int getIntResult()
   {
      if(isMaster())  // master
      {
         if(!Boolean.getBoolean("raltaRen.viewData"))
         {
            if(Mapper.csp.alwaysRoundDown())
	    {
               return (int) Math.floor(result);
	    }
            else if(Mapper.csp.alwaysRoundUp())
	    {
               return (int) Math.ceil(result);
	    }
            else
	    {
               return (int) result;
	    }
         }
         else
	 {
            return (int) result;
	 }
      }
      else  // player
      {
         CSParser csp = ClientTop.getInstance().getCurrentCSP();
         if(csp != null)
         {
            if(!Boolean.getBoolean("raltaRen.viewData"))
            {
               if(csp.alwaysRoundDown())
	       {
                  return (int) Math.floor(result);
	       }
               else if(csp.alwaysRoundUp())
	       {
                  return (int) Math.ceil(result);
	       }
               else
	       {
                  return (int) result;
	       }
            }
            else
	    {
               return (int) result;
	    }
         }
         else
	 {
            return (int) result;
	 }
      }
   }
   public double getDoubleResult()
   {
      return result;
   }
   public boolean hasDice()
   {
      return hasDice;
   }
   /**
    * Checks whether s is an operator expression that evaluates to a number, leaving that number in
    * result. The four indexOf calls sum to -4 only when each is -1, so text with no '+', '-', '*'
    * or '/', such as a lone 1d6, is rejected before any parsing. Any exception during evaluation
    * makes it return false.
    */
   public boolean isExpression(String s)
   {
      if(s == null)
      {
         return false;
      }
      else if(s.length() == 0)
      {
         return false;
      }
      if(s.indexOf('+') + s.indexOf('-') + s.indexOf('*') + s.indexOf('/') == -4)
      {
         return false;
      }
      boolean valid = false;
      ignoreRoundingRules = true;
      // Braces around the whole text are stripped, so {2+3} is read as 2+3; s holds at least one
      // operator here, so both charAt calls are in range.
      if(s.charAt(0) == '{' && s.charAt(s.length()-1) == '}')
      {
         s = s.substring(1, s.length()-1);
      }
      try
      {
         // In debug mode solveFor rolls any dice and yields a number directly; otherwise
         // newSolveFor runs with dice skipped, and its string output must get through
         // KDouble.parseDouble for the check to pass.
         if(Mapper.ddebug)
	 {
            result = solveFor(s, new StringBuilder());  // debug
	 }
         else
	 {
            result = KDouble.parseDouble(newSolveFor(s, true, null));
	 }
         valid = true;
      }
      catch(Exception e)
      {
      }
      ignoreRoundingRules = false;
      return valid;
   }
   /**
    * Reduces the numeric parts of s while leaving dice as text. Outside debug mode this is
    * newExpression with dice skipped; in debug mode basicSolveFor runs only when s holds an
    * operator, and any exception returns s unchanged.
    */
   public String basicExpression(String s)
   {
      if(Mapper.ddebug)
      {
         if(s != null && s.length() != 0 && s.indexOf('+') + s.indexOf('-') + s.indexOf('*') + s.indexOf('/') != -4)
         {
            try
            {
               return basicSolveFor(s);  // debug
            }
            catch(Exception ex)
            {
               return s;
            }
         }
	 else
         {
            return s;
         }
      }
      else
      {
         return newExpression(s, true);
      }
   }
   /**
    * Evaluates s, discards the formatted text and returns getIntResult, which reads the result
    * field.
    */
   public int newExpressionAsInt(String s, boolean skip_dice)
   {
      if(Mapper.ddebug)
      {
         basicExpression(s);
      }
      else
      {
         newExpression(s, skip_dice);
      }
      return getIntResult();
   }
   /**
    * Evaluates s through newSolveFor and formats the outcome. Null and empty input come back as
    * they are, output that does not parse as a number (for instance with dice kept) is returned as
    * newSolveFor produced it without touching result, and any other exception returns s after
    * brace stripping.
    */
   public String newExpression(String s, boolean skip_dice)
   {
      if(s == null)
      {
         return s;
      }
      else if(s.length() == 0)
      {
         return s;
      }
      if(s.charAt(0) == '{' && s.charAt(s.length()-1) == '}')
      {
         s = s.substring(1, s.length()-1);
      }
      try
      {
         String ss = newSolveFor(s, skip_dice, null);
	 try
	 {
            result = KDouble.parseDouble(ss);
	 }
         catch(NumberFormatException ex)
	 {
            return ss;
	 }
         // Math.IEEEremainder(x, floor(x)) is 0 for whole x: 7.0 gives remainder(7, 7) = 0 while
         // 3.5 gives 0.5. Values between 0 and 1 have floor 0, the remainder is NaN, and they take
         // the fractional branch; the explicit result == 0 test covers zero, whose remainder would
         // also be NaN.
         if(result == 0 || Math.IEEEremainder(result, Math.floor(result)) == 0)
         {
            // Non-negative whole results get an explicit plus, so 5.0 becomes "+5" while -3.0
            // becomes "-3"; with raltaRen.viewData set, 5.0 becomes "5".
            if(result >= 0 && !Boolean.getBoolean("raltaRen.viewData"))
	    {
               return "+" + ((int) result);
	    }
            else
	    {
               return Integer.toString((int) result);
	    }
         }
         else
         {
            // Fractional results are rounded by the same master or player rule as getIntResult
            // unless ignoreRoundingRules is on, and the rounded value is written back into result.
            // It stays a double, so 3.5 under round-down is returned as "+3.0", and with neither
            // rule set it stays "+3.5".
            if(isMaster())  // master
            {
               if(!ignoreRoundingRules)
               {
                  if(Mapper.csp.alwaysRoundDown())
	          {
                     result = Math.floor(result);
	          }
                  else if(Mapper.csp.alwaysRoundUp())
	          {
                     result = Math.ceil(result);
	          }
               }
            }
            else  // player
            {
               CSParser csp = ClientTop.getInstance().getCurrentCSP();
               if(csp != null && !ignoreRoundingRules)
               {
                  if(csp.alwaysRoundDown())
	          {
                     result = Math.floor(result);
	          }
                  else if(csp.alwaysRoundUp())
	          {
                     result = Math.ceil(result);
	          }
               }
            }
            if(result >= 0 && !Boolean.getBoolean("raltaRen.viewData"))
	    {
               return "+" + result;
	    }
            else
	    {
               return Double.toString(result);
	    }
         }
      }
      catch(Exception ex)
      {
         return s;
      }
   }
   /**
    * Rolls lhs dice of rhs sides and returns their total; when rs is given the roll is logged as
    * "2d6=3,5", with "; " between successive logs. A zero count or a side count under 1 rolls
    * nothing and returns 0 without logging.
    */
   protected double newSolveDice(double lhs, double rhs, StringBuilder rs) throws Exception
   {
      double dresult = 0;
      if(lhs == 0 || rhs < 1)
      {
         return dresult;
      }
      double cnt = 0;
      if(rs != null && rs.length() > 0)
      {
         rs.append("; ");
      }
      if(rs != null)
      {
	 // Whole numbers are logged without a fraction: a count of 2.0 is written as 2, while 2.5
	 // stays 2.5.
	 if(lhs == 0 || Math.IEEEremainder(lhs, Math.floor(lhs)) == 0)
         {
            rs.append((int) lhs);
         }
         else
         {
            rs.append(lhs);
         }
         rs.append("d");
	 if(rhs == 0 || Math.IEEEremainder(rhs, Math.floor(rhs)) == 0)
         {
            rs.append((int) rhs);
         }
         else
         {
            rs.append(rhs);
         }
         rs.append("=");
      }
      // Only the whole part of lhs is rolled in this loop; any fraction is handled after it.
      while(cnt < Math.floor(lhs))
      {
         // The draw scaled by rhs + 1 and truncated gives the face: for rhs 6 a draw of 0.9 gives
         // 6 and a draw under 1/7 gives 0. A face below 1 is redrawn without advancing cnt, so
         // each counted die adds at least 1.
         int r = (int) (Mapper.randomNumber.nextDouble() * (rhs + 1));
         if(r < 1)
	 {
             continue;
	 }
         dresult += r;
         if(rs != null)
         {
            if(r == 0 || Math.IEEEremainder(r, Math.floor(r)) == 0)
            {
               rs.append(r);
            }
            else
            {
               rs.append(r);
            }
            // Commas go between faces only, none after the last, so three dice log as 3d6=2,5,1.
            if(cnt < Math.floor(lhs) - 1)
            {
               rs.append(",");
            }
         }
         cnt++;
      }
      // A fractional count adds one die scaled by the fraction: for 2.5d6 two d6 are rolled, then
      // one die of 6 * 0.5 = 3 sides, logged as a separate 1d3 entry. If the scaled size is under
      // 1, the recursive call adds 0.
      if(lhs != 0 && Math.IEEEremainder(lhs, Math.floor(lhs)) != 0)
      {
         double lr = lhs - Math.floor(lhs);
         double rr = rhs * lr;
         dresult += newSolveDice(1, rr, rs);
      }
      return dresult;
   }
   /**
    * Finds where the number ending just before idx starts by walking left over digits and dots,
    * returning that start or -1 when neither digits nor an allowed sign were taken. For "12*3"
    * with idx 2 it returns 0.
    */
   private int getLHS(byte[] b, int idx, boolean allow_minus)
   {
      int sidx = idx;
      idx--;
      while(idx >= 0 && (Character.isDigit(b[idx]) || b[idx] == '.'))
      {
         idx--;
      }
      // idx has stopped on the first byte outside the number; stepping forward excludes it, unless
      // it is a '-' and allow_minus is set, in which case the sign stays in the operand, so "-4*2"
      // yields -4.
      if(idx < 0 || !allow_minus || b[idx] != '-')
      {
         idx++;
      }
      if(idx != sidx)
	 return idx;
      return -1;
   }
   /**
    * Finds the exclusive end of the number that starts just after sidx: digits, at most one dot,
    * and when allow_minus is set a single '+' or '-' only in the first position. Returns -1 when
    * no byte qualifies. For "3*-2" with sidx 1 and allow_minus it returns 4, making the operand
    * -2.
    */
   private int getRHS(byte[] b, int sidx, boolean allow_minus)
   {
      int idx = sidx + 1;
      boolean have_dash = false;
      boolean have_plus = false;
      boolean have_dot = false;
      while(idx < b.length && (Character.isDigit(b[idx]) || b[idx] == '.' && !have_dot || 
	    (allow_minus && (idx == sidx+1) && ((!have_dash && b[idx] == '-') || (!have_plus && b[idx] == '+')))))
      {
         have_dash = have_dash || b[idx] == '-';
         have_plus = have_plus || b[idx] == '+';
         have_dot = have_dot || b[idx] == '.';
         idx++;
      }
      if(idx > sidx+1)
	 return idx;
      return -1;
   }
   /**
    * Removes b[idx] by shifting each later byte one place left; the array keeps its length with
    * its last byte duplicated, so callers track the shortened length themselves, as
    * removeDuplicateSigns does.
    */
   private void shrinkArray(byte[] b, int idx)
   {
      for(int i = idx+1; i < b.length; i++)
      {
         b[i-1] = b[i];
      }
   }
   /**
    * Tells whether either position sits next to a kept item, meaning a skip-span marker or a
    * placeholder parenthesis, by looking one byte to each side of sidx and of eidx. At either end
    * of the array the byte itself stands in for the missing neighbour. Only the placeholder codes
    * count: a literal '(' or ')' beside the position does not make it true. In skip mode a true
    * answer makes the caller keep an operator as text instead of evaluating it.
    */
   private boolean checkPost(byte[] b, int sidx, int eidx)
   {
      byte sleft = 0;
      byte sright = 0;
      byte eleft = 0;
      byte eright = 0;
      if(sidx > 0)
      {
         sleft = b[sidx-1];
      }
      else
      {
         sleft = b[sidx];
      }
      if(sidx < b.length-1)
      {
         sright = b[sidx+1];
      }
      else
      {
         sright = b[sidx];
      }
      if(eidx > 0)
      {
         eleft = b[eidx-1];
      }
      else
      {
         eleft = b[eidx];
      }
      if(eidx < b.length-1)
      {
         eright = b[eidx+1];
      }
      else
      {
         eright = b[eidx];
      }
      if(sleft == O_SkipOpen || sleft == O_SkipClose || eleft == O_SkipOpen || eleft == O_SkipClose)
      {
         return true;
      }
      else if(sleft == O_OpenParen || sleft == O_CloseParen || eleft == O_OpenParen || eleft == O_CloseParen)
      {
         return true;
      }
      else if(sright == O_SkipOpen || sright == O_SkipClose || eright == O_SkipOpen || eright == O_SkipClose)
      {
         return true;
      }
      else if(sright == O_OpenParen || sright == O_CloseParen || eright == O_OpenParen || eright == O_CloseParen)
      {
         return true;
      }
      return false;
   }
   /**
    * Control-character codes planted into the working string in place of kept text, so the scans
    * that match literal '(', 'd', '*', '/', '+' and '-' pass over them; the cleanup pass of
    * newSolveFor turns each back into its printable character and drops the skip-span markers.
    * O_Minus marks the sign of a negative value and O_Minus2 a '-' operator kept beside dice;
    * removeDuplicateSigns merges O_Minus and O_Plus with neighbouring signs but leaves O_Minus2
    * alone.
    */
   private static final char O_SkipOpen = 3;
   private static final char O_SkipClose = 5;
   private static final char O_OpenParen = 1;
   private static final char O_CloseParen = 2;
   private static final char O_Die = 4;
   private static final char O_Minus = 6;
   private static final char O_Mult = 7;
   private static final char O_Divide = 8;
   private static final char O_Plus = 9;
   private static final char O_Minus2 = 10;
   /**
    * Collapses adjacent sign pairs in place, treating O_Plus and O_Minus like '+' and '-': "++"
    * becomes '+', "+-" and "-+" become '-', "--" becomes '+'. Returns the new logical length;
    * bytes past it are leftovers of the shifts. After each collapse idx steps back so the merged
    * sign is tested again, so "---2" becomes "+-2" and then "-2".
    */
   private int removeDuplicateSigns(byte[] b)
   {
      int blen = b.length;
      for(int idx = 0; idx < blen; idx++)
      {
         if((b[idx] == '+' || b[idx] == '-' || b[idx] == O_Minus || b[idx] == O_Plus) && idx < blen-1)
         {
            if(b[idx] == '+' || b[idx] == O_Plus)
            {
               if(b[idx+1] == '+' || b[idx+1] == O_Plus)
               {
                  shrinkArray(b, idx);
                  blen--;
                  idx--;
               }
               else if(b[idx+1] == '-' || b[idx+1] == O_Minus)
               {
                  b[idx] = '-';
                  shrinkArray(b, idx+1);
                  blen--;
                  idx--;
               }
            }
            else
            {
               if(b[idx+1] == '+' || b[idx+1] == O_Plus)
               {
                  shrinkArray(b, idx+1);
                  blen--;
                  idx--;
               }
               else if(b[idx+1] == '-' || b[idx+1] == O_Minus)
               {
                  b[idx] = '+';
                  shrinkArray(b, idx+1);
                  blen--;
                  idx--;
               }
            }
         }
      }
      return blen;
   }
   /**
    * Compares the original text s1 with the solved text s2, counting a placeholder byte in s2 as
    * equal to its printable character in s1 ('d' or 'D' for O_Die). newSolveFor uses it to learn
    * whether solving a parenthesised group changed nothing. The loop runs over the length of s2
    * only, so extra bytes at the end of s1 are not compared.
    */
   protected boolean equalStrings(String s1, String s2, boolean skip_dice)
   {
      if(skip_dice == false)
      {
         return s1.equals(s2);
      }
      byte[] b1 = s1.getBytes();
      byte[] b2 = s2.getBytes();
      for(int i = 0; i < b2.length; i++)
      {
         if(b2[i] != b1[i])
         {
            if(b2[i] == O_OpenParen)
            {
               if(b1[i] != '(')
               {
                  return false;
               }
            }
            else if(b2[i] == O_CloseParen)
            {
               if(b1[i] != ')')
               {
                  return false;
               }
            }
            else if(b2[i] == O_Die)
            {
               if(b1[i] != 'd' && b1[i] != 'D')
               {
                  return false;
               }
            }
            else if(b2[i] == O_Minus)
            {
               if(b1[i] != '-')
               {
                  return false;
               }
            }
            else if(b2[i] == O_Mult)
            {
               if(b1[i] != '*')
               {
                  return false;
               }
            }
            else if(b2[i] == O_Divide)
            {
               if(b1[i] != '/')
               {
                  return false;
               }
            }
            else if(b2[i] == O_Plus)
            {
               if(b1[i] != '+')
               {
                  return false;
               }
            }
            else if(b2[i] == O_Minus2)
            {
               if(b1[i] != '-')
               {
                  return false;
               }
            }
            else
            {
               return false;
            }
         }
      }
      return true;
   }
   /**
    * Entry at recursion depth 0, the depth that enables marker cleanup in skip mode and the
    * leading O_Plus written before a sum at the very start of the string.
    */
   protected String newSolveFor(String s, boolean skip_dice, StringBuilder rs) throws Exception, NumberFormatException
   {
      return newSolveFor(s, skip_dice, rs, 0);
   }
   /**
    * Rewrites s in passes, restarting each scan from the start after every splice: parenthesised
    * groups are solved recursively at depth rcnt + 1, dice are rolled or wrapped in skip spans,
    * '*' and '/' are folded left to right, then '+' and '-'. The skipping counter tracks span
    * nesting so nothing inside a span is evaluated, and a nonzero count after a pass throws
    * ParseException. Results are spliced back as text, so a rolled 2d6 may become "7.0".
    */
   protected String newSolveFor(String s, boolean skip_dice, StringBuilder rs, int rcnt) throws Exception, NumberFormatException
   {
      if(s.equals("-"))
      {
         return s;
      }
      if(s.equals("--"))
      {
         return s;
      }
      byte[] b = s.getBytes();
      double dresult = 0;
      int skipping = 0;
      //
      // Resolve each subexpression
      //
      for(int idx = 0; idx < b.length; idx++)
      {
         // Markers are counted even in this first pass because a nested result from skip mode can
         // bring spans back into s.
         if(b[idx] == O_SkipOpen)
         {
            skipping++;
         }
         else if(b[idx] == O_SkipClose)
         {
            skipping--;
         }
         else if(skipping == 0 && b[idx] == '(')
         {
            // openP counts depth from the '(' at sidx; the ')' that brings it back to 0 closes the
            // group and the text between is solved as its own expression.
            int openP = 1;
            int sidx = idx;
            idx++;
            while(idx < b.length)
            {
               if(b[idx] == '(')
               {
                  if(openP == 0)
                  {
                     sidx = idx;
                  }
                  openP++;
               }
               else if(b[idx] == ')')
               {
                  openP--;
                  if(openP == 0)
                  {
                     String rss = s.substring(sidx+1, idx);
                     // In skip mode the nested result keeps its markers, because cleanup runs
                     // there only at depth 0; that lets the checks below see what was kept.
                     String ss = newSolveFor(rss, skip_dice, rs, rcnt+1);
                     byte[] bb = ss.getBytes();
                     // Sign pairs formed in the result, such as "+-", are merged before splicing.
                     int bblen = removeDuplicateSigns(bb);
                     StringBuilder sb = new StringBuilder();
                     if(bb.length != bblen)
		     {
                        ss = new String(bb, 0, bblen);
		     }
                     // instead of replacing substring in string, plant
                     // result into s
                     sb.append(s.substring(0, sidx));
		     // In skip mode the parentheses are kept, written as O_OpenParen and O_CloseParen so
		     // this scan does not meet them again, when the group came back unchanged, when the
		     // original parentheses touch a marker, or when a marker lies at or next to either end
		     // of the result. Otherwise only the value replaces the group.
		     if(skip_dice && (equalStrings(rss, ss, skip_dice) ||
			 checkPost(b, sidx, idx) || checkPost(ss.getBytes(), 0, ss.length()-1)))
		     {
                        sb.append(O_OpenParen);
		        sb.append(Util.checkSign(ss));
		        sb.append(O_CloseParen);
		     }
		     else
		     {
		        sb.append(Util.checkSign(ss));
		     }
                     sb.append(s.substring(idx+1));
                     s = sb.toString();
                     break;
                  }
                  else if(openP < 0)
                  {
                     throw new ParseException("unbalanced parenthesis");
                  }
               }
               idx++;
            } // end-while(idx < b.length)
            if(openP != 0)
            {
               throw new ParseException("unbalanced parenthesis");
            }
	    // s has changed, so the byte view is rebuilt and the scan restarts from 0; this repeats
	    // until no literal '(' remains outside a skip span.
	    b = s.getBytes();
	    idx = -1;
         } // end-else if(skipping == 0 && b[idx] == '(')
      } // end-for(int idx = 0; idx < b.length; idx++)
      if(skipping != 0)
      {
         throw new ParseException("unbalanced parenthesis");
      }
      //
      // process dice
      //
      if(!skip_dice)  // roll dice
      {
         for(int idx = 0; idx < b.length; idx++)
         {
            if(b[idx] == O_SkipOpen)
            {
               skipping++;
            }
            else if(b[idx] == O_SkipClose)
            {
               skipping--;
            }
            else if(skipping == 0 && b[idx] == 'd')
            {
               // Count and size come from the digits around the 'd', without signs; a missing
               // count means 1, so "d8" rolls one d8. Only a lower-case 'd' is matched.
               int sidx = getLHS(b, idx, false);
               int eidx = getRHS(b, idx, false);
               double lhs = 1;
               double rhs = 0;
               if(sidx == -1)
               {
                  sidx = idx;
		  if(idx + 1 < eidx)
                  {
                     rhs = Double.parseDouble(s.substring(idx+1, eidx));
		  }
               }
               else // sidx != -1
               {
                  if(idx + 1 < eidx)
                  {
                     lhs = Double.parseDouble(s.substring(sidx, idx));
                     rhs = Double.parseDouble(s.substring(idx+1, eidx));
                  }
                  else
		  {
                     rhs = Double.parseDouble(s.substring(idx+1, eidx));
		  }
	       }
               // The total is spliced in as a double, so "2d6+1" might become "7.0+1" before the
               // sum pass.
               dresult = newSolveDice(lhs, rhs, rs);
               // instead of replacing substring in string, plant result into s
               StringBuilder sb = new StringBuilder(s.substring(0, sidx));
               if(dresult >= 0)
               {
                  sb.append(dresult);
                  sb.append(s.substring(eidx));
               }
               else
               {
                  sb.append(O_Die);  // preserve dice expression
                  sb.append(s.substring(idx+1));
               }
               s = sb.toString();
               // The splice shifts every later index, so the byte view is rebuilt and the scan
               // restarts.
               b = s.getBytes();
               idx = -1;
            } // end-else if(skipping == 0 && b[idx] == 'd')
         } // end-for(int idx = 0; idx < b.length; idx++)
      }
      else  // skip over dice
      {
         for(int idx = 0; idx < b.length; idx++)
         {
            if(b[idx] == O_SkipOpen)
            {
               skipping++;
            }
            else if(b[idx] == O_SkipClose)
            {
               skipping--;
            }
            else if(skipping == 0 && b[idx] == 'd')
            {
               // In skip mode the 'd' becomes O_Die and the count, the die and its size are wrapped
               // in SkipOpen/SkipClose. "2+1d6+3" is returned as "2+1d6+3" because the '+' beside
               // the span is marked rather than evaluated. With no size after the 'd', only the 'd'
               // is replaced.
               int eidx = getRHS(b, idx, false);
               int sidx = getLHS(b, idx, false);
               if(sidx == -1)
               {
                  sidx = idx;
               }
               StringBuilder sb = new StringBuilder(s.substring(0, idx));
               sb.append(O_Die);
               sb.append(s.substring(idx+1));
               if(eidx != -1)  // mark skip spaces
               {
                  s = sb.toString();
                  sb.delete(0, sb.length());
                  sb.append(s.substring(0, sidx));
                  sb.append(O_SkipOpen);
                  sb.append(s.substring(sidx, eidx));
                  sb.append(O_SkipClose);
                  sb.append(s.substring(eidx));
               }
               s = sb.toString();
               b = s.getBytes();
	       hasDice = true;
               idx = -1;
            } // end-else if(skipping == 0 && b[idx] == 'd'
         } // end-for(int idx = 0; idx < b.length; idx++)
      }  // end-if(!skip_dice)
      if(skipping != 0)
      {
         throw new ParseException("unbalanced parenthesis");
      }
      //
      // process '*' and '/'
      //
      for(int idx = 0; idx < b.length; idx++)
      {
         if(b[idx] == O_SkipOpen)
         {
            skipping++;
         }
         else if(b[idx] == O_SkipClose)
         {
            skipping--;
         }
         else if(skipping == 0 && (b[idx] == '*' || b[idx] == '/'))
         {
            // In skip mode an operator touching a kept item becomes O_Mult or O_Divide, so it
            // survives as text and later scans pass over it.
            if(skip_dice && checkPost(b, idx, idx))
	    {
               if(b[idx] == '*')
	       {
                  b[idx] = O_Mult;
	       }
               else
	       {
                  b[idx] = O_Divide;
	       }
               s = new String(b);
            }
            else
	    {
               double lhs = 1;
               double rhs = 1;
               // Both operands may carry a sign here, so "-4*2" takes -4 and "3*-2" takes -2; a
               // missing operand counts as 1, so "4*" becomes "4.0". Each splice restarts the
               // scan, which folds left to right: "2*3*4" becomes "6.0*4" and then "24.0".
               int sidx = getLHS(b, idx, true);
               int eidx = getRHS(b, idx, true);
               // With no operand on either side the operator is marked instead of evaluated, so
               // the restarted scan does not find it again.
               if(sidx == -1 && eidx == -1)  // fubar'ed
	       {
                  if(b[idx] == '*')
	          {
                     b[idx] = O_Mult;
	          }
                  else
	          {
                     b[idx] = O_Divide;
	          }
                  s = new String(b);
	       }
               else  // legit stuff
	       {
                  if(sidx == -1)
                  {
                     sidx = idx;
                     if(idx + 1 < eidx)
                     {
                        rhs = KDouble.parseDouble(s.substring(idx+1, eidx));
                     }
                  }
                  else // sidx != -1
                  {
                     if(idx + 1 < eidx)
                     {
                        lhs = KDouble.parseDouble(s.substring(sidx, idx));
                        rhs = KDouble.parseDouble(s.substring(idx+1, eidx));
                     }
                     else
	             {
                        lhs = KDouble.parseDouble(s.substring(sidx, idx));
	             }
	          }
                  if(b[idx] == '*')
                  {
                     dresult = lhs * rhs;
                  }
                  else
                  {
                     dresult = lhs / rhs;
                  }
                  StringBuilder ts = new StringBuilder(s.substring(0, sidx));
                  ts.append(dresult);
                  if(eidx > -1)
                  {
                     ts.append(s.substring(eidx));
                  }
                  s = ts.toString();
                  b = s.getBytes();
                  idx = -1;
               } // end-else // legit stuff
            } // end-else
         } // end-else if(skipping == 0 && (b[idx] == '*' || b[idx] == '/'))
      } // end-for(int idx = 0; idx < b.length; idx++)
      if(skipping != 0)
      {
         throw new ParseException("unbalanced parenthesis");
      }
      //
      // process '+' and '-'  at idx == 0 are sign indicators
      //
      int blen;
      // Sign pairs are merged first, so "3--2" reaches the loop as "3+2".
      blen = removeDuplicateSigns(b);
      if(b.length != blen)
      {
         s = new String(b, 0, blen);
         b = s.getBytes();
      }
      for(int idx = 0; idx < b.length; idx++)
      {
         if(b[idx] == O_SkipOpen)
         {
            skipping++;
         }
         else if(b[idx] == O_SkipClose)
         {
            skipping--;
         }
         else if(skipping == 0 && (b[idx] == '+' || b[idx] == '-'))
         {
            // An operand of a '*' or '/' kept beside a dice term belongs to that product, so the
            // sign beside it is kept too: "2d6*2+1" stays as it is.
            int pl = getLHS(b, idx, false);
            int pr = getRHS(b, idx, false);
            // checkPost also keeps a sign that touches a span marker or placeholder parenthesis,
            // so in skip mode "1d6+3" leaves its '+' as O_Plus.
            if(skip_dice && (checkPost(b, idx, idx) || pl > 0 && (b[pl-1] == O_Mult || b[pl-1] == O_Divide) ||
                  pr != -1 && pr < b.length && (b[pr] == O_Mult || b[pr] == O_Divide)))
	    {
               if(b[idx] == '+')
	       {
                  b[idx] = O_Plus;
	       }
               else
	       {
                  b[idx] = O_Minus2;
	       }
               s = new String(b);
            }
            else
	    {
               double lhs = 0;
               double rhs = 0;
               // Signs are not taken into operands here, so a leading sign reads as an operator
               // with a missing left side of 0: "-5" gives 0 - 5 = -5, written as O_Minus then 5,
               // so the restarted scan does not see that '-' again.
               int sidx = getLHS(b, idx, false);
               int eidx = getRHS(b, idx, false);
               if(sidx == -1 && eidx == -1)  // fubar'ed
	       {
                  if(b[idx] == '+')
	          {
                     b[idx] = O_Plus;
	          }
                  else
	          {
                     b[idx] = O_Minus2;
	          }
                  s = new String(b);
	       }
               else  // legit stuff
	       {
                  if(sidx == -1)
                  {
                     sidx = idx;
                     if(idx + 1 < eidx)
                     {
                        rhs = Double.parseDouble(s.substring(idx+1, eidx));
                     }
                  }
                  else // sidx != -1
                  {
                     if(idx + 1 < eidx)
                     {
                        lhs = Double.parseDouble(s.substring(sidx, idx));
                        rhs = Double.parseDouble(s.substring(idx+1, eidx));
                     }
                     else
	             {
                        lhs = Double.parseDouble(s.substring(sidx, idx));
	             }
	          }
                  // watch for preceding sign characters, including a '-' kept beside a dice term
                  if(sidx > 0 && (b[sidx-1] == O_Minus || b[sidx-1] == O_Minus2))
                  {
                     // For "-5+3": the first pass turned it into O_Minus then "5+3"; at the '+'
                     // the left operand 5 has O_Minus before it, so sidx moves onto the marker,
                     // lhs becomes -5, and the sum -2 replaces both.
                     sidx--;
                     lhs = -lhs;
                  }
	          if(b[idx] == '+')
                  {
                     dresult = lhs + rhs;
                  }
                  else
                  {
                     dresult = lhs - rhs;
                  }
                  // A fractional sum is rounded by the same master or player rule as newExpression
                  // unless ignoreRoundingRules is on, so 1.5+1 under round-down becomes 2.0.
                  if(dresult != 0 && Math.IEEEremainder(dresult, Math.floor(dresult)) != 0)
                  {
                     if(isMaster())  // master
                     {
                        if(!ignoreRoundingRules)
                        {
                           if(Mapper.csp.alwaysRoundDown())
	                   {
                              dresult = Math.floor(dresult);
	                   }
                           else if(Mapper.csp.alwaysRoundUp())
	                   {
                              dresult = Math.ceil(dresult);
	                   }
                        }
                     }
                     else  // player
                     {
                        CSParser csp = ClientTop.getInstance().getCurrentCSP();
                        if(csp != null && !ignoreRoundingRules)
                        {
                           if(csp.alwaysRoundDown())
	                   {
                              dresult = Math.floor(dresult);
	                   }
                           else if(csp.alwaysRoundUp())
	                   {
                              dresult = Math.ceil(dresult);
	                   }
                        }
                     }
                     StringBuilder sb = new StringBuilder();
                     // A negative sum is written as O_Minus and its magnitude; a sum at the start
                     // of the depth-0 string gets an O_Plus prefix, so "2+3" ends as "+5"; in skip
                     // mode an O_Plus precedes the value; otherwise the plain value is written.
                     // Marker signs keep the restarted scan from treating a written sign as a new
                     // operator.
                     if(dresult < 0)
                     {
                        sb.append(s.substring(0, sidx));
                        sb.append(O_Minus);
                        sb.append(-dresult);
                        sb.append(s.substring(eidx));
                     }
	             else if(sidx == 0 && rcnt == 0)
                     {
                        sb.append(O_Plus);
                        sb.append(s.substring(0, sidx));
                        sb.append(dresult);
                        sb.append(s.substring(eidx));
                     }
                     else if(skip_dice)
	             {
                        sb.append(s.substring(0, sidx));
                        sb.append(O_Plus);
			if(dresult == 0 || Math.IEEEremainder(dresult, Math.floor(dresult)) == 0)  // ignore trailing 0
			{
                           sb.append((int) dresult);
			}
			else
			{
                           sb.append(dresult);
			}
                        sb.append(s.substring(eidx));
	             }
                     else
	             {
                        sb.append(s.substring(0, sidx));
                        sb.append(dresult);
                        sb.append(s.substring(eidx));
	             }
                     s = sb.toString();
                  }
                  else
                  {
                     // Whole sums are written through an int cast, so 2.0 plus 3.0 is spliced as
                     // 5, not 5.0.
                     StringBuilder sb = new StringBuilder();
                     if(dresult < 0)
                     {
                        sb.append(s.substring(0, sidx));
                        sb.append(O_Minus);
                        sb.append(-(int) dresult);
                        sb.append(s.substring(eidx));
                     }
	             else if(sidx == 0 && rcnt == 0)
                     {
                        sb.append(O_Plus);
                        sb.append(s.substring(0, sidx));
                        sb.append((int) dresult);
                        sb.append(s.substring(eidx));
                     }
                     else if(skip_dice)
	             {
                        sb.append(s.substring(0, sidx));
                        sb.append(O_Plus);
                        sb.append((int) dresult);
                        sb.append(s.substring(eidx));
	             }
                     else
	             {
                        sb.append(s.substring(0, sidx));
                        sb.append((int) dresult);
                        if(eidx > -1)
                        {
                           sb.append(s.substring(eidx));
                        }
	             }
                     s = sb.toString();
                  }
                  b = s.getBytes();
                  idx = -1;
               } // end-else // legit stuff
            } // end-else
         } // end-else if(skipping == 0 && (b[idx] == '+' || b[idx] == '-'))
      } // end-for(int idx = 0; idx < b.length; idx++)
      if(skipping != 0)
      {
         throw new ParseException("unbalanced parenthesis");
      }
      //
      // Remove skip chars
      //
      if(!skip_dice || rcnt == 0)
      {
         // b2 never outgrows b: each '+' inserted below takes the place of the O_SkipClose dropped
         // with it.
         byte[] b2 = new byte[b.length];
         int cc = 0;
         blen = b.length;
	 for(int idx = 0; idx < b.length; idx++)
	 {  // remove skip chars, but plant +sign where wrapped raw string
	    if(b[idx] == O_SkipOpen)
	    {
               continue;
	    }
	    else if(b[idx] == O_SkipClose)
	    {
               // A digit directly after a skip span gets a '+' first, so a kept "1d6" followed by
               // "3" reads "1d6+3" instead of running together.
               if(idx < blen-1 && b[idx+1] != '-' && b[idx+1] != O_Minus && b[idx+1] != O_Plus && b[idx+1] != O_Minus2 &&
                     Character.isDigit(b[idx+1]))
	       {
                  b2[cc++] = '+';
	       }
               continue;
	    }
	    else if(b[idx] == O_OpenParen)
	    {
               b2[cc++] = '(';
	    }
	    else if(b[idx] == O_CloseParen)
	    {
               b2[cc++] = ')';
	    }
	    else if(b[idx] == O_Die)
	    {
               b2[cc++] = 'd';
	    }
	    else if(b[idx] == O_Minus)
	    {
               b2[cc++] = '-';
	    }
	    else if(b[idx] == O_Mult)
	    {
               b2[cc++] = '*';
	    }
	    else if(b[idx] == O_Divide)
	    {
               b2[cc++] = '/';
	    }
	    else if(b[idx] == O_Plus)
	    {
               b2[cc++] = '+';
	    }
	    else if(b[idx] == O_Minus2)
	    {
               b2[cc++] = '-';
	    }
	    else
	    {
               b2[cc++] = b[idx];
	    }
	 }
         s = new String(b2, 0, cc);
         b = s.getBytes();
         // Converting markers back can put two signs side by side, as O_Plus before another
         // O_Plus, so pairs are merged once more: "1d6++5" becomes "1d6+5".
         blen = removeDuplicateSigns(b);
         if(b.length != blen)
         {
            s = new String(b, 0, blen);
         }
      }
      return s;
   }
   //
   // handle a straight string expression without dice rolling
   //
   private String basicSolveFor(String s) throws Exception, NumberFormatException
   {
      // Debug-mode reducer that leaves dice as text. It tokenizes s into Double numbers, Character
      // operators and String pieces (dice terms and other text), then rebuilds the string, solving
      // each run of numbers and operators between String pieces with solveFor. For "2d6+3*2" the
      // tokens are "2d6", '+', 3.0, '*', 2.0, and the output is "2d6+6".
      byte[] b = s.getBytes();
      int nRun = -1;
      ArrayList list = new ArrayList();
      int tidx;
      int idx;
      int openP = 0;
      int pi = 0;
      for(idx = 0; idx < b.length; idx++)
      {
         // Only the outermost group is tracked: pi marks its '(' and the text up to the matching
         // ')' is reduced recursively and must parse as a plain number, so a group holding dice
         // throws NumberFormatException, while "(2+3)" yields "+5" and then 5.0.
         if(b[idx] == '(')
         {
            if(openP == 0)
            {
               pi = idx;
            }
            openP++;
            continue;
         }
         if(b[idx] == ')')
         {
            openP--;
            if(openP == 0)
            {
               double td = Double.parseDouble(basicSolveFor(new String(b, pi+1, idx-pi-1)));
               list.add(Double.valueOf(td));
            }
            continue;
         }
         if(openP != 0)
         {
            continue;
         }
         // A digit or dot either starts a plain number run at nRun or, when its digits run
         // straight into 'd', becomes a dice String such as "2d6" that is kept as text.
         if(b[idx] == '.' || b[idx] >= '0' && b[idx] <= '9')
         {
            if(nRun == -1)
            {
               tidx = idx + 1;
               while(tidx < b.length && (b[tidx] == '.' || b[tidx] >= '0' && b[tidx] <= '9'))
               {
                  tidx++;
               }
               if(tidx < b.length && b[tidx] == 'd')  // number followed by dice
               {
                  tidx++;
                  if(b[tidx] == '(')
                  {
                     int topen = 0;
                     int tpi = tidx + 1;
                     while(tidx < b.length)
                     {
                        if(b[tidx] == '(')
                        {
                           topen++;
                           tidx++;
                           continue;
                        }
                        if(b[tidx] == ')')
                        {
                           topen--;
                           if(topen == 0)
                           {
                              String rs = basicSolveFor(new String(b, tpi, tidx-1-tpi));
                              list.add(rs);
                              break;
                           }
                        }
                        tidx++;
                     }
                     if(topen != 0)
                     {
                        throw new ParseException("mismatched parenthesis");
                     }
                  }
                  else
                  {
                     while(tidx < b.length && (b[tidx] == '.' || b[tidx] >= '0' && b[tidx] <= '9'))
                     {
                        tidx++;
                     }
                  }
                  list.add(new String(b, idx, tidx-idx));
                  idx = tidx - 1;
               }
               else
               {
                  nRun = idx;
               }
            }
            continue;
         }
         // The first byte after a number run ends it: the run is stored as a Double and idx steps
         // back so that byte is handled on the next turn.
         if(nRun != -1)
         {
            double td = Double.parseDouble(new String(b, nRun, idx-nRun));
            list.add(Double.valueOf(td));
            nRun = -1;
            idx--;
            continue;
         }
         else if(b[idx] == 'd')
         {
            // A 'd' without digits before it takes its count from a preceding Double, typically a
            // solved group, so "(1+1)d6" becomes "2d6"; if the last token is not a Double, or
            // there is none, the count is 1 and nothing is removed.
            boolean leave_it = false;
            double td;
            try
            {
               td = ((Double) list.get(list.size()-1)).doubleValue();
            }
            catch(ClassCastException ex1)
            {
               td = 1;
               leave_it = true;
            }
            catch(IndexOutOfBoundsException ex1)
            {
               td = 1;
               leave_it = true;
            }
            tidx = idx + 1;
            if(b[tidx] == '(')
            {
               int topen = 0;
               while(tidx < b.length)
               {
                  if(b[tidx] == '(')
                  {
                     topen++;
                     tidx++;
                     continue;
                  }
                  if(b[tidx] == ')')
                  {
                     topen--;
                     if(topen == 0)
                     {
                        String rs = basicSolveFor(new String(b, idx+2, tidx-(idx+2)));
                        list.add(rs);
                        break;
                     }
                  }
                  tidx++;
               }
               if(topen != 0)
               {
                  throw new ParseException("mismatched parenthesis");
               }
            }
            else
            {
               while(tidx < b.length)
               {
                  if(b[tidx] == '.' || b[tidx] >= '0' && b[tidx] <= '9')
                  {
                     tidx++;
                     continue;
                  }
                  break;
               }
            }
            if(leave_it == false)
            {
               list.remove(list.size()-1);
            }
            if(tidx > idx + 1)
            {
               // The count is truncated to a whole number and joined with the raw size text, so a
               // count of 2.0 and size 6 give "2d6"; with no size the token is just "d".
               list.add(Integer.toString((int) td) + "d" + new String(b, idx+1, tidx-(idx+1)));
            }
            else
            {
               list.add("d");
            }
            idx = tidx - 1;
         }
         else if(b[idx] == '*' || b[idx] == '/')
         {
            list.add(Character.valueOf((char) b[idx]));
         }
         else if(b[idx] == '-')
         {
            tidx = idx + 1;
            if(tidx < b.length && b[tidx] != '-')
            {
               while(tidx < b.length)
               {
                  if(b[tidx] >= '0' && b[tidx] <= '9')
                  {
                     tidx++;
                     continue;
                  }
                  break;
               }
               if(tidx < b.length && (b[tidx] == '(' || b[tidx] == 'd' || b[tidx] == ')'
                     || b[tidx] == '+'))
               {
                  list.add(Character.valueOf((char) b[idx]));
               }
               else
               {
                  nRun = idx;
               }
               continue;
            }
	    else
            {
               list.add(Character.valueOf((char) b[idx]));
            }
         }
         else if(b[idx] == '+')
         {
            tidx = idx + 1;
            if(tidx < b.length && b[tidx] != '+')
            {
               while(tidx < b.length)
               {
                  if(b[tidx] >= '0' && b[tidx] <= '9')
                  {
                     tidx++;
                     continue;
                  }
                  break;
               }
               if(tidx < b.length && (b[tidx] == '(' || b[tidx] == 'd' || b[tidx] == ')'))
               {
                  list.add(Character.valueOf((char) b[idx]));
               }
               else if(tidx == idx + 1)
               {
                  nRun = -1;
               }
               else
               {
                  list.add(Character.valueOf((char) b[idx]));
               }
            }
            else
            {
               if(list.size() > 0 && list.get(list.size()-1) instanceof Double)
               {
                  list.add(Character.valueOf((char) b[idx]));
               }
            }
         }
         else if(list.size() > 0 && list.get(list.size()-1) instanceof String)
         {
            String ss = (String) list.remove(list.size()-1);
            list.add(ss + (char) b[idx]);
         }
         else
         {
            list.add(new String(b, idx, 1));
         }
      } // end-for(idx = 0; idx < b.length; idx++)
      if(openP != 0)
      {
	 throw new ParseException("mismatched parenthesis");
      }
      // A number run that reaches the end of s is flushed here; after a String token a '+'
      // Character is placed first when the number is non-negative, so text followed by a trailing
      // number is joined with a plus.
      if(nRun != -1)
      {
         double td = Double.parseDouble(new String(b, nRun, idx-nRun));
         if(list.size() > 0)
         {
            Object o = list.get(list.size()-1);
            if(o instanceof String)
            {
               if(!o.equals("+") && !o.equals("-") && td >= 0)
	       {
                  list.add(Character.valueOf('+'));
	       }
            }
         }
         list.add(Double.valueOf(td));
      }
      // Doubles and Characters accumulate in expr; each String token first flushes expr, solving
      // it with solveFor when it is longer than one character or copying it otherwise, then
      // appends its own text. A solved value above -1 is written with a leading '+' (zero as
      // "+0"), and a lower one with its own '-'.
      Iterator it = list.iterator();
      StringBuilder rs = new StringBuilder();
      StringBuilder expr = null;
      while(it.hasNext())
      {
         Object o = it.next();
         if(o instanceof Double)
         {
            if(expr == null)
	    {
               expr = new StringBuilder();
	    }
            expr.append(o.toString());
         }
	 else if(o instanceof Character)
         {
            if(expr == null)
	    {
               expr = new StringBuilder();
	    }
            expr.append(o.toString());
         }
         else if(o instanceof String)
         {
	    // evaluate multiplies and divides; add next item with sign
	    if(expr != null && expr.length() > 1)
            {
               double r = solveFor(expr.toString(), new StringBuilder());
               if(r > -1)
	       {
                  if(r != 0)
                  {
                     if(r == 0 || Math.IEEEremainder(r, Math.floor(r)) != 0)
                     {
                        rs.append("+");
                        rs.append(r);
                     }
                     else
                     {
                        if(isMaster())  // master
                        {
                           if(!ignoreRoundingRules)
                           {
                              if(Mapper.csp.alwaysRoundDown())
         	              {
                                 r = Math.floor(r);
         	              }
                              else if(Mapper.csp.alwaysRoundUp())
         	              {
                                 r = Math.ceil(r);
         	              }
                           }
                        }
                        else  // player
                        {
                           CSParser csp = ClientTop.getInstance().getCurrentCSP();
                           if(csp != null && !ignoreRoundingRules)
                           {
                              if(csp.alwaysRoundDown())
         	              {
                                 r = Math.floor(r);
         	              }
                              else if(csp.alwaysRoundUp())
         	              {
                                 r = Math.ceil(r);
         	              }
                           }
                        }
                        rs.append("+");
                        rs.append((int) r);
                     }
                  }
                  else
	          {
                     rs.append("+0");
                  }
               }
               else
               {
                  if(r == 0 || Math.IEEEremainder(r, Math.floor(r)) != 0)
                  {
                     rs.append(r);
                  }
                  else
                  {
                     if(isMaster())  // master
                     {
                        if(!ignoreRoundingRules)
                        {
                           if(Mapper.csp.alwaysRoundDown())
         	           {
                              r = Math.floor(r);
         	           }
                           else if(Mapper.csp.alwaysRoundUp())
         	           {
                              r = Math.ceil(r);
         	           }
                        }
                     }
                     else  // player
                     {
                        CSParser csp = ClientTop.getInstance().getCurrentCSP();
                        if(csp != null && !ignoreRoundingRules)
                        {
                           if(csp.alwaysRoundDown())
         	           {
                              r = Math.floor(r);
         	           }
                           else if(csp.alwaysRoundUp())
         	           {
                              r = Math.ceil(r);
         	           }
                        }
                     }
                     rs.append((int) r);
                  }
               }
            }
            else if(expr != null)
            {
               rs.append(expr);
            }
	    expr = null;
            rs.append(o.toString());
         }
      }
      // The run left after the last String token is flushed the same way, which is how "2d6+3*2"
      // ends with "+6".
      if(expr != null && expr.length() > 1)
      {
         double r = solveFor(expr.toString(), new StringBuilder());
         if(r > -1)
	 {
            if(r != 0)
            {
               if(r == 0 || Math.IEEEremainder(r, Math.floor(r)) != 0)
               {
                  rs.append("+");
                  rs.append(r);
               }
               else
               {
                  if(isMaster())  // master
                  {
                     if(!ignoreRoundingRules)
                     {
                        if(Mapper.csp.alwaysRoundDown())
         	        {
                           r = Math.floor(r);
         	        }
                        else if(Mapper.csp.alwaysRoundUp())
         	        {
                           r = Math.ceil(r);
         	        }
                     }
                  }
                  else  // player
                  {
                     CSParser csp = ClientTop.getInstance().getCurrentCSP();
                     if(csp != null && !ignoreRoundingRules)
                     {
                        if(csp.alwaysRoundDown())
         	        {
                           r = Math.floor(r);
         	        }
                        else if(csp.alwaysRoundUp())
         	        {
                           r = Math.ceil(r);
         	        }
                     }
                  }
                  rs.append("+");
                  rs.append((int) r);
               }
            }
            else
	    {
               rs.append("+0");
            }
         }
         else
         {
            if(r == 0 || Math.IEEEremainder(r, Math.floor(r)) != 0)
            {
               rs.append(r);
            }
            else
            {
               if(isMaster())  // master
               {
                  if(!ignoreRoundingRules)
                  {
                     if(Mapper.csp.alwaysRoundDown())
         	     {
                        r = Math.floor(r);
         	     }
                     else if(Mapper.csp.alwaysRoundUp())
         	     {
                        r = Math.ceil(r);
         	     }
                  }
               }
               else  // player
               {
                  CSParser csp = ClientTop.getInstance().getCurrentCSP();
                  if(csp != null && !ignoreRoundingRules)
                  {
                     if(csp.alwaysRoundDown())
         	     {
                        r = Math.floor(r);
         	     }
                     else if(csp.alwaysRoundUp())
         	     {
                        r = Math.ceil(r);
         	     }
                  }
               }
               rs.append((int) r);
            }
         }
      }
      return rs.toString();
   }
   /**
    * Rolls an "NdM" term split at its first 'd': N is truncated to whole dice and M to whole
    * sides, each face is drawn by nextInt(M + 1) with a draw of 0 redrawn, and the sum is
    * returned. The faces go to rs, wrapped as "(2+5)" when N is above 1 and bare for a single die.
    */
   private double solveDice(String s, StringBuilder rs) throws Exception
   {
      double dresult = 0;
      StringBuilder frstr = new StringBuilder();
      int idx = s.indexOf('d');
      double left = Double.parseDouble(s.substring(0, idx));
      double right = Double.parseDouble(s.substring(idx+1));
      int j = 0;
      if(left > 1)
      {
         frstr.append("(");
      }
      while(j < (int) left)
      {
         int r = Mapper.randomNumber.nextInt((int) right + 1);
         if(r == 0)
	 {
            continue;
	 }
         dresult += r;
         frstr.append(r);
         if(j < (int) left - 1)
         {
            frstr.append("+");
         }
         j++;
      }
      if(left > 1)
      {
         frstr.append(")");
      }
      rs.append(frstr);
      return dresult;
   }
   /**
    * Debug-mode evaluator that rolls dice as it reads. It tokenizes s into Double values and
    * String operators, rolling each dice term at once through solveDice, then folds '*' and '/'
    * left to right in a first pass and sums with '+' and '-' in a second. Signed numbers become
    * negative Doubles and adjacent Doubles are simply added, so "5-3" is 5.0 and -3.0, giving 2.
    * rs receives a readable trace of numbers, operators and rolls.
    */
   private double solveFor(String s, StringBuilder rs) throws Exception, NumberFormatException
   {
      byte[] b = s.getBytes();
      int nRun = -1;
      ArrayList list = new ArrayList();
      int idx;
      int tidx;
      int openP = 0;
      int pi = 0;
      for(idx = 0; idx < b.length; idx++)
      {
         // Only the outermost group is tracked; at its matching ')' the inner text is solved
         // recursively into one Double.
         if(b[idx] == '(')
         {
            if(openP == 0)
            {
               pi = idx;
            }
            openP++;
            rs.append("(");
            continue;
         }
         if(b[idx] == ')')
         {
            openP--;
            if(openP == 0)
            {
               double dresult = solveFor(new String(b, pi+1, idx-pi-1), rs);
               list.add(Double.valueOf(dresult));
            }
            rs.append(")");
            if(rs.toString().endsWith("()"))
	    {
               rs = new StringBuilder(rs.substring(0, rs.length()-2));
	    }
            continue;
         }
         if(openP != 0)
         {
            continue;
         }
         if(b[idx] == '.' || b[idx] >= '0' && b[idx] <= '9')
         {
            if(nRun == -1)
            {
               tidx = idx + 1;
               while(tidx < b.length && (b[tidx] == '.' || b[tidx] >= '0' && b[tidx] <= '9'))
               {
                  tidx++;
               }
               // A number running into 'd' is rolled at once through solveDice; its size is either
               // a run of digits or a parenthesised expression solved first.
               if(tidx < b.length && b[tidx] == 'd')  // number followed by dice
               {
                  int tda = tidx;
                  tidx++;
                  double dresult = 0;
                  if(b[tidx] == '(')
                  {
                     int topen = 0;
                     int tpi = tidx + 1;
                     while(tidx < b.length)
                     {
                        if(b[tidx] == '(')
                        {
                           topen++;
                           tidx++;
                           continue;
                        }
                        if(b[tidx] == ')')
                        {
                           topen--;
                           if(topen == 0)
                           {
                              dresult = solveFor(new String(b, tpi, tidx-1-tpi), rs);
                              break;
                           }
                        }
                        tidx++;
                     }
                     if(topen != 0)
                     {
                        throw new ParseException("mismatched parenthesis");
                     }
                  }
                  else
                  {
                     while(tidx < b.length && (b[tidx] == '.' || b[tidx] >= '0' && b[tidx] <= '9'))
                     {
                        tidx++;
                     }
                  }
                  double td;
                  if(dresult == 0)
                  {
                     td = solveDice(new String(b, idx, tidx-idx), rs);
                  }
                  else
                  {
                     td = solveDice(new String(b, idx, tda-idx) + Double.toString(dresult), rs);
                  }
                  list.add(Double.valueOf(td));
                  idx = tidx - 1;
               }
               else
               {
                  nRun = idx;
               }
            }
            continue;
         }
         // Ending a number run records it as a Double and logs its whole part; idx steps back so
         // the byte that ended the run is read again.
         if(nRun != -1)
         {
            double td = Double.parseDouble(new String(b, nRun, idx-nRun));
            list.add(Double.valueOf(td));
            rs.append((int) td);
            nRun = -1;
            idx--;
            continue;
         }
         else if(b[idx] == 'd')
         {
            // A 'd' without digits before it uses the last Double, such as a solved group, as its
            // count and replaces that Double with the roll; when the last token is an operator or
            // the list is empty the count is 1.
            boolean no_remove = false;
            double td;
            try
            {
               td = ((Double) list.get(list.size()-1)).doubleValue();
            }
            catch(ClassCastException ex1)
            {
               td = 1;
               no_remove = true;
            }
            catch(IndexOutOfBoundsException ex1)
            {
               td = 1;
               no_remove = true;
            }
            tidx = idx + 1;
            double dresult = 0;
            if(b[tidx] == '(')
            {
               int topen = 0;
               while(tidx < b.length)
               {
                  if(b[tidx] == '(')
                  {
                     topen++;
                     tidx++;
                     continue;
                  }
                  if(b[tidx] == ')')
                  {
                     topen--;
                     if(topen == 0)
                     {
                        dresult = solveFor(new String(b, idx+2, tidx-(idx+2)), rs);
                        break;
                     }
                  }
                  tidx++;
               }
               if(topen != 0)
               {
                  throw new ParseException("mismatched parenthesis");
               }
            }
            else
            {
               while(tidx < b.length)
               {
                  if(b[tidx] == '.' || b[tidx] >= '0' && b[tidx] <= '9')
                  {
                     tidx++;
                     continue;
                  }
                  break;
               }
            }
            if(dresult == 0)
            {
               td = solveDice(Integer.toString((int) td) + "d" + new String(b, idx+1, tidx-(idx+1)), rs);
            }
            else
            {
               td = solveDice(Integer.toString((int) td) + "d" + Double.toString(dresult), rs);
            }
            if(no_remove == false)
            {
               list.remove(list.size()-1);
            }
            list.add(Double.valueOf(td));
            idx = tidx - 1;
         }
         else if(b[idx] == '*' || b[idx] == '/')
         {
            String nst = new String(b, idx, 1);
            list.add(nst);
            rs.append(nst);
         }
         else if(b[idx] == '-')
         {
            // Same rule as in basicSolveFor, so "3+-4" drops the '+' below, reads -4 as a signed
            // run and sums 3.0 and -4.0 to -1.
            tidx = idx + 1;
            if(tidx < b.length && b[tidx] != '-')
            {
               while(tidx < b.length)
               {
                  if(b[tidx] >= '0' && b[tidx] <= '9')
                  {
                     tidx++;
                     continue;
                  }
                  break;
               }
               if(tidx < b.length && (b[tidx] == '(' || b[tidx] == 'd' || b[tidx] == ')'
                     || b[tidx] == '+'))
               {
                  String nst = new String(b, idx, 1);
                  list.add(nst);
                  rs.append(nst);
               }
               else
               {
                  nRun = idx;
               }
               continue;
            }
            else
            {
               String nst = new String(b, idx, 1);
               list.add(nst);
               rs.append(nst);
            }
         }
         else if(b[idx] == '+')
         {
            // A '+' directly before a byte that is not a digit, '(', 'd' or ')' is dropped, which
            // lets "+-4" read as -4; any other '+' is kept only after a Double, so a leading '+'
            // is ignored.
            tidx = idx + 1;
            if(tidx < b.length && b[tidx] != '+')
            {
               while(tidx < b.length)
               {
                  if(b[tidx] >= '0' && b[tidx] <= '9')
                  {
                     tidx++;
                     continue;
                  }
                  break;
               }
               if(tidx < b.length && b[tidx] != '(' && b[tidx] != 'd' && b[tidx] != ')' && tidx == idx + 1)
               {
                  nRun = -1;
               }
	       else if(list.size() > 0 && list.get(list.size()-1) instanceof Double)
               {
                  String nst = new String(b, idx, 1);
                  list.add(nst);
                  rs.append(nst);
               }
            }
            else
            {
               if(list.size() > 0 && list.get(list.size()-1) instanceof Double)
               {
                  String nst = new String(b, idx, 1);
                  list.add(nst);
                  rs.append(nst);
               }
            }
         }
         else
         {
            // Every other byte, including an upper-case 'D', makes the text invalid, and the rest
            // of the text goes into the message.
            throw new ParseException("unexpected character: " +
               new String(b, idx, b.length-idx));
         }
      } // end-for(idx = 0; idx < b.length; idx++)
      if(openP != 0)
      {
	 throw new ParseException("mismatched parenthesis");
      }
      if(nRun != -1)
      {
         double td = Double.parseDouble(new String(b, nRun, idx-nRun));
         list.add(Double.valueOf(td));
         rs.append((int) td);
      }
      double dresult = 0;
      double left;
      double right;
      Object o;
      String str;
      idx = 0;
      // Pass 1 folds '*' and '/' into the Double before them: [2.0, "*", 3.0, "+", 4.0] becomes
      // [6.0, "+", 4.0], and idx stays put, so "2*3*4" folds twice at the same place. A leading
      // '*' or '/' is replaced by its right operand, and '+' and '-' are stepped over. An operator
      // with no Double before it, or with nothing or a non-Double after it, throws.
      while(idx < list.size())
      {
         o = list.get(idx);
         if(o instanceof Double)
         {
            idx++;
            continue;
         }
         if((idx == 0 || list.get(idx-1) instanceof Double) && idx+1 < list.size())
         {
            if(idx == 0)
            {
               left = 0;
            }
            else
            {
               left = ((Double) list.get(idx-1)).doubleValue();
            }
            Object oo = list.get(idx+1);
            if(oo instanceof Double)
            {
               right = ((Double) oo).doubleValue();
            }
            else
	    {
               throw new ParseException("unexpected character: " + oo);
            }
            str = (String) o;
            dresult = 0;
            if(str.equals("*"))
            {
               if(idx == 0)
               {
                  dresult = right;
               }
               else
               {
                  dresult = left * right;
               }
            }
            else if(str.equals("/"))
            {
               if(idx == 0)
               {
                  dresult = right;
               }
               else
               {
                  dresult = left / right;
               }
            }
            else if(str.equals("+") || str.equals("-"))
            {
               idx++;
               continue;
            }
            list.remove(idx + 1);
            list.remove(idx);
            if(idx > 0)
            {
               list.remove(idx - 1);
               list.add(idx - 1, Double.valueOf(dresult));
            }
            else
            {
               list.add(0, Double.valueOf(dresult));
            }
         }
         else
         {
            throw new ParseException("unexpected type: " + o);
         }
      }
      //
      // Pass 2
      //
      dresult = 0;
      // Pass 2 adds each Double and applies each '+' or '-' to the Double after it, so [6.0, "+",
      // 4.0] gives 10.
      idx = 0;
      while(idx < list.size())
      {
         o = list.get(idx);
         if(o instanceof Double)
         {
            double td = ((Double) o).doubleValue();
            dresult += td;
            idx++;
            continue;
         }
         right = ((Double) list.get(idx+1)).doubleValue();
         str = (String) o;
         if(str.equals("+"))
         {
            dresult += right;
         }
         else if(str.equals("-"))
         {
            dresult -= right;
         }
         idx += 2;
      } // end-while(idx < list.size())
      list.clear();
      return dresult;
   }
}
