/*
 * Button that, under the Mac look and feel in the new render mode, turns itself non-opaque if the
 * Java version is below 1.5013 or the Apple properties are missing; each constructor runs this
 * check.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import javax.swing.Icon;
import javax.swing.JButton;

public class MyButton extends JButton {
	
	public MyButton() {
		super();
                checkMac();
	}

	public MyButton(Icon icon) {
		super(icon);
                checkMac();
	}

	public MyButton(String text) {
		super(text);
                checkMac();
	}

	public MyButton(String text, Icon icon) {
		super(text, icon);
                checkMac();
	}
        
        private void checkMac() {
            if (Mapper.isMacUI && Mapper.config.newRenderMode()) {
                if (Mapper.javaVersion<1.5013 || !MyProps.hasAppleProps())
                    setOpaque(false);                
            }            
        }

}
