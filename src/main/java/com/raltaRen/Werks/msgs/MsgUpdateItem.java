/*
 * Carries one serialized icon and, on the player side, merges it into the local icon with the same
 * id. Fields are copied with doShallowClone; a type change moves the icon into or out of the
 * overlay and tree, and a name change refreshes its tree node. The icon is then repainted, and a
 * size change is animated or the bounds are recomputed. An unknown character icon flagged as
 * type-changed is added to the character list instead. Whenever an icon was merged or added, an
 * "IconChange" property event fires, and round attacks are set up again if the round panel exists.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgUpdateItem extends MsgBase
{
	BaseIcon bi;

    protected void finalize() throws Throwable
    {
        bi=null;
        super.finalize();
    }

    public MsgUpdateItem() {
	}

	public MsgUpdateItem(BaseIcon bi) {
		this.bi = bi;
	}

	public String toString()
	{
		return "UpdateItem: "+bi.currentName();
	}

	public void process()
	{
        if (this.isPlayer())
		{
            ClientTop ct = ClientTop.getInstance();
			BaseIcon xbi = Mapper.findIcon(bi.getId());
            MapDisplay map = Mapper.getCurrentMap();
			if (xbi != null)
			{
				// These values are captured before the clone, because the checks below compare
				// them with the merged state.
				int oldType = xbi.getType();
				int oldCN = xbi.currentNameIndex();
				String oldName = xbi.currentName();
				double old_size = xbi.getIconSize();
				if (oldType != bi.getType())
				{
					xbi.setType(bi.getType());
				}
	      xbi.doShallowClone(bi, false);
				if (oldType != xbi.getType()) {
					if (xbi.getType() == BaseIcon.T_Character) {
					  Mapper.iconOverlay.addIcon(xbi);
            ct.updateNode(xbi);
					} else if (xbi.getType() == BaseIcon.T_NPC && !ct.iconIncluded(xbi)) {
            Mapper.iconOverlay.removeIcon(xbi);
						if (map == null)
							ct.removeIconFromList(xbi);
						else
							ct.updateNode(xbi);
					}
				} else if (oldCN != xbi.currentNameIndex() || !oldName.equals(xbi.currentName())) {
					ct.updateNode(xbi);
				}
        Mapper.iconOverlay.repaintIcon(xbi);
				if (xbi.getIconSize() != old_size) {
					xbi.bounds_set = false;
          // Only one size animation per icon is started, so repeated updates while one runs don't
          // stack animations.
          if (SizeAnim.find(xbi) == null) {
            new SizeAnim(xbi, old_size, xbi.getIconSize());
          }
        } else {
          xbi.setBounds();
        }
			} else if (bi.getType() == BaseIcon.T_Character && bi.typeChanged()) {
				bi.setTypeChanged(false);
        ct.addCharToList((CharacterIcon)bi);
        ct.getTreeModel().reload();
				xbi = bi;
			}
			if (xbi != null) {
				Mapper.getInstance().firePropertyChange(xbi,"IconChange");
			}
	    if (Mapper.roundPanel != null)
	    {
	       Mapper.roundPanel.setupAttacks();
        }
		}
	}

	private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
	{
		printClassName();
		bi = (BaseIcon)ois.readObject();
	}

	private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException
	{
		oos.writeObject(bi);
	}
}
