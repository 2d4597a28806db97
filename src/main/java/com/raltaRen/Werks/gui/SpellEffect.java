/*
 * Animates a spell effect on a map display: a cone or an icon travelling from a start icon to an
 * end icon, or an oval or image growing around one icon or one map point. The constructors work
 * out screen geometry and call setEffect to pick a colour or an icon. start() then runs an
 * Animator whose timing events move the current point, rebuild the cone, slide the icon bounds or
 * grow cpoint, and ask md to repaint. paintEffect draws from that shared state, a Zoom event
 * recomputes it through updateLocation, and the end of the animation or an AboutToDisposeMap event
 * leads to dispose. Only effectName, plus a file when needed, goes over the network.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ImageIconSequence;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.ImageIcon;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class SpellEffect implements Externalizable, ImageObserver, PropertyChangeListener {
	private static final long serialVersionUID = 24942L;

	private String effectName;
	private Point2D orig_spoint;
	private Point spoint;//nullable
	private Point epoint;//nullable
	private Point current;//nullable
	private Rectangle bounds;
	/**
	 * Width and height of the growing region, always the bounds size times the latest animation
	 * fraction.
	 */
	private Point cpoint;//nullable
	private Rectangle iconBounds;//nullable
	/**
	 * Set only by the icon constructor; the point constructor leaves it false, so updateLocation
	 * rebuilds from orig_spoint and size instead.
	 */
	private boolean iconBased;//false==point and size based
	private MapDisplay md;
	private double size;
	private BaseIcon sbi;
	private BaseIcon ebi;//nullable
	private ImageIcon effectIcon;
	private Color effectColour = Color.green;
	private GeneralPath path;//nullable
	private GradientPaint gradient;//nullable
	private Dimension imageSize;//nullable
	private Animator animator;
	private float effectOpacity = 0.75f;
	/**
	 * Kept so that updateLocation can put the travelling point back at the same place when a zoom
	 * arrives mid-animation.
	 */
	private float currentFraction;
	private transient TimingTarget externalListener;//nullable
	/**
	 * Stays 500 ms unless a constructor raises it to 750 or 1000.
	 */
	private transient int animDuration = 500;

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case.
	 */
	private static boolean isMaster() {
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	protected  void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	/**
	 * Unregisters both listeners, stops an animated sequence and drops every reference; afterwards
	 * bounds and iconBounds are null, so paintEffect returns at once.
	 */
	public void dispose(){
		Mapper.getInstance().removePropertyChangeListener("AboutToDisposeMap", this);
		if(md != null){
			md.removePropertyChangeListener("Zoom", this);
		}
		effectName = null;
		spoint = null;
		epoint = null;
		current = null;
		bounds = null;
		cpoint = null;
		orig_spoint = null;
		iconBounds = null;
		md = null;
		sbi = null;
		ebi = null;
		if(effectIcon != null){
			if(effectIcon instanceof ImageIconSequence){
				 ((ImageIconSequence)effectIcon).stop();
			}
			effectIcon = null;
		}
		effectColour = null;
		path = null;
		gradient = null;
		imageSize = null;
		externalListener = null;
		animator = null;
	}

	/**
	*  Constructor for receiving from network.
	*/
	public SpellEffect() {}

	/**
	*  effect on a single icon.
	*/
	public SpellEffect(BaseIcon bi) {
		// With no end icon and a null effect, the colour stays green with no icon, so this gives
		// the growing oval around the icon.
		this(bi, null, null, null);
	}

	/**
	*  effect from start point to end point.
	*/
	public SpellEffect(BaseIcon sbi, BaseIcon ebi, String effect, TimingTarget externalListener) {
		Mapper.getInstance().addPropertyChangeListener("AboutToDisposeMap", this);
		this.externalListener = externalListener;

		iconBased = true;
		// The end icon is kept only if it differs from the start icon and sits on a loaded map;
		// otherwise the single-icon branch below runs.
		if(ebi != null && ebi != sbi && ebi.getParentMap() != null && ebi.getParentMap().isLoaded()){
			this.ebi = ebi;
			epoint = ebi.getCentre();
		}
		if(sbi != null && sbi.getParentMap() != null && sbi.getParentMap().isLoaded()){
			this.sbi = sbi;
			current = new Point();
			md = sbi.getParentMap();
			md.addPropertyChangeListener("Zoom", this);
			imageSize = sbi.computeScaledSize();

			if(epoint != null){
				spoint = sbi.getCentre();
				current.x = spoint.x;
				current.y = spoint.y;

				setEffect(effect);
			//default: coloured cone from start to end.
				if(effectIcon == null){
					bounds = sbi.computeRepaintArea(sbi).union(sbi.computeRepaintArea(ebi));
					cpoint = new Point();
					// At first current equals spoint, so the cone has zero length and grows as
					// timingEvent moves current.
					path = md.getMap().buildCone(spoint, current, 1);
					gradient = new GradientPaint(spoint.x, spoint.y, Color.white, epoint.x, epoint.y, effectColour);
				}else{
					// For example, a distance of 15 gives 750 ms and 25 gives 1000 ms; 10 or less
					// keeps 500 ms.
					double distance = sbi.getDistanceTo(ebi);
					if(distance > 10d && distance <= 20d){
						animDuration = 750;
					}else if(distance > 20d){
						animDuration = 1000;
					}
					iconBounds = new Rectangle(spoint.x-imageSize.width/2, spoint.y-imageSize.height/2, imageSize.width, imageSize.height);
				}
			}else{
				bounds = sbi.getImageBounds();

				setEffect(effect);

				if(effectIcon != null){
					animDuration = 1000;
					if(effectIcon instanceof ImageIconSequence){
						effectOpacity = 1.0f;
					}
				}
	//adjust size and centre
				bounds.x -= bounds.width*2;
				bounds.y -= bounds.height*2;
				// Shifting by two sizes and then multiplying the size by five keeps the centre:
				// x=100, w=20 becomes x=60, w=100, and the centre stays 110.
				bounds.width = bounds.width+bounds.width*4;
				bounds.height = bounds.height+bounds.height*4;

				cpoint = new Point();
			}		
		}
	}

	/**
	*  Spell effect on a single point.
	*/
	public SpellEffect(MapDisplay md, Point2D spoint, double size, String effect, TimingTarget externalListener) {
		Mapper.getInstance().addPropertyChangeListener("AboutToDisposeMap", this);
		this.externalListener = externalListener;

		if(md != null && md.isLoaded() && size > 0){
			md.addPropertyChangeListener("Zoom", this);
			current = new Point();
			this.md = md;
			this.size = size;
			orig_spoint = spoint;
			// Converts size from map units to pixels: divide by map units, then multiply by screen
			// units, DPI and raw scale, and round.
			int ss = (int)Math.round((size/md.getMap().getMapUnits())*md.getMap().getScreenUnits()*md.getDPI()*md.getMap().getRawScale());
			imageSize = new Dimension(ss/2, ss/2);
			Point p = md.computeScreenLocation(spoint);
			// imageSize is half of ss, so starting imageSize back from p centres the ss square on
			// p; with ss=40 this gives (p.x-20, p.y-20, 40, 40), later enlarged to 200 square.
			bounds = new Rectangle(p.x-imageSize.width, p.y-imageSize.height, ss, ss);

			setEffect(effect);

			if(effectIcon != null){
				animDuration = 1000;
				if(effectIcon instanceof ImageIconSequence){
					effectOpacity = 1.0f;
				}
			}
	//adjust size and centre
			bounds.x -= bounds.width*2;
			bounds.y -= bounds.height*2;
			bounds.width = bounds.width+bounds.width*4;
			bounds.height = bounds.height+bounds.height*4;

			cpoint = new Point();
		}
	}

	/**
	 * Called on Zoom to recompute every screen position from the current icon centres or the
	 * stored map point, using currentFraction for the travelling point.
	 */
	private void updateLocation(){
		if(iconBased){
			if(ebi != null){
				epoint = ebi.getCentre();
			}
			if(sbi != null){
				imageSize = sbi.computeScaledSize();

				if(epoint != null){
					spoint = sbi.getCentre();
					current.x = (int)(spoint.x + (epoint.x - spoint.x)*currentFraction);
					current.y = (int)(spoint.y + (epoint.y - spoint.y)*currentFraction);

					if(effectIcon == null){
						bounds = sbi.computeRepaintArea(sbi).union(sbi.computeRepaintArea(ebi));
						path = md.getMap().buildCone(spoint, current, 1);

						gradient = new GradientPaint(spoint.x, spoint.y, Color.white, epoint.x, epoint.y, effectColour);
					}else{
						iconBounds = new Rectangle(spoint.x-imageSize.width/2, spoint.y-imageSize.height/2, imageSize.width, imageSize.height);
					}
				}else{
					bounds = sbi.getImageBounds();

					bounds.x -= bounds.width*2;
					bounds.y -= bounds.height*2;
					bounds.width = bounds.width+bounds.width*4;
					bounds.height = bounds.height+bounds.height*4;
				}		
			}
		}else{
			int ss = (int)Math.round((size/md.getMap().getMapUnits())*md.getMap().getScreenUnits()*md.getDPI()*md.getMap().getRawScale());
			imageSize = new Dimension(ss/2, ss/2);
			Point p = md.computeScreenLocation(orig_spoint);
			// Reuses the existing Rectangle instead of making a new one.
			bounds.setBounds(p.x-imageSize.width, p.y-imageSize.height, ss, ss);

			bounds.x -= bounds.width*2;
			bounds.y -= bounds.height*2;
			bounds.width = bounds.width+bounds.width*4;
			bounds.height = bounds.height+bounds.height*4;
		}
	}

	public void setEffect(String effect){
		// Cleared first, so only an icon loaded from a file name gives a name to write out;
		// colours and mapped names leave it null.
		effectName = null;
		if(effect == null || effect.length() == 0){
			return;
		}

		String s = effect.toLowerCase();
		if(s.length() == 7 && s.startsWith("#")){
			// A seven-character string starting with # that is not six hex digits returns with the
			// colour unchanged.
			if(!s.matches("#[0-9a-f]{6}")){
				return;
			}
			char[] bb = new char[6];
			int[] rgb = new int[3];
			s.toUpperCase().getChars(1, 7, bb, 0);

			// Each pair of hex digits gives one channel; for #ff8000: F,F gives 15*16+15=255, 8,0
			// gives 128, 0,0 gives 0, so Color(255,128,0).
			for(int i = 0, j = 0; i < bb.length; i+=2, j++){
				if(bb[i] >= 'A' && bb[i] <= 'F'){
					rgb[j] = (10+(bb[i]-'A'))*16;
				}else{
					rgb[j] = (bb[i]-'0')*16;
				}
				if(bb[i+1] >= 'A' && bb[i+1] <= 'F'){
					rgb[j] += 10+(bb[i+1]-'A');
				}else{
					rgb[j] += bb[i+1]-'0';
				}
			}
			
			effectColour = new Color(rgb[0], rgb[1], rgb[2]);
		}else if(s.equals("red")){
			effectColour = Color.red;
		}else if(s.equals("blue")){
			effectColour = Color.blue;
		}else if(s.equals("yellow")){
			effectColour = Color.yellow;
		}else if(s.equals("orange")){
			effectColour = Color.orange;
		}else if(s.equals("cyan")){
			effectColour = Color.cyan;
		}else if(s.equals("white")){
			effectColour = Color.white;
		}else if(s.equals("black")){
			effectColour = Color.black;
		}else if(s.equals("gray")){
			effectColour = Color.gray;
		}else if(s.equals("magenta")){
			effectColour = Color.magenta;
		}else if(s.equals("pink")){
			effectColour = Color.pink;
		}else{
			// Names that aren't colours are first mapped through Mapper; if that fails, the master
			// loads the name directly, while a client tries its cached file first.
			String ss = Mapper.mapSpellEffectName(s);
			if(ss != null){
				effectIcon = ImageCache.getIcon(ss);
			}else{
				if(isMaster()){
					effectIcon = ImageCache.getIcon(effect);
					if(effectIcon != null){
						effectName = effect;//so it can be written out.
					}
				}else{
					effectIcon = ImageCache.getIcon(ClientTop.getInstance().getFileFromCache(effect));
					if(effectIcon == null){
						effectIcon = ImageCache.getIcon(effect);
						if(effectIcon != null){
							effectName = effect;//so it can be written out.
						}
					}
				}
			}
			// The animated sequence runs from loading on; it is stopped in dispose and in
			// repaintWhenDone.
			if(effectIcon != null && effectIcon instanceof ImageIconSequence){
				((ImageIconSequence)effectIcon).start();
			}
		}
	}

	public void start(){
		// Returns if an animation already exists while the map is set, so repeated calls don't
		// stack animators.
		if(animator != null && md != null){
			return;
		}
		animator = new Animator(animDuration, new TimingTarget(){
			public void begin(){}
			public void end() {
				// A travelling icon is removed at once; cones and growing effects fade out first.
				if(effectIcon != null && spoint != null){
					repaintWhenDone();
				}else{
					fadeOff();
				}
			}
			public void timingEvent(float fraction) {
				currentFraction = fraction;
				if(spoint != null && epoint != null){
					current.x = (int)(spoint.x + (epoint.x - spoint.x)*fraction);
					current.y = (int)(spoint.y + (epoint.y - spoint.y)*fraction);
					if(path != null){
						path = md.getMap().buildCone(spoint, current, 1);
					}
					if(iconBounds != null){
						// Copy of the old position, so that the repaint covers both where the icon
						// was and where it now is.
						Rectangle r = new Rectangle(iconBounds);
						iconBounds.x = current.x-imageSize.width/2;
						iconBounds.y = current.y-imageSize.height/2;
                        md.repaint(r.union(iconBounds));
					}
				}
				if(cpoint != null){
					// cpoint grows from zero to the full bounds size; with 200-wide bounds at
					// fraction 0.5 it is 100.
					cpoint.x = (int)(bounds.width*fraction);
					cpoint.y = (int)(bounds.height*fraction);
				}
				if(bounds != null){
                   	md.repaint(bounds);
				}
			}
			public void repeat(){}
		});
		if(externalListener != null){
			animator.addTarget(externalListener);
		}
		animator.setStartFraction(0f);
		animator.setAcceleration(0.5f);
		animator.setStartDirection(Animator.Direction.FORWARD);
		animator.start();
	}

	/**
	 * Removes the effect from the map's list, repaints its last area and disposes; a
	 * NullPointerException in these steps is ignored, so dispose still runs.
	 */
	private void repaintWhenDone(){
		try{
			if(effectIcon != null && effectIcon instanceof ImageIconSequence ){
				 ((ImageIconSequence)effectIcon).stop();
			}
			md.getMap().removeSpellEffect(this);
			if(bounds != null){
				md.repaint(bounds);
			}else if(iconBounds != null){
				md.repaint(iconBounds);
			}
		}catch(NullPointerException e){}
		dispose();
	}

	private void fadeOff(){
		// Replaces the finished animator; the fraction is used directly as the opacity.
		animator = new Animator(500, new TimingTarget(){
			public void begin(){}
			public void end() {
				repaintWhenDone();
			}
			public void timingEvent(float fraction) {
				effectOpacity = fraction;
				if(iconBounds != null){
					md.repaint(iconBounds);
				}
				if(bounds != null){
                   	md.repaint(bounds);
				}
			}
			public void repeat(){}
		});
		effectOpacity = 0.75f;
		// Runs backward from 0.75 after a 700 ms delay, so the opacity falls from 0.75 toward zero
		// over 500 ms before repaintWhenDone.
		animator.setStartFraction(effectOpacity);
		animator.setStartDirection(Animator.Direction.BACKWARD);
		animator.setStartDelay(700);
		animator.start();
	}

	public void paintEffect(Graphics2D g, boolean asPlayer){
		// Skips painting when there is no area yet or when the clip misses the area.
		if((bounds == null && iconBounds == null) || (bounds != null && !g.getClip().intersects(bounds)) || (iconBounds != null && !g.getClip().intersects(iconBounds))){
			return;
		}
		// On the master, when drawing the player's view, effects from icons the player can't see
		// are hidden.
		if(isMaster() && asPlayer && sbi != null && !sbi.isVisible()){
			return;
		}

		Graphics2D g2 = (Graphics2D)g.create();
		// Applied to the cone and the growing region only; the travelling icon is drawn without
		// it.
		Composite seAC = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, effectOpacity);
		if(!Mapper.getInstance().isScrolling()){
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}

		if(spoint != null && (effectIcon != null || path != null)){
			if(effectIcon != null){
				g2.drawImage(effectIcon.getImage(), iconBounds.x, iconBounds.y, imageSize.width, imageSize.height, this);
			}else{
				g2.setPaint(gradient);
				g2.setComposite(seAC);
				g2.fill(path);
			}
		}else{
			// Growing mode: rectangle r has size cpoint and is centred on the centre of bounds.
			float cx = bounds.x + bounds.width/2f;
			float cy = bounds.y + bounds.height/2f;
			Rectangle r = new Rectangle();
			r.width = cpoint.x;
			r.height = cpoint.y;
			r.x = (int)(cx-r.width/2f);
			r.y = (int)(cy-r.height/2f);
			g2.setComposite(seAC);
			if(effectIcon != null){
				g2.drawImage(effectIcon.getImage(), r.x, r.y, r.width, r.height, this);
			}else{
				// A cyclic gradient from white at the centre to the effect colour at the corner of
				// bounds.
				g2.setPaint(new GradientPaint(cx, cy, Color.white, bounds.x, bounds.y, effectColour, true) );
				g2.fillOval(r.x, r.y, r.width, r.height);
			}
		}

		g2.dispose();
	}

	public void readExternal(ObjectInput oi) throws IOException{
		try{
			effectName = (String)oi.readObject();
		}catch(ClassNotFoundException e){}
		// The order of reads must match writeExternal: name, then a flag, then the file when the
		// flag is true.
		if(effectName != null){
			boolean isFile = oi.readBoolean();
			if(isFile){
				FileUtil.receiveFile(oi, effectName);
			}
		}
	}

	public void writeExternal(ObjectOutput oo) throws IOException{
			oo.writeObject(effectName);
			if(effectName != null){
				// The flag is true unless the icon is an animated sequence, so files are sent only
				// for plain icons.
				oo.writeBoolean(effectIcon == null || !(effectIcon instanceof ImageIconSequence));
				if(effectIcon == null || !(effectIcon instanceof ImageIconSequence)){
					FileUtil.sendFile(effectName, false, oo);
				}
			}
	}

	/**
	 * Zoom comes from md; any other event comes from the AboutToDisposeMap registration and
	 * cancels the animation and disposes.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if("Zoom".equals(evt.getPropertyName())){
			updateLocation();
		}else{
			Mapper.getInstance().removePropertyChangeListener("AboutToDisposeMap", this);
			if(animator != null){
				animator.cancel();
			}
			dispose();
		}
	}

	/**
	 * Returning true asks for further image updates but triggers no repaint; repainting comes from
	 * the animators.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
			return true;
	}
}
