package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  Window holding one icon's character sheet while sheets are not docked.
 */
public class CharSheetDialog extends MyDialog
{
   private BaseIcon bi;

   protected void finalize() throws Throwable
   {
      bi = null;
      super.finalize();
   }

   /**
    *  The sheet's component must already be built (CharSheet.initUI). The dialog is non-modal,
    *  titled with the icon's name and shown from this constructor; its saved position is kept per
    *  title by MyDialog.
    */
   public CharSheetDialog(BaseIcon bi)
   {
      super(Mapper.getFrame(), bi.currentName(), false);
      this.bi = bi;
      setLayout(new BorderLayout());
      add(bi.getCScomp(), BorderLayout.CENTER);
      // Closing the window closes the sheet the way its Close button does; the icon then hides
      // and disposes this dialog.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent evt)
         {
            CharSheetDialog.this.bi.removeCharSheet();
         }
      });
      pack();
      setLocationRelativeTo(Mapper.getFrame());
      setVisible(true);
   }
}
