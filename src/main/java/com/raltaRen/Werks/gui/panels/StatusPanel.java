/*
 * Builds the status bar along the bottom of the window: a task progress bar in the center and, to
 * the right, a memory-usage bar with a button that asks for garbage collection. Status text is not
 * drawn in the bar itself but on a label added to the frame's layered pane at the top right, which
 * setText creates and statusTimer later fades out once the progress bar is idle, full, or after
 * several ticks. Three Swing timers drive the panel: one triggers periodic collection, one
 * refreshes memory figures and warns when memory runs low, and one retires the status label. The
 * panel also shows an error message for every DebugUpdate property change and repositions the
 * label when an ancestor resizes.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.gui.components.FadingLabelGlobal;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyProgressBar;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

public class StatusPanel extends JPanel implements HierarchyBoundsListener, PropertyChangeListener
{
    /**
     * progressBar holds task progress reported through setRange and setValue; memoryBar measures
     * heap use in kilobytes.
     */
    private MyProgressBar progressBar = new MyProgressBar(0);
    private MyProgressBar memoryBar = new MyProgressBar(0);
    private JPanel rpanel;
    private Runtime rt;

    private NumberFormat nf = NumberFormat.getInstance();
    private NumberFormat nf2 = NumberFormat.getInstance();
    /**
     * Time in milliseconds of the last collection started by runGC; 0 makes any delay check pass.
     */
    private long gcRun = 0;
    /**
     * Minimum gap between automatic collections in milliseconds, taken from the configured delay
     * in seconds.
     */
    private int gcDelay = Mapper.config.getGCDelay() * 1000;
    private long lastLowMemWarning;
    private JLabel statusLabel;
    private Timer statusTimer;
    /**
     * Number of statusTimer ticks the current label has survived while progress was still under
     * way.
     */
    private int timerCount;

    public StatusPanel()
    {
        Mapper.getInstance().addPropertyChangeListener("DebugUpdate", this); //$NON-NLS-1$

        // nf formats memory sizes with exactly two decimals.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf2.setMaximumFractionDigits(0);
        nf2.setMinimumFractionDigits(0);
        rt = Runtime.getRuntime();

        setLayout(new BorderLayout());
        progressBar.setPreferredSize(new Dimension(50, 13));
        setBorder();
        add(progressBar, BorderLayout.CENTER);

        JPanel p = new JPanel(new BorderLayout());
        rpanel = new JPanel(new BorderLayout());

        memoryBar.setPreferredSize(new Dimension(50, 13));
        memoryBar.setMinimum(0);
        memoryBar.setStringPainted(true);
        // Sizes are in kilobytes so they fit the bar's int range; for example 512 MB of total heap
        // gives a maximum of 524288.
        memoryBar.setMaximum((int) (rt.totalMemory() / 1024));
        memoryBar.setToolTipText("% of memory used"); //$NON-NLS-1$
        p.add(memoryBar, BorderLayout.CENTER);

        JButton b = new MyButton(ImageCache.getIcon("GarbageIcon", "lp_delete.gif")); //$NON-NLS-1$ //$NON-NLS-2$
        b.setMargin(new Insets(0, 0, 0, 0));
        b.setMaximumSize(b.getMinimumSize());
        b.setToolTipText("Run garbage collector"); //$NON-NLS-1$
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                gcRun = 0; //force the garbage collector, no questions asked.
                runGC();
            }
        });

        //if we're on a mac, make space for the resize thumb
        if (Mapper.isMac)
        {
            JPanel pp = new JPanel(new BorderLayout());
            pp.add(b, BorderLayout.WEST);
            pp.add(Box.createHorizontalStrut(20), BorderLayout.EAST);
            p.add(pp, BorderLayout.EAST);
        }
        else
        {
            p.add(b, BorderLayout.EAST);
        }

        rpanel.add(p, BorderLayout.EAST);
        add(rpanel, BorderLayout.EAST);

        // Checks every gcDelay milliseconds whether to collect: only with the delay enabled, no
        // sound playing, at least 30% of the current heap used, and more than gcDelay minus one
        // second since the last run. The one-second slack lets a timer that fires slightly early
        // still qualify; with a 300 s delay, 299001 ms since the last run is enough.
        Timer gcTimer = new Timer(60 * 1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (Mapper.config.getGCDelay() > 0)
                {
                    long last_gc = System.currentTimeMillis() - StatusPanel.this.gcRun;
                    if (!Mapper.audioPanel.soundPlaying() &&
                        StatusPanel.this.memoryBar.getPercentComplete() >= 0.30 &&
                        last_gc > (StatusPanel.this.gcDelay - 1000))
                    {
                        StatusPanel.this.runGC();
                    }
                }

                //reset the timer delay if the user changes the gc delay amount
                if ((Mapper.config.getGCDelay() * 1000) != StatusPanel.this.gcDelay)
                {
                    StatusPanel.this.gcDelay = Mapper.config.getGCDelay() * 1000;

                    // The timer is taken from the event because gcTimer is a local variable, and
                    // it is restarted so the new delay takes effect at once.
                    Timer t = (Timer) evt.getSource();
                    t.setInitialDelay(StatusPanel.this.gcDelay);
                    t.setDelay(StatusPanel.this.gcDelay);
                    t.restart();
                }
            }
        });

        if (Mapper.config.getGCDelay() > 0)
        {
            gcDelay = Mapper.config.getGCDelay() * 1000;
            gcTimer.setDelay(gcDelay);
            gcTimer.setInitialDelay(gcDelay);
        }
        else  //symbolic value if user sets to 0
        {
            // The repeat delay stays at the 60 s given to the Timer constructor.
            gcTimer.setInitialDelay(60000);
        }
        gcTimer.start();

        // Every 5 s refreshes the memory bar and its tooltip from the runtime's total, free and
        // max memory.
        Timer memTimer = new Timer(5 * 1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                long tm = StatusPanel.this.rt.totalMemory();
                long fm = StatusPanel.this.rt.freeMemory();
                long mm = StatusPanel.this.rt.maxMemory();

                StatusPanel.this.memoryBar.setMaximum((int) (tm / 1024));
                StatusPanel.this.memoryBar.setValue((int) ((tm - fm) / 1024));

                String ums = StatusPanel.this.bytesToString(tm - fm);
                String tms = StatusPanel.this.bytesToString(tm);
                String mms = StatusPanel.this.bytesToString(mm);

                StatusPanel.this.memoryBar.setToolTipText(
                    "Using " + ums + " of " + tms + //$NON-NLS-1$ //$NON-NLS-2$
                        " (max is " + mms + ")"); //$NON-NLS-1$ //$NON-NLS-2$

                long used = tm - fm;
                // The low-memory check measures free space against the larger of total and max
                // heap, so a heap that can still grow is not reported as full: with max 1024 MB
                // and 850 MB used, (1024 - 850) / 1024 is about 0.17, at or below 0.20, so the
                // warning is shown, at most once a minute.
                tm = Math.max(tm, mm);
                long currentTime = System.currentTimeMillis();

                if ((tm - used) / (double) tm <= .20 &&
                    (currentTime - StatusPanel.this.lastLowMemWarning) > 60000) //only display warning every 60 sec
                {
                    StatusPanel.this.lastLowMemWarning = currentTime;
                    StatusPanel.this.setText("WARNING:  Available memory nearly exhausted."); //$NON-NLS-1$
                }
                
                // Same collection test as gcTimer without the sound check, which runGC applies
                // anyway; it lets collection also happen on this 5 s cadence.
                long last_gc = currentTime - StatusPanel.this.gcRun;
                if (StatusPanel.this.memoryBar.getPercentComplete() >= 0.30
                        && StatusPanel.this.gcDelay > 0
                        && last_gc > (StatusPanel.this.gcDelay - 1000)) {
                    StatusPanel.this.runGC();
                }
            }
        });
        memTimer.start();

        // Every 3 s decides whether to hide the status label: at once when progress is at 0 of a
        // positive maximum or at its maximum (including 0 of 0, so plain messages last about 3 s);
        // otherwise timerCount counts up and the fourth tick removes it, about 12 s after the last
        // setText.
        statusTimer = new Timer(3000, new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                int v = StatusPanel.this.progressBar.getValue();
                int max = StatusPanel.this.progressBar.getMaximum();
                if ((v == 0 && max > 0) || (v == max) || StatusPanel.this.timerCount >= 3)
                {
                    StatusPanel.this.removeStatusLabel();
                }
                else
                {
                    StatusPanel.this.timerCount++;
                }
            }
        });

        // Registers for ancestor resize events so ancestorResized can keep the label in place.
        addHierarchyBoundsListener(this);
    }

    /**
     * Stops the expiry timer, resets the progress bar to an empty 0 of 0 range, and fades out the
     * label; the fade is built from the label before it is removed from the layered pane, and the
     * field is cleared so the next setText creates a new label.
     */
    private synchronized void removeStatusLabel()
    {
        statusTimer.stop();

        progressBar.setValue(0);
        progressBar.setMaximum(0);
        timerCount = 0;

        if (statusLabel != null)
        {
            FadingLabelGlobal flg = new FadingLabelGlobal(statusLabel, false, null);
            Mapper.getFrame().getLayeredPane().remove(statusLabel);
            flg.start();

            statusLabel = null;
        }
    }


    /**
     * Creates the label lazily on the popup layer of the frame's layered pane so it floats above
     * the window content; it stays there until removeStatusLabel.
     */
    private synchronized JLabel getStatusLabel()
    {
        if (statusLabel == null)
        {
            statusLabel = new MeasureLabel();
            statusLabel.setForeground(Color.white);

            Mapper.getFrame().getLayeredPane().add(statusLabel, JLayeredPane.POPUP_LAYER);
        }

        return statusLabel;
    }

    /**
     * Skips collection while sound is playing or within gcDelay minus one second of the previous
     * run, so the button's reset of gcRun to 0 still yields to the sound check. gcRun is recorded
     * first so later checks measure from this run; finalization runs now and System.gc is posted
     * to a later event-queue pass.
     */
    @SuppressWarnings("nls")
    public void runGC()
    {
        long now = System.currentTimeMillis();
        long last_gc = now - gcRun;
        if (!Mapper.audioPanel.soundPlaying() &&
            last_gc > (gcDelay - 1000))
        {
            gcRun = now;
            System.runFinalization();
            //run the gc in a later pass of the event queue
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    System.gc();
                }
            });
        }
    }

    private void setBorder()
    {
        // The null check is needed because JPanel's constructor calls updateUI, which calls this
        // method before the field initializers have created the bars.
        if (progressBar == null)
        {
            return;
        }

        // True only when the system property raltaRen.newRenderMode is "true".
        if (Boolean.getBoolean("raltaRen.newRenderMode"))
        {
            memoryBar.setBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.gray, new Color(50, 50, 50)));
            progressBar.setBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.gray, new Color(50, 50, 50)));
        }
        else
        {
            memoryBar.setBorder(BorderFactory.createLoweredBevelBorder());
            progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
        }
    }

    /**
     * Reapplies the bar borders whenever the look and feel is updated.
     */
    @Override
    public void updateUI()
    {
        setBorder();
        super.updateUI();
    }

    /**
     * Set the status bar text.  Sends null to reset the field.
     *
     * @param s the text
     */
    public void setText(String s)
    {
        // Null or empty text removes the label immediately and resets the progress bar.
        if (s == null || s.length() == 0)
        {
            removeStatusLabel();
        }
        else
        {
            // Restarting the expiry timer gives a new message a full 3 s before the first check.
            statusTimer.restart();
            Runnable r = new Runnable()
            {
                @SuppressWarnings("nls")
                public void run()
                {
                    if (Mapper.getFrame() == null)
                    {
                        return;
                    }

                    JLabel l = getStatusLabel();
                    // The font size is two below the chat font size but never under 10: 14 gives
                    // 12, 11 gives 10. The message is inserted into the HTML unchanged.
                    l.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; " +
                        "font-size: " + Math.max(10, Mapper.config.getChatFontSize() - 2) + "px;\">" +
                        s + "</body></html>");

                    Dimension d = l.getPreferredSize();
                    Rectangle r = Mapper.getFrame().getLayeredPane().getBounds();

                    MyToolBar tb = Mapper.getInstance().getToolBar();
                    // The label starts 4 px below the top of the layered pane, plus the toolbar
                    // height when it is visible and docked, plus the menu bar height except on
                    // Mac.
                    int yoff = 4;
                    if (tb.isVisible() && !tb.isFloating())
                    {
                        yoff += tb.getSize().height;
                    }

                    if (!Mapper.isMac && Mapper.getFrame().getJMenuBar() != null)
                    {
                        yoff += Mapper.getFrame().getJMenuBar().getHeight();
                    }

                    // x puts the label's right edge at the pane's right edge: a pane 800 wide at x
                    // 0 and a label 200 wide give x 600.
                    l.setBounds(r.width - r.x - d.width, r.y + yoff, d.width, d.height);
                    l.setVisible(true);
                    // Resetting the count here restarts the tick allowance for the new message.
                    timerCount = 0;
                }
            };

            Util.runOnDispatchThread(r);
        }
    }

    /**
     * Get the value of the progress bar.
     *
     * @return value
     */
    public synchronized int getValue()
    {
        return progressBar.getValue();
    }

    /**
     * Set the value of the status bar. NOTE: the status bar max and min must
     * have been set to values that will make sense with this value.
     *
     * @param i the new value
     */
    public synchronized void setValue(final int i)
    {
        // Values equal to the current one or above the maximum are ignored; values below the
        // minimum are not checked.
        if (i == progressBar.getValue() || i > progressBar.getMaximum())
        {
            return;
        }

        Runnable r = new Runnable()
        {
            public void run()
            {
                progressBar.setValue(i);

                // A progress update restarts a stopped expiry timer so the label is eventually
                // hidden when the task ends.
                if (!statusTimer.isRunning())
                {
                    statusTimer.start();
                }
            }
        };

        Util.runOnDispatchThread(r);
    }

    /**
     * Reset to default values.
     */
    public void reset()
    {
        setText(null);
    }

    /**
     * Set the minimum and maximum value for the status bar.
     *
     * @param min minimum range
     * @param max maximum range
     */
    public synchronized void setRange(int min, int max)
    {
        // Also resets the value to min, and starts the expiry timer the same way setValue does.
        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
        progressBar.setValue(min);

        if (!statusTimer.isRunning())
        {
            statusTimer.start();
        }
    }

    @SuppressWarnings("nls")
    private String bytesToString(long l)
    {
        // Thresholds are strict: exactly 1024 bytes returns "1024" with no unit, 1536 returns
        // "1.50 KB", and 3 GiB returns "3.00 GB".
        if (l > 1024 * 1024 * 1024)
        {
            return nf.format(l / (1024.0 * 1024.0 * 1024.0)) + " GB";
        }

        if (l > 1024 * 1024)
        {
            return nf.format(l / (1024.0 * 1024.0)) + " MB";
        }

        if (l > 1024)
        {
            return nf.format(l / 1024.0) + " KB";
        }

        // Negative counts fall through every threshold above and end here with an error marker.
        if (l < 0)
        {
            return "*err*";
        }

        return Long.toString(l);
    }

    public void ancestorMoved(HierarchyEvent e)
    {
    }

    /**
     * Repeats setText's placement so the label stays at the top right as the frame is resized;
     * nothing happens when no label is shown.
     */
    public void ancestorResized(HierarchyEvent e)
    {
        if (statusLabel != null)
        {
            Dimension d = statusLabel.getPreferredSize();
            Rectangle r = Mapper.getFrame().getLayeredPane().getBounds();

            MyToolBar tb = Mapper.getInstance().getToolBar();
            int yoff = 4;
            if (tb.isVisible() && !tb.isFloating())
            {
                yoff += tb.getSize().height;
            }

            if (!Mapper.isMac && Mapper.getFrame().getJMenuBar() != null)
            {
                yoff += Mapper.getFrame().getJMenuBar().getHeight();
            }

            statusLabel.setBounds(r.width - r.x - d.width, r.y + yoff, d.width, d.height);
        }
    }
    
    /**
     * Every DebugUpdate event shows the same generic message, whatever its old and new values.
     */
    @SuppressWarnings("nls")
    public void propertyChange(PropertyChangeEvent evt)
    {
        setText("An error has occurred.");
    }
}
