/*
 * A tree folder icon whose context menu offers creating a subfolder plus the shared modify, move
 * and edit menus, and whose XML form is a folder block that wraps only the base class fields.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FolderIcon extends BaseIcon {

	public FolderIcon() {
		super();
	}

	public FolderIcon(String s) {
		super(s);
	}

	public FolderIcon(String s, boolean b) {
		super(s, b);
	}

	public FolderIcon(FolderIcon ci) {
		super(ci);
	}

	protected void setType() {
		type = T_Folder;
	}

	public JPopupMenu createPopupMenu(final KTree tree) {
		boolean single = true;
		JMenuItem item;

		// single comes only from the tree selection; when the menu is opened elsewhere it stays
		// true.
		if (tree != null) {
			single = tree.getSelectionPaths().length == 1;
		}
		menu = new JPopupMenu();
		item = menu.add(new JMenuItem("New Folder..."));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TopLevel.getInstance().newFolderAction(FolderIcon.this);
			}
		});
		createModifyMenu(menu, single);
		// Move entries need the tree, so they are added only when the menu comes from it.
		if (tree != null) {
			TopLevel.getInstance().createMovePopupMenu(tree, this, menu);
		}
		TopLevel.getInstance().createPopupEditMenu(tree, this, menu);

		if (tree != null) {
			menu.setInvoker(tree);
		} else {
			menu.setInvoker(icomp);
		}
		return menu;
	}

	public void readXML(XMLReadUtil xml) throws ParseException, Exception {
		// The current token's value is handed to the base reader as its own buffer, then popped.
		String buf = xml.tokenValue();
		xml.pushXMLBuffer(buf);
		super.readXML(xml);
		xml.popXMLBuffer();
	}

	public void writeXML(XMLUtil xml) throws IOException {
		xml.startBlock("folder");
		super.writeXML(xml);
		xml.finishBlock();
	}
}
