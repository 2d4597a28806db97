package com.raltaRen.Werks.def;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.dialogs.CharSheetDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.tree.TreePath;
import org.junit.Test;

public class CharSheetTest {

  // The Master makes a character, its sheet opens in its own window with the definition's values,
  // and a hit-point value changed there is held by the icon and sets its condition.
  @Test
  public void masterMakesCharacterAndChangesItsSheet() throws Exception {
    TopLevel top = ProgramRun.master();
    CharacterIcon ci = ProgramRun.onEdt(() -> {
      // Evaluation mode refuses the tree's "New Character..." before its dialog opens.
      BaseIcon chars = top.getRootForType(150);
      int before = chars.getChildCount();
      top.newCharAction();
      assertEquals(before, chars.getChildCount());

      // What newCharAction does once its edit dialog is confirmed, on the selected Characters
      // node, with sheets not docked.
      top.cTree.setSelectionPath(new TreePath(chars.getPath()));
      Mapper.config.setCharSheetsDocked(false);
      CharacterIcon c = new CharacterIcon();
      c.imageList.add(portrait());
      c.currentImage = 0;
      c.setDisplayCharSheet(true);
      Mapper.iconOverlay.addIcon(c);
      top.addIcon(null, c);
      assertEquals(before + 1, chars.getChildCount());
      return c;
    });
    // addIcon opens the sheet later on the event thread.
    ProgramRun.onEdt(() -> {
      CharSheetDialog dialog = null;
      for (Window w : Window.getWindows())
        if (w instanceof CharSheetDialog && w.isShowing()) dialog = (CharSheetDialog) w;
      assertNotNull("the sheet's window did not open", dialog);
      JTextField hp = (JTextField) ui(ci, "hp");
      assertTrue(isInside(hp, dialog));
      assertEquals("10", hp.getText());
      assertEquals("Healthy", ci.getCondition());

      // Edit, type, Commit: the icon holds the new value.
      JToggleButton edit = find(dialog, JToggleButton.class, "Edit");
      edit.doClick();
      assertTrue(hp.isEditable());
      hp.setText("3");
      edit.doClick();
      assertFalse(ci.editingCharSheet());
      assertEquals("3", Mapper.csp.getValue(ci.charSheetData(), Mapper.csp.findField("hp")));
      assertEquals("Wounded", ci.getCondition());

      // A value set on the icon (as hit-point changes and scripts do) reaches the sheet too.
      ci.setCharSheetValue(Mapper.csp.findField("hp"), "0");
      assertEquals("0", hp.getText());
      assertEquals("Down", ci.getCondition());
      return null;
    });
  }

  // An editable table of the definition keeps its table id when the Master sends it to a Client.
  @Test
  public void editableTableKeepsItsTableIdWhenSent() throws Exception {
    EditableTable et = new EditableTable();
    et.setLabel("Equipment");
    et.setTableId("equipment");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(et);
    }
    Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("equipment", ((EditableTable) back).getTableId());
  }

  // The picture the edit dialog's image tab gives the character.
  private static String portrait() throws Exception {
    File f = new File(System.getProperty("user.home"), "portrait.png");
    ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", f);
    return f.getPath();
  }

  private static Component ui(BaseIcon bi, String fieldId) {
    for (CharSheetData csd : bi.charSheetData())
      if (csd.getParent() instanceof Field && fieldId.equals(((Field) csd.getParent()).id))
        return csd.getUI();
    throw new AssertionError("no field " + fieldId);
  }

  private static boolean isInside(Component c, Container parent) {
    for (Component p = c; p != null; p = p.getParent())
      if (p == parent) return true;
    return false;
  }
}
