/*
 * Keeps one countdown holder per selected icon, keyed by icon id. setEnabled subscribes this
 * listener to five Mapper property events. propertyChange then creates a holder when an icon is
 * selected, drops it on deselection or drag start, and restarts every remaining holder's timer on
 * each event for a selected icon. handlePopupMenu drops the holders of listed icons. When a
 * holder's one-shot Swing timer fires, the icon is deselected only if its qdd is not visible, the
 * mouse is not in the IQS and it is not targeting. Otherwise the holder waits another full Delay.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Timer;

/*
   Auto-deselect icon holder class: deselects selected icons after a delay
   unless the user has dialogs visible with that icon, the mouse is in the
   IQS or the icon is targeting.
*/
public class AutoDeselectIcon implements PropertyChangeListener
{
   private static final int Delay = 20000; // 20 seconds
   
   protected void finalize() throws Throwable 
   {
      iconTable = null;
      super.finalize();
   }

   /**
    * Holds at most one holder per icon id, so a repeated selection event for an icon reuses its
    * existing holder and timer.
    */
   private HashMap<Long, IconHolder> iconTable = new HashMap<Long, IconHolder>();

   private boolean enabled;
   
   public void setEnabled(boolean b)
   {
      // The early return keeps the same five registrations from being added or removed a second
      // time.
      if (b == enabled)
         return;
      
      enabled = b;
      if (enabled)
      {
         Mapper.getInstance().addPropertyChangeListener("IconSelected", this);
         Mapper.getInstance().addPropertyChangeListener("IconDragStart", this);
         Mapper.getInstance().addPropertyChangeListener("IconDragEnd", this);
         Mapper.getInstance().addPropertyChangeListener("DiceDialogPanel", this);
         Mapper.getInstance().addPropertyChangeListener("IconTarget", this);
      }
      else
      {
         Mapper.getInstance().removePropertyChangeListener("IconSelected", this);
         Mapper.getInstance().removePropertyChangeListener("IconDragStart", this);
         Mapper.getInstance().removePropertyChangeListener("IconDragEnd", this);
         Mapper.getInstance().removePropertyChangeListener("DiceDialogPanel", this);
         Mapper.getInstance().removePropertyChangeListener("IconTarget", this);
      }
   }
   
   public void propertyChange(PropertyChangeEvent evt) 
   {
      BaseIcon bi = null;

      // The icon comes from the event source when a BaseIcon fires the event, and otherwise from
      // the new value. That value must then be a BaseIcon or null, or the cast fails.
      if (evt.getSource() instanceof BaseIcon)
         bi = (BaseIcon)evt.getSource();
      else
         bi = (BaseIcon)evt.getNewValue();
      
      if (bi == null)
         return;
            
      IconHolder ih = iconTable.get(bi.getId());
      // For a selected icon, a drag start cancels its timer and drops its holder, and any other
      // event creates a holder if none exists yet.
      if (bi.isSelected())
      {
         if ("IconDragStart".equals(evt.getPropertyName()))
         {
            if (ih != null)
            {
               ih.stop();
               iconTable.remove(bi.getId());
            }
         }
         else
         {
            if (ih == null)
            {
               ih = new IconHolder(bi);
               iconTable.put(bi.getId(), ih);
            }
         }
         // Restarting every holder means touching one selected icon postpones the deselection of
         // all selected icons together.
         for (IconHolder tih : iconTable.values())
            tih.restart();
      }
      else
      {
         // A deselected icon's holder is stopped and removed, and an icon without a holder is
         // ignored.
         if (ih != null)
         {
            ih.stop();
            iconTable.remove(bi.getId());
         }
      }
   }
   
   public void handlePopupMenu(ArrayList<BaseIcon> list) 
   {
      // stop the auto-deselect timers of the listed icons and drop them from the holder table
      for (BaseIcon bi : list)
      {   
         IconHolder ih = iconTable.get(bi.getId());
         if (ih != null)
         {
            ih.stop();
            iconTable.remove(bi.getId());
         }
      }
   }

   /**
    * Owns one icon's timer. The timer stays null for immutable icons, so restart and stop do
    * nothing for them and they are never auto-deselected.
    */
   private class IconHolder 
   {
      private BaseIcon bi;
      private Timer timer;

      protected void finalize() throws Throwable 
      {
         bi = null;
         stop();
         super.finalize();
      }
      
      public IconHolder(BaseIcon tbi) 
      {
         bi = tbi;
         if (bi.isMutable())
         {
            timer = new Timer(Delay,
               new ActionListener() 
               {
                  public void actionPerformed(ActionEvent ae) 
                  {
                     // stop() nulls the timer, so a tick arriving after stop does nothing.
                     if (timer != null)
                     {
                        if (!bi.qddVisible() && !Mapper.getInstance().isMouseInIQS() && !bi.isTargeting())
                        {
                           // The timer is stopped and nulled before deselecting, so no further
                           // tick runs for this holder.
                           stop();
                           bi.setSelected(false);
                        }
                        else
                        {
                           // While any of the three conditions holds, the check repeats once per
                           // Delay.
                           timer.restart();
                        }
                     }
                  }
               } 
            );

            // The timer fires once per start or restart, not every Delay.
            timer.setRepeats(false);
            timer.start();
         }
      }

      public void restart()
      {
         if ( timer != null)
            timer.restart();
      }
      
      public void stop()
      {
         if (timer != null)
         {
            timer.stop();
            // Nulling the timer lets stop be called repeatedly, and any later restart does
            // nothing.
            timer = null;
         }
      }
   }
}
