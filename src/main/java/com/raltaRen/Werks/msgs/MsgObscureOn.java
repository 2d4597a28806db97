/*
 * Carries three map-obscuring flags and applies them to the current map when processed. The flags
 * are written and read as Boolean objects in a fixed order (obscure, client obscure, fog of war),
 * so readObject and writeObject must change together. Processing does nothing unless isPlayer() is
 * true and a map is open. Otherwise it sets the three flags, re-reveals lit areas, and fires two
 * property-change events.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;

public class MsgObscureOn extends MsgBase {
	Boolean obscure_on;
	Boolean client_obscure_on;
	Boolean fog_of_war;

	public MsgObscureOn() {}

	public MsgObscureOn(boolean obscure_on, boolean client_obscure_on, boolean fog_of_war) {
		this.obscure_on = obscure_on;
		this.client_obscure_on = client_obscure_on;
		this.fog_of_war = fog_of_war;
	}

	public String toString() { 
		return "ObscureOn: obscure="+obscure_on + " client_obscure="+client_obscure_on + " fog_of_war="+fog_of_war;
	}

	public void process() {
		if (isPlayer()) {
			MapDisplay map = Mapper.getCurrentMap();
			if (map != null) {
				Mapper.getInstance().setStatusText("Setting obscurment...");
				// The client obscure flag is set first. The reveal loop below checks only
				// client_obscure_on, so lit areas are reapplied only when that flag is on.
				map.getMap().setClientObscure(client_obscure_on);
				map.getMap().setObscure(obscure_on);
				map.getMap().setFogOfWar(fog_of_war);
				if (client_obscure_on) {
					// Each icon with a light radius above zero reveals the area under its light
					// brush. Icons with a radius of zero or less are skipped.
					Iterator ii = Arrays.asList(map.getIcons()).iterator();
					while (ii.hasNext()) {
						BaseIcon bi = (BaseIcon)ii.next();
						if (bi.getLightRadius() > 0) {
							map.getMap().revealClientArea(bi.getLightBrush(), true, false);
						}
					}
				}
				// Both events fire only after all setters and reveals have run, so listeners see
				// the final state.
				Mapper.getInstance().firePropertyChange("MapObscure");
				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		obscure_on = (Boolean)ois.readObject();
		client_obscure_on = (Boolean)ois.readObject();
		fog_of_war = (Boolean)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(obscure_on);
		oos.writeObject(client_obscure_on);
		oos.writeObject(fog_of_war);
	}
}
