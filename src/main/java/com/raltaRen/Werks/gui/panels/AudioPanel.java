/*
 * Plays sound files through Java Sound in a Swing panel that has stop, pause and play toggle
 * buttons and a progress bar. The config chooses one of two routes: a static queue served by five
 * shared worker threads that can play several sounds at once, or a per-panel list that one
 * SwingWorker plays one file at a time. Both routes end in asyncPlaySound. It converts the audio
 * to PCM and streams it to a line. The selected state of the stop button acts as the stop flag,
 * and the loop waits on pause_obj while paused. The currently_playing count and the progress_owned
 * flag are shared by all playbacks of a panel and guarded by the panel's monitor.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.components.MyProgressBar;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.jdesktop.swingworker.SwingWorker;

public class AudioPanel extends JPanel {

	/**
	 * Threads created the first time any panel schedules an async sound; each loops forever taking
	 * jobs from pendingSounds.
	 */
	private static final int NumAudioWorkers = 5;
	
	private JLabel label;
	private MyProgressBar progressBar;
	private JToggleButton stopButton;
	private JToggleButton pauseButton;
    private JToggleButton playButton;
    private JPanel buttonPanel;
    private File soundFile;
	
	protected void finalize() throws Throwable {
		if(queueList != null) {
			queueList.clear();
			queueList = null;
		}
		label = null;
		progressBar = null;
		stopButton = null;
		pauseButton = null;
		playButton = null;
		soundFile = null;
		spacer = null;
		super.finalize();
	}

	public AudioPanel() {
		super();
	}
	
	/**
	 * When full is true, a name label goes above the buttons and all three buttons join a
	 * ButtonGroup, so selecting one deselects the others. Otherwise only the stop button is shown
	 * and label stays null, which makes setSoundFile ignore every call. The no-arg constructor
	 * builds no components.
	 */
	public AudioPanel(boolean full) {
		super();
		ButtonGroup group = null;
		
		queueList = Collections.synchronizedList(new ArrayList<File>());
    	if(full) {
    		group = new ButtonGroup();
    	}
		
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createRaisedBevelBorder());        

        if(full) {
	        label = new JLabel();
	        label.setPreferredSize(new Dimension(100, 21));
	        label.setBorder(BorderFactory.createLoweredBevelBorder());
	        add(label, BorderLayout.NORTH);
        }
        
        progressBar = new MyProgressBar();
        progressBar.setPreferredSize(new Dimension(100, 15));
        progressBar.setBorder(BorderFactory.createEtchedBorder());

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(progressBar);
        stopButton = new MyToggleButton(ImageCache.getIcon("AudioStop", "stop.gif"));
        stopButton.setMargin(new Insets(0,0,0,0));
        stopButton.setFocusPainted(false);
        // Selected means stopped: asyncPlaySound keeps reading only while this button is not
        // selected.
        stopButton.setSelected(true);
        stopButton.setEnabled(false);
        stopButton.setToolTipText("Stop current audio playback");
        stopButton.addActionListener(
        		new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				stopSound();
        	        }
        		});
        if(full) {
	        group.add(stopButton);
        }
        pauseButton = new MyToggleButton(ImageCache.getIcon("AudioPause", "pause.gif"));
        pauseButton.setMargin(new Insets(0,0,0,0));
        pauseButton.setFocusPainted(false);
        pauseButton.setEnabled(false);
        pauseButton.addActionListener(
        		new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				togglePause();
        	        }
        		});
        if(full) {
	        group.add(pauseButton);
        }
        playButton = new MyToggleButton(ImageCache.getIcon("AudioPlay", "play.gif"));
        playButton.setMargin(new Insets(0,0,0,0));
        playButton.setFocusPainted(false);
        playButton.setEnabled(false);
        playButton.addActionListener(
        		new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				playAction();
        	        }
        		});
        if(full) {
	        group.add(playButton);
        }
        buttonPanel.add(stopButton);
        if(full) {
	        buttonPanel.add(pauseButton);
	        buttonPanel.add(playButton);
        }
        add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * True while at least one asyncPlaySound call for this panel sits between bumpPlaying(true)
	 * and bumpPlaying(false).
	 */
	public synchronized boolean soundPlaying()
	{
		return (currently_playing != 0);
	}
	
	/**
	 * Number of playbacks on this panel that currently hold an open line; it is never lowered
	 * below zero.
	 */
	private int currently_playing;
	private boolean paused;
	private boolean progress_owned;
	private final Object pause_obj = new Object();
	
	
	/**
	 * Static, so the queue and the workers are shared by every panel. Each queued sound is bound to
	 * the panel that was asked to play it and drives that panel's buttons and progress bar.
	 */
	private static LinkedBlockingQueue<Runnable> pendingSounds = 
										new LinkedBlockingQueue<Runnable>();
	private static AudioWorker audioWorkers[];
	
	private Component spacer;
	
	/**
	 * Has an effect only under the Mac UI: true appends a 20-pixel strut after the buttons, and
	 * false removes the strut added last.
	 */
	public void setFloating(boolean b) {
		if(!Mapper.isMacUI) {
			return;
		}
		if(!b && spacer != null) {
			buttonPanel.remove(spacer);
			spacer = null;
		} else if(b) {
			spacer = Box.createHorizontalStrut(20);
			buttonPanel.add(spacer);
		}
		buttonPanel.invalidate();
	}
	
	/**
	 * Ignored while anything is playing, and on compact panels. A null file disables all three
	 * buttons but leaves the old name in the label.
	 */
	public void setSoundFile(File f)
	{
		if(soundPlaying() || label == null) {
			return;
		}
		
		soundFile = f;
		if(f == null) {
			stopButton.setSelected(true);
			stopButton.setEnabled(false);
			pauseButton.setEnabled(false);
			playButton.setEnabled(false);
		} else {
			stopButton.setSelected(true);
			stopButton.setEnabled(true);
			pauseButton.setEnabled(true);
			playButton.setEnabled(true);
			label.setText(f.getName());
		}
	}

	/**
	 * Only a resume calls notifyAll, waking a playback loop blocked in pause_obj.wait.
	 */
	private void togglePause()
	{
		synchronized(pause_obj) {
			paused = !paused;
			if(paused == false) {
				pause_obj.notifyAll();
			}
		}
	}
	
	/**
	 * Starts the chosen file when nothing is playing on this panel; otherwise it only resumes a
	 * paused playback.
	 */
	public void playAction()
	{
		if(soundFile != null && !soundPlaying()) {
			scheduleAsyncSound(soundFile);
		} else if(paused) {
			togglePause();
		}
	}
	
	public void playSound(File f) {
		playSound(true, f);
	}
	
	/**
	 * Boolean.getBoolean reads the JVM system property, so the path goes to SendMsg.soundFile only
	 * when raltaRen.isMaster is "true" and send_to_players is set.
	 */
	public void playSound(boolean send_to_players, File f) {

        if(Mapper.config.syncSounds()) {
            playSyncSound(f);
        } else {
        	playUnsyncSound(f);
        }

        if(Boolean.getBoolean("raltaRen.isMaster") 
        		&& send_to_players) 
        {
            SendMsg.soundFile((MapDisplay)null, f.toString());
        }		
	}
	
	/**
	 * The first playback to call wins the bar. The others call again after each chunk they write
	 * and take it over once the owner releases it.
	 */
	private synchronized boolean acquireProgress()
	{
		if(!progress_owned) {
			progress_owned = true;
			return true;
		} else {
			return false;
		}
	}
	
	private synchronized void releaseProgress()
	{
		progress_owned = false;
	}
	
	private synchronized void bumpPlaying(boolean up)
	{
		if(up) {
			++currently_playing;
		} else {
			if(currently_playing > 0) {
				--currently_playing;
			}
		}
	}
	
	/**
	 * Skips missing paths, directories and the case where sounds are turned off. Deselecting stop
	 * lets the playback loop run.
	 */
	private void playUnsyncSound(File f)
	{
		if (f == null || !f.exists() || !f.isFile() || !Mapper.config.soundsOn()) {
            return;
		}
		stopButton.setEnabled(!soundPlaying());
		stopButton.setSelected(false);
		
		scheduleAsyncSound(f);
	}
	
	private static final int MaxQueueSize = 6;
	
	private List<File> queueList;
	private boolean syncRunning;
	
	public void playSyncSound(File f) {
		if(!f.exists() || !f.isFile()) {
			return;
		}
		// At most six files wait. Only an add made while no worker is running starts one, and
		// that worker empties the list itself.
		if(Mapper.config.soundsOn() && queueList.size() < MaxQueueSize) {
			// The worker clears syncRunning inside this same lock when it finds the list empty, so
			// a file added here either is seen by the running worker or starts a new one.
			boolean start;
			synchronized(queueList) {
				queueList.add(f);
				start = !syncRunning;
				syncRunning = true;
			}
			if(start) {
				new SwingWorker<Void, String>() {
					  
					// Lets only the first process call enable the stop button; later calls just
					// deselect it.
					private boolean started;
					
					@Override
	                protected Void doInBackground() throws Exception 
					{
						File f = null;
						File lf = null;
						
						publish("Start");
						while(true) {
							synchronized(queueList) {
								if(queueList.isEmpty()) {
									syncRunning = false;
									break;
								}
							}
    						try {
    	    					// Removal runs outside the lock; an exception yields null and the
    	    					// loop checks the list again.
    	    					f = queueList.remove(0);
    	    				} catch(Exception e) {	// just in case
    	    					f = null;
    	    				}
    	    				// Skips a file equal to the one just played, so a list a, a, b plays a
    	    				// then b, while a, b, a plays all three.
    	    				if(f == null || (lf != null && lf.equals(f))) {
    	    					continue;
    	    				}
    	    				publish("next");
    	    				stopButton.setSelected(false);
    	    				// In demo mode a missing path is still handed on, and asyncPlaySound
    	    				// then tries the same name in the configured sound directory.
    	    				if(Mapper.isDemo() || (f.exists() && f.isFile())) {
    	    					try {
    	    						// Blocks this worker until the sound ends or is stopped, which
    	    						// is what makes the files play one after another.
    	    						asyncPlaySound(f);
    	    					} catch(RuntimeException ex) {
    	    						Mapper.updateDebug(ex);
    	    					}
    	    					lf = f;
    	    				}
    					}
						return null;
	                }

	                // Runs on the event thread after the list has been drained.
	                protected void done() 
	                {
	                	stopButton.setEnabled(false);
	                }
	                
	                @Override
	                protected void process(List<String> chunks)
	                {
	                	if(!started) {
	                		started = true;
	            			stopButton.setEnabled(true);
	                	}
    					stopButton.setSelected(false);
	                }
	                
				}.execute(); 
			}
		}
	}

	/**
	 * Every playback loop on this panel sees the selected stop button at its next check. A paused
	 * loop is woken so that it can reach that check.
	 */
	public void stopSound()
	{
		stopButton.setSelected(true);
		synchronized(pause_obj) {
			if(paused) {
				paused = false;
				pause_obj.notifyAll();
			}
		}
	}
	
    /**
     * The first call creates the shared workers, named AudioWorker1 to AudioWorker5. The put never
     * waits because the queue is unbounded. After playing, each job disables stop unless another
     * playback on the same panel is still running.
     */
    private void scheduleAsyncSound(File f) {
    	
		if(audioWorkers == null) {
			audioWorkers = new AudioWorker[NumAudioWorkers];
			for(int i = 0; i < NumAudioWorkers; i++) {
				audioWorkers[i] = new AudioWorker();
				Thread t = new Thread(audioWorkers[i]);
				t.setName("AudioWorker" + (i+1));
				t.start();
			}
		}
    	
		try {
			pendingSounds.put(new Runnable() {
				public void run() {
					asyncPlaySound(f);
					if(!soundPlaying()) {
						stopButton.setEnabled(false);
					}
				}
			});
		} catch(InterruptedException e) {}
	}	
	
	/**
	 * Takes jobs one at a time and keeps running after interrupts and RuntimeExceptions, logging
	 * the exceptions.
	 */
	private static class AudioWorker implements Runnable {

		public void run() 
		{
			while(true) {
				Runnable r = null;
				try {
					r = pendingSounds.take();
				} catch(InterruptedException ex) {
					r = null;
				}
				if(r != null) {
					try {
						r.run();
					} catch(RuntimeException ex) {
						Mapper.updateDebug(ex);
					}
				}
			}
		}
	}
	
    
    /**
     * Blocks its caller until the stream ends, a write comes up short or stop is selected. A path
     * that does not exist is retried as that file name inside the sound directory, and an
     * unreadable file returns without touching the count.
     */
    private void asyncPlaySound(File f) 
    {
        if(Mapper.sdebug) {
        	System.out.println("asyncPlaySound: 1." + f);
        }

        // get an AudioInputStream from a file which contains PCM or
        // mu-law encoded audio.
        
        AudioInputStream stream = null;
        try {
        	if(!f.exists()) {
        		File fs = new File(Mapper.config.getSoundDir() + "/" + f.getName());
        		if(fs.exists()) {
        			stream = AudioSystem.getAudioInputStream(fs);
        		}
        	} else {
        		stream = AudioSystem.getAudioInputStream(f);
        	}	
        } catch(UnsupportedAudioFileException ex) {
        	Mapper.vdebugLog(ex);
        } catch(IOException ex) {
        	Mapper.vdebugLog(ex);
        }	
         
        if(stream == null) {
        	return;
        }
        
        AudioFormat srcFormat = stream.getFormat();
        AudioFormat outFormat = srcFormat;

        // Other encodings, such as mu-law, are converted to 16-bit little-endian signed PCM at the
        // same rate. For example, 8000 Hz stereo gives 4-byte frames at 8000 frames per second.
        if (srcFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
            && srcFormat.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
            outFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    srcFormat.getSampleRate(),
                    16,
                    srcFormat.getChannels(),
                    srcFormat.getChannels() * 2,
                    srcFormat.getSampleRate(),
                    false);
            stream = AudioSystem.getAudioInputStream(outFormat, stream);
        }
        
        SourceDataLine sdl = null;

        try {
            // A buffer size of -1 (AudioSystem.NOT_SPECIFIED) asks for any line that supports the
            // format. On failure the stream is closed and the method returns before the count is
            // raised.
            sdl = (SourceDataLine) AudioSystem.getLine
                (new DataLine.Info(SourceDataLine.class, outFormat, -1));
            sdl.open(outFormat, sdl.getBufferSize());        
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            Mapper.vdebugLog(ex);
            sdl = null;
        }
        
        if (sdl == null) {
            try { stream.close(); } catch(IOException ex) { Mapper.vdebugLog(ex); }
            return;
        }
   
        bumpPlaying(true);

        // Each read takes at most one line buffer of bytes.
        byte[] data = new byte[sdl.getBufferSize()];

        int rd = 0;
        boolean have_progress = acquireProgress();                  
        
        if(have_progress) {
            // The range is in sample frames, so later values can be the line's frame position
            // directly.
            progressBar.setMinimum((int)sdl.getLongFramePosition());
            progressBar.setMaximum((int)stream.getFrameLength());
        }
        sdl.start();
		
        if(Mapper.sdebug) {
        	System.out.println("  asyncPlaySound: 2." + f);
        }
		
        // Stop is checked only between chunks, so it takes effect after the current write returns.
        while (rd != -1 && !stopButton.isSelected()) {
        	
            synchronized(pause_obj) {
                while(paused) {
                    // An interrupt is ignored, and the loop waits again while still paused.
                    try { pause_obj.wait(); } catch(InterruptedException iex) { }
                }
            }
            
	        if(Mapper.sdebug) {
	        	System.out.println("  asyncPlaySound: 3." + f);
	        }
           
	        try {
	        	int wr = -1;
	        	rd = stream.read(data);
	        	if(rd > 0) {
	        		wr = sdl.write(data, 0, rd);
	        	}
	        	// End of stream (-1), a zero-byte read or a partial write all end playback.
	        	if(rd > 0 && wr == rd) {
	    	        if(Mapper.sdebug) {
	    	        	System.out.println("  asyncPlaySound: 4." + f + "  rd=" + rd + "  wr=" + wr);
	    	        }
	    	        if(have_progress) {
	    	    		progressBar.setValue((int) sdl.getLongFramePosition());
	    	    	} else {
	    	    		// A playback that started while another held the bar claims it here, with
	    	    		// the range starting at its current position.
	    	    		have_progress = acquireProgress();
	    	            if(have_progress) {
	    	                progressBar.setMinimum((int)sdl.getLongFramePosition());
	    	                progressBar.setMaximum((int)stream.getFrameLength());
	    	                progressBar.setValue((int)sdl.getLongFramePosition());
	    	            }
	    	        }                      
	        	} else {
	        		break;
	        	}
	        } catch (Exception exx) {
	            Mapper.updateDebug(exx);
	            break;
	        }
        } /* while */

        if(Mapper.sdebug) {
        	System.out.println("  asyncPlaySound: 5." + f);
        }        

        // drain plays out what is already buffered, so after a stop up to one buffer is still
        // heard.
        sdl.drain();
        sdl.stop();
        sdl.close();
        try { stream.close(); } catch(IOException ex) { Mapper.vdebugLog(ex); }
       
        // Only the owner resets and frees the bar, which lets a playback still running pick it up.
        if(have_progress) {
            progressBar.setValue(0);
            releaseProgress();
        }
        
        // Lowered last, so soundPlaying stays true until the line and stream are closed.
        bumpPlaying(false);
    }	
	
}
