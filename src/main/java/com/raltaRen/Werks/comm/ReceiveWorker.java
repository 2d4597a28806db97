/*
 * Receives one file sent over a socket, entirely within the constructor. It reads the file name,
 * picks a writable destination and asks before overwriting. It announces the start to the master
 * by chat, and copies the file only if the sender first sends true. It then acknowledges receipt,
 * closes the socket and announces completion. Every failure or refusal closes the socket and
 * returns.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ReceiveWorker {

	public ReceiveWorker(Socket sock, ObjectInputStream ois, ObjectOutputStream oos) {
		ChatMsg msg;
		File f;
		String file = null;

		try {
			file = (String) ois.readObject();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "I/O error: " + e);
			try {
				sock.close();
			} catch (IOException e1) {
			}
			return;
		}
		// Only the last name component of the sender's path is kept for the destination.
		f = new File(file);

		File outDir = null;
		outDir = new File(Mapper.config.getReceiveDir());
		// If the configured receive directory is unusable, the user picks one, starting from the
		// content directory.
		if (!outDir.exists() || !outDir.isDirectory() || !outDir.canWrite()) {
			outDir = new File(Mapper.config.getContentDir());

			JFileChooser fc = new JFileChooser();
			fc.setCurrentDirectory(outDir);      
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			fc.setDialogTitle("Select destination directory for file: " + f.getName());
			fc.setMultiSelectionEnabled(false);
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setApproveButtonText("Select");
			// If the chooser is cancelled, outDir stays at the content directory and still has to
			// pass the checks below.
			if (fc.showOpenDialog(Mapper.getFrame()) == JFileChooser.APPROVE_OPTION) {
				outDir = fc.getSelectedFile();
			}			
			if (outDir == null || !outDir.exists() || !outDir.isDirectory() || !outDir.canWrite()) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Invalid or unwritable destination.");
				try {
					sock.close();
				} catch (IOException e) {
				}
				return;
			}
			// The chosen directory is saved so that later transfers skip the chooser.
			Mapper.config.setReceiveDir(outDir.toString());			
		}

		f = new File(outDir, f.getName());
		if (f.exists()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), "Overwrite existing file?", "Overwrite File?", JOptionPane.YES_NO_OPTION);
			if (r != JOptionPane.YES_OPTION) {
				try {
					sock.close();
				} catch (IOException e) {
				}
				return;
			}
		}
		msg = new ChatMsg();
		msg.setIgnoreChatter(true);
		msg.setMasterMsg("/em Begun receiving file " + f.getName());
		msg.setToMaster(true);
		msg.send();
		try {
			// The sender's boolean decides whether file data follows; false aborts without an
			// error message.
			if (ois.readBoolean() == true) {
				FileUtil.receiveFile(f.toString(), f.toString(), ois);
				// The sender waits for this true before the transfer counts as complete.
				oos.writeBoolean(true);  // Acknowledge file receipt
				oos.flush();
			} else {
				try {
					sock.close();
				} catch (IOException e) {
				}
				return;
			}
		} catch (IOException e2) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "I/O error: " + e2);
			try {
				sock.close();
			} catch (IOException e) {
			}
			return;
		}
		try {
			sock.close();
		} catch (IOException e) {
		}

		msg.setMasterMsg("/em Finished receiving file " + f.getName() + " to " + FileUtil.stripContent(outDir.toString()));
		msg.send();
	}

}
