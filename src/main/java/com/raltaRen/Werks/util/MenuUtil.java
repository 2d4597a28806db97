package com.raltaRen.Werks.util;

import com.raltaRen.Werks.gui.components.MyMenuSeparator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Extremely simple wrapper to add menu items to both JMenu and JPopupMenu Objects.
 * <p>
 */
public class MenuUtil
{
  private JPopupMenu pmenu;
  private JMenu menu;

  protected void finalize()
    throws Throwable
  {
    pmenu = null;
    menu = null;
  }

  /** Constructor for JPopupMenu
   *  @param pmenu The JPopupMenu Object.
   */
  public MenuUtil(JPopupMenu pmenu)
  {
    this.pmenu = pmenu;
  }

  /** Constructor for JMenu
   *  @param menu The JMenu Object.
   */
  public MenuUtil(JMenu menu)
  {
    this.menu = menu;
  }

  /** Add a MyMenuSeparator to the menu
   */
  public void addSeparator()
  {
    // Each constructor sets only one target. The popup menu is used whenever it is non-null;
    // otherwise the call goes to the JMenu.
    if ( pmenu != null )
      pmenu.add(new MyMenuSeparator());
    else
      menu.add(new MyMenuSeparator());
  }

  /** Add a JMenuItem to the menu
   *  @param item The JMenuItem to add.
   *  @return The JMenuItem #add() returned.
   */
  public JMenuItem add(JMenuItem item)
  {
    // The item is added to whichever target this wrapper was built with. The returned item is the
    // one that menu's own add() returned.
    if ( pmenu != null )
      return pmenu.add(item);
    else
      return menu.add(item);
  }

  /** Add a menu item with the given text to the menu
   *  @param item The text of the item to add.
   *  @return The JMenuItem #add() returned.
   */
  public JMenuItem add(String item)
  {
    // The same routing as add(JMenuItem): a non-null popup menu wins.
    if ( pmenu != null )
      return pmenu.add(item);
    else
      return menu.add(item);
  }
}
