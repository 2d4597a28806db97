/*
 * Shows a small rounded overlay at the top-right of the current map with a window of initiative
 * entries around the current one, the round number, the current icon's image and an event line.
 * Callers push state through setIcons or setRound, which store the list and current entry and
 * rebuild the rows and the tooltip table through setButtons. Mapper property events move the
 * overlay between maps or hide and reshow it, and the map's scroll changes re-anchor it through
 * stateChanged. Master users also get controls that step rounds and initiative and end combat.
 * Each RPButton row reacts to clicks by flashing, centring on or loading the map of its icon, and
 * lets players mark their turn done.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.IconLabel;
import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to map scroll changes as a ChangeListener and to the Mapper events registered in the
 * constructor as a PropertyChangeListener, until dispose removes those registrations.
 */
@SuppressWarnings(value = { "serial" })
public class MiniRoundPanel extends JPanel implements ChangeListener, PropertyChangeListener
{
	// Copy of the full initiative list from setIcons; null until the first call, and setButtons
	// does nothing while it is null.
	private ArrayList<InitWrapper>	icons;
	private JLabel					roundLabel;
	private JLabel					eventLabel;
	private IconLabel				imgLabel;
	private RPButton[]				buttons;
	// Current round, used for the round label and for the numbers on start-of-round rows.
	private int						round		= 0;
	// Current initiative entry; setButtons finds it in icons and centres the row window on it.
	private InitWrapper				init;
	// Map the overlay is currently added to, or null while detached.
	private MapDisplay				map;
	// Index in buttons of the row showing the current entry; it equals the constructor's before
	// count, so that many rows precede it.
	private final int				curIdx;

	private static boolean isMaster()
	{
		// Boolean.getBoolean is true only when the system property holds the text true, ignoring
		// case, so an unset property means player mode.
		return Boolean.getBoolean( "raltaRen.isMaster" );
	}

	private static boolean isPlayer()
	{
		return !isMaster();
	}

	@Override
	protected void finalize() throws Throwable
	{
		// dispose may run twice, once when called directly and once here.
		dispose();
		super.finalize();
	}

	public void dispose()
	{
		// Removes the two registrations made in the constructor.
		Mapper.getInstance().removePropertyChangeListener( "MapItems", this );

		Mapper.getInstance().removePropertyChangeListener( "CurrentMap", this );

		// Detaches from the map before the other fields are cleared.
		setMap( null );
		icons = null;
		roundLabel = null;

		if( imgLabel != null )
		{
			imgLabel.dispose();
			imgLabel = null;
		}

		buttons = null;
		init = null;
		eventLabel = null;
	}

	// before and after give the number of rows shown ahead of and behind the current entry; for
	// example 2 and 3 make six rows, with the current entry in the third.
	public MiniRoundPanel( int before, int after )
	{
		Mapper.getInstance().addPropertyChangeListener( "MapItems", this );

		Mapper.getInstance().addPropertyChangeListener( "CurrentMap", this );

		buttons = new RPButton[before + after + 1];
		curIdx = before;

		// Not opaque, so paintComponent draws the translucent black rounded fill instead of the
		// background colour.
		setOpaque( false );
		setBackground( Color.black );
		setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		setLayout( new BorderLayout() );

		JPanel mainPanel = new JPanel( new BorderLayout() );
		mainPanel.setOpaque( false );
		add( mainPanel, BorderLayout.CENTER );

		JPanel eastPanel = new JPanel( new BorderLayout() );
		JPanel westPanel = new JPanel();
		eastPanel.setOpaque( false );
		westPanel.setOpaque( false );
		westPanel.setLayout( new BoxLayout( westPanel, BoxLayout.Y_AXIS ) );
		mainPanel.add( westPanel, BorderLayout.WEST );
		mainPanel.add( eastPanel, BorderLayout.EAST );
		westPanel.setBackground( Color.black );

		JPanel roundPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		roundPanel.setOpaque( false );

		// End-combat button, master only.
		if( isMaster() )
		{
			JButton b = new MyButton( ImageCache.getIcon( "CloseButtonN", "close_button_n.png" ) );
			b.setRolloverIcon( ImageCache.getIcon( "CloseButtonH", "close_button_h.png" ) );
			b.setPressedIcon( ImageCache.getIcon( "CloseButtonP", "close_button_p.png" ) );
			b.setToolTipText( "End combat." );
			b.setFocusPainted( false );
			b.setBorderPainted( false );
			b.setContentAreaFilled( false );
			b.setMargin( new Insets( 0, 0, 0, 0 ) );
			b.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					TopLevel.getInstance().endCombat();
				}
			} );

			roundPanel.add( b );
		}

		// Round stepping buttons, master only; they delegate to Mapper.roundPanel and do not
		// change this panel themselves.
		if( isMaster() )
		{
			JButton b = new MyButton();
			b.setFocusable( false );
			b.setMargin( new Insets( 0, 0, 0, 0 ) );
			b.setIcon( ImageCache.getIcon( "RoundPanelPreviousRoundN", "prev_n.gif" ) );
			b.setRolloverIcon( ImageCache.getIcon( "RoundPanelPreviousRoundH", "prev_h.gif" ) );
			b.setPressedIcon( ImageCache.getIcon( "RoundPanelPreviousRoundP", "prev_p.gif" ) );
			b.setOpaque( false );
			b.setFocusPainted( false );
			b.setBorderPainted( false );
			b.setContentAreaFilled( false );

			b.setToolTipText( "Previous round" );
			b.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent evt )
				{
					Mapper.roundPanel.prevRound();
				}
			} );

			roundPanel.add( b );

			b = new MyButton();
			b.setFocusable( false );
			b.setMargin( new Insets( 0, 0, 0, 0 ) );
			b.setIcon( ImageCache.getIcon( "RoundPanelNextRoundN", "next_n.gif" ) );
			b.setRolloverIcon( ImageCache.getIcon( "RoundPanelNextRoundH", "next_h.gif" ) );
			b.setPressedIcon( ImageCache.getIcon( "RoundPanelNextRoundP", "next_p.gif" ) );
			b.setOpaque( false );
			b.setFocusPainted( false );
			b.setBorderPainted( false );
			b.setContentAreaFilled( false );

			b.setToolTipText( "Next round" );
			b.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent evt )
				{
					Mapper.roundPanel.nextRound();
				}
			} );

			roundPanel.add( b );
		}

		roundLabel = new JLabel();
		roundLabel.setForeground( new Color( 0, 255, 255 ) );
		roundPanel.add( roundLabel );

		// Initiative stepping buttons, master only; the keys named in the tooltips are not bound
		// here.
		if( isMaster() )
		{
			JButton b = new MyButton();
			b.setFocusable( false );
			b.setMargin( new Insets( 0, 0, 0, 0 ) );
			b.setIcon( ImageCache.getIcon( "RoundPanelPreviousInitN", "prev_n.gif" ) );
			b.setRolloverIcon( ImageCache.getIcon( "RoundPanelPreviousInitH", "prev_h.gif" ) );
			b.setPressedIcon( ImageCache.getIcon( "RoundPanelPreviousInitP", "prev_p.gif" ) );
			b.setOpaque( false );
			b.setFocusPainted( false );
			b.setBorderPainted( false );
			b.setContentAreaFilled( false );

			b.setToolTipText( "Previous initiative roll  (Home/-)" );
			b.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent evt )
				{
					Mapper.roundPanel.prevInit();
				}
			} );

			roundPanel.add( b );

			b = new MyButton();
			b.setFocusable( false );
			b.setMargin( new Insets( 0, 0, 0, 0 ) );
			b.setIcon( ImageCache.getIcon( "RoundPanelNextInitN", "next_n.gif" ) );
			b.setRolloverIcon( ImageCache.getIcon( "RoundPanelNextInitH", "next_h.gif" ) );
			b.setPressedIcon( ImageCache.getIcon( "RoundPanelNextInitP", "next_p.gif" ) );
			b.setOpaque( false );
			b.setFocusPainted( false );
			b.setBorderPainted( false );
			b.setContentAreaFilled( false );

			b.setToolTipText( "Next initiative roll  (End/+)" );
			b.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent evt )
				{
					Mapper.roundPanel.nextInit();
				}
			} );

			roundPanel.add( b );
		}

		westPanel.add( roundPanel );

		// A filler 2 pixels high that can stretch to 300 wide, with a gray border, serves as a
		// separator line under the round controls.
		Dimension jsize1 = new Dimension( 2, 2 );
		Dimension jsize2 = new Dimension( 300, 2 );
		JComponent jc = new Box.Filler( jsize1, jsize1, jsize2 );
		jc.setBorder( BorderFactory.createLineBorder( Color.gray ) );
		westPanel.add( jc );

		Dimension d;
		// With chat font sizing on, rows are 190 wide and the font size plus 2 pixels high;
		// otherwise they are 150 by 15.
		if( Mapper.config.useChatFontSize() )
		{
			d = new Dimension( 190, Mapper.config.getChatFontSize() + 2 );
		}
		else
		{
			d = new Dimension( 150, 15 );
		}

		// Each row sits in its own horizontal box so that its fixed size holds inside the vertical
		// column.
		for( int i = 0; i < buttons.length; i++ )
		{
			JPanel pp = new JPanel();
			pp.setOpaque( false );
			pp.setLayout( new BoxLayout( pp, BoxLayout.X_AXIS ) );
			buttons[i] = new RPButton();
			buttons[i].setMinimumSize( d );
			buttons[i].setPreferredSize( d );
			buttons[i].setMaximumSize( d );
			pp.add( buttons[i] );
			westPanel.add( pp);
		}

		imgLabel = new IconLabel( null, false, false );
		eastPanel.add( imgLabel, BorderLayout.CENTER );

		eventLabel = new JLabel( "No Events" );
		eventLabel.setHorizontalAlignment( SwingConstants.CENTER );
		eventLabel.setForeground( Color.green );

		// Takes the panel's preferred width at this point, computed from the children added so
		// far, with a fixed height of 12 pixels.
		eventLabel.setPreferredSize( new Dimension( getPreferredSize().width, 12 ) );
		if( isMaster() )
		{
			// isPopupTrigger is checked on press, release and click because platforms differ on
			// which event is the trigger; mousePressed returns early on any other event.
			eventLabel.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mousePressed( MouseEvent e )
				{
					if( !e.isPopupTrigger() )
						return;

					JPopupMenu menu = new JPopupMenu();
					JMenuItem item;
					menu.add( item = new JMenuItem( "Edit events" ) );
					item.addActionListener( new ActionListener()
					{
						public void actionPerformed( ActionEvent e )
						{
							Mapper.roundPanel.eventAction();
						}
					} );

					Util.showMenu( e, menu );
				}

				@Override
				public void mouseClicked( MouseEvent e )
				{
					if( e.isPopupTrigger() )
						mousePressed( e );
				}

				@Override
				public void mouseReleased( MouseEvent e )
				{
					if( e.isPopupTrigger() )
						mousePressed( e );
				}
			} );
		}

		add( eventLabel, BorderLayout.SOUTH );

		// Attaching to the current map is deferred to the event dispatch thread, so the map's
		// component tree changes there.
		Runnable r = new Runnable()
		{
			public void run()
			{
				setMap( Mapper.getCurrentMap() );
				invalidate();
				validate();
				repaint();
			}
		};

		Util.runOnDispatchThread( r );
	}

	@Override
	protected void paintComponent( Graphics g )
	{
		Graphics2D g2 = (Graphics2D) g;
		AlphaComposite saveAC = null;

		Dimension d = getSize();
		// Rounded rectangle with 10-pixel arcs, 2 pixels smaller than the panel so that the yellow
		// outline stays inside it.
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double( 0, 0, d.getWidth() - 2, d.getHeight() - 2, 10, 10 );

		if( !this.isOpaque() )
		{
			saveAC = (AlphaComposite) g2.getComposite();
			// Lowers the current alpha by 0.5, floored at 0: a composite at 1.0 gives 0.5, and one
			// at 0.4 gives 0. The cast requires the graphics to carry an AlphaComposite.
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_ATOP, Math.max( 0f, saveAC.getAlpha() - 0.5f ) ) );
			g2.setPaint( Color.black );
		}
		else
			g2.setPaint( this.getBackground() );

		g2.fill( rr );

		// Restores the saved composite so the outline is drawn at full strength.
		if( saveAC != null )
			g2.setComposite( saveAC );

		g2.setPaint( Color.yellow );
		g2.draw( rr );
	}

	@Override
	public void setVisible( boolean b )
	{
		super.setVisible( b );
		// Announces the visibility change with this panel as the new value.
		Mapper.getInstance().firePropertyChange( "MiniRoundPanel", null, this );
	}

	public MapDisplay getMap()
	{
		return map;
	}

	// Moves the overlay from its current map to md, or only detaches it when md is null, and fires
	// the MiniRoundPanel change in either case.
	private void setMap( MapDisplay md )
	{
		if( map != null )
		{
			// A NullPointerException during removal is ignored, so map is still replaced.
			try
			{
				map.remove( this );
				map.removeScrollChangeListener( this );
				// Repaints the area the overlay covered on the old map.
				map.repaint( getBounds() );
			}
			catch( NullPointerException e )
			{
			}
		}

		map = md;

		if( map != null )
		{
			// Index 0 puts the overlay first among the map's children, which Swing paints last,
			// above the others.
			map.add( this, 0 );
			map.addScrollChangeListener( this );
			Rectangle r = map.getViewRect();
			Dimension ms = this.getPreferredSize();
			// Aligns the right edge with the right of the visible view, 2 pixels below its top; a
			// view at x 100 and width 800 with a 200-wide panel puts it at x 700.
			setLocation( r.x + r.width - ms.width, r.y + 2 );
			setBounds( r.x + r.width - ms.width, r.y + 2, ms.width, ms.height );

			// Lets the chat panel and this panel re-place themselves now that the overlay has
			// bounds on the map.
			Mapper.chatPanel.stateChanged( null );
			this.stateChanged( null );
		}
		
		Mapper.getInstance().firePropertyChange( "MiniRoundPanel", null, this );
	}

	// Copies al into a reused list, so later changes to the caller's list do not affect the rows,
	// then sets the round and the current entry.
	public void setIcons( List<InitWrapper> al, int round, InitWrapper iw )
	{
		if( icons == null )
			icons = new ArrayList<InitWrapper>();

		icons.clear();
		icons.addAll( al );
		setRound( round, iw );
	}

	// init is found with indexOf, which uses equals; if it is not in the list from setIcons,
	// setButtons leaves the display unchanged.
	public void setRound( int round, InitWrapper init )
	{
		this.init = init;
		this.round = round;
		setButtons();
	}

	// Reapplies font and fixed size to every row after the chat font setting changes; the rows
	// become 150 or 110 wide, narrower than the constructor's 190 and 150.
	public void resetButtons()
	{
		// A throwaway JButton supplies the look-and-feel default font for when chat font sizing is
		// off.
		JButton dummy_button = new JButton( "dummy" );
		Dimension d;
		if( Mapper.config.useChatFontSize() )
			d = new Dimension( 150, Mapper.config.getChatFontSize() + 2 );
		else
			d = new Dimension( 110, 15 );

		for( int i = 0; i < buttons.length; i++ )
		{
			if( Mapper.config.useChatFontSize() )
				buttons[i].setFont( new Font( "Arial", Font.BOLD, Mapper.config.getChatFontSize() ) );
			else
				buttons[i].setFont( dummy_button.getFont() );

			buttons[i].setMinimumSize( d );
			buttons[i].setPreferredSize( d );
			buttons[i].setMaximumSize( d );
		}

		// The overlay is placed with explicit bounds, so its size is set here from the new
		// preferred size.
		setSize( getPreferredSize() );
		invalidate();
		validate();
		repaint();
	}

	// Shows the done marker on the current row for a friendly entry that is not start-of-round
	// when the clientDone option is on, and clears it otherwise. Runs on the dispatch thread and
	// does nothing once dispose has cleared buttons.
	public void setClientDone( final InitWrapper iw )
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if( buttons != null )
				{
					try
					{
						if( Mapper.config.clientDone() && iw != null && !iw.isStartOfRound() && iw.getIcon() != null
								&& iw.getIcon().isFriendly() )
							buttons[curIdx].setIcon( ImageCache.getIcon( "RoundPanelClientDoneN", "idone_n.gif" ) );
						else
							buttons[curIdx].setIcon( null );
					}
					catch( NullPointerException e )
					{
					}
				}
			}
		};

		Util.runOnDispatchThread( r );
	}

	public void setEvent( String s, String toolTip )
	{
		// Null or empty text shows the default No Events wording and tooltip.
		if( s != null && s.length() > 0 )
		{
			eventLabel.setText( s );
			eventLabel.setToolTipText( toolTip );
		}
		else
		{
			eventLabel.setText( "No Events" );
			eventLabel.setToolTipText( "No events defined" );
		}
	}

	// Fills every row from a filtered copy of the list, wrapping into the previous or next round
	// at either end, then sets the round label, the image and an HTML tooltip table of all shown
	// entries.
	private void setButtons()
	{
		if( icons == null )
			return;

		int cidx = icons.indexOf( init );
		int round_offset = 1;
		int num_icons = 0;
		InitWrapper tinit = init;
		// Stops when init is not in the list.
		if( cidx == -1 )
			return;

		ArrayList<InitWrapper> ticons = new ArrayList<InitWrapper>();
		// Keeps active entries whose icon exists and is not hidden; for players the icon must also
		// be visible, or the entry must be start-of-round. The current entry is always kept, so
		// ticons is never empty.
		for( InitWrapper iw : icons )
		{
			if( ( ( iw.isActive() && iw.getIcon() != null && !iw.getIcon().isHidden() && ( isMaster() || iw.isStartOfRound() || iw
					.getIcon().isVisible() ) ) ) || iw == init )
			{
				ticons.add( iw );
				num_icons++;
			}
		}

		//
		// Always assume the first one...
		//
		InitWrapper first = ticons.get( 0 );
		// cidx now becomes the position in the filtered list.
		cidx = ticons.indexOf( init );

		for( int i = 0; i < buttons.length; i++ )
		{
			// lidx is the filtered index this row maps to, and the row at curIdx gets cidx. With
			// before 2, after 2, four entries and the current one at 3, the rows map to 1, 2, 3, 4
			// and 5; 4 and 5 wrap to entries 0 and 1 with offsets 1 and 2.
			int lidx = cidx - ( curIdx - i );
			if( lidx < 0 )
			{
				// Before the start of the list: in a round above 0, the row shows the matching
				// entry from the end of the previous round, so lidx -1 with four entries shows
				// index 3. num_icons plus lidx must be above 0, or the else branch runs.
				if( round > 0 && ( num_icons + lidx > 0 ) )
				{
					buttons[i].setup( ticons.get( num_icons + lidx ), lidx );
				}
				else
				{
					// Otherwise the first entry is shown with a negative offset while round plus
					// that offset stays at 0 or more; below that the row is blank.
					if( round + ( i - curIdx ) >= 0 )
						buttons[i].setup( first, i - curIdx );
					else
						buttons[i].setup( null, 0 );
				}
			}
			else if( lidx < num_icons )
				buttons[i].setup( ticons.get( lidx ), lidx );
			else if( ( lidx - num_icons < num_icons ) )
			{
				// Past the end the rows wrap into the next round, and round_offset counts 1, 2 and
				// so on across them, so start-of-round labels read round plus one, then plus two.
				int tidx = lidx - num_icons;

				InitWrapper tmi = ticons.get( tidx );
				if( tmi == null )
					buttons[i].setup( first, ( round_offset++ ) );
				else
					buttons[i].setup( tmi, ( round_offset++ ) );
			}
			else
				buttons[i].setup( first, ( round_offset++ ) );
		}

		// Grouped attacks show only the round; otherwise the current entry's attack is appended,
		// as in Round: 3:2.
		if( Mapper.config.groupAttacks() )
			roundLabel.setText( "Round: " + round );
		else
			roundLabel.setText( "Round: " + round + ":" + tinit.getAttack() );

		imgLabel.setBI( tinit.getIcon() );

		StringBuilder sb = new StringBuilder( "<html>" );
		if( Mapper.config.useChatFontSize() )
			sb.append( "<body style=\"font-family: Arial; font-size: "
					+ Mapper.config.getChatFontSize()
					+ "px\">" );

		int row = 0;
		sb.append( "<table><tr valign=\"top\"><TD>" );
		sb.append( "<table border=\"1\">" );

		// IW.useColours is set to true only around the toString calls below and cleared
		// afterwards.
		System.setProperty( "IW.useColours", "true" );
		for( InitWrapper iw : ticons )
		{
			// The current row takes the theme colour, green by default, in bold; start-of-round
			// rows are cyan with the name in italics; all other rows are white.
			if( iw == tinit )
				sb.append( "<tr style=\"background: #"
						+ ColourUtil.toHex( ImageCache.getThemeColour( "CurrentInitColor", Color.green ) )
						+ ";\"><td><b>" );
			else if( iw.isStartOfRound() )
				sb.append( "<tr style=\"background: #" + "00FFFF;\"><td>" );
			else
				sb.append( "<tr style=\"background: #" + "FFFFFF;\"><td>" );

			if( !iw.isStartOfRound() )
				sb.append( iw.toString() );
			else
				sb.append( "<i>" + iw.getName() + "</i>" );

			if( iw == tinit )
				sb.append( "</b>" );

			sb.append( "</td></tr>" );

			// After every 20 rows a new bordered table starts in the next cell, so long lists
			// spread into columns.
			if( ++row == 20 )
			{
				sb.append( "</table></td><td><table " + "border=\"1\">" );
				row = 0;
			}
		}

		System.clearProperty( "IW.useColours" );

		sb.append( "</table></td></tr></table>" );

		if( Mapper.config.useChatFontSize() )
			sb.append( "</body>" );

		sb.append( "</html>" );

		// The table appears only as the round label's tooltip.
		roundLabel.setToolTipText( sb.toString() );
	}

	//
	// ok, this is an honour JToggleButton
	//
	class RPButton extends JLabel implements MouseListener
	{
		/**
		 * The row is a JLabel that works as a button: mouse_in tracks hover and mouse_pressed a
		 * left press, and mouse_clicked blocks the click Swing delivers after mouseReleased has
		 * already run the action.
		 */
		private boolean	mouse_in;
		private boolean	mouse_pressed;
		private boolean	mouse_clicked;

		/**
		 * Icon of the entry shown, or null for a blank row; mouseClicked may replace it with the
		 * copy found by id.
		 */
		private BaseIcon icon = null;

		private Color hoverColour;

		{
			// Orange fill used while the pointer is over an icon row.
			hoverColour = new Color( 235, 159, 47 );
		}

		public RPButton()
		{
			super( "" );
			if( Mapper.config.useChatFontSize() )
				setFont( new Font( "Arial", Font.BOLD, Mapper.config.getChatFontSize() ) );

			this.addMouseListener( this );
			setBorder( BorderFactory.createEmptyBorder() );
			setForeground( Color.yellow );
		}

		/**
		 * Builds a row for a single icon, with yellow text when isIcon is true and white text
		 * otherwise.
		 */
		public RPButton( BaseIcon icon )
		{
			super( icon.getName( false ) );
			this.icon = icon;

			this.addMouseListener( this );
			setBorder( BorderFactory.createEmptyBorder() );
			if( icon.isIcon() )
				setForeground( Color.yellow );
			else
				setForeground( Color.white );
		}

		/**
		 * round_offset affects only start-of-round entries, whose text is the name plus round plus
		 * offset; round 3 with offset 1 shows the name and 4.
		 */
		public void setup( InitWrapper iw, int round_offset )
		{
			if( iw != null )
			{
				if( iw.isStartOfRound() )
				{
					String s = iw.getIcon().getName( false ) + " " + ( round + round_offset );
					setText( s );
					setToolTipText( s );
					setIcon( null );
				}
				else
				{
					String s = iw.toString();
					setText( s );
					setToolTipText( s );

					if( buttons != null )
					{
						// The done marker goes only on the current row, for a player with the
						// clientDone option and a friendly icon.
						if( isPlayer() && Mapper.config.clientDone() && this == buttons[curIdx] && iw.getIcon() != null
								&& iw.getIcon().isFriendly() )
							setIcon( ImageCache.getIcon( "RoundPanelClientDoneN", "idone_n.gif" ) );
						else
							setIcon( null );
					}
				}

				icon = iw.getIcon();
			}
			else
			{
				setText( null );
				setIcon( null );
				icon = null;
			}

			repaint();
		}

		public void mouseClicked( MouseEvent e )
		{
			// Skips the click event that follows a release already handled in mouseReleased.
			if( mouse_clicked )
				return;

			// Only left clicks on rows whose icon isIcon do anything.
			if( this.icon != null && icon.isIcon() && SwingUtilities.isLeftMouseButton( e ) )
			{
				if( isMaster() )
				{
					MapDisplay md = icon.getParentMap();
					// An icon without a map is looked up again by id, and the copy found is used
					// if it lies on a map.
					if( md == null )
					{
						BaseIcon bi = Mapper.findIcon( icon.getId() );

						if( bi != null && bi.getParentMap() != null )
						{
							icon = bi;
							md = icon.getParentMap();
						}
					}

					if( md != null )
					{
						if( md.isCurrent() )
						{
							Rectangle r = Mapper.getViewRect();
							// A single click on an icon already in view flashes it; a double
							// click, or an icon out of view, centres on it.
							if( r.contains( icon.getBounds() ) && e.getClickCount() <= 1 )
								icon.flashIcon( Color.white );
							else
								Util.centerOn( icon, true );
						}
						else
						{
							boolean loaded = md.isLoaded();
							// For a map that is not loaded, the view point is set to the icon's
							// centre before loading; for a loaded map, centring follows the load
							// call.
							if( !loaded )
								md.setMapPoint( icon.getCentre() );

							// Clears hover so the row stops drawing its highlight once the view
							// moves.
							mouse_in = false;

							TopLevel.getInstance().loadMapAction( md.getMapIcon(), false );

							if( loaded )
								Util.centerOn( icon, true );
						}
					}
					else
						JOptionPane.showMessageDialog( Mapper.getFrame(), icon.currentName() + " is not on a map." );
				}
				else
				{
					// Players act only on visible icons.
					if( this.icon.isVisible() )
					{
						Icon img = this.getIcon();

						// A click within the done marker's width, measured from the left edge,
						// marks the turn done when this client controls the icon, and then removes
						// the marker.
						if( img != null && e.getPoint().x < img.getIconWidth() )
						{
							if( icon.isLocalControl() )
								SendMsg.initDone( icon );

							this.setIcon( null );
						}
						else
						{
							MapDisplay md = icon.getParentMap();
							if( md != null && md.isCurrent() )
							{
								Rectangle r = Mapper.getViewRect();
								// Here only a click count of exactly 1 flashes the icon.
								if( r.contains( icon.getBounds() ) && e.getClickCount() == 1 )
								{
									icon.flashIcon( Color.white );

									return;
								}
							}

							mouse_in = false;
							ClientTop.getInstance().centerOnAction( icon );
						}
					}
				}
			}
		}

		public void mousePressed( MouseEvent e )
		{
			if( SwingUtilities.isLeftMouseButton( e ) )
			{
				mouse_pressed = true;
				mouse_clicked = false;

				if( icon != null && icon.isIcon() )
					repaint();
			}
		}

		public void mouseReleased( MouseEvent e )
		{
			if( SwingUtilities.isLeftMouseButton( e ) )
			{
				if( icon != null && icon.isIcon() )
					repaint();

				// A release counts as a click only when the press started here and the pointer is
				// still inside; mouseClicked runs first, then mouse_clicked blocks the real click
				// event.
				if( mouse_pressed && mouse_in )
				{
					mouse_pressed = false;
					mouseClicked( e );

					mouse_clicked = true;
				}
			}
		}

		public void mouseEntered( MouseEvent e )
		{
			// While the current map is targeting, hover is not recorded, so there is no highlight
			// and mouseReleased does not synthesize a click.
			if( Mapper.getCurrentMap().isTargeting() )
				return;

			mouse_in = true;
			repaint();
		}

		public void mouseExited( MouseEvent e )
		{
			mouse_in = false;
			repaint();
		}

		// ok, we have two tricks
		// 1) This is obviously the icon that's curren't selected
		// 2) the mouse is in and this is an icon
		//
		@Override
		public void paintComponent( Graphics g )
		{
			Graphics2D g2 = (Graphics2D)g;
			boolean do_fill = false;

			// Draws nothing, not even text, once dispose has cleared buttons.
			if( buttons == null )
				return;

			// Hovered icon rows fill orange, brighter while pressed and darker on the current row;
			// the text colour is also set here during painting.
			if( icon != null && icon.isIcon() && mouse_in )
			{
				do_fill = true;
				if( mouse_pressed )
				{
					g2.setPaint( hoverColour.brighter() );
					this.setForeground( Color.black );
				}
				else
				{
					if( buttons != null && buttons[curIdx] == this )
						g2.setPaint( hoverColour.darker() );
					else
						g2.setPaint( hoverColour );

					this.setForeground( Color.white );
				}
			}
			else
			{
				// Idle rows get white text for visible icons, gray for invisible ones and yellow
				// for other or empty rows; the current row fills blue.
				if( icon != null && icon.isIcon() )
				{
					if( icon.isVisible() )
						setForeground( Color.white );
					else
						setForeground( new Color( 128, 128, 128 ) );
				}
				else
					setForeground( Color.yellow );

				if( buttons != null && buttons[curIdx] == this )
				{
					do_fill = true;
					g2.setPaint( Color.blue );
				}
				else
					g2.setPaint( Color.black );
			}

			// A row that is not opaque is filled only when hovered or current.
			if( isOpaque() || do_fill )
				g2.fillRect( 0, 0, getWidth(), getHeight() );

			super.paintComponent( g );
		}
	}

	// CurrentMap moves the overlay to the new map; any other event must carry a Boolean new value
	// saying whether chat is hidden, which hides or restores the overlay.
	public void propertyChange( PropertyChangeEvent evt )
	{
		if( "CurrentMap".equals( evt.getPropertyName() ) )
		{
			setMap( (MapDisplay)evt.getNewValue() );
			return;
		}

		boolean chatHidden = (Boolean)evt.getNewValue();

		if( chatHidden && map != null )
		{
			// While an IconQuickStat exists, a 50 ms timer polls until it is gone or hidden, and
			// only then detaches the overlay and repaints its old area.
			Timer t = null;
			if( Mapper.getInstance().getIQS() != null )
			{
				t = new Timer( 50, new ActionListener()
				{
					public void actionPerformed( ActionEvent e )
					{
						IconQuickStat iqs = Mapper.getInstance().getIQS();
						if( iqs == null || !iqs.isVisible() )
						{
							( (Timer)e.getSource() ).stop();

							MapDisplay md = map;
							setMap( null );
							if( md != null )
								md.repaint( getBounds() );
						}
					}
				} );
			}

			// Targeting with chat forced hidden detaches the overlay at once, without fading.
			if( map.isTargeting() && Mapper.chatPanel.isHiddenForced() )
			{
				if( t != null )
					t.start();
				else
					setMap( null );
			}
			else
			{
				if( t != null )
					t.start();
				else
				{
					final MapDisplay fmd = map;

					// Otherwise the FadingLabel is created before detaching; when its animation
					// ends, the old map area is repainted and the chat panel re-placed.
					FadingLabel fl = new FadingLabel( this, false, new AnimationListener()
					{
						public void animationFinished()
						{
							fmd.repaint( getBounds() );

							Mapper.chatPanel.stateChanged( null );
						}
					} );

					setMap( null );
					fl.start();
				}
			}
		}
		else if( map == null && !chatHidden )
		{
			// Chat is shown while the overlay is detached, so it is reattached to the current map.
			setMap( Mapper.getCurrentMap() );
			invalidate();
			validate();
			repaint();
		}
		else
			this.stateChanged( null );
	}

	// Re-anchors the overlay at the top-right of the map's visible view after a scroll, using its
	// current size; does nothing while detached.
	public void stateChanged( ChangeEvent e )
	{
		if( map != null )
		{
			Rectangle r = map.getViewRect();
			Dimension ms = this.getSize();
			setLocation( r.x + r.width - ms.width, r.y + 2 );
		}
	}
}
