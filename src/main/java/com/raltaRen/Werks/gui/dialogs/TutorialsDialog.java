/*
 * Shows a non-modal window listing tutorial movies described in the bundled tutorials.xml
 * resource, one striped row per entry with a thumbnail, details and a Play or Download button. The
 * constructor builds the widgets first, then postInit parses the XML into Tutorial objects and
 * wraps each in a TutorialPanel kept in list and shown in listPanel. A "FilterFind" property
 * change from the search field rebuilds listPanel from list, keeping only matching rows and
 * resetting the shared stripe toggle. Download streams the movie into the Tutorials folder on a
 * worker thread and switches the button to Play on the event thread.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TutorialsDialog extends MyDialog {

    /**
     * Master copy of every TutorialPanel in XML order; the filter reads from here because
     * listPanel only holds the rows currently shown.
     */
    private ArrayList   list = new ArrayList();
    /**
     * Folder under the working directory where movies are saved; whether a movie's file exists
     * here decides if its button says Play or Download.
     */
    private File tutorialsDir;
    private File thumbnailDir;
    private static final Color oldStripeColour = new Color(0xd4, 0xff, 0xff);
    /**
     * Stripe toggle shared by all rows: each setupBackground call reads and flips it, so shading
     * depends on the order in which rows are set up.
     */
    protected boolean do_fill;

    /**
     * True unless the system property raltaRen.isMaster equals "true", ignoring case; this picks
     * which top-level window plays a movie.
     */
    private static boolean isPlayer() {
        return !Boolean.getBoolean("raltaRen.isMaster");
    }

    protected void finalize() throws Throwable {
        list = null;
        tutorialsDir = null;
        thumbnailDir = null;
        super.finalize();
    }

    /** Creates new form TutorialsDialog */
    public TutorialsDialog(Frame parent, String title) {
        super(parent, false);
        // Must run before postInit, which uses listScroll, listPanel and searchField.
        initComponents();
        postInit(parent, title);
    }

    private void postInit(Component parent, String title) {
        this.setTitle(title);
        
        // Scrolls 25 pixels per arrow or wheel step instead of the default single pixel.
        listScroll.getVerticalScrollBar().setUnitIncrement(25);
        tutorialsDir = new File(System.getProperty("user.dir"), "Tutorials");
        // mkdir creates only this last directory level, so this needs the working directory to
        // exist.
        if (!tutorialsDir.exists()) {
            tutorialsDir.mkdir();
        }
        
        // Nested inside tutorialsDir, so it can only be created after that folder.
        thumbnailDir = new File(tutorialsDir, "thumbnails");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdir();
        }

        XMLReadUtil xml = null;
        try {
            // An IOException leaves xml null, which the check below handles like an invalid
            // document.
            xml = new XMLReadUtil(getClass().getResource("/tutorials.xml"));
        }
        catch (IOException e) {}

        // Without a valid document no rows are added; the dialog still opens with an empty list.
        if (xml == null || !xml.isValid()) {
            
        }
        else {
            String token;
            // Expected layout is a tutorials element holding tutorial elements, each with name,
            // date-added, size, playing-time, file-name, thumbnail and desc children; any other
            // element at each level goes to tokenSkip.
            while ((token = xml.nextToken()) != null) {
                if (token.equals("tutorials")) {
                    ArrayList   al = new ArrayList();
                    xml.pushXMLBuffer();
                    while ((token = xml.nextToken()) != null) {
                        if (token.equals("tutorial")) {
                            // Fields start null, and a child missing from the XML leaves its field
                            // null.
                            Tutorial tutorial = new Tutorial();
                            xml.pushXMLBuffer();
                            while ((token = xml.nextToken()) != null) {
                                if (token.equals("name")) {
                                    tutorial.setName(xml.tokenValue());
                                }
                                else if (token.equals("date-added")) {
                                    tutorial.setDateAdded(xml.tokenValue());
                                }
                                else if (token.equals("size")) {
                                    tutorial.setSize(xml.tokenValue());
                                }
                                else if (token.equals("playing-time")) {
                                    tutorial.setPlayingTime(xml.tokenValue());
                                }
                                else if (token.equals("file-name")) {
                                    tutorial.setFileName(xml.tokenValue());
                                }
                                else if (token.equals("thumbnail")) {
                                    tutorial.setThumbnail(xml.tokenValue());
                                }
                                else if (token.equals("desc")) {
                                    tutorial.setDesc(xml.tokenValue());
                                }
                                else {
                                    xml.tokenSkip();
                                }
                            }

                            // The tutorial is kept and its level popped only if the reader is
                            // still valid after its children are read.
                            if (xml.isValid()) {
                                al.add(tutorial);
                                xml.popXMLBuffer();
                            }
                        }
                        else {
                            xml.tokenSkip();
                        }
                    }
                    
                    if (xml.isValid()) {
                        xml.popXMLBuffer();
                        // Each panel goes both into listPanel for display and into list, which the
                        // filter rebuilds from.
                        if (al.size() > 0) {
                            for (Iterator ai = al.iterator(); ai.hasNext(); ) {
                                Tutorial t = (Tutorial)ai.next();
                                TutorialPanel tp = new TutorialPanel(t);
                                listPanel.add(tp);
                                list.add(tp);
                            }
                        }
                    }
                }
                else {
                    xml.tokenSkip();
                }
            }
        }
        
        searchField.setToolTipText("Search the list");
        searchField.addPropertyChangeListener("FilterFind", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Lowercased once here because Tutorial.matches compares against lowercased
                // fields.
                String  fs = ((String)evt.getNewValue()).toLowerCase();
                // Rows are re-added in original order with do_fill reset, so the first visible row
                // is unfilled. Example: rows A, B, C with only A and C matching gives A unfilled
                // and C filled.
                listPanel.removeAll();
                do_fill = false;
                for (Iterator ai = list.iterator(); ai.hasNext(); ) {
                    TutorialPanel   tp = (TutorialPanel)ai.next();
                    Tutorial    t = tp.getTutorial();
                    // An empty filter shows every row; otherwise a row stays if the text is a
                    // substring of its name, description or date.
                    if ( fs == null || fs.length() == 0 || t.matches(fs) ) {
                        tp.setupBackground();
                        listPanel.add(tp);
                    }
                }
                // Revalidating after the child list changes makes the BoxLayout recompute row
                // positions and the scroll pane its scroll extent.
                listPanel.invalidate();
                listPanel.validate();
                listScroll.invalidate();
                listScroll.validate();
                listScroll.repaint();
            }
        } );

        addWindowListener(new WindowAdapter() {
            // Hides and disposes the window.
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });

        pack();
        setLocationRelativeTo(parent);
        Focuser.focus(searchField);
    }

    /**
     * JDialog calls this while it is being constructed, so Escape pressed while any component of
     * the window has focus hides and disposes it, just as Close does.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
                dispose();
            }
        };

        // Fires on key press, not on release.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;

    }

    /**
     * Layout: search field at the top, scrolling list in the centre, Close button at the bottom
     * right of a row along the bottom edge.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        searchField = new FilterField(15);
        listScroll = new JScrollPane();
        JPanel jPanel3 = new JPanel();
        listPanel = new JPanel();
        JPanel jPanel2 = new JPanel();
        JButton closeButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setLayout(new BorderLayout());

        jPanel1.add(searchField, "North");

        // This preferred size fixes the window's initial size when pack runs.
        listScroll.setPreferredSize(new Dimension(500, 350));
        listScroll.setViewportView(jPanel3);

        jPanel3.setLayout(new BorderLayout());

        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));

        // Putting listPanel at the North of jPanel3 keeps rows at their preferred heights rather
        // than stretching them to fill the viewport.
        jPanel3.add(listPanel, "North");

        listScroll.setViewportView(jPanel3);

        jPanel1.add(listScroll, "Center");

        jPanel2.setLayout(new BorderLayout());

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        jPanel2.add(closeButton, "East");

        // "Last" is the value of BorderLayout.PAGE_END, the bottom edge for left-to-right layouts.
        jPanel1.add(jPanel2, "Last");

        getContentPane().add(jPanel1, "Center");

        pack();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Holder for one tutorial's text values exactly as read from the XML; size and playing time
     * are never parsed.
     */
    class Tutorial {
        private String  name;
        private String  desc;
        private String  dateAdded;
        private String  size;
        private String  playingTime;
        private String  fileName;
        private String  thumbnail;
        
        protected void finalize() throws Throwable {
            name = null;
            desc = null;
            dateAdded = null;
            size = null;
            playingTime = null;
            fileName = null;
            thumbnail = null;
            super.finalize();
        }

        public Tutorial() {
            
        }

        public String getDateAdded() {
            return dateAdded;
        }

        public void setDateAdded(String dateAdded) {
            this.dateAdded = dateAdded;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPlayingTime() {
            return playingTime;
        }

        public void setPlayingTime(String playingTime) {
            this.playingTime = playingTime;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
        
        /**
         * Expects s already lowercased; only name, description and date are searched, null fields
         * are skipped. Example: "intro" matches a name "Intro to Maps" but not a file name
         * containing intro.
         */
        public boolean matches(String s) {
            if (name != null && name.toLowerCase().indexOf(s) != -1) {
                return true;
            }
            if (desc != null && desc.toLowerCase().indexOf(s) != -1) {
                return true;
            }
            if (dateAdded != null && dateAdded.toLowerCase().indexOf(s) != -1) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * One list row: thumbnail label on the left, a column of details and the action button beside
     * it.
     */
    class TutorialPanel extends JPanel {
        private Tutorial    tutorial;
        
        protected void finalize() throws Throwable {
            tutorial = null;
            super.finalize();
        }

        public TutorialPanel(Tutorial t) {
            super(new BorderLayout());

            // Called in the constructor, so the first stripes follow construction order, which is
            // XML order.
            setupBackground();

            this.setBorder(new EmptyBorder(5, 2, 5, 2));

            tutorial = t;
            
            // Thumbnails are only looked up in the local thumbnails folder; when absent the label
            // shows text instead.
            File f = new File(thumbnailDir, tutorial.getThumbnail());
            JLabel  l = new JLabel();
            l.setHorizontalAlignment(JLabel.CENTER);
            if (f.exists()) {
                l.setIcon(ImageCache.loadLocalImage(f.getAbsolutePath(), 0, 150));
            }
            else {
                l.setText("Thumbnail Missing");
            }
            this.add(l, BorderLayout.WEST);
            
            JPanel  p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
            p.setBorder(new EmptyBorder(0, 10, 0, 0));
            p.add(new JLabel(tutorial.getName()));
            p.add(new JLabel(tutorial.getDateAdded()));
            p.add(new JLabel(tutorial.getSize()));
            p.add(new JLabel(tutorial.getPlayingTime()));
            p.add(new JLabel(tutorial.getDesc()));
            // The label is chosen once from whether the movie file exists now; the listener
            // branches on the label text, so switching it to Play after a download changes what a
            // click does.
            f = new File(tutorialsDir, tutorial.getFileName());
            final JButton   b;
            if (f.exists()) {
                b = new JButton("Play");
            }
            else {
                b = new JButton("Download");
            }
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    final JButton   button = (JButton)e.getSource();
                    if (button.getText().equals("Play")) {
                        // The absolute path of the movie goes to the top-level window chosen by
                        // isPlayer and then to Mapper.playMovie.
                        if (isPlayer()) {
                            ClientTop.getInstance().viewMovie(new File(tutorialsDir, tutorial.getFileName()).getAbsolutePath(), false);
                        }
                        else {
                            TopLevel.getInstance().viewMovie(new File(tutorialsDir, tutorial.getFileName()).getAbsolutePath(), false);
                        }
                        Mapper.playMovie(new File(tutorialsDir, tutorial.getFileName()).getAbsolutePath());
                    }
                    else {
                        // Runs on its own thread so blocking network reads do not freeze the event
                        // thread; UI changes are posted back with invokeLater.
                        final Thread    t = new Thread(new Runnable() {
                            public void run() {
                                downloadTutorial(button);
                            }
                        });
                        t.start();
                    }
                }
            });
            p.add(b);
            
            this.add(p);
        }

        // Alternates the stripe fill on each call
        public void setupBackground() {
            // Filled rows use dark gray in the new render mode and the light stripe colour
            // otherwise; unfilled rows are transparent so the parent shows through.
            if ( do_fill ) {
                setOpaque(true);
                if (Mapper.config.newRenderMode()) {
                    setBackground(java.awt.Color.darkGray);
                }
                else {
                    setBackground(oldStripeColour);
                }
            }
            else {
                setOpaque(false);
            }
            do_fill = !do_fill;
        }
        
        public Tutorial getTutorial() {
            return tutorial;
        }
        
        /**
         * Writes into tutorialsDir under the tutorial's file name, replacing any existing file,
         * and runs off the event thread.
         */
        private void downloadTutorial(final JButton button) {
            File    f = new File(tutorialsDir, tutorial.getFileName());
            ProgressMonitorInputStream  pmis = null;
            FileOutputStream    fos = null;
            try {
                URL url = new URL("http://www.tutorial-host.example/movies/" + tutorial.getFileName());

                // Reads through ProgressMonitorInputStream throw InterruptedIOException once the
                // user cancels the monitor, which the catch block below relies on.
                pmis = new ProgressMonitorInputStream(Mapper.getFrame(), "Downloading...", url.openStream());

                URLConnection   urlc = url.openConnection();
                
                fos = new FileOutputStream(f);
                byte[]  b = new byte[32768];
                int rd;
                int trd = 0;
                final ProgressMonitor pm = pmis.getProgressMonitor();
                pm.setProgress(trd);
                pm.setMinimum(trd);
                // The maximum comes from the Content-Length reported through urlc;
                // getContentLength returns -1 when the length is unknown.
                pm.setMaximum(urlc.getContentLength());
                // The monitor decides after 100 ms whether to pop up.
                pm.setMillisToDecideToPopup(100);
                // Progress counts bytes read so far; for example three full reads of the
                // 32768-byte buffer give progress 98304.
                while ((rd = pmis.read(b)) != -1) {
                    trd += rd;
                    pm.setProgress(trd);
                    fos.write(b, 0, rd);
                    if (pm.isCanceled()) {
                        break;
                    }
                }
                pmis.close();
                fos.close();
                // A cancelled download leaves a partial file, which is deleted so the button stays
                // on Download and the next attempt starts over.
                if (pm.isCanceled()) {
                    f.delete();
                }
                else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            button.setText("Play");
                        }
                    });
                }
            }
            catch (final Exception e) {
                // Both streams are closed; the file is deleted only if fos was opened, since only
                // then may a partial file exist.
                closeQuietly(pmis);
                closeQuietly(fos);
                if (fos != null) {
                    f.delete();
                }
                // A cancel through the progress monitor surfaces as InterruptedIOException and is
                // silent; any other failure shows an error message on the event thread.
                if (!(e instanceof InterruptedIOException)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(Mapper.getFrame(), "Download failed: " + e.getMessage(), "Tutorials", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        }

        /**
         * Swallows close failures so cleanup of the other stream still runs.
         */
        private void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                }
                catch (IOException e) {}
            }
        }
    }
    
    
    private JPanel jPanel1;
    private JPanel listPanel;
    private JScrollPane listScroll;
    /**
     * Holds the FilterField built in initComponents, which fires the "FilterFind" property the
     * dialog listens for.
     */
    private JTextField searchField;

}
