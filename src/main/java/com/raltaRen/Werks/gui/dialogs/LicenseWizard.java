/*
 * Runs a five-step license installer window: introduction, license agreement, license type, key
 * and serial entry, then finish. Each step is a panel built once up front and stored in panels by
 * its P_ index. bumpStep swaps the shown panel into the CENTER of a textured background panel and
 * moves curStep, checking input only when going forward. Radio listeners record licenseType, and
 * the Finish button turns that choice plus the typed key and serial into one tab-separated line
 * appended to the license file. While the window is open, main-application input is disabled
 * through Mapper, and closeDialog turns it back on.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.MyFrame;
import com.raltaRen.Werks.gui.components.KRadioButton;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class LicenseWizard extends MyFrame {
    /**
     * Textured background panel. Its WEST slot holds the step indicator column and its CENTER slot
     * holds the current step panel, which bumpStep swaps.
     */
    private JPanel bp;
    /**
     * Step indices. They index panels, myRadios and sl alike, so their order must match the titles
     * in sl and the forward order of the wizard.
     */
    private final int P_Intro = 0;
    private final int P_SLA = 1;
    private final int P_LicType = 2;
    private final int P_Lic = 3;
    private final int P_Finish = 4;

    /**
     * License type choices, set by the radio listeners and mapped to written codes in the Finish
     * handler. Being final ints with constant initializers, they are constant variables, which
     * lets the switch there use them as case labels.
     */
    private final int LT_Starter = 0;
    private final int LT_MasterClient = 1;
    private final int LT_MasterOnly = 2;
    private final int LT_ClientOnly = 3;
    private final int LT_Multi = 4;

    /**
     * One panel per step, filled by the create*Panel methods. A slot stays null if that method's
     * HTML insertion throws and it returns early.
     */
    private JPanel[] panels;
    /**
     * Step titles. Its length (five) sizes both panels and myRadios.
     */
    private String[] sl;
    /**
     * Step indicator radios. A radio is enabled once its step is reached and disabled again when
     * the user backs out of that step, so the enabled ones show progress.
     */
    private JRadioButton[] myRadios;
    /**
     * Index of the step on screen; only bumpStep changes it.
     */
    private int curStep = P_Intro;
    /**
     * Starts at LT_Starter, but the type step cannot be left forward without a selection, and
     * selecting a radio overwrites this. The value used at Finish therefore comes from the radio
     * the user picked.
     */
    private int licenseType = LT_Starter;
    /**
     * Holds only the type radios added for the current master-license state; bumpStep checks it
     * for a selection.
     */
    private ButtonGroup ltGroup;
    private JTextField keyField;
    private JTextField snField;

    /**
     * Sets up the frame and builds all step panels before showing anything. Attaching the menu
     * bar, placing the window, disabling main input and showing the window are queued on the event
     * thread, so they run after construction finishes.
     */
    public LicenseWizard() {
        setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());

        getContentPane().setLayout(new BorderLayout());
        setSize(new Dimension(650,550));
        setResizable(false);
        setTitle("raltaRen.Werks License Installer");

        sl = new String[]{"Introduction", "License", "License Type", "Key & S/N", "Finish"};

        // Closing from the title bar takes the same path as Cancel, so main-application input is
        // re-enabled.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });

        initComponents();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Mapper.setMenuBar(LicenseWizard.this,false);
                // Revalidates after the menu bar is attached so the layout accounts for it.
                LicenseWizard.this.invalidate(); LicenseWizard.this.validate(); LicenseWizard.this.repaint();
                setLocationRelativeTo(Mapper.getFrame());
                // Blocks input to the main application while the wizard is open; closeDialog
                // undoes this.
                Mapper.getInstance().disableInput();
                setVisible(true);
            }
        });
    }

    /**
     * Shared exit path: hides the window, removes its menu bar through Mapper, re-enables
     * main-application input and releases the window. Cancel, the title bar close, Finish and
     * moving past the last step all end here.
     */
    private void closeDialog() {
        this.setVisible(false);
        Mapper.removeMenuBar(this.getJMenuBar());
        Mapper.getInstance().enableInput();
        this.dispose();
    }

    /**
     * Builds the intro step: read-only HTML from the LW_intro.html resource in a scroll pane over
     * a translucent wash, a title label, Cancel on the left and Next on the right. If the HTML
     * cannot be inserted, the stack trace is printed and the method returns before panels[P_Intro]
     * is set.
     */
    private void createIntroPanel() {
        JTextPane buf = new JTextPane();
        // The text pane is non-opaque so the viewport's translucent white fill and the texture
        // beneath show through.
        buf.setOpaque(false);
        HTMLEditorKit kit = new HTMLEditorKit();
        buf.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)buf.getStyledDocument();

        buf.setEditable(false);
        try {
            // Inserts the whole loaded text at offset 0 of the empty document; pop and push depths
            // of 0 add no extra structure around it.
            kit.insertHTML(doc, 0, loadText("LW_intro.html"), 0, 0, HTML.Tag.HTML);
            // Puts the caret at the start so the scroll pane opens at the top of the text.
            buf.setCaretPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JScrollPane msgScroll = new JScrollPane(buf);
        msgScroll.setOpaque(false);

        // This viewport paints a 75% white layer over its clip area before its normal painting,
        // giving the text a light translucent backing over the background texture. The previous
        // composite is restored before super.paintComponent so the text is not drawn with that
        // alpha.
        msgScroll.setViewport(new JViewport() {
            public void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    Rectangle cr = g2.getClipBounds();
                    Composite xx = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,0.75f));
                    g2.setPaint(Color.white);
                    g2.fillRect(cr.x, cr.y, cr.width, cr.height);
                    g2.setComposite(xx);
                super.paintComponent(g);
            }
        });
        // The replacement viewport has no view yet, so the text pane is attached to it again here.
        msgScroll.getViewport().setView(buf);
        msgScroll.getViewport().setOpaque(false);
        msgScroll.setPreferredSize(new Dimension(400,300));

        panels[P_Intro] = new JPanel(new BorderLayout());
        panels[P_Intro].setOpaque(false);
        panels[P_Intro].add(new JLabel("<HTML><h1><font color=\"#000000\">Introduction</font></h1></HTML>"),java.awt.BorderLayout.NORTH);
        panels[P_Intro].add(msgScroll, java.awt.BorderLayout.CENTER);
        JPanel segBP = new JPanel(new BorderLayout());
        segBP.setOpaque(false);
        JPanel bp2 = new JPanel();
        bp2.setOpaque(false);

        panels[P_Intro].add(segBP,java.awt.BorderLayout.SOUTH);

        // Cancel leaves without writing anything.
        MyButton closeBtn = new MyButton("Cancel");
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialog();
            }
        });
        bp2.add(closeBtn);
        segBP.add(bp2,BorderLayout.WEST);

        bp2 = new JPanel();
        bp2.setOpaque(false);
        JButton nextBtn = new MyButton("Next");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(true); // next
            }
        });
        bp2.add(nextBtn);
        segBP.add(bp2,BorderLayout.EAST);
    }

    /**
     * Builds the agreement step with the same layout as the intro. The text comes from
     * icons/SLA.htm, and the buttons are Back and Accept. Accept is the only forward button, so
     * reaching the type step means the user clicked it.
     */
    private void createSLAPanel() {
        JTextPane buf = new JTextPane();
        buf.setOpaque(false);
        HTMLEditorKit kit = new HTMLEditorKit();
        buf.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)buf.getStyledDocument();

        buf.setEditable(false);
        try {
            kit.insertHTML(doc, 0, loadText("icons/SLA.htm"), 0, 0, HTML.Tag.HTML);
            buf.setCaretPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JScrollPane msgScroll = new JScrollPane(buf);
        msgScroll.setOpaque(false);

        msgScroll.setViewport(new JViewport() {
            public void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    Rectangle cr = g2.getClipBounds();
                    Composite xx = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,0.75f));
                    g2.setPaint(Color.white);
                    g2.fillRect(cr.x, cr.y, cr.width, cr.height);
                    g2.setComposite(xx);
                super.paintComponent(g);
            }
        });
        msgScroll.getViewport().setView(buf);
        msgScroll.getViewport().setOpaque(false);
        msgScroll.setPreferredSize(new Dimension(400,300));

        panels[P_SLA] = new JPanel(new BorderLayout());
        panels[P_SLA].setOpaque(false);
        panels[P_SLA].add(new JLabel("<HTML><h1><font color=\"#000000\">License Agreement</font></h1></HTML>"),java.awt.BorderLayout.NORTH);
        panels[P_SLA].add(msgScroll, java.awt.BorderLayout.CENTER);
        JPanel segBP = new JPanel(new BorderLayout());
        segBP.setOpaque(false);
        JPanel bp2 = new JPanel();
        bp2.setOpaque(false);

        panels[P_SLA].add(segBP,java.awt.BorderLayout.SOUTH);

        MyButton closeBtn = new MyButton("Cancel");
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialog();
            }
        });
        bp2.add(closeBtn);
        segBP.add(bp2,BorderLayout.WEST);

        bp2 = new JPanel();
        bp2.setOpaque(false);
        JButton nextBtn = new MyButton("Back");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(false); // back
            }
        });
        bp2.add(nextBtn);
        nextBtn = new MyButton("Accept");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(true); // next
            }
        });
        bp2.add(nextBtn);
        segBP.add(bp2,BorderLayout.EAST);
    }

    /**
     * Builds the type step. Which radios appear depends on Mapper.has_master_license. Without a
     * master license the user sees Starter Kit, Master & Client, Master Only and Client Only. With
     * one, the user sees Client Only and Multi-License. Each radio's listener stores its LT_
     * constant in licenseType.
     */
    private void createLicTypePanel() {
        panels[P_LicType] = new JPanel(new BorderLayout());
        panels[P_LicType].setOpaque(false);
        panels[P_LicType].setBackground(Color.white);
        panels[P_LicType].add(new JLabel("<HTML><h1><font color=\"#000000\">Select License Type</font></h1></HTML>"),java.awt.BorderLayout.NORTH);

        // Bordered box behind the explanatory text and the radios, painted with the same 75% white
        // wash used by the text viewports.
        JPanel my_bp2 = new JPanel(new BorderLayout()) {
            public void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    Rectangle cr = g2.getClipBounds();
                    Composite xx = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.75f));
                    g2.setPaint(Color.white);
                    g2.fillRect(cr.x, cr.y, cr.width, cr.height);
                    g2.setComposite(xx);
                super.paintComponent(g);
            }
        };
        my_bp2.setOpaque(false);

        my_bp2.setBorder(javax.swing.BorderFactory.createLineBorder(Color.gray));

        JPanel innerBP = new JPanel(new BorderLayout());
        innerBP.setOpaque(false);

        JTextPane buf = new JTextPane();
        buf.setOpaque(false);
        buf.setBorder(null);
        HTMLEditorKit kit = new HTMLEditorKit();
        buf.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)buf.getStyledDocument();

        buf.setEditable(false);
        try {
            kit.insertHTML(doc, 0, loadText("LW_type.html"), 0, 0, HTML.Tag.HTML);
            buf.setCaretPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JScrollPane mScroll = new JScrollPane(buf);
        mScroll.setOpaque(false);
        mScroll.setBorder(null);
        mScroll.getViewport().setOpaque(false);
        mScroll.setPreferredSize(new Dimension(400,150));

        my_bp2.add(mScroll, BorderLayout.NORTH);

        JPanel rb = new JPanel();
        JPanel iBP = new JPanel(new BorderLayout());
        iBP.setOpaque(false);
        rb.setOpaque(false);
        rb.setLayout(new BoxLayout(rb, BoxLayout.Y_AXIS));
        // Indents the radio column 100 pixels from the box's left edge.
        iBP.add(Box.createHorizontalStrut(100),BorderLayout.WEST);
        iBP.add(rb,BorderLayout.CENTER);
        innerBP.add(iBP,BorderLayout.NORTH);

        my_bp2.add(innerBP,BorderLayout.CENTER);

        ltGroup = new ButtonGroup();

        // Created before the check but added to the group and panel only when there is no master
        // license; otherwise it is dropped and the variable reused.
        JRadioButton tmp = new KRadioButton("Starter Kit");
        tmp.setOpaque(false);
        tmp.setForeground(Color.black);
        if(!Mapper.has_master_license) {
            tmp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    licenseType = LT_Starter;
                }
            });
            ltGroup.add(tmp);
            rb.add(tmp);

            tmp = new KRadioButton("Master & Client");
            tmp.setOpaque(false);
            tmp.setForeground(Color.black);
            tmp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    licenseType = LT_MasterClient;
                }
            });
            ltGroup.add(tmp);
            rb.add(tmp);

            tmp = new KRadioButton("Master Only");
            tmp.setOpaque(false);
            tmp.setForeground(Color.black);
            tmp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    licenseType = LT_MasterOnly;
                }
            });
            ltGroup.add(tmp);
            rb.add(tmp);
        }

        // Client Only is offered in both cases.
        tmp = new KRadioButton("Client Only");
        tmp.setOpaque(false);
        tmp.setForeground(Color.black);
        tmp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                licenseType = LT_ClientOnly;
            }
        });
        ltGroup.add(tmp);
        rb.add(tmp);

        // Multi-License is the one choice that writes no type code at Finish.
        if(Mapper.has_master_license) {
            tmp = new KRadioButton("Multi-License");
            tmp.setOpaque(false);
            tmp.setForeground(Color.black);
            tmp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    licenseType = LT_Multi;
                }
            });
            ltGroup.add(tmp);
            rb.add(tmp);
        }

        panels[P_LicType].add(my_bp2,java.awt.BorderLayout.CENTER);
        JPanel segBP = new JPanel(new BorderLayout());
        segBP.setOpaque(false);
        JPanel bp2 = new JPanel();
        bp2.setOpaque(false);

        panels[P_LicType].add(segBP,java.awt.BorderLayout.SOUTH);

        MyButton closeBtn = new MyButton("Cancel");
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialog();
            }
        });
        bp2.add(closeBtn);
        segBP.add(bp2,BorderLayout.WEST);

        bp2 = new JPanel();
        bp2.setOpaque(false);
        JButton nextBtn = new MyButton("Back");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(false); // back
            }
        });
        bp2.add(nextBtn);
        nextBtn = new MyButton("Next");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(true); // next
            }
        });
        bp2.add(nextBtn);
        segBP.add(bp2,BorderLayout.EAST);
    }

    /**
     * Builds the key and serial step: text from LW_key.html above two labelled fields, a 20-column
     * key and a 25-column S/N, each row padded by 50-pixel struts. bumpStep reads keyField and
     * snField for validation, and the Finish handler reads them again.
     */
    private void createLicPanel() {
        panels[P_Lic] = new JPanel(new BorderLayout());
        panels[P_Lic].setOpaque(false);
        panels[P_Lic].setBackground(Color.white);
        panels[P_Lic].add(new JLabel("<HTML><h1><font color=\"#000000\">Enter Key and Serial Number</font></h1></HTML>"),java.awt.BorderLayout.NORTH);

        JPanel my_bp2 = new JPanel(new BorderLayout()) {
            public void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    Rectangle cr = g2.getClipBounds();
                    Composite xx = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.75f));
                    g2.setPaint(Color.white);
                    g2.fillRect(cr.x, cr.y, cr.width, cr.height);
                    g2.setComposite(xx);
                super.paintComponent(g);
            }
        };
        my_bp2.setOpaque(false);

        my_bp2.setBorder(javax.swing.BorderFactory.createLineBorder(Color.gray));

        JPanel innerBP = new JPanel(new BorderLayout());
        innerBP.setOpaque(false);

        JTextPane buf = new JTextPane();
        buf.setOpaque(false);
        buf.setBorder(null);
        HTMLEditorKit kit = new HTMLEditorKit();
        buf.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)buf.getStyledDocument();

        buf.setEditable(false);
        try {
            kit.insertHTML(doc, 0, loadText("LW_key.html"), 0, 0, HTML.Tag.HTML);
            buf.setCaretPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JScrollPane mScroll = new JScrollPane(buf);
        mScroll.setOpaque(false);
        mScroll.setBorder(null);
        mScroll.getViewport().setOpaque(false);

        mScroll.setPreferredSize(new Dimension(400,150));

        my_bp2.add(mScroll, BorderLayout.NORTH);

        JPanel rb = new JPanel();
        rb.setOpaque(false);
        rb.setLayout(new BoxLayout(rb, BoxLayout.Y_AXIS));
        innerBP.add(rb,BorderLayout.NORTH);

        my_bp2.add(innerBP,BorderLayout.CENTER);

        JPanel rb2 = new JPanel();
        rb2.setOpaque(false);
        rb2.setLayout(new BoxLayout(rb2, BoxLayout.X_AXIS));
        rb2.add(Box.createHorizontalStrut(50));
        rb.add(rb2);
        JLabel keyLbl = new JLabel("Key: ");
        keyLbl.setForeground(Color.black);
        rb2.add(keyLbl);
        keyField = new JTextField(20);
        rb2.add(keyField);

        rb2.add(Box.createHorizontalStrut(50));

        rb2 = new JPanel();
        rb2.setOpaque(false);
        rb2.setLayout(new BoxLayout(rb2, BoxLayout.X_AXIS));
        rb2.add(Box.createHorizontalStrut(50));
        // Vertical gap between the rows. It is added to rb before this second row, which is
        // appended only at the end.
        rb.add(Box.createVerticalStrut(15));
        keyLbl = new JLabel("S/N: ");
        keyLbl.setForeground(Color.black);
        rb2.add(keyLbl);
        snField = new JTextField(25);
        rb2.add(snField);

        rb2.add(Box.createHorizontalStrut(50));
        rb.add(rb2);

        panels[P_Lic].add(my_bp2,java.awt.BorderLayout.CENTER);
        JPanel segBP = new JPanel(new BorderLayout());
        segBP.setOpaque(false);
        JPanel bp2 = new JPanel();
        bp2.setOpaque(false);

        panels[P_Lic].add(segBP,java.awt.BorderLayout.SOUTH);

        MyButton closeBtn = new MyButton("Cancel");
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialog();
            }
        });
        bp2.add(closeBtn);
        segBP.add(bp2,BorderLayout.WEST);

        bp2 = new JPanel();
        bp2.setOpaque(false);
        JButton nextBtn = new MyButton("Back");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(false); // back
            }
        });
        bp2.add(nextBtn);
        nextBtn = new MyButton("Next");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bumpStep(true); // next
            }
        });
        bp2.add(nextBtn);
        segBP.add(bp2,BorderLayout.EAST);
    }

    /**
     * Builds the last step: the LW_finish.html text and a single Finish button. There is no Back
     * or Cancel, so from here the user can only finish or close the window.
     */
    private void createFinishPanel() {
        panels[P_Finish] = new JPanel(new BorderLayout());
        panels[P_Finish].setOpaque(false);
        panels[P_Finish].add(new JLabel("<HTML><h1><font color=\"#000000\">Finish</font></h1></HTML>"),java.awt.BorderLayout.NORTH);

        JTextPane buf = new JTextPane();
        buf.setOpaque(false);
        HTMLEditorKit kit = new HTMLEditorKit();
        buf.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)buf.getStyledDocument();

        buf.setEditable(false);
        try {
            kit.insertHTML(doc, 0, loadText("LW_finish.html"), 0, 0, HTML.Tag.HTML);
            buf.setCaretPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        JScrollPane msgScroll = new JScrollPane(buf);
        msgScroll.setOpaque(false);

        msgScroll.setViewport(new JViewport() {
            public void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    Rectangle cr = g2.getClipBounds();
                    Composite xx = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,0.75f));
                    g2.setPaint(Color.white);
                    g2.fillRect(cr.x, cr.y, cr.width, cr.height);
                    g2.setComposite(xx);
                super.paintComponent(g);
            }
        });
        msgScroll.getViewport().setView(buf);
        msgScroll.getViewport().setOpaque(false);
        msgScroll.setPreferredSize(new Dimension(400,300));

        panels[P_Finish].add(msgScroll, java.awt.BorderLayout.CENTER);
        JPanel segBP = new JPanel(new BorderLayout());
        segBP.setOpaque(false);
        JPanel bp2 = new JPanel();
        bp2.setOpaque(false);

        panels[P_Finish].add(segBP,java.awt.BorderLayout.SOUTH);

        MyButton nextBtn = new MyButton("Finish");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // bumpStep refused to leave the key step with either field empty, and this step
                // has no Back button, so both fields hold text here.
                String key = keyField.getText();
                String serial = snField.getText();
                ArrayList<String[]> list = new ArrayList<String[]>();
                // Maps the type to a leading code column: Starter 4, Master & Client 1, Master
                // Only 2, Client Only 3. Multi-License writes only key and serial. For example,
                // Client Only with key ABC and serial 123 gives "3", tab, "ABC", tab, "123". An
                // unmatched type adds no entry, so the file is opened but nothing is written.
                switch(licenseType) {
                    case LT_Starter:
                        list.add(new String[]{"4", key, serial});
                        break;
                    case LT_MasterClient:
                        list.add(new String[]{"1", key, serial});
                        break;
                    case LT_MasterOnly:
                        list.add(new String[]{"2", key, serial});
                        break;
                    case LT_ClientOnly:
                        list.add(new String[]{"3", key, serial});
                        break;
                    case LT_Multi:
                        list.add(new String[]{key, serial});
                        break;
                    default:
                }
                // Added to the licence file, one tab-separated entry a line, as Mapper.loadLicense
                // reads it at the next start.
                try {
                    // The true flag opens the file for appending, so earlier entries stay, and a
                    // missing file is created.
                    FileWriter fw = new FileWriter(new File(MyProps.getPrefsDir(), MyProps.getLicFile()), true);
                    for (String[] s : list)
                        fw.write(String.join("\t", s) + "\n");
                    fw.close();
                } catch (IOException ex) {
                    // A write failure goes to Mapper's debug output and is not shown to the user;
                    // the dialog still closes below.
                    Mapper.updateDebug(ex);
                }
                
                closeDialog();
            }
        });
        bp2.add(nextBtn);
        segBP.add(bp2,BorderLayout.EAST);
    }

    /**
     * Builds every step panel first; the creation order does not matter because each method writes
     * its own slot. It then adds the textured background, the indicator column on the left and the
     * intro panel in the centre. The indicator column sits in a layered pane with a
     * click-swallowing overlay above it, so the radios only show progress and cannot be used to
     * jump between steps.
     */
    private void initComponents() {
        // Sized from the titles so every P_ index has a slot before the create methods fill them.
        panels = new JPanel[sl.length];

        createIntroPanel();
        createSLAPanel();
        createLicPanel();
        createLicTypePanel();
        createFinishPanel();

        bp = new MyPanel(new BorderLayout());

        getContentPane().add(bp, BorderLayout.CENTER);

        // A layered pane has no layout manager, so its children need the explicit bounds set
        // further down. Its preferred size also has to be copied from the radio column.
        JLayeredPane jp = new JLayeredPane();
        jp.setOpaque(false);

        JPanel mp = new JPanel();
        mp.setOpaque(false);
        mp.setLayout(new BoxLayout(mp, BoxLayout.Y_AXIS));
        jp.add(mp,javax.swing.JLayeredPane.DEFAULT_LAYER);
        mp.setLocation(new Point(0, 0));

        bp.add(jp,java.awt.BorderLayout.WEST);

        ButtonGroup bg = new ButtonGroup();
        myRadios = new JRadioButton[sl.length];
        for(int i = 0; i < sl.length; i++) {
            // Only the first indicator starts selected and enabled; bumpStep enables each later
            // one as it is reached. Making them non-focusable also keeps keyboard focus off them.
            myRadios[i] = new JRadioButton(sl[i],i == 0 ? true : false);
            myRadios[i].setEnabled(i == 0 ? true : false);
            myRadios[i].setOpaque(false);
            myRadios[i].setFocusable(false);
            myRadios[i].setForeground(Color.black);
            bg.add(myRadios[i]);
            mp.add(myRadios[i]);
        }

        // transparent overlay that swallows clicks on the step indicators
        JPanel tmp = new JPanel();
        // The later setBounds call overrides this size and location, so the overlay covers the
        // same 200 by 200 area at y 50 as the radio column.
        tmp.setSize(new Dimension(mp.getPreferredSize()));
        tmp.setEnabled(false);
        tmp.setOpaque(false);
        tmp.setLocation(new Point(0,0));
        tmp.setBounds(0, 50, 200, 200);
        // Because the overlay is on top and has its own mouse listener, presses, releases and
        // clicks over the column reach it instead of the radios, and it consumes them.
        tmp.addMouseListener(new java.awt.event.MouseListener() {
            public void mouseClicked(java.awt.event.MouseEvent e) { e.consume(); }
            public void mousePressed(java.awt.event.MouseEvent e) { e.consume(); }
            public void mouseReleased(java.awt.event.MouseEvent e) { e.consume(); }
            public void mouseEntered(java.awt.event.MouseEvent e) { }
            public void mouseExited(java.awt.event.MouseEvent e) { }
        });
        // PALETTE_LAYER lies above DEFAULT_LAYER, which places the overlay over the radios.
        jp.add(tmp,javax.swing.JLayeredPane.PALETTE_LAYER);

        // Copies the radio column's preferred size, based on its five radios, because the layered
        // pane does not compute one itself.
        jp.setPreferredSize(mp.getPreferredSize());
        mp.setBounds(0, 50, 200, 200);

        // The intro panel starts in the centre to match curStep's initial value, P_Intro.
        bp.add(panels[P_Intro], BorderLayout.CENTER);
    }

    /**
     * Moves one step forward when doNext is true, otherwise back. Forward moves are checked first:
     * at the type step a radio must be selected, and at the key step both key and serial must be
     * non-empty. A failed check shows an error dialog and leaves the step unchanged. Going back is
     * never checked, and at step 0 it only re-adds the same panel.
     */
    private void bumpStep(boolean doNext) {
        if(curStep == P_LicType) {
            if(doNext && ltGroup.getSelection() == null) {
                javax.swing.JOptionPane.showMessageDialog(this, "You must select a license type.",
                        "Validation Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        else if(curStep == P_Lic) {
            if(doNext) {
                String text = keyField.getText();
                if(text == null || text.length() == 0) {
                    javax.swing.JOptionPane.showMessageDialog(this, "You must enter a key.",
                            "Validation Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }
                text = snField.getText();
                if(text == null || text.length() == 0) {
                    javax.swing.JOptionPane.showMessageDialog(this, "You must enter a serial number.",
                            "Validation Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }

        // Removes the current panel while curStep still names it, before the index changes.
        bp.remove(panels[curStep]);
        if(doNext)
            curStep++;
        else if(curStep > 0) {
            // Disables the indicator of the step being left, so indicators past the current step
            // stay greyed. For example, going back from Key & S/N (3) disables radio 3 and shows
            // License Type (2).
            myRadios[curStep].setEnabled(false);
            curStep--;
        }

        // Moving forward past the last step closes the window.
        if(curStep >= sl.length) {
            closeDialog();
        }

        // Shows the new step and marks its indicator enabled and selected; the ButtonGroup
        // deselects the previous one.
        bp.add(panels[curStep], BorderLayout.CENTER);
        myRadios[curStep].setEnabled(true);
        myRadios[curStep].setSelected(true);

        // The CENTER child changed while the frame is showing, so layout and painting are redone.
        invalidate();
        validate();
        repaint();
    }

    /**
     * Reads a classpath resource, named from the root with a leading slash, into a string. It
     * reads into a buffer sized by the stream's available() count and decodes each chunk with the
     * platform default charset. An IOException ends reading quietly and returns whatever text was
     * gathered, possibly empty, which the callers then insert as HTML.
     */
    private String loadText(String fname) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream in = getClass().getResource("/" + fname).openStream();
            int len = in.available();
            byte[] buf = new byte[len];
            int l;
            while ((l = in.read(buf)) != -1)
                sb.append(new String(buf, 0, l));
        } catch (IOException ioe) {
        }
        return sb.toString();
    }

    // custom JPanel class to have a default background when called in paintComponent()
    class MyPanel extends JPanel {
        /**
         * Tiled background image; it stays null if loading fails.
         */
        private TexturePaint texture = null;

        protected void finalize() throws Throwable {
            texture = null;
        }

        /**
         * Defaults to FlowLayout; the wizard itself uses the BorderLayout constructor.
         */
        public MyPanel() {
            this(new FlowLayout());
        }

        public MyPanel(LayoutManager layout) {
            super(layout);
            // Non-opaque so the inherited paintComponent does not fill the background over the
            // texture painted just before it.
            setOpaque(false);
            setTexture();
        }

        /**
         * Loads icons/KWib.jpg from the classpath and draws it into a compatible image from Util.
         * It then builds a TexturePaint whose anchor rectangle is the image's own size, so the
         * picture repeats across the panel. Any exception leaves the texture as it was.
         */
        public void setTexture() {
            try {
                ImageIcon img = new ImageIcon(getClass().getResource("/icons/KWib.jpg"));
                BufferedImage bufimg = Util.createCompatibleImage(img.getIconWidth(), img.getIconHeight());
                Graphics2D g2 = bufimg.createGraphics();
                g2.drawImage(img.getImage(), 0, 0, null);
                texture = new TexturePaint(bufimg,
                        new Rectangle(0, 0, img.getIconWidth(), img.getIconHeight()));
            }
            catch(Exception e) {
            }
        }

        /**
         * Tiles the texture across the area being repainted, then lets the superclass paint. The
         * step panels are non-opaque, so the texture shows behind every step.
         */
        public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                Rectangle r = g2.getClipBounds();
                g2.setPaint(texture);
                g2.fillRect(r.x, r.y, r.width, r.height);

            super.paintComponent(g);
        }
    }
}
