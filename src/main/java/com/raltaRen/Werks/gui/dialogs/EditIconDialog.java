/*
 * Edits an icon through a modal Swing dialog whose form works on a copy of the icon, never on the
 * icon itself, until the user confirms. The constructor makes the copy and builds an Attributes
 * tab, an Image(s) tab and, when the copy carries items, an Inventory tab. okayAction validates
 * the form, writes every field into the copy, pushes inventory flags straight onto the parent's
 * items, then closes the dialog and marks it accepted. showDialog blocks while the modal dialog is
 * open, then shallow-clones the copy into the parent and applies any imported sheet path. The
 * image rows, imageGroup and bi.imageList are kept in the same order so that a checkbox's position
 * in the group is also its image index.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.def.FileDialogField;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KRadioButton;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Callers construct the dialog and then call showDialog; construction only builds and positions
 * the form, and showDialog is what displays it and transfers the result.
 */
public class EditIconDialog extends MyDialog {
    /**
     * Set to true only at the end of a fully validated okayAction; Cancel, Escape and the window
     * close button leave it false, so showDialog copies nothing back.
     */
    public boolean accepted = false;
    /**
     * Written only in showDialog after acceptance; the chat colour chooser also reads its starting
     * colour from here rather than from the copy.
     */
    private BaseIcon pbi; //Parent icon
    /**
     * Every control edits this copy, so abandoning the dialog leaves the parent icon unchanged.
     */
    private BaseIcon bi; //Cloned icon
    /**
     * One checkbox per inventory item, in the order getItems returned them, so getItemList can
     * pair boxes and items by index.
     */
    private ArrayList<JCheckBox> itemList = new ArrayList<JCheckBox>();
    private JTabbedPane tabPane = new JTabbedPane();
    private JLabel imageLabel;
    private JTextArea noteText;
    private JTextField sizeText;
    private JTextField moText;
    /**
     * Created only for NPC icons; okayAction reads it only on the NPC branch of its type switch.
     */
    private JTextField spText;
    private JTextField pwText;
    private JSlider rSlider;
    private JSlider oSlider;
    private JLabel rLabel;
    private JLabel oLabel;
    private JCheckBox vCheck;
    private JCheckBox hCheck;
    private JCheckBox f1Check;
    private JCheckBox f2Check;
    private JCheckBox f3Check;
    private JCheckBox cCheck;
    private JCheckBox sfCheck;
    private JCheckBox psCheck;
    private JCheckBox ssCheck;
    private JCheckBox ooCheck;
	private JCheckBox rwdCheck;
    private JCheckBox pnCheck;
    private JCheckBox udsCheck;
    private JButton ccolourButton;
    private JLabel ccolourLabel;
    /**
     * Makes the image checkboxes mutually exclusive; because rows are added in bi.imageList order,
     * okayAction turns the position of the selected box into currentImage.
     */
    private ButtonGroup imageGroup = new ButtonGroup();
    /**
     * Vertical BoxLayout holding one row per image; rows are appended and removed as images are
     * added or removed.
     */
    private JPanel imagePanel = null;
    private JScrollPane isp;
    /**
     * Created only when the title starts with "Create"; stays null otherwise, which showDialog
     * checks before importing a sheet.
     */
    private FileDialogField sheetField = null;
	private ListPanel namePanel = null;

	@Override
	protected void finalize() throws Throwable {
		pbi = null;
		bi = null;
		
		if (itemList != null) {
			itemList.clear();
			itemList = null;
		}
		
		tabPane = null;
		
	    imageLabel = null;
		noteText = null;
		namePanel = null;
	    sizeText = null;
	    moText = null;
	    spText = null;
	    pwText = null;
	    rSlider = null;
	    oSlider = null;
	    isp = null;
	    rLabel = null;
	    oLabel = null;
		vCheck = null;
		hCheck = null;
	    f1Check = null;
	    f2Check = null;
	    f3Check = null;
		cCheck = null;
		sfCheck = null;
		psCheck = null;
		ssCheck = null;
	    ooCheck = null;
	    pnCheck = null;
	    ccolourButton = null;
	    ccolourLabel = null;
	    sheetField = null;
	    
		super.finalize();
	}

    /**
     * Copies the icon, builds the form from the copy, sizes the window with pack and centres it on
     * the given parent or, if none, on the main frame.
     */
    public EditIconDialog(Frame parent, BaseIcon pbi, String title)
    {
        super(parent, true);

        // Picks the copy constructor matching the concrete icon class; NPCs share the
        // CharacterIcon path with player characters.
        switch (pbi.getType())
        {
        case BaseIcon.T_Item:
            bi = new ItemIcon((ItemIcon) pbi);
            break;

        case BaseIcon.T_Character:
        case BaseIcon.T_NPC:
            bi = new CharacterIcon((CharacterIcon) pbi);
            break;

        default:
            return;
        }

        // The id and parent map are set on the copy separately, so that shallowClone later writes
        // back to the same identity and map.
        bi.setId(pbi.getId());
        bi.forceSetParentMap(pbi.getParentMap());
        this.pbi = pbi;
        initComponents(title);
        // pack must come before setLocationRelativeTo, because centring uses the packed size.
        pack();
        if (parent != null)
        {
            setLocationRelativeTo(parent);
        }
        else
        {
            setLocationRelativeTo(Mapper.getFrame());
        }
        // Shows the copy's current image in the 80x80 preview; setImage scales to the label's
        // preferred size, which is fixed by now.
        setImage(imageLabel, bi.getImageName());
    }

    private void initComponents(String title) {
        setTitle(title);
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // tp stacks the preview on the west, the notes on the south and the tab pane in the
        // centre; tcp then places tp at the top of the dialog.
        JPanel tcp = new JPanel(new BorderLayout());
        JPanel tp = new JPanel(new BorderLayout());
        JPanel p = new JPanel(new BorderLayout());
        JPanel p1 = new JPanel(new BorderLayout());

        imageLabel = new JLabel();
        imageLabel.setPreferredSize(new Dimension(80, 80));
        imageLabel.setMinimumSize(new Dimension(80, 80));
        imageLabel.setMaximumSize(new Dimension(80, 80));
        imageLabel.setBorder(BorderFactory.createEtchedBorder());
        imageLabel.setHorizontalAlignment(JLabel.CENTER);

        p1.add(imageLabel, BorderLayout.NORTH);
        p.add(p1, BorderLayout.NORTH);
        tp.add(p, BorderLayout.WEST);
        p = new JPanel(new BorderLayout());
        p.setBorder(new TitledBorder("Notes"));
        noteText = new JTextArea(5, 25);
        noteText.setText(bi.getNote());
        JScrollPane sp = new JScrollPane();
        sp.setViewportView(noteText);
        p.add(sp, BorderLayout.CENTER);

        // The public-note flag is read back only in okayAction's type switch, together with the
        // note text.
        pnCheck = new KCheckBox("Public note", bi.publicNote());
        String str = "<HTML><CENTER>";
        str += "If checked, players will see the notes when ";
        str += "\"Show Full Detail\" is turned on.";
        str += "</CENTER></HTML>";
        pnCheck.setToolTipText(str);
        p.add(pnCheck, BorderLayout.NORTH);
        tp.add(p, BorderLayout.SOUTH);
        p = new JPanel(new BorderLayout());
        p1 = new JPanel();
        // Holds the editable list of names; okayAction rejects the form when it returns no values.
        namePanel = new ListPanel(bi.getNames(), true);
        namePanel.setBorder(new TitledBorder("Name(s)"));
        namePanel.setColumns(10);
        p1.add(namePanel);
        p.add(p1, BorderLayout.WEST);

        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        p.add(p1, BorderLayout.EAST);
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p2.add(new JLabel("Size:"));
        // Starts from the unmodified size, and okayAction writes the parsed value back with
        // setSizeQuiet.
        sizeText = new JTextField(Double.toString(bi.getUnmodifiedIconSize()), 5);
        sizeText.setMaximumSize(sizeText.getPreferredSize());
        p2.add(sizeText);
        p1.add(p2);
        p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p2.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        p2.add(new JLabel("Rotation:"));
        // Clamped because the JSlider model throws IllegalArgumentException for a value outside
        // 0..359; for example a stored rotation of 400 starts the slider at 359.
        int amt = bi.getRotation();
        if (amt < 0) {
			amt = 0;
		} else if (amt > 359) {
			amt = 359;
		}
        rSlider = new JSlider(0, 359, amt);
        rSlider.setOpaque(false);
        // With snapping on, a released slider settles on the nearest multiple of the minor spacing
        // counted from the minimum; the listener keeps the number label in step.
        rSlider.setSnapToTicks(true);
        rSlider.setMinorTickSpacing(10);
        rSlider.setPaintTicks(true);
        rSlider.setMajorTickSpacing(20);
        rSlider.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                rLabel.setText(Integer.toString(rSlider.getValue()));
            }
        });
        p2.add(rSlider);
        rLabel = new JLabel();
        rLabel.setBorder(new EtchedBorder());
        rLabel.setText(Integer.toString(bi.getRotation()));
        p2.add(rLabel);
        p1.add(p2);
        p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p2.add(new JLabel("Opacity:"));
        // Same clamping for opacity, whose range starts at 5; a stored opacity of 0 opens the
        // slider at 5.
        amt = bi.getOpacity();
        if (amt < 5) {
			amt = 5;
		} else if (amt > 100) {
			amt = 100;
		}
        oSlider = new JSlider(5, 100, amt);
        oSlider.setOpaque(false);
        oSlider.setSnapToTicks(true);
        oSlider.setMinorTickSpacing(10);
        oSlider.setPaintTicks(true);
        oSlider.setMajorTickSpacing(20);
        oSlider.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                oLabel.setText(Integer.toString(oSlider.getValue()));
            }
        });
        p2.add(oSlider);
        oLabel = new JLabel();
        oLabel.setBorder(new EtchedBorder());
        oLabel.setText(Integer.toString(bi.getOpacity()));
        p2.add(oLabel);
        p1.add(p2);
        p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p2.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        p2.add(new JLabel("Marching Order:"));
        moText = new JTextField(Integer.toString(bi.getMarchingOrder()), 4);
        moText.setMaximumSize(moText.getPreferredSize());
        p2.add(moText);
        p1.add(p2);
        // A null chat colour means Default; the radio buttons, the Set color button and the sample
        // label all take their starting state from this one value.
        Color cc = bi.getChatColour();
        ButtonGroup g = new ButtonGroup();
        p2 = new JPanel();
        p2.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        p2.add(new JLabel("Chat Color:"));
        JRadioButton rb = new KRadioButton("Default");
        // Choosing Default clears the copy's colour at once and greys out the colour controls.
        rb.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                JRadioButton trb = (JRadioButton) evt.getSource();
                if (trb.isSelected()) {
                    bi.setChatColour(null);
                    ccolourButton.setEnabled(false);
                    ccolourLabel.setEnabled(false);
                }
            }
        });
        g.add(rb);
        p2.add(rb);
        rb.setSelected(cc == null);
        rb = new KRadioButton("Custom");
        // Choosing Custom gives the copy white when it had no colour, so the sample label always
        // shows a real colour.
        rb.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                JRadioButton trb = (JRadioButton) evt.getSource();
                if (trb.isSelected()) {
                    ccolourButton.setEnabled(true);
                    ccolourLabel.setEnabled(true);
                    if (bi.getChatColour() == null) {
                        bi.setChatColour(Color.white);
                    }
                    ccolourLabel.setForeground(bi.getChatColour());
                }
            }
        });
        g.add(rb);
        p2.add(rb);
        rb.setSelected(cc != null);
        ccolourButton = new MyButton("Set color");
        ccolourButton.setMargin(new Insets(2, 2, 2, 2));
        ccolourButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                new JColorChooser();
                // The chooser opens on the parent's colour; a null result means the user
                // cancelled, so the copy keeps its current colour.
                Color nc = JColorChooser.showDialog(EditIconDialog.this, "Set Chat Color", pbi.getChatColour());
				if (nc != null) {
					bi.setChatColour(nc);
					ccolourLabel.setForeground(nc);
				}
            }
        });
        // Colour controls start enabled only when the icon already has a custom colour, matching
        // the preselected radio button.
        ccolourButton.setEnabled(cc != null);
        p2.add(ccolourButton);
        ccolourLabel = new JLabel("Text Color");
        ccolourLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        if (cc != null) {
			ccolourLabel.setForeground(cc);
		}
        p2.add(ccolourLabel);
        ccolourLabel.setEnabled(cc != null);
        p1.add(p2);
        // The import field is shown only when the title starts with "Create"; it looks in the last
        // sheet directory, or the working directory when none has been remembered.
        if (title.startsWith("Create")) {
            sheetField = new FileDialogField("Import sheet: ", (String) null, 15);
            sheetField.setFilter(new String[] { "xml" }, "XML Character Sheets");
            if (CharSheet.csDir != null) {
                sheetField.setInitialDir(CharSheet.csDir.toString());
            } else {
                sheetField.setInitialDir(System.getProperty("user.dir"));
            }
            p1.add(sheetField);
        }
        // The special note applies only to NPCs; okayAction writes spText back only on the NPC
        // branch.
        if (bi.isNPC()) {
            p2 = new JPanel();
            p2.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            JLabel l = new JLabel("Special:");
            l.setToolTipText("Special note that is visible to players");
            p2.add(l);
            spText = new JTextField(((CharacterIcon) bi).getSpecialNote());
            p2.add(spText);
            p1.add(p2);
        }
        p2 = new JPanel();
        p2.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        JLabel l = new JLabel("Password:");
        l.setToolTipText("Require a password for players to interact with the Icon");
        p2.add(l);
        pwText = new JTextField(bi.getPassword());
        p2.add(pwText);
        p1.add(p2);
        // A 4x3 grid; with the "Only one" box present the twelve option boxes fill it exactly, and
        // player characters have one cell fewer.
        p1 = new JPanel(new GridLayout(4, 3));
        p1.setBorder(new TitledBorder("Options"));
        vCheck = new KCheckBox("Visible", bi.isVisible());
        str = "<HTML><CENTER>";
        str += "Make the Icon visible to players.";
        str += "</CENTER></HTML>";
        vCheck.setToolTipText(str);
        p1.add(vCheck);
        // The ButtonGroup lets at most one of hostile, friendly and neutral be checked; okayAction
        // treats "none checked" as neutral.
        ButtonGroup group = new ButtonGroup();
        f1Check = new KCheckBox("Hostile to PCs", bi.isHostile());
        group.add(f1Check);
        str = "<HTML><CENTER>";
        str += "The Icon is hostile, which limits what information<br>";
        str += "players can retrieve.";
        str += "</CENTER></HTML>";
        f1Check.setToolTipText(str);
        p1.add(f1Check);
        f2Check = new KCheckBox("Friendly to PCs", bi.isFriendly());
        group.add(f2Check);
        str = "<HTML><CENTER>";
        str += "The Icon is friendly, which grants a lot of freedom<br>";
        str += "to players.";
        str += "</CENTER></HTML>";
        f2Check.setToolTipText(str);
        p1.add(f2Check);
        f3Check = new KCheckBox("Neutral", bi.isNeutral());
        group.add(f3Check);
        str = "<HTML><CENTER>";
        str += "The Icon is neutral.  Players can't access its<br>";
        str += "information, but it isn't hostile.";
        str += "</CENTER></HTML>";
        f3Check.setToolTipText(str);
        p1.add(f3Check);
        hCheck = new KCheckBox("Incapacitated", bi.isHeld());
        str = "<HTML><CENTER>";
        str += "Visually indicate that this Icon is unable to<br>";
        str += "function normally.";
        str += "</CENTER></HTML>";
        hCheck.setToolTipText(str);
        p1.add(hCheck);
        // Player characters get no "Only one" box, so ooCheck stays null for them and okayAction
        // skips that flag.
        if (!(bi.isPC())) {
            ooCheck = new KCheckBox("Only one", bi.onlyOne());
            str = "<HTML><CENTER>";
            str += "Some Icons serve as templates for use in your<br>";
            str += "campaign.  Others are unique and should only<br>";
            str += "occur once.  If this Icon is meant to serve<br>";
            str += "as a template, leave the option unchecked (this<br>";
            str += "way dragging it from the campaign tree will copy<br>";
            str += "it instead of moving it).<br>";
            str += "Otherwise, check it and dragging this Icon from<br>";
            str += "the campaign tree will move it.";
            str += "</CENTER></HTML>";
            ooCheck.setToolTipText(str);
            p1.add(ooCheck);
        }
        psCheck = new KCheckBox("Public character sheet", bi.sheetIsPublic());
        str = "<HTML><CENTER>";
        str += "Allow players to view and edit this Icon's<br>";
        str += "character sheet.";
        str += "</CENTER></HTML>";
        psCheck.setToolTipText(str);
        p1.add(psCheck);
        rwdCheck = new KCheckBox("Remove when dead", bi.removeWhenDead());
        str = "<HTML><CENTER>";
        str += "Remove this Icon from initiative and hide it<br>";
        str += "when it \"dies.\"";
        str += "</CENTER></HTML>";
        rwdCheck.setToolTipText(str);
        p1.add(rwdCheck);
        cCheck = new KCheckBox("Show condition", bi.showCondition());
        str = "<HTML><CENTER>";
        str += "Show the Icon's health to players (and allows them<br>";
        str += "to make rolls for the Icon).";
        str += "</CENTER></HTML>";
        cCheck.setToolTipText(str);
        p1.add(cCheck);
        sfCheck = new KCheckBox("Show Full Detail", bi.showFullDesc());
        str = "<HTML><CENTER>";
        str += "Show the Icon's full stats to players.";
        str += "</CENTER></HTML>";
        sfCheck.setToolTipText(str);
        p1.add(sfCheck);
        ssCheck = new KCheckBox("Show character sheet", bi.displayCharSheet());
        str = "<HTML><CENTER>";
        str += "Display this Icon's character sheet.";
        str += "</CENTER></HTML>";
        ssCheck.setToolTipText(str);
        p1.add(ssCheck);
        udsCheck = new KCheckBox("Drop shadow", bi.useDropShadow());
        str = "<HTML><CENTER>";
        str += "Create a drop shadow to place under the Icon's image.<br>";
        str += "This option does not affect locked Icons, which do not cast a shadow.</CENTER></HTML>";
        udsCheck.setToolTipText(str);
        p1.add(udsCheck);
        p.add(p1, BorderLayout.SOUTH);
        tabPane.add(p, "Attributes");
        tp.add(tabPane, BorderLayout.CENTER);
        // Tab order is Attributes, then Image(s), then Inventory; the last is added only when the
        // copy has at least one item.
        setImageTab();
        setItemList(bi.getItems());
        tcp.add(tp, BorderLayout.NORTH);
        add(tcp, BorderLayout.CENTER);
        p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        JButton b = new MyButton("OK");
        b.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                okayAction(evt);
            }
        });
        p.add(b);
        // Enter in the dialog triggers OK through the root pane's default button.
        getRootPane().setDefaultButton(b);
        b = new MyButton("Cancel");
        b.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                // Cancel closes without setting accepted, so the copy is discarded.
                closeDialog(null);
            }
        });
        p.add(b);
        add(p, BorderLayout.SOUTH);
    }

    @Override
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                closeDialog(null);
            }
        };
        // The final true binds to key release, so the press is not passed on to another window
        // after this one closes.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }

    private void okayAction(ActionEvent evt) {
        // Walks the image checkboxes in group order; t ends as the index of the first selected
        // box, which is also its index in bi.imageList.
        Enumeration e = imageGroup.getElements();
        boolean has_imgs = false;
        int curImg = -1;

        for (int t = 0; e.hasMoreElements(); t++) {
            has_imgs = true;
            if ((((JCheckBox) e.nextElement()).isSelected())) {
                curImg = t;
                break;
            }
        }

        // Validation runs before any field of the copy is written: images exist, one is current,
        // at least one name, positive size.
        if (!has_imgs) {
            JOptionPane.showMessageDialog(this, "At least one image must be supplied");
            return;
        }
        if ((has_imgs) && (curImg == -1)) {
            JOptionPane.showMessageDialog(this, "You must select an image to be the current one.");
            return;
        }

        Object[] names = namePanel.getValues();
        if ((names == null) || (names.length == 0)) {
            JOptionPane.showMessageDialog(this, "At least one name must be supplied");
            return;
        }
        // Text that cannot be parsed leaves size at 0.0 and is rejected below along with zero and
        // negatives; for example "abc" and "-2" both show the size message.
        double size = 0.0D;
        try {
            size = Double.parseDouble(sizeText.getText());
        } catch (Exception e1) {
        }
        if (size <= 0.0D) {
            JOptionPane.showMessageDialog(this, "A valid size must be supplied");
            return;
        }
        // Validation has passed; from here on the form's values are copied into bi.
        bi.currentImage = curImg;
        bi.setNames(names);
        bi.setSizeQuiet(size);
        bi.setRotation(rSlider.getValue(), true);
        bi.setOpacity(oSlider.getValue(), false);
        // When the marching order does not parse, the fields already set stay only on the copy;
        // accepted is still false, so the parent is not touched.
        try {
            bi.setMarchingOrder(KInteger.parseInt(moText.getText()));
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Invalid marching order value");
            return;
        }

        // Hostile wins over friendly in this test, and having neither checked (including neutral
        // or nothing at all) maps to neutral.
        if (f1Check.isSelected()) {
            bi.setHostile(BaseIcon.HT_Hostile);
        } else if (f2Check.isSelected()) {
            bi.setHostile(BaseIcon.HT_Friendly);
        } else {
            bi.setHostile(BaseIcon.HT_Neutral);
        }

        bi.setHeld(hCheck.isSelected());
        bi.setPublicSheet(psCheck.isSelected());
		bi.setRemoveWhenDead(rwdCheck.isSelected());
        bi.setDisplayCharSheet(ssCheck.isSelected());
        bi.setUseDropShadow(udsCheck.isSelected());
        // ooCheck exists only for non-PC icons, so the only-one flag is left unchanged for player
        // characters.
        if (ooCheck != null) {
			bi.setOnlyOne(ooCheck.isSelected());
		}
        bi.setShowCondition(cCheck.isSelected());
        bi.setVisibilityQuiet(vCheck.isSelected());
        bi.setFullDesc(sfCheck.isSelected());
        bi.setPassword(pwText.getText());
        // The NPC case falls through so NPCs get their special note and also the shared note
        // fields; items and characters get only the note fields.
        switch (bi.getType()) {
        case BaseIcon.T_NPC:
            ((CharacterIcon) bi).setSpecialNote(spText.getText());
        case BaseIcon.T_Item:
        case BaseIcon.T_Character:
            bi.setNote(noteText.getText());
            bi.setPublicNote(pnCheck.isSelected());
            break;
        }
        // Inventory flags go straight onto the parent's items, pairing them by index with the
        // checkboxes built from the copy's items.
        getItemList(pbi.getItems());
        // accepted is set after closing: the modal setVisible in showDialog returns only after
        // this handler finishes, so showDialog still sees true.
        closeDialog(null);
        accepted = true;
    }

    /**
     * The event is ignored; OK, Cancel, Escape and the window close button all end here, and
     * dispose releases the window's native resources.
     */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Blocks until the modal dialog closes, then copies the result into the parent icon only when
     * the user accepted.
     */
    public boolean showDialog()
    {
        // Mapper input is disabled for exactly the time the modal dialog is open.
        Mapper.getInstance().disableInput();
        setVisible(true);
        Mapper.getInstance().enableInput();
        if (accepted) {
            // shallowClone picks the field copy for the concrete type; the constructor built bi
            // with the same class as pbi, so these casts match.
            switch (pbi.getType()) {
            case BaseIcon.T_Item:
                ((ItemIcon) pbi).shallowClone((ItemIcon) bi);
                break;
            case BaseIcon.T_Character:
            case BaseIcon.T_NPC:
                ((CharacterIcon) pbi).shallowClone((CharacterIcon) bi);
            }
            // Size is copied explicitly after the clone, using setSizeQuiet on the parent.
            pbi.setSizeQuiet(bi.getIconSize());
            // A non-empty sheet path is always set on the parent, but it is remembered as the next
            // starting directory only when it names an existing file.
            if (sheetField != null) {
                String s = sheetField.getValue();
                if (s != null && s.length() > 0) {
                    File f = new File(s);
                    if (f.isFile() && f.exists()) {
                        CharSheet.csDir = f.getParentFile();
                    }
                    pbi.setCharacterSheet(s);
                }
            }
        }
        return accepted;
    }

    /**
     * Adds one image row with a thumbnail, a current-image checkbox and a Remove button; cur
     * preselects the box and updates the main preview, while validate lays the panel out again
     * right away.
     */
    private void addImageToTab(String s, boolean cur, boolean validate) {
        final JPanel ap = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The box's initial state comes from cur; joining imageGroup below makes checking it clear
        // any other image row.
        final JCheckBox cb = new KCheckBox(cur);
        cb.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                if (cb.isSelected()) {
					setImage(imageLabel, s);
				}
            }
        });
        imageGroup.add(cb);
        JLabel img = new JLabel();
        img.setPreferredSize(new Dimension(80, 80));
        img.setMinimumSize(new Dimension(80, 80));
        img.setMaximumSize(new Dimension(80, 80));
        img.setBorder(BorderFactory.createEtchedBorder());
        img.setHorizontalAlignment(JLabel.CENTER);
        // The thumbnail label has a fixed 80x80 preferred size, which setImage uses as the scaling
        // target.
        setImage(img, s);
        ap.add(img);
        ap.add(Box.createHorizontalStrut(5));
        ap.add(cb);
        JButton b = new MyButton("Remove");
        // Removal is switched off when Mapper.isDemo2() is true.
        b.setEnabled(!Mapper.isDemo2());
        b.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                // Deletes the first path in bi.imageList equal to this row's path, keeping the
                // list and the group the same length.
                for (Iterator it = bi.imageList.iterator(); it.hasNext();) {
                    String ss = (String) it.next();
                    if (s.equals(ss)) {
                        it.remove();
                        break;
                    }
                }
                // When the removed row was current, the preview is cleared; okayAction will then
                // insist that another image be chosen.
                if (cb.isSelected()) {
					setImage(imageLabel, null);
				}
                imageGroup.remove(cb);
                imagePanel.remove(ap);
                isp.invalidate();
                isp.validate();
                isp.repaint();
            }
        });
        ap.add(b);
        // A huge maximum width lets the vertical BoxLayout stretch the row horizontally while
        // keeping its preferred height.
        Dimension dd = ap.getPreferredSize();
        dd.width = 10000;
        ap.setMaximumSize(dd);
        imagePanel.add(ap);
        // During initial construction layout is left to pack; rows added later need an explicit
        // validate and repaint to appear.
        if (validate) {
            imagePanel.invalidate();
            imagePanel.validate();
            isp.invalidate();
            isp.validate();
            imagePanel.repaint();
            isp.repaint();
        }

        if (cur) {
			setImage(imageLabel, s);
		}
    }

    /**
     * Builds the Image(s) tab: a scrolling list of image rows from bi.imageList, an Add button
     * and, when a tokenizer is present, a Create button.
     */
    private void setImageTab() {
        JLabel l = new JLabel();
        JPanel p = new JPanel();
        imagePanel = new JPanel();
        isp = new JScrollPane();
        // A unit increment of 25 pixels makes the wheel and arrows move about a third of an
        // 80-pixel row per step.
        isp.getVerticalScrollBar().setUnitIncrement(25);
        p.setLayout(new BorderLayout());
        imagePanel.setLayout(new BoxLayout(imagePanel, BoxLayout.Y_AXIS));
        isp.setViewportView(imagePanel);
        isp.setPreferredSize(new Dimension(100, 50));
        isp.setMaximumSize(new Dimension(100, 50));
        l.setText("<HTML><FONT face=\"Arial, Verdana, Helvetica\">The checked image will be this Icon's current image.</FONT></HTML>");
        p.add(l, BorderLayout.NORTH);
        p.add(isp, BorderLayout.CENTER);
        // Rows are created in list order and i tracks the list index, so exactly the row at
        // bi.currentImage starts checked.
        Iterator it = bi.imageList.iterator();
        for (int i = 0; it.hasNext();) {
            String s = (String) it.next();
            addImageToTab(s, i == bi.currentImage, false);
            i++;
        }
        JPanel ip = new JPanel(new BorderLayout());
        JButton b = new MyButton("Add...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
        // Add is switched off when Mapper.isDemo3() is true.
        b.setEnabled(!Mapper.isDemo3());
        b.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                imageAction();
            }
        });
        ip.add(b, BorderLayout.WEST);
        // The Create button exists only when Mapper.tokenizerAdded is set; the panel class is then
        // reached through reflection by name.
        if (Mapper.tokenizerAdded) {
            b = new MyButton("Create...");
            b.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent evt) {
                    try {
                        Class t = Class.forName("tokenizer.TokenizerPanel");
                        Method pdMethod = t.getDeclaredMethod("setParentDialog", new Class[] { JDialog.class });
                        Method gfnMethod = t.getDeclaredMethod("getFileName", new Class[0]);

                        // The panel is built through its one-boolean constructor with true, then
                        // handed the modal dialog that hosts it through setParentDialog.
                        Constructor c = t.getConstructor(new Class[] { Boolean.TYPE });

                        Object[] tmpa = new Object[1];
                        tmpa[0] = Boolean.valueOf(true);
                        Object tp = c.newInstance(tmpa);
                        JComponent jc = (JComponent) tp;
                        JDialog d = new JDialog(Mapper.getFrame(), "Create Icon Image", true);
                        tmpa = new Object[1];
                        tmpa[0] = d;
                        pdMethod.invoke(jc, tmpa);
                        d.getContentPane().add(jc, BorderLayout.CENTER);
                        d.pack();
                        Rectangle pSize = Mapper.getFrame().getBounds();
                        Dimension dSize = d.getPreferredSize();
                        // Centres the dialog on the main frame; for a frame at x=100 and 1000 wide
                        // with a 400-wide dialog, x = 100 + (1000 - 400) / 2 = 400.
                        d.setBounds(pSize.x + (pSize.width - dSize.width) / 2, pSize.y + (pSize.height - dSize.height) / 2, dSize.width, dSize.height);
                        d.setVisible(true);
                        // The modal setVisible has returned, so the file name is read after the
                        // user has finished; null means nothing was created.
                        String fn = (String) gfnMethod.invoke(jc, (Object[]) null);
                        if (fn != null) {
                            String ss = FileUtil.stripContent(fn);
                            bi.imageList.add(ss);
                            // The path is stored in its stripped form, and it becomes the current
                            // image only if the list was empty before.
                            addImageToTab(ss, bi.imageList.size() == 1, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });
            ip.add(b, BorderLayout.EAST);
        }
        p.add(ip, BorderLayout.SOUTH);
        tabPane.add(p, "Image(s)");
    }

    /**
     * Adds the Inventory tab with one checkbox per item, in array order; an empty array adds no
     * tab and leaves itemList empty.
     */
    public void setItemList(BaseIcon[] items) {
        if (items.length < 1) {
			return;
		}
        JLabel l = new JLabel();
        JPanel p = new JPanel();
        JPanel ip = new JPanel();
        JScrollPane sp = new JScrollPane();
        p.setLayout(new BorderLayout());
        ip.setLayout(new BoxLayout(ip, BoxLayout.Y_AXIS));
        sp.setViewportView(ip);
        sp.setPreferredSize(new Dimension(100, 50));
        sp.setMaximumSize(new Dimension(100, 50));
        l.setText("<HTML><FONT face=\"Arial, Verdana, Helvetica\">Checked items will appear in the description when \"Show Full Detail\" is enabled.</FONT></HTML>");
        p.add(l, BorderLayout.NORTH);
        p.add(sp, BorderLayout.CENTER);
        for (BaseIcon ii : items) {
            JCheckBox cb;
            // Item icons get an editable "show in full description" box; other icons get a
            // disabled box that only mirrors their visibility.
            if ((ii instanceof ItemIcon)) {
                cb = new KCheckBox(ii.getName(false), ((ItemIcon) ii).getShowInFullDesc());
            } else {
                cb = new KCheckBox(ii.getName(false), ii.isVisible());
                cb.setEnabled(false);
            }
            // itemList grows in the same order as items, which is the pairing getItemList relies
            // on.
            itemList.add(cb);
            JPanel ap = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel img = new JLabel(ii.getImage());
            ap.add(img);
            ap.add(Box.createHorizontalStrut(5));
            ap.add(cb);
            Dimension dd = ap.getPreferredSize();
            dd.width = 10000;
            ap.setMaximumSize(dd);
            ip.add(ap);
        }
        tabPane.add(p, "Inventory");
    }

    /**
     * Copies each enabled box's state onto the matching item by index; disabled boxes and non-item
     * icons are left as they were.
     */
    private void getItemList(BaseIcon[] pitems) {
        if (pitems.length < 1) {
			return;
		}
        int i = 0;
        for (BaseIcon ii : pitems) {
            JCheckBox cb = (KCheckBox) itemList.get(i);
            if ((cb.isEnabled()) && ((ii instanceof ItemIcon))) {
                ((ItemIcon) ii).setShowInFullDesc(cb.isSelected());
            }
            i++;
        }
    }

    /**
     * Runs a multi-select image file chooser and returns the chosen files, or null on cancel or
     * when the selection lies outside the content area.
     */
    private File[] selectImage() {
        JFileChooser chooser = new JFileChooser();
        ExampleFileFilter filter1 = new ExampleFileFilter(new String[] { "gif", "jpe", "jpg", "png" }, "All Image Files");

        ExampleFileFilter filter2 = new ExampleFileFilter(new String[] { "gif" }, "GIF Image Files");

        ExampleFileFilter filter3 = new ExampleFileFilter(new String[] { "jpe", "jpg" }, "JPEG Image Files");

        ExampleFileFilter filter4 = new ExampleFileFilter(new String[] { "png" }, "PNG Image Files");

        ExampleFileView fileView = new ExampleFileView();
        fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
        fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
        fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
        fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
        chooser.setFileView(fileView);
        chooser.addChoosableFileFilter(filter1);
        chooser.addChoosableFileFilter(filter2);
        chooser.addChoosableFileFilter(filter3);
        chooser.addChoosableFileFilter(filter4);
        chooser.setFileFilter(filter1);
        chooser.setAccessory(new FilePreviewer(chooser));
        File f;
        // Item icons start in the item directory and others in the image directory; when that
        // directory does not exist the content directory is used.
        if (pbi.isItem()) {
            f = new File(Mapper.config.getItemDir());
        } else {
            f = new File(Mapper.config.getImageDir());
        }
        if (f.exists()) {
            chooser.setCurrentDirectory(f);
        } else {
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
        }
        chooser.setMultiSelectionEnabled(true);

        // The shared directory listener is attached only while the chooser is open and removed
        // right after, so repeated calls do not stack listeners.
        chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);

        int retval = chooser.showOpenDialog(this);

        chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);

        if (retval == JFileChooser.APPROVE_OPTION) {
            File[] theFile = chooser.getSelectedFiles();
            if (theFile != null) {
                // Only the first file is checked against the content area, and its parent becomes
                // the remembered directory for the next chooser.
                if (FileUtil.withinContent(theFile[0])) {
                    if (pbi.isItem()) {
                        Mapper.config.setItemDir(theFile[0].getParent());
                    } else {
                        Mapper.config.setImageDir(theFile[0].getParent());
                    }
                    return theFile;
                }
                JOptionPane.showMessageDialog(this, Mapper.res.getString("dlErr"));
            }
        }

        return null;
    }

    /**
     * Shows img in label l scaled to the label's preferred size; a null or empty path clears the
     * icon but leaves the tooltip.
     */
    private void setImage(JLabel l, String img) {
        if ((img == null) || (img.length() == 0)) {
            l.setIcon(null);
        } else {
            // Stored paths are in stripped form, so the content prefix is added back before
            // loading.
            ImageIcon tmpIcon = new ImageIcon(FileUtil.addContent(img));

            l.setToolTipText(img);
            int w = l.getPreferredSize().width;
            int h = l.getPreferredSize().height;
            // The longer side is fitted and -1 keeps the aspect ratio; for example a 160x100 image
            // in an 80x80 label becomes 80x50, and a 100x160 one becomes 50x80.
            if (tmpIcon.getIconWidth() > tmpIcon.getIconHeight()) {
                l.setIcon(new ImageIcon(tmpIcon.getImage().getScaledInstance(w, -1, java.awt.Image.SCALE_DEFAULT)));
            } else {
                l.setIcon(new ImageIcon(tmpIcon.getImage().getScaledInstance(-1, h, java.awt.Image.SCALE_DEFAULT)));
            }
        }
    }

    /**
     * Appends each chosen file to the copy's image list and adds its row to the Image(s) tab.
     */
    void imageAction() {
        File[] s = selectImage();
        if (s == null) {
			return;
		}
        for (int i = 0; i < s.length; i++) {
            // Paths are stripped to the form kept in imageList, which setImage later expands again
            // with addContent.
            String ss = FileUtil.stripContent(s[i].getPath());
            bi.imageList.add(ss);
            // A file becomes current only if the list was empty before it, and layout runs once,
            // after the last file.
            addImageToTab(ss, bi.imageList.size() == 1, i == s.length - 1);
        }
    }
}
