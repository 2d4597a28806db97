/*
 * Shows one chat message as a rounded, translucent balloon that holds an HTML text pane and, when
 * chat icons are on, a scaled sender icon on its left. The constructor builds an inner panel that
 * paints the balloon itself, adds the icon and text pane to it, and then calls append to insert
 * the message. Once setInHistory(true) records the preferred size and registers the
 * hierarchy-bounds listener, ancestorResized fits the balloon's width to the nearest enclosing
 * JScrollPane. Mouse enter, exit and move events are passed on to a parent IComponent's map
 * display unless the balloon is in history.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A panel that shows a chat message as a rounded balloon,
 * optionally with the sender's icon.
 */
public class ChatBalloon extends JPanel implements MouseListener, MouseMotionListener, HierarchyBoundsListener
{
	/**
	 * Age in milliseconds, ten minutes, after which prunable reports true, measured from
	 * createTime.
	 */
	private static final long PruneTime = 600000;
	
	/**
	 * Single-bit flags, so styles can be OR-ed together, for example BOLD | ITALIC gives 0x06.
	 */
	public static final int PLAIN     = 0x01;
	public static final int ITALIC    = 0x02;
	public static final int BOLD      = 0x04;
	public static final int UNDERLINE = 0x08;
	public static final int COLOUR    = 0x10;
	
	private JPanel cpane;
	private Component indentSpacer;
	private JTextPane tp;
	private JLabel l = null;
	private boolean indented;
	public int etime = 0;
	
	private boolean inHistory;
	
	private boolean isFirst = true;
	
	/**
	 * Snapshot taken when the balloon enters history; ancestorResized reads it, and that listener
	 * is only registered in setInHistory(true), so the snapshot is always set first.
	 */
	private Dimension preferredSize;
	/**
	 * Last usable width computed by ancestorResized; it starts at -1 so the first resize is never
	 * skipped as unchanged.
	 */
	private int scrollSize = -1;
	
	/**
	 * One editor kit shared by every balloon; each text pane uses it, and append inserts HTML
	 * through it.
	 */
	private static final HTMLEditorKit kit = new HTMLEditorKit();
	
	private long createTime = System.currentTimeMillis();
	
	protected void finalize()
	throws Throwable
	{
		dispose();
	}
	
	public void dispose()
	{
		indentSpacer = null;
		cpane = null;
		tp = null;
		l = null;
		preferredSize = null;
	}
	
	public ChatBalloon(BaseIcon bi,final ChatText ct)
	{
		setAlignmentX(0);
		setOpaque(false);
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		
		addMouseListener(this);
		addMouseMotionListener(this);
		
		cpane = new JPanel(new BorderLayout())
		{
			protected void paintChildren(Graphics g)
			{
				// In plain history mode the children paint normally; otherwise paintComponent
				// paints them itself under the balloon's composite, and this override stops a
				// second pass.
				if(inHistory && Mapper.config.plainChatHistory())
					super.paintChildren(g);
			}
			
			protected void paintComponent(Graphics g)
			{
				if(inHistory && Mapper.config.plainChatHistory())
				{
					super.paintComponent(g);
					return;
				}
				
				Graphics2D g2 = (Graphics2D)g.create();
				// Keeps the incoming alpha so it can be restored after the fill is dimmed; the
				// cast assumes the current composite is an AlphaComposite.
				float alpha = ((AlphaComposite)g2.getComposite()).getAlpha();
				
				final Dimension d = getSize();
				// Width and height are 2 px smaller than the panel so the outline drawn at the end
				// stays inside the clip; corners use 10 px arcs.
				RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0,0,d.getWidth()-2,d.getHeight()-2,10,10);
				
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				
				if(!isOpaque() && !inHistory)
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,Math.max(0,alpha - (1.0f - (Mapper.config.chatTrans() * 0.01f)))));
				g2.setPaint(Mapper.config.bgColour());
				g2.fill(rr);
				
				// For the first balloon the text and icon are drawn at the original alpha; later
				// balloons keep the dimmed alpha for their children too.
				if(isFirst && !inHistory)
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,alpha));
				super.paintChildren(g2);
				
				if(Mapper.dhdebug)
				{
					// Debug gloss: a white gradient from alpha 20 at the top to 100 at the bottom,
					// laid over the upper half as an oval or a rectangle.
					g2.setPaint(new GradientPaint(0,0,new Color(255,255,255,20),0,d.height,new Color(255,255,255,100)));
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,Math.max(0,Math.min(1.0f,alpha))));
					if(Mapper.dhrounded)
					{
						
						g2.fillOval(-(d.width / 2),-(d.height / 2),d.width * 2,d.height);
					}
					else
					{
						g2.fillRect(2,2,d.width - 4,(d.height / 2) - 2);
					}
					if(isFirst  || inHistory)
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,alpha));
				}
				g2.setPaint(Color.yellow);
				g2.draw(rr);
				// Releases the copy made by g.create(), so the caller's Graphics keeps its
				// composite and hints.
				g2.dispose();
			}
		};
		cpane.setOpaque(false);
		cpane.addMouseListener(this);
		cpane.addMouseMotionListener(this);
		cpane.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		add(cpane,BorderLayout.CENTER);
		
		tp = new JTextPane();
		tp.setOpaque(false);
		tp.setEditorKit(kit);
		tp.setEditable(false);
		tp.addMouseListener(this);
		tp.addMouseMotionListener(this);
		
		if(Mapper.config.iconsInChat())
		{
			// we have an actual icon...
			ImageIcon ii = null;
			// The label string is used as an image file only when no BaseIcon is given.
			if(ct.label != null && bi == null)
				ii = new ImageIcon(ct.label);
			else if(bi != null && (Boolean.getBoolean("raltaRen.isMaster") || bi.isVisible()))
			{
				ii = bi.getImage();
				if(ii == null)
				{
					bi.loadImage();
					ii = bi.getImage();
				}
			}
			
			if(ii != null)
			{								
				// scale the icon
				if(ii.getIconWidth() > ii.getIconHeight())
					l = new JLabel(new ImageIcon(ii.getImage().getScaledInstance(Mapper.config.chatIconSize(),-1,Image.SCALE_SMOOTH)));
				else
					l = new JLabel(new ImageIcon(ii.getImage().getScaledInstance(-1,Mapper.config.chatIconSize(),Image.SCALE_SMOOTH)));
				l.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.gray,Color.darkGray));
				l.setOpaque(true);
				l.addMouseListener(this);
				l.addMouseMotionListener(this);
				l.setBackground(Mapper.config.bgColour());
			
				// reset the size
				Dimension d = l.getPreferredSize();
				l.setSize(d.width+2,d.height+2);
				l.setBounds(new Rectangle(2,2,d.width,d.height));

				cpane.add(l,BorderLayout.WEST);
			}
		}
		cpane.add(tp,BorderLayout.CENTER);
		// Runs last because it needs the text pane created above.
		append(ct);
	}
	
	public boolean prunable()
	{
		return System.currentTimeMillis() - createTime > PruneTime;
	}
	
	public void setOpaque(boolean b)
	{
		// The constructor's setOpaque(false) runs before cpane exists, hence the null check;
		// afterwards the setting is mirrored to cpane, which paintComponent tests.
		if(cpane != null)
			cpane.setOpaque(b);
		super.setOpaque(b);
	}
	
	public void noIcon()
	{
		if(l != null)
		{
			cpane.remove(l);
			invalidate();
			validate();
			l = null;
		}
	}
	
	public void notFirst()
	{
		isFirst = false;
	}
	
	public void setInHistory(boolean b)
	{
		inHistory = b;
		if(inHistory)
		{
			// Records the size the balloon wants before any history width fitting changes it.
			preferredSize = getPreferredSize();
			addHierarchyBoundsListener(this);
		}
		else
			removeHierarchyBoundsListener(this);
	}
	
	public void clearHighlights()
	{
		tp.getHighlighter().removeAllHighlights();
	}
	
	/**
	 * Starts at idx and walks back until the lower-cased document text of s's length equals s as
	 * given, so s must already be lower case to match. Positions where the text runs past the
	 * document end are skipped. If nothing matches before 0, the highlight is placed at 0.
	 * Example: s "cat" with "Cat" at 7 and idx 10 stops at 7 and highlights 7 to 10.
	 */
	public void highlightText(int idx,String s,DefaultHighlighter.DefaultHighlightPainter highlightPainter)
	{
		Document doc = tp.getDocument();
		int len = s.length();
		
		// walk back until the text matches
		for(;idx > 0;--idx)
		{
			try
			{
				if(doc.getText(idx,len).toLowerCase().equals(s))
					break;
			}
			catch(BadLocationException bex)
			{
			}
		}
	
		clearHighlights();
		try
		{
			tp.getHighlighter().addHighlight(idx,idx + s.length(),highlightPainter);
		}
		catch(BadLocationException ex)
		{
		}
	}
	
	public String getText()
	{
		// Returns the pane's full HTML markup, not just the visible text.
		return tp.getText();
	}
	
	/** The balloon's message as plain text, without the text pane's HTML markup. */
	public String getPlainText()
	{
		try
		{
			return tp.getDocument().getText(0,tp.getDocument().getLength()).trim();
		}
		catch(BadLocationException ex)
		{
			return "";
		}
	}
	
	public boolean isIndented()
	{
		return indented;
	}
	
	public void setIndented(boolean b)
	{
		indented = b;
		if(indented)
		{
			if(indentSpacer == null)
				indentSpacer = Box.createHorizontalStrut(10);
			// The 10 px strut matches the 10 px that ancestorResized subtracts for indented
			// balloons.
			add(indentSpacer,BorderLayout.WEST);
		}
		else if(indentSpacer != null)
		{
			remove(indentSpacer);
			indentSpacer = null;
		}
		invalidate();
		validate();
	}
	
	public void append(final ChatText ct)
	{
		HTMLDocument doc = (HTMLDocument)tp.getStyledDocument();
		// Wraps the message in a body tag whose style sets Arial, the configured pixel size and,
		// when ct.c is set, the text colour.
		String span = "<body style=\"font-family: Arial; font-size: "+Mapper.config.getChatFontSize()+"px;";
		if(ct.c != null)
		{
			String colorAsHex = ColourUtil.toHex(ct.c);
			span += "color: #" + colorAsHex + ";\">";
		}
		else
		{
			span += "\">";
		}
		try
		{
			// Inserts at document offset 0, and any failure is ignored, which leaves the document
			// as it was. The caret is then reset so the pane shows its top.
			kit.insertHTML(doc,0,span + ct.txt.trim() + "</body>",0,0,HTML.Tag.BODY);
			tp.setCaretPosition(0);
		}
		catch(Exception ex)
		{
		}
	}
	
	public void ancestorMoved(HierarchyEvent e)
	{
	}
	
	public void ancestorResized(HierarchyEvent e)
	{
		final Component c = e.getComponent();
		// Acts only on events for this balloon itself, not for other components in its hierarchy.
		if(c == this)
		{
			if(Mapper.isWindows && !isShowing())
				return;

			Component cc = c.getParent();
			while(cc != null && !(cc instanceof JScrollPane))
				cc = cc.getParent();
			
			if(cc == null)
				return;
			
			// Usable width: viewport width minus 8, a visible vertical scrollbar and the indent,
			// for example 400 - 8 - 16 - 10 = 366.
			int pw = cc.getWidth() - 8;
			JScrollPane sp = (JScrollPane)cc;
			if(sp.getVerticalScrollBar().isShowing())
				pw -= sp.getVerticalScrollBar().getWidth();
			if(indented)
				pw -= 10;
			
			if(pw == scrollSize && scrollSize > 0)
			{
				return;
			}
			scrollSize = pw;
			
			// A message narrower than the available width keeps its preferred size and is capped
			// to it.
			if(preferredSize.width < pw)
			{
				setMaximumSize(preferredSize);
				setSize(getPreferredSize());
				return;
			}

			setMaximumSize(new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE));
			
			Dimension td = tp.getPreferredSize();
			
			Dimension cd;
			int h;
			if(l != null)
			{
				cd = l.getPreferredSize();
				cd.width += 4;
				cd.height += 8;
			}
			else
				cd = cpane.getPreferredSize();
			
			// Height is the larger of the text height and the icon height plus 8, or cpane's
			// preferred height when there is no icon.
			if(td.height > cd.height)
				h = td.height;
			else
				h = cd.height;
			
			cpane.setSize(pw,h);
			
			// re-get the sizes since they may have changed
			td = tp.getPreferredSize();
			if(l != null)
			{
				cd = l.getPreferredSize();
				cd.width += 4;
				cd.height += 8;
			}
			else
				cd = cpane.getPreferredSize();
			
			if(td.height > cd.height)
				h = td.height;
			else
				h = cd.height;			
			
			cpane.setSize(pw,h);
			cd.width = pw;
			cd.height = h;
			cpane.setPreferredSize(cd);
			
			// The parent is laid out again so the list picks up the new preferred size.
			getParent().invalidate();
			getParent().validate();
		}
	}
	
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
	}
	
	public void mouseReleased(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
		// Only outside history, and only when the parent is an IComponent, does hovering set the
		// map display's entered-icon state.
		if(inHistory || !(e.getComponent().getParent() instanceof IComponent))
			return;
		
		((IComponent)getParent()).getMapDisplay().setEnteredIcon(true);
	}
	
	public void mouseExited(MouseEvent e)
	{
		if(inHistory || !(e.getComponent().getParent() instanceof IComponent))
			return;
		
		((IComponent)getParent()).getMapDisplay().setEnteredIcon(false);
	}
	
	public void mouseDragged(MouseEvent e)
	{
	}
	
	public void mouseMoved(MouseEvent e)
	{
		if(inHistory || !(getParent() instanceof IComponent))
			return;
		// Reposts the move in the parent's coordinates through the system event queue, so the
		// parent also sees moves over the balloon.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(SwingUtilities.convertMouseEvent(e.getComponent(),e,getParent()));
	}
}
