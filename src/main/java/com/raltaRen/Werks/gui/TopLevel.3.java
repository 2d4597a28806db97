package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.parser.XMLparser;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class TopLevel extends MyFrame implements KeyListener
{
	private Mapper mapper = Mapper.getInstance();

	Thread multicastThread;			// thread for multicast data packets to local network
	Thread anncThread;				// thread announcing a public game
	
	private InetAddress multiGroup;
	private boolean multicastError;
	
	private ServerSocket serverSocket;				// local server for clients
	private Thread serverThread;
	private MulticastSocket multicastSocket;

	// load the xml description file for skills/spells/items/feats
	private void loadDescFile() {
		// The table is emptied or created first so that a reload never mixes in entries from an
		// earlier file.
		if (Descriptions.hasDescFile())
			Descriptions.clearDescTable();
		else
			Descriptions.createDescTable();
		if (Mapper.config.getDescriptionFile() == null || Mapper.config.getDescriptionFile().length() == 0) {		// no description file selected
			String df = Mapper.csp.descFile();		// have one?
			if ((df == null) || (df.length() == 0)) {
				Descriptions.setHasDescFile();
				SendMsg.descNames(null);
				resetQDDs();
				return;
			}
			// With no file configured but one supplied by csp, the default system name is stored,
			// and the branch below then loads csp's file.
			Mapper.config.setDescriptionFile(Mapper.res.getString("defGameSystem"));
		}

		String cdf = Mapper.config.getDescriptionFile();			// load the file
		XMLparser xp = null;
		String tcdf;
		if (cdf.equals(Mapper.res.getString("defGameSystem"))
				&& Mapper.csp.descFile() != null) {
			tcdf = Mapper.csp.descFile();
			xp = new XMLparser(new File(FileUtil.addContent(tcdf)));
		}
		else if (cdf.equals(Mapper.res.getString("defGameSystem"))) {
			Descriptions.setHasDescFile();
			SendMsg.descNames(null);
			resetQDDs();
			return;		// default system has no file
		}
		else {
			tcdf = cdf;
			xp = new XMLparser(new File(FileUtil.addContent(cdf)));
		}
		if (xp != null && xp.isValid()) {
			String buf = xp.getToken("descriptions");
			if (buf == null) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("noDesc") + tcdf);
				Descriptions.setHasDescFile();
				SendMsg.descNames(null);
				resetQDDs();
				return;
			}

			// Every section search starts from reset(), because getToken moves the parser forward;
			// sections may appear in any order.
			xp.reset();
			buf = xp.getToken("descriptions");		// move to xml descriptions section
			if (buf != null) {
				XMLparser xp2 = new XMLparser(xp.getTokenValue(buf));
				String token;
				while ((token = xp2.nextToken()) != null) {
					if (token.equals("description")) {		// load each description
						XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
						String n = null;
						String d = null;
						// The dm-only tag only needs to be present; its value is never read.
						boolean dm_only = false;
						while ((token = xp3.nextToken()) != null) {
							if (token.equals("name"))
								n = xp3.nextTokenValue();
							else if (token.equals("desc"))
								d = xp3.nextTokenValue();
							else if (token.equals("dm-only"))
								dm_only = true;
							else
								xp3.nextTokenSkip();
						}
						// An entry missing its name or desc is skipped silently, unlike the
						// sections below, which stop the load.
						if (n != null && d != null)
							Descriptions.addDescription(n, d, dm_only);
					} 
					else
						xp2.nextTokenSkip();
				}
			}

			// item and skill descriptions
			xp.reset();
			buf = xp.getToken("item-descriptions");		// move to item-descriptions section directly
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "item")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					// An empty name or desc ends the whole load. Entries added so far stay, but
					// setHasDescFile and descNames are not called on this path.
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidItem"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("skill-descriptions");		// do the same for skills
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "skill")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidSkill"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("spell-descriptions-3rd");		// do the same for 3rd spells
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "spell")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidSpell"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("spell-descriptions-2nd");		// do the same for 2nd spells
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "spell")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalideSpell"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("spell-descriptions");		// do the same for generic spells
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "spell")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidSpell"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("feat-descriptions");		// same for feats
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "feat")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidFeat"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("prof-descriptions");		// same for proficiencies
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "proficiency")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidProf"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			
			Descriptions.setHasDescFile();
			SendMsg.descNames(null);
			resetQDDs();
			return;
		}
		// The parse error is shown only for a file the user chose; the default system with no file
		// stays silent.
		if ((!cdf.equals(Mapper.res.getString("defGameSystem"))) && (xp != null))
			JOptionPane.showMessageDialog(Mapper.getFrame(), xp.getErrorString());
		Descriptions.setHasDescFile();
		SendMsg.descNames(null);	// send nothing; we have no descriptions
		resetQDDs();
	}
	
	/**
	 * Each resource is cleared before it is closed, so its worker loop sees null and ends instead
	 * of treating the close as an error. The 100 ms sleeps give those threads time to notice.
	 */
	private void stopServer() {
		if (serverThread != null) {
			// Nulling this first makes the blocked accept() fail with the loop's null check
			// already false, so no error dialog appears.
			serverThread = null;
			ServerSocket ss = serverSocket;
			serverSocket = null;
			if (ss != null) {
				try {
					ss.close();
					Thread.sleep(100);
				} 
				catch (IOException | InterruptedException e) {}
			}
		}
		if (Mapper.config.useBonjour())
			((BonjourUpdate)Mapper.bonjourUpdate).stopMaster();
		if (multicastThread != null) {
			multicastThread = null;
			MulticastSocket ms = multicastSocket;
			multicastSocket = null;
			if (ms != null) {
				try {
					ms.close();
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {}
			}
		}
		// Interrupting cuts short the announce thread's 10 second sleep, so it sees the null and
		// exits at once instead of possibly announcing once more.
		if (anncThread != null) {
			Thread t = anncThread;
			anncThread = null;
			if (t != null)
				t.interrupt();	// make sure to wake up the thread if it's sleeping
		}
	}

	// get the local port the server is running on (for bonjour)
	public int getServerPort() {
		if (serverSocket != null)
			return serverSocket.getLocalPort();
		// -1 means no server socket is open.
		return -1;
	}
	
	// process new client connection
	private void acceptClient(Socket s) {
		if (s == null)
			return;
		ClientWorker cw = new ClientWorker(s);
		if (cw.isValid()) {
			// A client whose ID already has an icon is a reconnect. The new worker takes over the
			// old one's state and replaces it on the icon; otherwise it is set up as new.
			BaseIcon cbi = findClientNode(cw.getID());
			if (cbi != null) {
				cw.reset(((ClientIcon)cbi).client);
				((ClientIcon)cbi).client = cw;
			}
			else
				cw.setup();
			cw.start();
		}
	}

	// start server going to accept client connections 
	// also start multicast thread
	private void startServer() {
		// Restarting first stops the old server, multicast and announce threads, so only one of
		// each runs.
		stopServer();
		Runnable r;
		try {
			if (Mapper.config.useBonjour())
				serverSocket = new ServerSocket(0);			// port chosen by the system when using bonjour
			else
				serverSocket = new ServerSocket(Mapper.config.getServerPort());		// zeroconf not used so use port specified by mstr
		} catch (IOException e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("portErr1") + "\n" + e + "\n" + Mapper.res.getString("portErr2"));
			// If the port cannot be bound, none of the threads below start: no multicast, update
			// check, announce or ping thread.
			return;
		}

		r = new Runnable() {		// thread to listen for client connections
			public void run() {
				while (TopLevel.this.serverThread != null && TopLevel.this.serverSocket != null) {
					try {
						Socket s = TopLevel.this.serverSocket.accept();
						// stopServer may have nulled the socket while accept() was blocked; a
						// connection accepted then is not handed to acceptClient.
						if (TopLevel.this.serverSocket != null)
							TopLevel.this.acceptClient(s);
					} catch (IOException e) {
						if (TopLevel.this.serverThread != null && TopLevel.this.serverSocket != null)
							JOptionPane.showMessageDialog(null, Mapper.res.getString("gErr1") + e);
					}
				}
				if(TopLevel.this.serverSocket != null){
					try {
						TopLevel.this.serverSocket.close();
					} 
					catch (IOException e) {}
				}
			}
		};
		serverThread = new Thread(r);
		serverThread.setPriority(Thread.MIN_PRIORITY);
		serverThread.setName("ServerJob");
		serverThread.start();

		if (Mapper.config.useBonjour())
			((BonjourUpdate)Mapper.bonjourUpdate).masterConnect();
		else {		// use multicast if not using zeroconf/bonjour
			r = new Runnable() {
				public void run() {
					while (TopLevel.this.multicastThread != null) {
						if (TopLevel.this.multicastSocket == null && !multicastError) {
							try {
								TopLevel.this.multiGroup = InetAddress.getByName("228.5.6.7");
								TopLevel.this.multicastSocket = new MulticastSocket(Mapper.config.getMulticastPort());
								TopLevel.this.multicastSocket.joinGroup(TopLevel.this.multiGroup); // must join the multicasting group
							} 
							catch (IOException ex) {
								JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("portErr3") + "\n" + ex + "\n" + Mapper.res.getString("portErr2"));
								TopLevel.this.multicastError = true;
								return;		// kill thread
							}
						}
						else if (TopLevel.this.multicastError) {	// keep waiting in case the network opens
							try { 
								Thread.sleep(3000);
							} catch (InterruptedException e) {}			// should continue loop
							continue;
						}

						String gd = Mapper.config.gameDesc();
						String msg;
						if (Mapper.config.useBonjour() && TopLevel.this.serverSocket != null)
							msg = Integer.toString(TopLevel.this.serverSocket.getLocalPort());
						else
							msg = Integer.toString(Mapper.config.getServerPort());
							// This runs after either branch, so the port is always followed by a
							// tab.
							msg +=  "\t";
						if (gd == null || gd.length() == 0) {
							gd = Mapper.csp.gameDesc();
							if (gd==null || gd.length()==0)
								gd = "No description";
						}					
						// Fields are tab-separated, each ending with a tab, the last one included.
						// For example, with port 4000 and no descriptions set, the packet starts
						// "4000\tNo description\t" and continues with the ID, client count,
						// licenses, password flag, build number and master ID.
						msg += (Mapper.isDemo() ? Mapper.res.getString("demoMsg") + " - " : "") + gd + "\t"
						+ Mapper.csp.getID() + "\t"		// code
						+ TopLevel.this.countClients() + "\t"
						+ Mapper.available_licenses + "\t"
						+ Mapper.config.usePassword() + "\t" 			// password required yes or no
						+ Version.getBuildNumber() + "\t"
						+ Mapper.config.getMasterID() + "\t";

						// getBytes() uses the platform default charset, so receivers decode with
						// whatever charset they assume.
						byte[] data = msg.getBytes();
						DatagramPacket dp = new DatagramPacket(data, data.length, TopLevel.this.multiGroup, 
								Mapper.config.getMulticastPort());
						try {
							TopLevel.this.multicastSocket.send(dp);
						} 
						catch (IOException exz) {
							if(TopLevel.this.multicastSocket != null){
								TopLevel.this.multicastSocket.close();
							}
							TopLevel.this.multicastSocket = null;		// so it'll reopen on next iteration
						}
						try {
							Thread.sleep(3000);			// send every 3 seconds
						} catch (InterruptedException e) {}
					}
				}
			};
			multicastThread = new Thread(r);
			multicastThread.setPriority(Thread.MIN_PRIORITY);
			multicastThread.setName("MulticastJob");
			multicastThread.start();
		}
		
		// start thread to check for updates once after a short pause
		if (Mapper.config.checkForUpdates()) {
			r = new Runnable() {
				public void run() {
					try {
						// The update check runs once, 3 seconds after start; an interrupt only
						// shortens the wait.
						Thread.sleep(3000);
					} 
					catch (InterruptedException e) {}
					Mapper.getInstance().checkForUpdate(false);
				}
			};
			Thread upthread = new Thread(r);
			upthread.setPriority(Thread.MIN_PRIORITY);
			upthread.setName("UpdateJob");
			upthread.start();
		}
		
		// start thread to announce public game
		r = new Runnable() {
			public void run() {
				while (TopLevel.this.anncThread != null) {
					// Checked on every cycle, so turning public play on or off takes effect within
					// 10 seconds without restarting the server.
					if(Mapper.config.publicGame()){
						try {
							String msg = "http://games.example/scripts/addup_mstr_2.pl?";
							String gd = Mapper.config.gameDesc();
							if (gd == null || gd.length() == 0) {
								gd = Mapper.csp.gameDesc();
								if (gd == null || gd.length() == 0) {
									gd = "No description";
								}
							}
							msg += "port=" + Mapper.config.getServerPort()
							+"&port2=" + 9999
							+ "&desc=" + gd.replace('&', ' ')
							+ "&sys=" + Mapper.csp.getID().replace('&', ' ')
							+ "&clients=" + TopLevel.this.countClients()
							+ "&lics=" + Mapper.available_licenses
							+ "&pw=" + Mapper.config.usePassword()
							+ "&ver=" + Version.getBuildNumber()
							+ "&upmax=" + Mapper.config.getMaxUp()
							+ "&id=" + Mapper.config.getMasterID();

							// encode spaces for the URL
							msg = FileUtil.fixSpaces(false, msg);

							URL url = new URL(msg);
							InputStream is = url.openStream();
							byte[] b;
							try {
								b = new byte[is.available()];
								is.read(b);
							} finally {
								is.close();
							}
							msg = new String(b);
							if(msg.length()>0){
								// The final character is dropped before comparing, so a reply of
								// "done" plus one trailing character counts as success.
								msg = msg.substring(0, msg.length()-1);
								if(!msg.equals("done")){
									JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("pgErr1"));
								}
							}
							else
								JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("pgErr1"));
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
					}					
					try {
						Thread.sleep(10000);			// announce every 10 seconds
					} catch (InterruptedException e) {}
				}
			}
		};
		anncThread = new Thread(r);
		anncThread.setPriority(Thread.MIN_PRIORITY);
		anncThread.setName("PublicGameJob");
		anncThread.start();

		mapper.startPingThread();

	}

}
