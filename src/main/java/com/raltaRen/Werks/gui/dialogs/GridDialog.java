/*
 * Builds a dialog for editing a MapBackground's settings: the background and overlay images, the
 * map scale, floor and ceiling, border, obscurement, and the grid's geometry and look. The
 * constructor copies the map's current values, then initComponents lays out a General tab and a
 * Grid tab. Their listeners write most edits straight to the MapBackground and rebuild or repaint
 * it when its display is current, so the map previews each change. showDialog shows the form and,
 * once OK or Cancel hides it, either writes the copies back or parses the text fields and commits
 * them with the chosen image. Callers then read hasError and the changed flags.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KRadioButton;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds two kinds of state: the live Swing controls, and copies of the map's settings taken while
 * the dialog is built so that a cancelled showDialog can put them back.
 */
public class GridDialog extends MyDialog {
   
   /**
    * The map being edited. It is set once in the constructor, which rejects null, and the control
    * listeners write to it directly while the dialog is open.
    */
   private MapBackground mb;
   /**
    * Starts true, so closing the window or pressing Cancel sends showDialog into its restore
    * branch; only okayAction sets it to false.
    */
   private boolean cancelled = true;
   /**
    * Screen resolution in pixels per inch. Grid sizes and offsets are stored in the map as pixels
    * and shown in map units through pixels / dpi * mapUnits.
    */
   private int dpi;
   /**
    * Set when showDialog finds no image or a field that will not parse; callers read it through
    * hasError to tell bad input from a plain cancel.
    */
   private boolean errored = false;
   /**
    * True when the number in ftText is in feet or metres, false when it is in miles or kilometres;
    * showDialog multiplies by 5280 or 1000 in the false case before storing it.
    */
   private boolean map_using_ft;
   /**
    * Same meaning as map_using_ft, but for the grid size in widthText; both the Enter listener on
    * widthText and showDialog read it.
    */
   private boolean grid_using_ft;
   /**
    * Uses the US locale so numbers are written with a '.' decimal point, which Double.parseDouble
    * reads back. The constructor caps it at two fraction digits and turns grouping off, so
    * 1234.5678 shows as 1234.57 rather than 1,234.57.
    */
   private NumberFormat nf = NumberFormat.getInstance(Locale.US);
   /**
    * Grid visibility copied in initComponents; it is restored on cancel and decides whether snapCB
    * starts enabled.
    */
   private boolean gridOn;
   /**
    * This flag and the ones down to snapOn are copied from the map in the constructor, before any
    * control exists, so showDialog can restore them when cancelled.
    */
   private boolean showNumbers;
   private boolean hShift;
   private boolean vShift;
   private boolean obscureOn;
   private boolean cobscureOn;
   private boolean fogOfWarOn;
   private boolean snapOn;
   // for resetting
   private double gridOffsetX;
   private double gridOffsetY;
   private Color gridColour1;
   private Color obscureColour1;
   private Color cobscureColour1;
   /**
    * Grid cell size in pixels as read from the map. It also seeds widthText and sets the range of
    * both offset spinners.
    */
   private double gridSize;
   /**
    * Compared with MapBackground.GT_Hex to pick the radio button that starts selected; any other
    * value selects Square.
    */
   private int gridType;
   /**
    * Obscurement opacity on the same 0 to 100 integer scale as opacitySlider.
    */
   private int opacity;
   /**
    * Grid line width, kept only after clamping to the spinner's 0.1 to 10 range.
    */
   private float gridStroke;
   /**
    * Grid opacity as a 0.0 to 1.0 float; the grid opacity slider shows it times 100.
    */
   private float gridOpacity;
   
   private JPanel buttonPanel;
   
   // Main Tabs
   private JTabbedPane tabPane;
   
   // General Pane
   private JPanel generalPane;
   
   private JPanel imagePane;
   private JLabel imageLabel;
   private JLabel overlayLabel;
   /**
    * Scratch image that holds the newest thumbnail; each thumbnail builder replaces it with a new
    * image before wrapping it in an ImageIcon.
    */
   private BufferedImage tnail;
   private JLabel imageText;
   private JLabel infoLabel;
   /**
    * Path of the background image chosen in this dialog. The chooser changes only this field, and
    * the map receives it in showDialog only after OK.
    */
   private String imageName;
   /**
    * The overlay path as it was when the dialog opened. The live value sits in the map, because
    * the overlay buttons write to it at once.
    */
   private String overlayImageName;
   /**
    * The overlay opacity as it was when the dialog opened, on a 0.0 to 1.0 scale, restored on
    * cancel.
    */
   private float overlayOpacity;
   
   private JPanel opacityPane;
   private JCheckBox showObscureCB;
   private JCheckBox clientShowObscureCB;
   private JCheckBox fogOfWarCB;
   private JCheckBox snapCB;
   private JSlider opacitySlider;
   private JSlider borderSlider;
   private JSlider gridOpacitySlider;
   private JSlider overlaySlider;
   private JLabel opacityLabel;
   private JLabel borderLabel;
   private JLabel gridOpacityLabel;
   private JLabel overlayOpacityLabel;
   private JLabel ocolourLabel;
   private JLabel cocolourLabel;
   private JLabel gcolourLabel;
   private JLabel bcolourLabel;
   private JSpinner gsSpinner;
   private JSpinner xoffSpinner;
   private JSpinner yoffSpinner;

   /**
    * The current border colour, passed to the colour chooser as its starting choice.
    */
   private Color borderColour;
   
   // Grid Pane
   private JPanel gridPane;
   private JRadioButton hexRadio;
   private JRadioButton rectRadio;
   private ButtonGroup group;
   private JPanel dimensionPanel;
   /**
    * Grid size expressed in whichever unit the grid toggle pair selects; it is read on Enter and
    * again on OK.
    */
   private JTextField widthText;
   private JTextField inText;
   /**
    * Map distance that matches the screen distance in inText; its unit comes from the map-scale
    * toggle pair.
    */
   private JTextField ftText;
   /**
    * Floor and ceiling are shown as integers and parsed with KInteger.parseInt only on OK.
    */
   private JTextField flrText;
   private JTextField ceiText;
   private JCheckBox showGridCB;
   /**
    * A second "Show grid" box on the Grid tab; the listeners of both boxes copy each other's state
    * so they always agree.
    */
   private JCheckBox showGridCB2;
   private JCheckBox showNumCB;
   private JCheckBox hoffCB;
   private JCheckBox voffCB;

   // Colours
   private Color gridColour;
   private Color obscureColour;
   private Color cobscureColour;
   
   /**
    * True only when the map has a display and that display reports itself as current. Listeners
    * check it before calling rebuildDisplay and repaint.
    */
   private boolean loaded;
   /**
    * Set by showDialog when the chosen image path differs from the map's, compared without regard
    * to case.
    */
   private boolean imageChanged;
   /**
    * Set by showDialog when either obscurement flag or fog of war ends up different from its value
    * when the dialog opened.
    */
   private boolean showObscureChanged;
   /**
    * Set by the border slider and the border colour button whenever either one changes the map.
    */
   private boolean borderChanged;
   /**
    * Pixel size of the image most recently read by a loader. imageButtonActionPerformed uses it
    * for infoLabel right after loadImageAction fills it in.
    */
   private int niw;
   private int nih;
   
   /**
    * Clears the references to the map, the formatter, the components and the colours, then hands
    * over to the superclass finalizer.
    */
   @Override
   protected void finalize() throws Throwable {
      mb = null;
      nf = null;
      buttonPanel = null;
      tabPane = null;
      generalPane = null;
      imagePane = null;
      imageLabel = null;
      overlayLabel = null;
      tnail = null;
      imageText = null;
      infoLabel = null;
      imageName = null;
      overlayImageName = null;
      opacityPane = null;
      showObscureCB = null;
      clientShowObscureCB = null;
      fogOfWarCB = null;
      opacitySlider = null;
      opacityLabel = null;
      overlayOpacityLabel = null;
      overlaySlider = null;
      gridOpacitySlider = null;
      gridOpacityLabel = null;
      ocolourLabel = null;
      cocolourLabel = null;
      gcolourLabel = null;
      gridPane = null;
      hexRadio = null;
      rectRadio = null;
      group = null;
      dimensionPanel = null;
      widthText = null;
      gsSpinner = null;
      inText = null;
      ftText = null;
      flrText = null;
      ceiText = null;
      showGridCB = null;
      showGridCB2 = null;
      showNumCB = null;
      snapCB = null;
      hoffCB = null;
      voffCB = null;
      gridColour = null;
      gridColour1 = null;
      obscureColour = null;
      obscureColour1 = null;
      cobscureColour = null;
      cobscureColour1 = null;
      xoffSpinner = null;
      yoffSpinner = null;
      super.finalize();
   }
   
   /** Creates new form GridDialog */
   public GridDialog(Frame parent, boolean modal, MapBackground mb)
   throws Exception {
      // The parent frame is also used at the end of the constructor to centre the dialog over it.
      super(parent, modal);
      // A null map is refused at once, because initComponents and every listener dereference it.
      if (mb == null) {
         throw new Exception("MapBackground can not be null!");
      }
      // Both checks are needed: getDisplay may be null, and a display that is not current should
      // not be rebuilt by the preview listeners.
      loaded = (mb.getDisplay() != null) && mb.getDisplay().isCurrent();

      // These copies must be taken before initComponents runs. They feed the restore branch of
      // showDialog and the checks for what changed on OK.
      hShift = mb.horizOffset();
      vShift = mb.vertOffset();
      showNumbers = mb.showNumbers();
      obscureOn = mb.getObscurementOn();
      cobscureOn = mb.getClientObscurementOn();
      fogOfWarOn = mb.fogOfWar();
      snapOn = mb.snapOn();
      gridColour1 = mb.getGridColour();
      obscureColour1 = mb.getObscureColour();
      cobscureColour1 = mb.getClientObscureColour();
      opacity = mb.getOpacity();
      gridOpacity = mb.getGridOpacity();
      
      // The formatter is set up before initComponents, which uses it to fill the scale and grid
      // size fields.
      nf.setMaximumFractionDigits(2);
      nf.setGroupingUsed(false);
      // mb is stored before initComponents because the layout code and every listener read the
      // field.
      this.mb = mb;
      dpi = Toolkit.getDefaultToolkit().getScreenResolution();
      
      // Building the form writes nothing to the map. The listeners are action and change
      // listeners, and neither setSelected nor a starting value passed to a slider or spinner
      // model sends them an action event.
      initComponents();
      // pack runs first so getBounds below returns the dialog's real size.
      pack();
      
      // center dialog
      Rectangle r = parent.getBounds();
      // Centres the dialog on its parent. For example, a parent at x = 100 with width 800 and a
      // dialog 400 wide gives x = 100 + (800 - 400) / 2 = 300.
      Rectangle r2 = getBounds();
      setLocation(
            r.x + (r.width-r2.width)/2,
            r.y + (r.height-r2.height)/2);
   }

   /**
    * Lets the caller see whether OK changed the background image; setImageChanged lets it clear
    * the flag afterwards.
    */
   public boolean isImageChanged() {
      return imageChanged;
   }
   
   public void setImageChanged(boolean imageChanged) {
      this.imageChanged = imageChanged;
   }
   
   /**
    * True after OK when an obscurement or fog-of-war setting differs from its value at open.
    */
   public boolean isShowObscureChanged() {
      return showObscureChanged;
   }
   
   public void setShowObscureChanged(boolean showObscureChanged) {
      this.showObscureChanged = showObscureChanged;
   }
   
   /**
    * True once the border size or colour was changed in the dialog, whether or not it was
    * cancelled afterwards.
    */
   public boolean isBorderChanged() {
      return borderChanged;
   }
   
   public void setBorderChanged(boolean borderChanged) {
      this.borderChanged = borderChanged;
   }
   
   /**
    * Lays out both tabs and wires their listeners. Many listeners refer to components created
    * further down, such as overlayOpacityLabel, snapCB and opacitySlider. This works because no
    * listener fires until layout has finished.
    */
   private void initComponents() {
      // Boolean.getBoolean returns true only when the system property is set to "true". When it
      // is, etched and bevel borders are drawn with explicit gray and dark gray colours instead of
      // the look-and-feel defaults.
      boolean newRenderMode = Boolean.getBoolean(
                  "raltaRen.newRenderMode");
      setTitle("Set Map Options");
      // Closing the window goes through closeDialog, which leaves cancelled true, so showDialog
      // restores the original settings.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent evt) {
            closeDialog();
         }
      });
      
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      // OK and Cancel only set the cancelled flag and hide the dialog; all the work of committing
      // or restoring happens in showDialog.
      JButton b = new MyButton("OK");
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            okayAction();
         }
      });
      buttonPanel.add(b);
      b = new MyButton("Cancel");
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            cancelAction();
         }
      });
      buttonPanel.add(b);
      
      tabPane = new JTabbedPane();
      add(tabPane, BorderLayout.NORTH);
      
      // General pane for holding various options
      generalPane = new JPanel(new BorderLayout());
      tabPane.addTab("General", generalPane);
      
      // gtPanel puts the Image box on the west side and the Overlay Image box on the east, above
      // the scale panels.
      JPanel gtPanel = new JPanel(new BorderLayout());
      generalPane.add(gtPanel, BorderLayout.NORTH);

      // Setup image panel for displaying image file name
      imagePane = new JPanel(new BorderLayout());
      imagePane.setBorder(new TitledBorder("Image"));
      gtPanel.add(imagePane, BorderLayout.WEST);
      
      JPanel overlayPane = new JPanel(new BorderLayout());
      overlayPane.setBorder(new TitledBorder("Overlay Image"));
      gtPanel.add(overlayPane, BorderLayout.EAST);
      
      // The label is fixed at 110 by 110 pixels so that a thumbnail of up to 100 pixels fits
      // inside its border.
      overlayLabel = new JLabel();
      overlayLabel.setPreferredSize(new Dimension(110,110));
      overlayLabel.setMinimumSize(new Dimension(110,110));
      overlayLabel.setMaximumSize(new Dimension(110,110));
      if (newRenderMode) {
         overlayLabel.setBorder(
         BorderFactory.createEtchedBorder(Color.gray, new Color(50,50,50)));
      } else {
         overlayLabel.setBorder(BorderFactory.createEtchedBorder());
      }
      overlayPane.add(overlayLabel, BorderLayout.WEST);
      // The overlay thumbnail is drawn only when the map already names an overlay, and the full
      // image comes from ImageCache.
      String os = mb.getOverlayImageName();
      if (os != null) {
         BufferedImage tbi = ImageCache.getBufferedImage(os);
         double iw = (double)tbi.getWidth();
         double ih = (double)tbi.getHeight();
         int scale_w = 100;
         int scale_h = 100;
         // The longer side is fixed at 100 and the shorter one is scaled to match. A 400 by 200
         // overlay gives 100 by 50; a square image stays 100 by 100.
         if (iw > ih) {
            scale_h = (int)(ih/iw*100.0);
         } else if (ih > iw) {
            scale_w = (int)(iw/ih*100.0);
         }
         tnail = Util.createCompatibleImage(scale_w, scale_h);
         // The Graphics2D is disposed once the scaled copy has been drawn and set as the icon.
         Graphics2D g2 = tnail.createGraphics();
         g2.drawImage(tbi, 0, 0, scale_w, scale_h, null);
         overlayLabel.setIcon(new ImageIcon(tnail));
         g2.dispose();
      }
      JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      overlayPane.add(p, BorderLayout.CENTER);
      // These copies let showDialog restore the overlay after Set..., Clear or the slider have
      // changed the map.
      overlayImageName = mb.getOverlayImageName();
      overlayOpacity = mb.getOverlayOpacity();
      // Set... is disabled when Mapper.isDemo3() returns true. Its listener calls
      // BuildHexMap(true) after the chooser, even when no file was picked.
      b = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
      b.setEnabled(!Mapper.isDemo3());
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            overlayButtonActionPerformed();
            GridDialog.this.mb.BuildHexMap(true);
         }
      });
      p.add(b);
      // Clear takes effect on the map at once. Cancel brings the old overlay back through
      // overlayImageName.
      b = new MyButton("Clear");
      b.setEnabled(!Mapper.isDemo3());
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            overlayLabel.setIcon(null);
            mb.setOverlayImageName(null);
            mb.BuildHexMap(true);
         }
      });
      p.add(b);
      p = new JPanel(new BorderLayout());
      overlayPane.add(p, BorderLayout.SOUTH);
      p.add(new JLabel("Opacity:"), BorderLayout.WEST);
      
      // The map keeps overlay opacity as 0.0 to 1.0 and the slider shows 0 to 100, so 0.35 starts
      // the slider at 35.
      overlaySlider = new JSlider(0,100,
      (int)(mb.getOverlayOpacity()*100.0f));
      overlaySlider.setOpaque(false);
      overlaySlider.setPaintTicks(true);
      overlaySlider.setMinorTickSpacing(5); 
      overlaySlider.setPaintLabels(true);
      overlaySlider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            overlayOpacityLabel.setText(
            Integer.toString(overlaySlider.getValue()));
            
            // Dividing by 100 reverses the slider scale, so 60 becomes 0.6; the map is rebuilt on
            // every change to show a live preview.
            mb.setOverlayOpacity(overlaySlider.getValue()/100.0f);
            mb.BuildHexMap(true);
         }
      });
      p.add(overlaySlider, BorderLayout.CENTER);

      overlayOpacityLabel = new JLabel();
      overlayOpacityLabel.setPreferredSize(new Dimension(30,20));
      if (newRenderMode) {
         overlayOpacityLabel.setBorder(BorderFactory.createEtchedBorder(
             Color.gray, new Color(50,50,50)));
      } else {
         overlayOpacityLabel.setBorder(BorderFactory.createEtchedBorder());
      }
      overlayOpacityLabel.setText(
            Integer.toString((int)(mb.getOverlayOpacity()*100.0f)));
      p.add(overlayOpacityLabel, BorderLayout.EAST);

      imageLabel = new JLabel();
      imageLabel.setPreferredSize(new Dimension(110,110));
      imageLabel.setMinimumSize(new Dimension(110,110));
      imageLabel.setMaximumSize(new Dimension(110,110));
      if (newRenderMode) {
         imageLabel.setBorder(BorderFactory.createEtchedBorder(
                     Color.gray, new Color(50,50,50)));
      } else {
         imageLabel.setBorder(BorderFactory.createEtchedBorder());
      }
      imagePane.add(imageLabel, BorderLayout.WEST);
      // The background thumbnail uses the map's stored image size where one is available.
      double iw = (double)mb.getImageWidth();
      double ih = (double)mb.getImageHeight();
      int scale_w = 100;
      int scale_h = 100;
      ImageIcon ticon = null;
      // When the map reports a zero width or height but has an image name, the file is read
      // through ImageIcon to get its real size. Its path also becomes the tooltip.
      if ((iw == 0.0 || ih == 0.0) && (mb.getImageName() != null)) {
          ticon = new ImageIcon(mb.getImageName());
          iw = (double)ticon.getIconWidth();
          ih = (double)ticon.getIconHeight();
          imageLabel.setToolTipText(mb.getImageName());
      }
      
      // Same fitting rule as the overlay: 300 by 600 gives 50 by 100. When both sizes are zero and
      // no file was read, the thumbnail stays a blank 100 by 100.
      if (iw > ih) {
         scale_h = (int)(ih/iw*100.0);
      } else if (ih > iw) {
         scale_w = (int)(iw/ih*100.0);
      }
      tnail = Util.createCompatibleImage(scale_w, scale_h);
      Graphics2D g2 = tnail.createGraphics();
      // The map's loaded image is preferred. The icon read above is used only when the map has no
      // image.
      if (mb.getImage() != null) {
         g2.drawImage(mb.getImage(), 0, 0, scale_w, scale_h, null);
      } else if (ticon != null) {
          g2.drawImage(ticon.getImage(), 0, 0, scale_w, scale_h, null);
      }
      imageLabel.setIcon(new ImageIcon(tnail));
      g2.dispose();
      
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      imagePane.add(p, BorderLayout.CENTER);
      imageText = new JLabel();
      if (newRenderMode) {
         imageText.setBorder(BorderFactory.createEtchedBorder(
             Color.gray, new Color(50,50,50)));
      } else {
         imageText.setBorder(BorderFactory.createEtchedBorder());
      }
      imageText.setPreferredSize(new Dimension(175, 25));
      imageText.setMinimumSize(new Dimension(175, 25));

      // Only the file name is shown in the label; the full path stays in imageName for the
      // comparison on OK.
      imageName = mb.getImageName();
      if (imageName != null) {
         imageText.setText((new File(imageName)).getName());
      } else {
         imageText.setText("unset");
      }
      p.add(imageText);
      b = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
      b.setEnabled(!Mapper.isDemo3());
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            imageButtonActionPerformed();
         }
      });
      p.add(b);
      
      // Shows the size worked out above, cast to whole pixels; it stays empty when no image is
      // named.
      infoLabel = new JLabel();
      infoLabel.setPreferredSize(new Dimension(175, 25));
      infoLabel.setMinimumSize(new Dimension(175, 25));
      if (imageName != null) {
         infoLabel.setText("Size: "+(int)iw+"x"+(int)ih);
      } else {
         infoLabel.setText(null);
      }
      imagePane.add(infoLabel, BorderLayout.SOUTH);
      
      // Setup the scale pane for setting the scale.
      JPanel pp = new JPanel(new BorderLayout());
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      generalPane.add(pp, BorderLayout.CENTER);
      pp.add(p, BorderLayout.CENTER);
      p.setBorder(new TitledBorder("Map Scale"));
      p.add(new JLabel("Map Scale:"));
      // inText holds the screen distance (mm or inches) and ftText the map distance that it stands
      // for.
      inText = new JTextField(8);
      p.add(inText);
      if (Mapper.config.siUnits()) {
         p.add(new JLabel("mm ="));
      } else {
         p.add(new JLabel("in. ="));
      }
      ftText = new JTextField(8);
      p.add(ftText);
      // The two toggle buttons share a ButtonGroup, so at most one is selected. Each one's
      // listener sets map_using_ft. Pressing a toggle changes only how the typed number is read;
      // the text in the field is left as it is.
      ButtonGroup dg = new ButtonGroup();
      JToggleButton dt;
      if (Mapper.config.siUnits()) {
        dt = new MyToggleButton("m");
      } else {
        dt = new MyToggleButton("ft.");
      }
      // Both system properties must be "true" for the toggle to be drawn without an opaque
      // background.
      if (Boolean.getBoolean("raltaRen.newRenderMode") && 
          Boolean.getBoolean("raltaRen.isMac")) {
         dt.setOpaque(false);
      }
      dt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            map_using_ft = true;
         }
      });
      if (Mapper.config.siUnits()) {
        dt.setToolTipText("Scale is in metres");
      } else {
        dt.setToolTipText("Scale is in feet");
      }
      dg.add(dt);
      p.add(dt);
      // The starting unit follows the stored map distance. Below 1000 (SI) or 5280 (imperial) the
      // metre or foot button is chosen. Exactly 1000 or 5280 chooses neither button, and
      // map_using_ft keeps its false default.
      if (Mapper.config.siUnits()) {
        if (mb.getMapUnits() < 1000.0) {
           map_using_ft = true;
           dt.setSelected(true);
        }
      } else {
        if (mb.getMapUnits() < 5280.0) {
           map_using_ft = true;
           dt.setSelected(true);
        }
      }
      if (Mapper.config.siUnits()) {
        dt = new MyToggleButton("km");
      } else {
        dt = new MyToggleButton("mi.");
      }
      if (Boolean.getBoolean("raltaRen.newRenderMode") && 
          Boolean.getBoolean("raltaRen.isMac")) {
         dt.setOpaque(false);
      }
      dt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            map_using_ft = false;
         }
      });
      if (Mapper.config.siUnits()) {
        dt.setToolTipText("Scale is in kilometres");
      } else {
        dt.setToolTipText("Scale is in miles");
      }
      dg.add(dt);
      p.add(dt);
      // Above 1000 (SI) or 5280 (imperial) the kilometre or mile button is chosen, and
      // map_using_ft stays false.
      if (Mapper.config.siUnits()) {
        if (mb.getMapUnits() > 1000.0) {
           map_using_ft = false;
           dt.setSelected(true);
        }
      } else {
        if (mb.getMapUnits() > 5280.0) {
           map_using_ft = false;
           dt.setSelected(true);
        }
      }
      // In the large unit the stored value is divided for display. A non-SI map distance of 10560
      // feet therefore shows as 2 with the mile button selected.
      inText.setText(nf.format(mb.getScreenUnits()));
      if (map_using_ft) {
         ftText.setText(nf.format(mb.getMapUnits()));
      } else {
        if (Mapper.config.siUnits()) {
          ftText.setText(nf.format(mb.getMapUnits()/1000.0));
        } else {
          ftText.setText(nf.format(mb.getMapUnits()/5280.0));
        }
      }

      JPanel pp3 = new JPanel(new BorderLayout());
      pp.add(pp3, BorderLayout.SOUTH);
      
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      pp3.add(p, BorderLayout.NORTH);
      p.setBorder(new TitledBorder("Map Height"));
      p.add(new JLabel("Floor:"));
      // Floor and ceiling start as the map's integers and are written back only when OK parses
      // them.
      flrText = new JTextField(Integer.toString(mb.getFloor()), 4);
      p.add(flrText);
      p.add(new JLabel("Ceiling:"));
      ceiText = new JTextField(Integer.toString(mb.getCeiling()), 4);
      p.add(ceiText);
      
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      pp3.add(p, BorderLayout.SOUTH);
      p.setBorder(new TitledBorder("Map Border"));
      p.add(new JLabel("Size:"));
      
      // The border size is a fraction of 0.0 to 0.5 shown as a percentage, so 0.25 starts the
      // slider at 25. The cast truncates any further digits.
      borderSlider = new JSlider(0,50, (int)(mb.getBorderSize()*100));
      borderSlider.setOpaque(false);
      borderSlider.setPaintTicks(true);
      borderSlider.setMinorTickSpacing(5); 
      borderSlider.setPaintLabels(true);
      // Each change goes to the map at once as value * 0.01 and sets borderChanged so the caller
      // knows to refresh.
      borderSlider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            borderLabel.setText(
            Integer.toString(borderSlider.getValue())+"%");
            borderChanged = true;
            mb.setBorderSize(borderSlider.getValue()*0.01);
         }
      });
      p.add(borderSlider);
      borderLabel = new JLabel();
      borderLabel.setPreferredSize(new Dimension(40,20));
      if (newRenderMode) {
          borderLabel.setBorder(BorderFactory.createEtchedBorder(
                Color.gray, new Color(50,50,50)));
      } else {
          borderLabel.setBorder(BorderFactory.createEtchedBorder());
      }
      borderLabel.setText(
            Integer.toString((int)(mb.getBorderSize()*100))+"%");
      p.add(borderLabel);
      p.add(new JLabel(" Color:"));
      bcolourLabel = new JLabel("                ");
      if (newRenderMode) {
    	  bcolourLabel.setBorder(BorderFactory.createBevelBorder(
                  BevelBorder.LOWERED, Color.gray, new Color(50,50,50)));
      } else {
      	  bcolourLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      } 
      bcolourLabel.setOpaque(true);
      borderColour = mb.getBorderColour();
      bcolourLabel.setBackground(borderColour);
      p.add(bcolourLabel);
      b = new MyButton("Set color");
      b.setMargin(new Insets(2,2,2,2));
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            new JColorChooser();
            // JColorChooser.showDialog returns null when the user cancels, so the colour, the
            // swatch and the map change only when a colour was actually picked.
            Color nc = JColorChooser.showDialog(GridDialog.this,
                          "Set Border Color", 
                          borderColour);
            if (nc != null) {
               borderColour = nc;
               borderChanged = true;
               bcolourLabel.setBackground(nc);
               mb.setBorderColour(nc);
            }
         }
      });
      p.add(b);

      // Grid on/off option
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      pp.add(p, BorderLayout.EAST);
      p.setBorder(new TitledBorder("Grid"));
      // gridOn is taken here, before either grid checkbox exists, and it later decides whether
      // snapCB starts enabled.
      gridOn = mb.getGridOn();
      showGridCB = new KCheckBox();
      showGridCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      showGridCB.setSelected(mb.getGridOn());
      showGridCB.setText("Show grid");
      // Copies the new state to the Grid tab box and to the map, and enables snapping only while
      // the grid is shown.
      showGridCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            showGridCB2.setSelected(showGridCB.isSelected());
            mb.setGridOn(showGridCB.isSelected());
            snapCB.setEnabled(showGridCB.isSelected());
         }
      });
      p.add(showGridCB);


      // Obscurement panel
      opacityPane = new JPanel(new BorderLayout());
      opacityPane.setBorder(new TitledBorder("Obscurement"));
      generalPane.add(opacityPane, BorderLayout.SOUTH);
      
      // Top row of the Obscurement box: the GM obscurement, player obscurement and fog-of-war
      // checkboxes.
      p = new JPanel(new BorderLayout());
      showObscureCB = new KCheckBox();
      showObscureCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      showObscureCB.setText("Show obscurement");
      // The transparency slider stays usable while either kind of obscurement is on, but its
      // number label follows only this box. The map is rebuilt only when obscurement is now on and
      // a display is current.
      showObscureCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            opacitySlider.setEnabled(showObscureCB.isSelected() ||
                                     clientShowObscureCB.isSelected());
            opacityLabel.setEnabled(showObscureCB.isSelected());
            mb.setObscure(showObscureCB.isSelected());
            if (mb.getObscurementOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      }); 
      // The box is selected after its listener is attached; setSelected sends no action event, so
      // the map is not touched here.
      showObscureCB.setSelected(mb.getObscurementOn());
      p.add(showObscureCB, BorderLayout.WEST);
      clientShowObscureCB = new KCheckBox();
      clientShowObscureCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      clientShowObscureCB.setText("Show player obscurement");
      clientShowObscureCB.setSelected(mb.getClientObscurementOn());
      // Fog of war can be set only while player obscurement is on, and the box is enabled to match
      // whenever this one changes.
      clientShowObscureCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            opacitySlider.setEnabled(showObscureCB.isSelected() ||
                                     clientShowObscureCB.isSelected());
            mb.setClientObscure(clientShowObscureCB.isSelected());
            fogOfWarCB.setEnabled(clientShowObscureCB.isSelected()); 
            if (mb.getClientObscurementOn() && loaded) {   
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      }); 
      p.add(clientShowObscureCB, BorderLayout.CENTER);
      fogOfWarCB = new KCheckBox();
      fogOfWarCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      fogOfWarCB.setText("Enable \"Fog of War\""); 
      fogOfWarCB.setSelected(mb.fogOfWar());
      // Fog of war starts disabled unless player obscurement is already on.
      fogOfWarCB.setEnabled(clientShowObscureCB.isSelected());
      fogOfWarCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            mb.setFogOfWar(fogOfWarCB.isSelected());
         }
      });
      p.add(fogOfWarCB, BorderLayout.EAST);
      opacityPane.add(p, BorderLayout.NORTH);
      p = new JPanel(new BorderLayout());
      opacityPane.add(p, BorderLayout.CENTER);
      p.add(new JLabel("Transparency:"), BorderLayout.WEST);
      // The slider works directly on the map's 0 to 100 opacity value, and each change rebuilds
      // the display if either kind of obscurement is on.
      opacitySlider = new JSlider(0,100,mb.getOpacity());
      opacitySlider.setOpaque(false);
      opacitySlider.setPaintTicks(true);
      opacitySlider.setMinorTickSpacing(5); 
      opacitySlider.setPaintLabels(true);
      opacitySlider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            opacityLabel.setText(
            Integer.toString(opacitySlider.getValue()));
            
            mb.setOpacity(opacitySlider.getValue());
            if ((mb.getObscurementOn() || mb.getClientObscurementOn()) 
                && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      });
      p.add(opacitySlider, BorderLayout.CENTER);
      // The slider starts enabled only if either kind of obscurement is already on.
      opacitySlider.setEnabled(mb.getObscurementOn() || 
                               mb.getClientObscurementOn());
      opacityLabel = new JLabel();
      opacityLabel.setPreferredSize(new Dimension(25,20));
      if (newRenderMode) {
         opacityLabel.setBorder(BorderFactory.createEtchedBorder(
             Color.gray, new Color(50,50,50)));
      } else {
         opacityLabel.setBorder(BorderFactory.createEtchedBorder());
      }
      opacityLabel.setText(
            Integer.toString(mb.getOpacity()));
      p.add(opacityLabel, BorderLayout.EAST);

      // A one-row grid with two cells puts the obscure and player-obscure colour pickers side by
      // side.
      JPanel p3 = new JPanel(new GridLayout(1,2));
      JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      p2.setBorder(BorderFactory.createEmptyBorder(2,1,2,1));
      p2.add(new JLabel("Obscure Color:"));
      ocolourLabel = new JLabel("                ");
      if (newRenderMode) {
         ocolourLabel.setBorder(BorderFactory.createBevelBorder(
                     BevelBorder.LOWERED, Color.gray, new Color(50,50,50)));
      } else {
         ocolourLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      }
      ocolourLabel.setOpaque(true);
      obscureColour = mb.getObscureColour();
      ocolourLabel.setBackground(obscureColour);
      p2.add(ocolourLabel);
      b = new MyButton("Set color");
      b.setMargin(new Insets(2,2,2,2));
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            // A new obscure colour is applied at once; the map is rebuilt only when GM obscurement
            // is on and a display is current.
            Color nc = JColorChooser.showDialog(
                                 GridDialog.this,
                                 "Set Obscure Color",
                                 obscureColour);
            if (nc != null) {
               obscureColour = nc;
               ocolourLabel.setBackground(nc);
               mb.setObscureColour(nc);
               if (mb.getObscurementOn() && loaded) {
                  mb.rebuildDisplay();
                  mb.repaint(mb.getViewRect());
               }
            }
         }
      });
      p2.add(b);
      p3.add(p2);

      p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      p2.setBorder(BorderFactory.createEmptyBorder(2,1,2,1));
      p2.add(new JLabel("Player Obscure Color:"));
      cocolourLabel = new JLabel("                ");
      if (newRenderMode) {
         cocolourLabel.setBorder(BorderFactory.createBevelBorder(
                     BevelBorder.LOWERED, Color.gray, new Color(50,50,50)));
      } else {
         cocolourLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      }
      cocolourLabel.setOpaque(true);
      cobscureColour = mb.getClientObscureColour();
      cocolourLabel.setBackground(cobscureColour);
      p2.add(cocolourLabel);
      b = new MyButton("Set color");
      b.setMargin(new Insets(2,2,2,2));
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            // Same as the obscure colour picker, but for the player colour, and the rebuild
            // depends on player obscurement instead.
            Color nc = JColorChooser.showDialog(
                                 GridDialog.this,
                                 "Set Player Obscure Color",
                                 cobscureColour);
            if (nc != null) {
               cobscureColour = nc;
               cocolourLabel.setBackground(nc);
               mb.setClientObscureColour(nc);
               if (mb.getClientObscurementOn() && loaded) {
                  mb.rebuildDisplay();
                  mb.repaint(mb.getViewRect());
               }
            }
         }
      });
      p2.add(b);
      p3.add(p2);
      
      p.add(p3, BorderLayout.SOUTH);
      
      // Grid Tab
      gridPane = new JPanel(new BorderLayout());
      tabPane.addTab("Grid", gridPane);
      
      dimensionPanel = new JPanel(new BorderLayout());
      dimensionPanel.setBorder(new TitledBorder("Dimensions/Type"));
      gridPane.add(dimensionPanel, BorderLayout.NORTH);
      
      JPanel dpane1 = new JPanel();
      dpane1.setLayout(new BoxLayout(dpane1, BoxLayout.Y_AXIS));
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      dpane1.add(p);
      
      
      // Setup Grid size controls
      gridSize = mb.getGridSize();
      gridOffsetX = mb.getGridOffsetX();
      gridOffsetY = mb.getGridOffsetY();
      p.add(new JLabel("Grid Size:"));
      widthText = new JTextField(12);
      // Converts pixels to feet or metres. For example, a 48 pixel grid at 96 dpi with a map scale
      // of 10 shows as 48 / 96 * 10 = 5.
      widthText.setText(nf.format((gridSize/(double)dpi)*mb.getMapUnits()));
      // Runs when Enter is pressed in the field. The text is turned into feet or metres, then into
      // pixels. For example, 0.5 km is 500 m; with a map scale of 100 and 96 dpi that gives 500 /
      // 100 * 96 = 480 pixels.
      widthText.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            try {
               double tdd;
               if (!grid_using_ft) {
                  if (Mapper.config.siUnits()) {
                     tdd = (Double.parseDouble(
                         widthText.getText())*1000.0);
                  } else {
                     tdd = (Double.parseDouble(
                         widthText.getText())*5280.0);
                  }
               } else {
                  tdd = (Double.parseDouble(
                      widthText.getText()));
               }
               mb.setGridSize(
                  (tdd/mb.getMapUnits())*(double)dpi);
               mb.BuildHexMap(mb.getGridOn());
               if (mb.getGridOn() && loaded) {
                  mb.rebuildDisplay();
                  mb.repaint(mb.getViewRect());
               }
            } catch (NumberFormatException e) {
            }
         }
      });
      p.add(widthText);
      dg = new ButtonGroup();
      if (Mapper.config.siUnits()) {
        dt = new MyToggleButton("m");
      } else {
        dt = new MyToggleButton("ft.");
      }
      dt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            grid_using_ft = true;
         }
      });
      if (Boolean.getBoolean("raltaRen.newRenderMode") && 
          Boolean.getBoolean("raltaRen.isMac")) {
         dt.setOpaque(false);
      }
      if (Mapper.config.siUnits()) {
        dt.setToolTipText("Grid size is in metres");
      } else {
        dt.setToolTipText("Grid size is in feet");
      }
      dg.add(dt);
      p.add(dt);
      // The small unit is chosen when the grid size is at most 1000 or 5280. Unlike the map scale,
      // the exact threshold counts as the small unit here.
      if (Mapper.config.siUnits()) {
        if (((gridSize/(double)dpi)*mb.getMapUnits()) <= 1000.0) {
           grid_using_ft = true;
           dt.setSelected(true);
        }
      } else {
        if (((gridSize/(double)dpi)*mb.getMapUnits()) <= 5280.0) {
           grid_using_ft = true;
           dt.setSelected(true);
        }
      }
      if (Mapper.config.siUnits()) {
        dt = new MyToggleButton("km");
      } else {
        dt = new MyToggleButton("mi.");
      }
      if (Boolean.getBoolean("raltaRen.newRenderMode") && 
          Boolean.getBoolean("raltaRen.isMac")) {
         dt.setOpaque(false);
      }
      dt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            grid_using_ft = false;
         }
      });
      if (Mapper.config.siUnits()) {
        dt.setToolTipText("Grid size is in kilometres");
      } else {
        dt.setToolTipText("Grid size is in miles");
      }
      dg.add(dt);
      p.add(dt);
      // Above the threshold the field, first filled in feet or metres, is rewritten in the large
      // unit. With 96 pixels, 96 dpi and a map scale of 10560 the size is 10560 feet, which shows
      // as 2 miles.
      if (Mapper.config.siUnits()) {
        if (((gridSize/(double)dpi)*mb.getMapUnits()) > 1000.0) {
           widthText.setText(
               nf.format((gridSize/1000.0/(double)dpi)*mb.getMapUnits()));
           grid_using_ft = false;
           dt.setSelected(true);
        }
      } else {
        if (((gridSize/(double)dpi)*mb.getMapUnits()) > 5280.0) {
           widthText.setText(
             nf.format((gridSize/5280.0/(double)dpi)*mb.getMapUnits()));
           grid_using_ft = false;
           dt.setSelected(true);
        }
      }
      
      // Setup grid stroke width
      p.add(new JLabel("Grid Stroke:"));
      // SpinnerNumberModel throws IllegalArgumentException when its value lies outside its minimum
      // and maximum, so the stored width is clamped to 0.1 to 10 first.
      gridStroke = mb.getGridStroke();
      if (gridStroke < 0.1f) {
         gridStroke = 0.1f;
      } else if (gridStroke > 10.0f) {
         gridStroke = 10.0f;
      }
      // The model is built from doubles, so getValue returns a Double; the listener and showDialog
      // cast it that way.
      gsSpinner = new JSpinner(new SpinnerNumberModel(
            gridStroke,
            0.1, 10.0, 0.1));
      String str = "<HTML><CENTER>";
      str += "The number of pixels that should be used for drawing the<br>";
      str += "grid.  The higher this number, the thicker grid lines will<br>";
      str += "be drawn.  The smaller the number, the finer grid lines<br>";
      str += "will be drawn.";
      str += "</CENTER></HTML>";
      gsSpinner.setToolTipText(str);
      gsSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            float tgs = ((Double)gsSpinner.getValue()).floatValue();
            // A new line width needs only a repaint of the visible area, not a rebuild of the
            // display.
            mb.setGridStroke(tgs);
            if (mb.getGridOn() && loaded) {
               mb.repaint(mb.getViewRect());
            }
         }
      });
      // The spinner is widened to at least 50 pixels so its value can be read.
      Dimension dd = gsSpinner.getPreferredSize();
      if (dd.width < 50) {
         dd.width = 50;
         gsSpinner.setPreferredSize(dd);
      }
      p.add(gsSpinner);
      
      p = new JPanel(new FlowLayout(FlowLayout.LEFT));
      dpane1.add(p);
      p.add(new JLabel("Horizonal offset: "));
      str = "<HTML><CENTER>";
      str += "A portion of the grid size to be used to offset the grid's<br>";
      str += "position on the horizontal axis.";
      str += "</CENTER></HTML>";
      // The offset limit is one grid cell, expressed in feet or metres whatever the grid toggle
      // says, so each offset can move at most one cell either way.
      double max_off = (gridSize/(double)dpi)*mb.getMapUnits();
      // Offsets are also converted from pixels. A 24 pixel offset at 96 dpi with a map scale of 10
      // shows as 2.5. It is clamped because the spinner model rejects a value outside its range.
      double v = (gridOffsetX/(double)dpi)*mb.getMapUnits();
      if (v < -max_off) {
         v = -max_off;
      } else if (v > max_off) {
         v = max_off;
      }
      xoffSpinner = new JSpinner(new SpinnerNumberModel(
            v, -max_off, max_off, 0.1));
      xoffSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            double d = ((Double)xoffSpinner.getValue()).doubleValue();
            // Reverses the display formula: 2.5 / 10 * 96 = 24 pixels, after which the grid is
            // rebuilt.
            mb.setGridOffsetX((d/mb.getMapUnits())*dpi);
            mb.BuildHexMap(mb.getGridOn());

            if (mb.getGridOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
         
      });
      xoffSpinner.setToolTipText(str);
      dd = xoffSpinner.getPreferredSize();
      if (dd.width < 100) {
         dd.width = 100;
         xoffSpinner.setPreferredSize(dd);
      }
      p.add(xoffSpinner);
      p.add(new JLabel("Vertical offset: "));
      str = "<HTML><CENTER>";
      str += "A portion of the grid size to be used to offset the grid's<br>";
      str += "position on the vertical axis.";
      str += "</CENTER></HTML>";
      v = (gridOffsetY/(double)dpi)*mb.getMapUnits();
      if (v < -max_off) {
         v = -max_off;
      } else if (v > max_off) {
         v = max_off;
      }
      yoffSpinner = new JSpinner(new SpinnerNumberModel(
            v, -max_off, max_off, 0.1));
      yoffSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            double d = ((Double)yoffSpinner.getValue()).doubleValue();
            mb.setGridOffsetY((d/mb.getMapUnits())*dpi);
            mb.BuildHexMap(mb.getGridOn());

            if (mb.getGridOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
         
      });
      yoffSpinner.setToolTipText(str);
      dd = yoffSpinner.getPreferredSize();
      if (dd.width < 100) {
         dd.width = 100;
         yoffSpinner.setPreferredSize(dd);
      }
      p.add(yoffSpinner);
      dimensionPanel.add(dpane1, BorderLayout.NORTH);
      // The four-by-two grid holds eight cells: the show grid, numbers, horizontal shift and
      // vertical shift boxes, the colour row, the opacity row, the type row and the snap box.
      dpane1 = new JPanel(new GridLayout(4,2));

      showGridCB2 = new KCheckBox();
      showGridCB2.setHorizontalTextPosition(SwingConstants.RIGHT);
      showGridCB2.setSelected(mb.getGridOn());
      showGridCB2.setText("Show grid");
      dpane1.add(showGridCB2);
      // Mirrors the General tab box, so both boxes and the snap checkbox's enabled state stay in
      // step.
      showGridCB2.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            showGridCB.setSelected(showGridCB2.isSelected());
            snapCB.setEnabled(showGridCB.isSelected());
            mb.setGridOn(showGridCB2.isSelected());
         }
      }); 
      showNumCB = new KCheckBox();
      showNumCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      showNumCB.setSelected(mb.showNumbers());
      showNumCB.setText("Show grid numbers");
      // Grid numbers, the half shifts, the colour, the opacity, the type and snapping all follow
      // the same pattern: write to the map, rebuild the grid, then redraw the display if the grid
      // is shown and the display is current.
      showNumCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            mb.setShowNumbers(showNumCB.isSelected());
            mb.BuildHexMap(mb.getGridOn());
            if (mb.getGridOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      }); 
      dpane1.add(showNumCB);

      hoffCB = new KCheckBox();
      hoffCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      hoffCB.setSelected(mb.horizOffset());
      hoffCB.setText("Use 1/2 Horiz. shift");
      hoffCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            mb.setHorizOffset(hoffCB.isSelected());
            mb.BuildHexMap(mb.getGridOn());
            if (mb.getGridOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      }); 
      dpane1.add(hoffCB);
      voffCB = new KCheckBox();
      voffCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      voffCB.setSelected(mb.vertOffset());
      voffCB.setText("Use 1/2 Vert. shift");
      voffCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            mb.setVertOffset(voffCB.isSelected());
            mb.BuildHexMap(mb.getGridOn());
            if (mb.getGridOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      }); 
      dpane1.add(voffCB);
      
      JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      p1.setBorder(BorderFactory.createEmptyBorder(2,1,2,1));
      p1.add(new JLabel("Grid Color:"));
      gcolourLabel = new JLabel("                ");
      if (newRenderMode) {
         gcolourLabel.setBorder(BorderFactory.createBevelBorder(
              BevelBorder.LOWERED, Color.gray, new Color(50,50,50)));
      } else {
         gcolourLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      }
      gcolourLabel.setOpaque(true);
      gridColour = mb.getGridColour();
      gcolourLabel.setBackground(gridColour);
      p1.add(gcolourLabel);
      b = new MyButton("Set color");
      b.setMargin(new Insets(2,2,2,2));
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            // A grid colour change is previewed at once. Cancel restores gridColour1, and OK
            // writes gridColour again.
            Color nc = JColorChooser.showDialog(
                                 GridDialog.this,
                                 "Set Grid Color",
                                 gridColour);
            if (nc != null) {
               gridColour = nc;
               gcolourLabel.setBackground(nc);
               mb.setGridColour(nc);
               mb.BuildHexMap(mb.getGridOn());
               if (mb.getGridOn() && loaded) {
                  mb.rebuildDisplay();
                  mb.repaint(mb.getViewRect());
               }
            }
         }
      });
      p1.add(b);
      dpane1.add(p1);

      p1 = new JPanel(new BorderLayout());
      dpane1.add(p1);
      p1.add(new JLabel("Grid Opacity:"), BorderLayout.WEST);
      // Grid opacity is 0.0 to 1.0 in the map and 0 to 100 on the slider; the listener multiplies
      // by 0.01 to go back.
      gridOpacitySlider = new JSlider(0, 100,
            (int)(mb.getGridOpacity()*100.0f));
      gridOpacitySlider.setOpaque(false);
      gridOpacitySlider.setPaintTicks(true);
      gridOpacitySlider.setMinorTickSpacing(5); 
      gridOpacitySlider.setPaintLabels(true);
      gridOpacitySlider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            gridOpacityLabel.setText(
            Integer.toString(gridOpacitySlider.getValue()));
            mb.setGridOpacity((float)gridOpacitySlider.getValue()*0.01f);
            mb.BuildHexMap(mb.getGridOn());
            if (mb.getGridOn() && loaded) {
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      });
      p1.add(gridOpacitySlider, BorderLayout.CENTER);

      gridOpacityLabel = new JLabel();
      gridOpacityLabel.setPreferredSize(new Dimension(45, 20));
      if (newRenderMode) {
         gridOpacityLabel.setBorder(BorderFactory.createEtchedBorder(
            Color.gray, new Color(50,50,50)));
      } else {
         gridOpacityLabel.setBorder(BorderFactory.createEtchedBorder());
      }
      gridOpacityLabel.setText(
            Integer.toString((int)(mb.getGridOpacity()*100)));
      p1.add(gridOpacityLabel, BorderLayout.EAST);

      p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      p1.setBorder(BorderFactory.createEmptyBorder(2,1,2,1));
      p1.add(new JLabel("Grid Type:"));

      // grid type 0 is hex, 1 is square
      group = new ButtonGroup();
      hexRadio = new KRadioButton("Hex");
      hexRadio.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            // Radio buttons in a group send an action event only when clicked, and the isSelected
            // check keeps a click on the already-selected button from doing anything.
            if (hexRadio.isSelected()) {
               mb.setGridType(MapBackground.GT_Hex);
               mb.BuildHexMap(mb.getGridOn());
               if (mb.getGridOn() && loaded) {
                  mb.rebuildDisplay();
                  mb.repaint(mb.getViewRect());
               }
            }
         }
      });
      p1.add(hexRadio);
      group.add(hexRadio); 
      rectRadio = new KRadioButton("Square");
      rectRadio.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            if (rectRadio.isSelected()) {
               mb.setGridType(MapBackground.GT_Rect);
               mb.BuildHexMap(mb.getGridOn());
               if (mb.getGridOn() && loaded) {
                  mb.rebuildDisplay();
                  mb.repaint(mb.getViewRect());
               }
            }
         }  
      });
      p1.add(rectRadio);
      group.add(rectRadio);
      // The starting selection comes from the map's grid type, and the value is also kept for
      // restoring on cancel.
      gridType = mb.getGridType();
      if (gridType == MapBackground.GT_Hex) {
         hexRadio.setSelected(true);
      } else {
         rectRadio.setSelected(true);
      }
      
      dpane1.add(p1);

      snapCB = new KCheckBox();
      snapCB.setHorizontalTextPosition(SwingConstants.RIGHT);
      snapCB.setSelected(mb.snapOn());
      snapCB.setText("Snap Icons to the grid");
      snapCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            mb.setSnapOn(snapCB.isSelected());
            mb.BuildHexMap(mb.getGridOn());
            if (mb.getGridOn() && loaded) {   
               mb.rebuildDisplay();
               mb.repaint(mb.getViewRect());
            }
         }
      });
      // Snapping starts enabled only if the grid was on when the dialog opened.
      snapCB.setEnabled(gridOn);
      dpane1.add(snapCB);
      dimensionPanel.add(dpane1, BorderLayout.CENTER);
   }
   
   /**
    * Hiding the dialog ends the blocking setVisible call in showDialog, which then restores the
    * saved settings.
    */
   private void cancelAction() {
      cancelled = true;
      setVisible(false);
   }
   
   /**
    * Clearing cancelled before hiding sends showDialog into its commit branch.
    */
   private void okayAction() {
      cancelled = false;
      setVisible(false);
   }
   
   /** Closes the dialog */
   private void closeDialog() { 
      // Hides and releases the dialog; it is used both for closing the window and at the end of a
      // successful OK.
      setVisible(false);
      dispose();
   }
   
   /**
    * Shows the dialog and returns true only when OK committed everything. It returns false both on
    * cancel and on bad input; hasError tells the two apart.
    */
   public boolean showDialog() {
      
      // For a modal dialog this call blocks until OK, Cancel or closing the window hides it.
      super.setVisible(true);
      // Writes back every copy taken at open so the live previews are undone, then disposes of the
      // dialog.
      if (cancelled) {
         mb.setGridColour(gridColour1);
         mb.setObscureColour(obscureColour1);
         mb.setClientObscureColour(cobscureColour1);
         mb.setGridSize(gridSize);
         mb.setGridOffsetX(gridOffsetX);
         mb.setGridOffsetY(gridOffsetY);
         mb.setGridType(gridType);
         mb.setShowNumbers(showNumbers);
         mb.setHorizOffset(hShift);
         mb.setVertOffset(vShift);
         mb.setGridOn(gridOn);
         mb.setOpacity(opacity);
         mb.setGridOpacity(gridOpacity);
         mb.setObscure(obscureOn);
         mb.setClientObscure(cobscureOn);
         mb.setFogOfWar(fogOfWarOn);
         mb.setSnapOn(snapOn);
         mb.setOverlayImageName(overlayImageName);
         mb.setOverlayOpacity(overlayOpacity);
         // When the line width is unchanged, the grid is rebuilt directly instead of being set
         // again.
         if (gridStroke != mb.getGridStroke()) {
            mb.setGridStroke(gridStroke);
         } else {
            mb.BuildHexMap(true);
         }
         dispose();
         return false;
      }
      
      // An image path is required. Without one the dialog stays undisposed, errored is set and
      // false is returned.
      if (imageName == null || imageName.length() == 0) {
         JOptionPane.showMessageDialog(this, "An image must be supplied.");
         errored = true;
         return false;
      } else {
         // A new image path, compared without regard to case, is stored and flagged. Obscurement
         // of either kind that is on before or after the change is cleared.
         if (mb.getImageName() == null || 
             !mb.getImageName().equalsIgnoreCase(imageName)) {
            imageChanged = true;
            mb.setImageName(imageName);
            if (mb.getObscurementOn() || showObscureCB.isSelected()) {
               mb.clearObscure();
            }
            if (mb.getClientObscurementOn() ||
                clientShowObscureCB.isSelected()) {
               mb.clearClientObscure();
            }
         }
         
         // Each obscurement setting that differs from its value at open is written and raises
         // showObscureChanged for the caller.
         if (obscureOn != showObscureCB.isSelected()) {
            showObscureChanged = true;
            mb.setObscure(showObscureCB.isSelected());
         }
         if (cobscureOn != clientShowObscureCB.isSelected()) {
            showObscureChanged = true;
            mb.setClientObscure(clientShowObscureCB.isSelected());
         }
         if (fogOfWarOn != fogOfWarCB.isSelected()) {
            showObscureChanged = true;
            mb.setFogOfWar(fogOfWarCB.isSelected());
         }
         mb.setOpacity(opacitySlider.getValue());
         
         if (hexRadio.isSelected()) {
            mb.setGridType(MapBackground.GT_Hex); 
         } else {
            mb.setGridType(MapBackground.GT_Rect); 
         }

         // The map scale is committed before the grid size because the grid size below is divided
         // by the newly stored map units.
         try {
            // The old value is kept so the display can move icon positions from the old scale to
            // the new one.
            double oldMU = mb.getMapUnits();
            double newMU = Double.parseDouble(ftText.getText());
            if (map_using_ft) {
               mb.setMapUnits(Double.parseDouble(inText.getText()), 
                              newMU);
            } else {
               if (Mapper.config.siUnits()) {
                 // A distance typed in the large unit is turned into feet or metres: 2 miles
                 // becomes 10560 and 1.5 km becomes 1500.
                 newMU *= 1000.0;
               } else {
                 newMU *= 5280.0;
               }
               mb.setMapUnits(Double.parseDouble(inText.getText()), 
                              newMU);
            }
            if (mb.getDisplay() != null) {
               mb.getDisplay().resetIconLocations(oldMU, newMU);
            }
         } catch (NumberFormatException ee) {
            // On a parse failure this method returns at once. The image, obscurement and grid type
            // written above stay on the map.
            errored = true;
            return false;
         }
         
         try {
            // Floor and ceiling must be whole numbers as read by KInteger.parseInt; anything else
            // ends OK with an error.
            mb.setFloor(KInteger.parseInt(flrText.getText()));
            mb.setCeiling(KInteger.parseInt(ceiText.getText()));
         } catch (NumberFormatException ee) {
            errored = true;
            return false;
         }
         
         // Same conversion as the Enter listener, so a size typed without pressing Enter is still
         // applied.
         try {
            double dd;
            if (!grid_using_ft) {
               if (Mapper.config.siUnits()) {
                 dd = (Double.parseDouble(
                     widthText.getText())*1000.0);
               } else {
                 dd = (Double.parseDouble(
                     widthText.getText())*5280.0);
               }
            } else {
               dd = (Double.parseDouble(
                     widthText.getText()));
            }
            mb.setGridSize((dd/mb.getMapUnits())*(double)dpi);
         } catch (NumberFormatException ee) {
            errored = true;
            return false;
         }
         try {
            // The spinner's Double is narrowed to the float the map stores.
            mb.setGridStroke(((Double)gsSpinner.getValue()).floatValue());
         } catch (Exception ee) {
            errored = true;
            return false;
         }
         // The remaining switches and colours, including snap, are copied from the controls.
         mb.setGridOn(showGridCB.isSelected());
         mb.setShowNumbers(showNumCB.isSelected());
         mb.setSnapOn(snapCB.isSelected());
         mb.setHorizOffset(hoffCB.isSelected());
         mb.setVertOffset(voffCB.isSelected());
         mb.setGridColour(gridColour);
         mb.setObscureColour(obscureColour);
         mb.setClientObscureColour(cobscureColour);
      }
      
      // Everything has been committed by this point, so the dialog is hidden and disposed before
      // returning true.
      closeDialog();
      return true;
   }
   
   /**
    * True after showDialog returned false because of a missing image or a field that would not
    * parse.
    */
   public boolean hasError() {
      return errored;
   }
   
   /**
    * Picks a new background image. Only imageName, the thumbnail and the labels change; the map
    * gets the path when OK is pressed.
    */
   private void imageButtonActionPerformed() {
      File f;
      // When Mapper.isMacUI is false a Swing file chooser is used; otherwise
      // FileUtil.macChooseFile is used.
      if (!Mapper.isMacUI) {
         JFileChooser chooser = new JFileChooser();
         // The Swing chooser's filter accepts these four extensions, and the file view gives them
         // their icons.
         String [] ext = new String[4];
         ext[0] = "gif";
         ext[1] = "jpe";
         ext[2] = "jpg";
         ext[3] = "png";
         ExampleFileFilter filter = new ExampleFileFilter(ext, "Image Files");
         ExampleFileView fileView = new ExampleFileView();
         fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
         fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
         fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
         fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
         chooser.setFileView(fileView);
         chooser.addChoosableFileFilter(filter);
         chooser.setFileFilter(filter);
         chooser.setAccessory(new FilePreviewer(chooser));
         // The chooser opens in the configured map directory when it exists, and in the content
         // directory otherwise.
         File ff = new File(Mapper.config.getMapDir());
         if (ff.exists() && ff.isDirectory()) {
            chooser.setCurrentDirectory(ff);
         } else {
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
         }
         chooser.setDialogTitle("Select Image for Map");
         // FileUtil.pcl listens for directory changes only while the chooser is open and is
         // removed straight after.
         chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
         int retval = chooser.showOpenDialog(this);
         chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
         // Any result other than APPROVE_OPTION leaves everything as it was.
         if (retval != JFileChooser.APPROVE_OPTION) { return; }
         f = chooser.getSelectedFile();
      } else {
         // The Mac chooser's list includes ".jpeg" as well as the four extensions used by the
         // Swing filter.
         String [] ext = { ".gif", ".jpe", ".jpg", ".jpeg", ".png" };
         f = FileUtil.macChooseFile("Select Image for Map", Mapper.config.getMapDir(), null, true, ext, true, true);
      }

      if (f != null && f.exists()) {
         // Files outside the content area are refused with a message; accepted ones also change
         // the remembered map directory.
         if (FileUtil.withinContent(f)) {
            Mapper.config.setMapDir(f.getParent());  
            imageName = f.getPath();
            // loadImageAction fills niw and nih, so it must run before infoLabel reads them.
            loadImageAction(f.getPath());
            imageText.setText(f.getName());
            infoLabel.setText("Size: "+niw+"x"+nih);
         }  else {
            JOptionPane.showMessageDialog(this, Mapper.res.getString("dlErr"));
         }
      }
   }
   
   /**
    * Draws the background thumbnail from a file, using the same rule of a longer side of 100 as
    * the layout code. An empty or null name does nothing.
    */
   private void loadImageAction(String iname) {
      if (iname == null || iname.length() == 0) return;
      ImageIcon timg = new ImageIcon(iname);
      niw = timg.getIconWidth();
      nih = timg.getIconHeight();
      double iw = (double)niw;
      double ih = (double)nih;
      int scale_w = 100;
      int scale_h = 100;
      if (iw > ih) {
         scale_h = (int)(ih/iw*100.0);
      } else if (ih > iw) {
         scale_w = (int)(iw/ih*100.0);
      }
      tnail = Util.createCompatibleImage(scale_w, scale_h);
      Graphics2D g2 = tnail.createGraphics();
      g2.drawImage(timg.getImage(), 0, 0, scale_w, scale_h, null);
      imageLabel.setIcon(new ImageIcon(tnail));
      imageLabel.setToolTipText(iname);
      g2.dispose();
   }
   
   /**
    * Picks an overlay image, starting in the texture directory. Unlike the background image, the
    * path goes to the map straight away, and cancel restores it.
    */
   private void overlayButtonActionPerformed() {
      File f;
      if (!Mapper.isMacUI) {
         JFileChooser chooser = new JFileChooser();
         String [] ext = new String[4];
         ext[0] = "gif";
         ext[1] = "jpe";
         ext[2] = "jpg";
         ext[3] = "png";
         ExampleFileFilter filter = new ExampleFileFilter(ext, "Image Files");
         ExampleFileView fileView = new ExampleFileView();
         fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
         fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
         fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
         fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
         chooser.setFileView(fileView);
         chooser.addChoosableFileFilter(filter);
         chooser.setFileFilter(filter);
         chooser.setAccessory(new FilePreviewer(chooser));
         File ff = new File(Mapper.config.getTextureDir());
         if (ff.exists() && ff.isDirectory()) {
            chooser.setCurrentDirectory(ff);
         } else {
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
         }
         chooser.setDialogTitle("Select Image");
         chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
         int retval = chooser.showOpenDialog(this);
         chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
         if (retval != JFileChooser.APPROVE_OPTION) { return; }
         f = chooser.getSelectedFile();
      } else {
         String [] ext = { ".gif", ".jpe", ".jpg", ".jpeg", ".png" };
         f = FileUtil.macChooseFile("Select Image", Mapper.config.getTextureDir(), null, true, ext, true, true);
      }
   
      if (f != null && f.exists()) {
         if (FileUtil.withinContent(f)) {
            Mapper.config.setTextureDir(f.getParent());
            mb.setOverlayImageName(f.getPath()); 
            loadOverlayImageAction(f.getPath());
         } else {
            JOptionPane.showMessageDialog(this, Mapper.res.getString("dlErr"));
         }
      }
   }
   
   /**
    * Builds the overlay thumbnail the same way and also updates niw and nih, which only the
    * background info label reads.
    */
   private void loadOverlayImageAction(String iname) {
      if (iname == null || iname.length() == 0) return;
      ImageIcon timg = new ImageIcon(iname);
      niw = timg.getIconWidth();
      nih = timg.getIconHeight();
      double iw = (double)niw;
      double ih = (double)nih;
      int scale_w = 100;
      int scale_h = 100;
      if (iw > ih) {
         scale_h = (int)(ih/iw*100.0);
      } else if (ih > iw) {
         scale_w = (int)(iw/ih*100.0);
      }
      tnail = Util.createCompatibleImage(scale_w, scale_h);
      Graphics2D g2 = tnail.createGraphics();
      g2.drawImage(timg.getImage(), 0, 0, scale_w, scale_h, null);
      overlayLabel.setIcon(new ImageIcon(tnail));
      overlayLabel.setToolTipText(iname);
      g2.dispose();
   }
}
