/*
 * Represents one joinable game server as a flat, custom-painted button in a server list. Setters
 * store the address, description, game system, player counts and status flags, and setup() must
 * then be called to rebuild the icon, the three-line HTML label, the size cap and the enabled
 * state. Several setters recompute a numeric rank, and compareTo orders entries by it, highest
 * first. Mouse callbacks drive hover and press shading in paintComponent, and entries flagged as
 * user-added open a popup menu whose Edit and Remove actions change the entry and its list in
 * place.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The button listens to its own mouse events; both constructors register it.
 */
public class Game extends JButton implements MouseListener, Comparable<Game> {

    /**
     * Used both as the target edge length when scaling icons and as the width, from the left edge,
     * of the area where the tooltip is shown.
     */
    private static final int DefaultIconSize = 80;

    private long time;
    private String host;
    private int port = -1;
    private String desc;
    private String gameSystem;
    private String id = "";
    private int curPlayers;
    private int maxPlayers;
    private boolean online;
    private boolean connected;
    /**
     * Set for entries the user added: only these get the Edit/Remove popup, and setup counts them
     * as joinable even when offline.
     */
    private boolean user;
    private boolean locked;
    private boolean local;
    private boolean bonjour;
    /**
     * Hover and press state, set by the mouse callbacks and read by paintComponent to draw the
     * orange overlay.
     */
    private boolean mouse_in;
    private boolean mouse_pressed;
    /**
     * Row backgrounds: enabled entries use green and disabled ones red, each with a darker shade
     * on odd rows; connected entries use dark blue instead.
     */
    private static final Color hoverColour = new Color( 235, 159, 47 );
    private static final Color connectedColour = Color.blue.darker().darker();
    private static final Color validEvenColour = Color.green.darker().darker();
    private static final Color validOddColour = validEvenColour.darker();
    private static final Color invalidEvenColor = Color.red.darker();
    private static final Color invalidOddColor = invalidEvenColor.darker();
    /**
     * Row parity, set through setOdd, including by the Remove action when it restripes the list,
     * so adjacent entries alternate shades.
     */
    private boolean odd;
    private int version;
    private JPopupMenu menu;
    /**
     * True while the popup is showing, so mouseExited keeps the hover highlight while the pointer
     * is over the menu.
     */
    private boolean menu_was_visible;
    /**
     * Sort key recomputed by setRank and compared in compareTo.
     */
    private int rank;
    private int connects;
    /**
     * Guard flags that let contains() call setToolTipText only when the pointer crosses the icon
     * boundary, not on every hit test.
     */
    private boolean tipset;
    private boolean tipcleared;
    /**
     * Set once the Remove action has taken the entry out of its parent.
     */
    private boolean removed;
    /**
     * Text shown over the icon area; chosen in setVersion and setConnected.
     */
    private String tooltip;

    @Override
    protected void finalize() throws Throwable
    {
        host = null;
        desc = null;
        gameSystem = null;
        id = null;
        tooltip = null;
        menu = null;
    }

    public Game()
    {
        super("");
        this.setHorizontalAlignment( SwingConstants.LEFT );
        this.setContentAreaFilled( false );
        this.setFocusPainted( false );
        this.addMouseListener( this );
        this.setBorder( BorderFactory.createEmptyBorder() );
        this.setForeground( Color.yellow );
        // The port falls back to the configured server port only when configuration is loaded;
        // otherwise it stays -1.
        if ( Mapper.config != null )
            port = Mapper.config.getServerPort();
    }

    public Game( String host, String desc, String gameSystem, int curPlayers, int maxPlayers, boolean online, boolean locked )
    {
        super("");
        this.host = host;
        this.desc = desc;
        this.gameSystem = gameSystem;
        this.curPlayers = curPlayers;
        this.maxPlayers = maxPlayers;
        this.online = online;
        this.locked = locked;
        if ( Mapper.config != null )
            port = Mapper.config.getServerPort();
        addMouseListener( this );
        setBorder( BorderFactory.createEmptyBorder() );
        setForeground( Color.yellow );
        setup();
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Game g) {
        if ( (host != null && g.host != null && host.equals( g.host ))
                || (host == null && g.host == null) )
        {
            if ( port == g.port )
                return true;
        }
        return false;
    }

    public int compareTo( Game o )
    {
        return o.rank - rank;
    }

    public void setOdd( boolean b )
    {
        odd = b;
    }

    public boolean removed()
    {
        return removed;
    }

    public void setTime( long l )
    {
        time = l;
    }

    public long getTime()
    {
        return time;
    }

    public void setHost( String s )
    {
        host = s;
    }

    public String getHost()
    {
        return host;
    }

    public void setPort( int i )
    {
        port = i;
    }

    public int getPort()
    {
        return port;
    }

    public void setDesc( String s )
    {
        desc = s;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setGameSystem( String s )
    {
        gameSystem = s;
    }

    public String getGameSystem()
    {
        return gameSystem;
    }

    public void setCurPlayers( int i)
    {
        curPlayers = i;
    }

    public int getCurPlayers()
    {
        return curPlayers;
    }

    public void setMaxPlayers( int i )
    {
        maxPlayers = i;
    }

    public int getMaxPlayers()
    {
        return maxPlayers;
    }

    public void setOnline( boolean b )
    {
        online = b;
        // Online status feeds the rank, so the rank is recomputed here; the icon only changes
        // after setup.
        setRank();
    }

    public boolean getOnline()
    {
        return online;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setConnected( boolean connected )
    {
        this.connected = connected;
        // Only connecting changes the tooltip; disconnecting keeps the last text until setVersion
        // runs again.
        if ( connected )
        {
            tooltip = "<HTML>You are currently connected to this game.</HTML>";
        }
    }

    public void setLocked( boolean b )
    {
        locked = b;
    }

    public boolean getLocked()
    {
        return locked;
    }

    public void setVersion( int i )
    {
        version = i;
        // Enables the entry only on an exact build-number match. The tooltip checks run in order:
        // older or newer build first, then connected, then offline and not user-added, else
        // joinable. For example, version 41 against build 42 takes the first branch and shows the
        // newer-software text.
        setEnabled( version == Version.getBuildNumber() );
        if ( version < Version.getBuildNumber() ) {
            tooltip = "<HTML>You can not join this game because you are<br>running a newer software version.</HTML>";
        } else if ( version > Version.getBuildNumber() ) {
            tooltip = "<HTML>You can not join this game because you are<br>running an older software version.</HTML>";
        } else if ( connected ) {
            tooltip = "<HTML>You are currently connected to this game.</HTML>";
        } else if ( !online && !user ) {
            tooltip = "<HTML>This game is not currently running.</HTML>";
        } else {
            tooltip = "<HTML>You may attempt to join this game.</HTML>";
        }
        setRank();
    }

    public int getVersion()
    {
        return version;
    }

    public void setID( String s )
    {
        id = s;
    }

    public String getID()
    {
        return id;
    }

    public void setLocal( boolean b )
    {
        local = b;
        // Marking an entry local also forces it online, even when b is false.
        online = true;
        setRank();
    }

    public void setBonjour( boolean b )
    {
        bonjour = b;
        // Like setLocal, this forces the entry online whatever b is.
        online = true;
        setRank();
    }

    public boolean isBonjour()
    {
        return bonjour;
    }

    public void setUser( boolean b )
    {
        user = b;
        setRank();
    }

    public boolean getUser()
    {
        return user;
    }

    public void setConnects( int i )
    {
        connects = i;
        setRank();
    }

    public int getConnects()
    {
        return connects;
    }

    public void bumpConnects()
    {
        ++connects;
        setRank();
    }

    private void setRank()
    {
        rank = 0;
        if ( local ) {
            rank += 100000;
        }
        if ( user ) {
            rank += 10000;
        }
        if ( online ) {
            rank += 1000;
        }
        rank += Math.min( connects * 50, 9000 );
        if ( version != Version.getBuildNumber() ) {
            rank -= 100000;
        }
    }

    public void setup()
    {
        ImageIcon icon;
        // Online entries show the locked or unlocked online art. Otherwise a user-added entry gets
        // its own icon before the locked/offline distinction is considered.
        if ( online )
            if ( locked ) {
                icon = ImageCache.getIcon("ConnectOnlineLocked", "connect_online_locked.png");
            } else {
                icon = ImageCache.getIcon("ConnectOnline", "connect_online.png");
            }
        else if ( user ) {
            icon = ImageCache.getIcon("ConnectUser", "connect_user.png");
        } else if ( locked ) {
            icon = ImageCache.getIcon("ConnectOfflineLocked", "connect_offline_locked.png");
        } else {
            icon = ImageCache.getIcon("ConnectOffline", "connect_offline.png");
        }
        // Scales the longer side to 80 pixels, and -1 keeps the aspect ratio; for example a
        // 160x100 image becomes 80x50 and a 100x200 one becomes 40x80.
        if ( icon.getIconWidth() > icon.getIconHeight() )
            icon = new ImageIcon( icon.getImage().getScaledInstance( DefaultIconSize, -1, Image.SCALE_DEFAULT ) );
        else
            icon = new ImageIcon( icon.getImage().getScaledInstance( -1, DefaultIconSize, Image.SCALE_DEFAULT ) );
        setIcon( icon );
        // The label has three lines: the description, the game system in grey, and the players as
        // "current of max".
        StringBuilder sb = new StringBuilder();
        sb.append( "<HTML>" );
        sb.append( desc );
        sb.append( "<BR>" );
        sb.append( "<font color=\"#AAAAAA\">" );
        sb.append( gameSystem );
        sb.append( "</font>" );
        sb.append( "<BR>" );
        sb.append( curPlayers );
        sb.append( " of " );
        sb.append( maxPlayers );
        sb.append( "</HTML>" );
        setText( sb.toString() );
        Dimension d = getPreferredSize();
        // Caps the preferred size at 300 wide and 100 high, so a long description cannot stretch
        // the list.
        setPreferredSize( new Dimension( Math.min( 300, d.width ), Math.min( d.height, 100 ) ) );
        // This also requires the entry to be online or user-added, which setVersion alone does not
        // check.
        setEnabled( version == Version.getBuildNumber() && (online || user ) );
        repaint();
    }

    @Override
    public boolean contains( int x, int y )
    {
        // Hit testing is used here as a hover hook: inside the first 80 pixels the stored tooltip
        // is installed, and further right it is removed, each only on the transition.
        if ( x < DefaultIconSize )
        {
            if ( !tipset )
            {
                setToolTipText( tooltip );
                tipset = true;
                tipcleared = false;
            }
        } else if( !tipcleared )
        {
            setToolTipText( null );
            tipcleared = true;
            tipset = false;
        }
        // Reports a hit for any point up to and including the width and height.
        return x <= getWidth() && y <= getHeight();
    }

    private void createPopupMenu( MouseEvent e )
    {
        // A fresh menu is built on every trigger; Edit and Remove clear the field again, so no
        // menu is kept once it has been used.
        menu = new JPopupMenu();
        JMenuItem item;
        menu.add( item = new JMenuItem( "Edit" ) );
        item.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // The dialog body has four rows: two labels, the host field, and a panel holding
                // the port field with a trailing 20-pixel spacer.
                Object[] message = new Object[4];
                Object[] options = new Object[2];
                options[0] = "OK";
                options[1] = "Cancel";
                JTextField tf = new JTextField( host, 15 );
                JPanel p = new JPanel();
                JTextField pf1 = new JTextField( Integer.toString( port ), 5 );
                p.add( pf1 );
                p.add( Box.createHorizontalStrut(20) );
                message[0] = new JLabel( "The address to connect to:" );
                message[1] = tf;
                message[2] = new JLabel( "The connection port:" );
                message[3] = p;
                Focuser.focus( tf );
                int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, "Edit Server",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                        null, options, options[0] );
                // Index 0 is OK; Cancel or closing the dialog leaves the entry unchanged.
                if ( r == 0 )
                {
                    String s = tf.getText();
                    if ( s != null && s.length() > 0 )
                    {
                        // A description that only mirrored the old host is renamed along with it,
                        // and a custom description is kept.
                        if ( desc != null && desc.equals( host ) )
                            desc = s;
                        host = s;
                    }
                    // An empty or non-numeric port keeps the previous value.
                    s = pf1.getText();
                    if ( s != null && s.length() > 0 )
                        try
                        {
                            port = Integer.parseInt( s );
                        } catch ( NumberFormatException e1 )
                        {
                            // ignore
                        }
                    // Rebuilds the label and icon to show the edited values.
                    setup();
                }
                menu_was_visible = false;
                menu = null;
            }
        });
        menu.add( item = new JMenuItem( "Remove" ) );
        item.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // Takes the entry out of its container, marks it removed and drops it from the
                // configuration, then restripes the list and saves.
                Container c = getParent();
                c.remove( Game.this);
                removed = true;
                Mapper.config.removeServerHost( Game.this );
                // Restripes the remaining Game siblings starting from even, so the colours keep
                // alternating across the gap; non-Game components are skipped and do not flip the
                // parity.
                boolean odd = false;
                Component[] components = c.getComponents();
                for (Component component : components)
                {
                    if (component instanceof Game)
                    {
                        ((Game) component).setOdd( odd );
                        odd = !odd;
                    }
                }
                // Invalidate and validate lay out the container again without the removed entry
                // before it is repainted.
                c.invalidate();
                c.validate();
                c.repaint();
                menu_was_visible = false;
                menu = null;
                // The removal is persisted last, after the on-screen list has been updated.
                Mapper.config.save();
            }
        });
        menu.addPopupMenuListener( new PopupMenuListener() {
            public void popupMenuWillBecomeVisible( PopupMenuEvent pe )
            {
            }

            public void popupMenuWillBecomeInvisible( PopupMenuEvent pe )
            {
                // Clears the flag however the menu closes, so the next mouseExited removes the
                // hover.
                menu_was_visible = false;
            }

            public void popupMenuCanceled( PopupMenuEvent pe )
            {
            }
        });
        // Set before show, so an exit event fired while the menu covers the pointer is ignored.
        menu_was_visible = true;
        menu.show( e.getComponent(), e.getX(), e.getY() );
    }

    public void clearMouse()
    {
        // Resets hover and press state and drops the menu reference; it does not repaint.
        mouse_pressed = false;
        mouse_in = false;
        menu = null;
    }

    public void mouseClicked( MouseEvent e )
    {
    }

    public void mousePressed( MouseEvent e )
    {
        // Popup triggers fire on press on some platforms and on release on others, so both
        // handlers check isPopupTrigger. A connected entry gets no press shading.
        if ( user && e.isPopupTrigger() )
            createPopupMenu( e );
        else if ( !connected )
        {
            mouse_pressed = true;
            repaint();
        }
    }

    public void mouseReleased( MouseEvent e )
    {
        // Press shading ends on every release, including one that opens the menu.
        mouse_pressed = false;
        repaint();
        if ( user && e.isPopupTrigger() )
            createPopupMenu( e );
    }

    public void mouseEntered( MouseEvent e )
    {
        mouse_in = true;
        repaint();
    }

    public void mouseExited( MouseEvent e )
    {
        // While the menu is up the pointer leaves the button, but the hover state is kept.
        if ( !menu_was_visible )
        {
            mouse_in = false;
            repaint();
        }
    }

    @Override
    public void paintComponent( Graphics g )
    {
        Graphics2D g2 = (Graphics2D)g;
        // Enabled entries use white text on hover and yellow otherwise, over blue when connected
        // or green by parity; disabled entries use black text over red by parity.
        if ( isEnabled() )
        {
            if ( mouse_in ) {
                setForeground( Color.white );
            } else {
                setForeground( Color.yellow );
            }
            if ( connected )
                g2.setPaint( connectedColour );
            else if ( odd ) {
                g2.setPaint( validOddColour );
            } else {
                g2.setPaint( validEvenColour );
            }
        } else {
            setForeground( Color.black );
            if ( odd ) {
                g2.setPaint( invalidOddColor );
            } else {
                g2.setPaint( invalidEvenColor );
            }
        }
        Dimension dim = getSize();
        g2.fillRect( 0, 0, dim.width, dim.height );
        // Draws the hover overlay in orange at 25% opacity, or 50% while pressed, using SRC_ATOP
        // over the filled background. The composite is reset to opaque so the superclass paints
        // the icon and text at full strength.
        if ( mouse_in )
        {
            g2.setPaint( hoverColour );
            if ( mouse_pressed )
                g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f ) );
            else
                g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.25f ) );
            g2.fillRect( 0, 0, dim.width, dim.height );
            g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f ) );
        }
        super.paintComponent( g );
        // Optional gloss: a translucent white gradient from alpha 20 at the top to 100 at the
        // bottom. It is either an oval twice the width, centred so that only its lower half shows
        // over the top half, or a rectangle over the top half inset by 2 pixels.
        if ( Mapper.dhdebug )
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                   RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setPaint( new GradientPaint( 0f, 0f, new Color( 255, 255, 255, 20), 0f, dim.height, new Color( 255, 255, 255, 100 ) ) );
            if ( Mapper.dhrounded )
            {
                g2.fillOval( -( dim.width / 2 ), -(dim.height/2 ), dim.width * 2, dim.height );
            } else {
                g2.fillRect( 2, 2, dim.width - 4, (dim.height/2) - 2 );
            }
        }
    }
}
