/*
 * Carries the connection handshake between a Client and the Master in both directions. The Client
 * fills in its identity, reconnect flag and password and sends them; on the Master, process()
 * turns the same object into the answer (build, game identity and each admission check), and
 * validToContinue() judges that answer. writeObject and readObject choose which half of the fields
 * goes on the stream by isMaster(): the Master writes the answer half and reads the Client half,
 * and the Client does the reverse, both after avatar and isReconnect, so each half's order must
 * match on both ends.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgHandshake extends MsgBase {
  /**
   * The fields from here to snResponse are the Master's answer: set in process() on the Master,
   * written by the Master and read on the Client.
   */
  Integer build;
  String masterId;
  String masterName;
  String gameDesc;
  String gameId;
  Boolean addressBlocked;
  Boolean maxClientsReached;
  Boolean clientsAllowed;
  Boolean nonUniqueName;
  String noClientMsg;
  Boolean usePassword;
  String password;

  Integer snResponse;

  /**
   * Client identity fields, written by the Client and read on the Master; the Master's writeObject
   * does not send them back.
   */
  String clientId;
  String clientName;
  String clientKey;
  String clientSN;
  Boolean reconnectEnabled;

  Boolean isReconnect;

  String avatar;

  protected void finalize() throws Throwable {
    masterId = null;
    masterName = null;
    gameDesc = null;
    gameId = null;
    password = null;
    clientId = null;
    clientName = null;
    clientKey = null;
    clientSN = null;
    avatar = null;
    super.finalize();
  }

  public String toString() {
    return "Handshake";
  }

  public void process() {
    // This runs on both sides, so any avatar read from the stream is replaced by this side's own
    // configured avatar.
    avatar = Mapper.config.getAvatar();

    if (isMaster()) {
      build = Version.getBuildNumber();

      masterId = Mapper.config.getMasterID();
      masterName = TopLevel.getInstance().masterClient.getID();
      gameDesc = Mapper.config.gameDesc();
      gameId = Mapper.csp.getID();

      // The address comes from this client's sync socket, so blocking is judged by where the
      // connection came from, not by anything the Client sent.
      addressBlocked = Mapper.config.addressBlocked(client.getSyncSocket().getInetAddress().getHostAddress());

      // This is the inverse of clientAllowed(), while clientsAllowed below is a separate switch;
      // validToContinue needs this false and that one true.
      maxClientsReached = !Mapper.config.clientAllowed();
      // Boolean.getBoolean reads the system property reallyLoading and is true only when it is set
      // to "true" in any case, so setting it refuses every client even when the config allows
      // them.
      clientsAllowed = Mapper.config.clientsAllowed() && ! Boolean.getBoolean("reallyLoading");
      noClientMsg = Mapper.config.noClientMsg();

      // Reconnects skip the check, and short-circuiting means the client list is searched only for
      // a new connection with unique names required; for example a new Client named like a
      // connected one, with the rule on, gets true.
      nonUniqueName = !isReconnect && Mapper.config.requireUniquePlayerNames() &&
        TopLevel.getInstance().findClientByExactName(clientName);

      // The Master always answers 1 here; validToContinue passes only when this is above zero.
      snResponse = 1;

      // The Master checks the password the Client sent and never sends its own: usePassword
      // answers that a password is wanted and the one sent (none at first) was not accepted.
      usePassword = Mapper.config.usePassword() && (password == null || !password.equals(Mapper.config.getPassword()));
      // Cleared after the check so the answer written by writeObject carries null in the password
      // slot rather than echoing the Client's password.
      password = null;
    }
  }

  /**
   * Judges the Master's answer: true only when the build equals this side's build number and every
   * check passes. Example: equal build, addressBlocked false, maxClientsReached false,
   * clientsAllowed true, snResponse 1, nonUniqueName false and usePassword false give true;
   * flipping any one of them gives false.
   */
  public boolean validToContinue() {
    return build == Version.getBuildNumber() &&
      (!addressBlocked) &&
      (!maxClientsReached) &&
      clientsAllowed &&
      (snResponse > 0) &&
      (!nonUniqueName) &&
      (!usePassword);
  }

  /**
   * Reads in the order the other side's writeObject writes, so the Master reads the Client half
   * and the Client reads the Master half.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    avatar = (String) ois.readObject();

    isReconnect = (Boolean) ois.readObject();

    if (isMaster()) {
      clientId = (String) ois.readObject();
      clientName = (String) ois.readObject();
      clientKey = (String) ois.readObject();
      clientSN = (String) ois.readObject();
      reconnectEnabled = (Boolean) ois.readObject();
      password = (String) ois.readObject();
    } else {
      build = (Integer) ois.readObject();
      masterId = (String) ois.readObject();
      masterName = (String) ois.readObject();
      gameDesc = (String) ois.readObject();
      gameId = (String) ois.readObject();
      addressBlocked = (Boolean) ois.readObject();
      maxClientsReached = (Boolean) ois.readObject();
      clientsAllowed = (Boolean) ois.readObject();
      nonUniqueName = (Boolean) ois.readObject();
      noClientMsg = (String) ois.readObject();
      usePassword = (Boolean) ois.readObject();
      password = (String) ois.readObject();
      snResponse = (Integer) ois.readObject();
    }
  }

  /**
   * Mirror of readObject: each branch writes exactly the fields, in the same order, that the
   * opposite branch there reads.
   */
  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(avatar);

    oos.writeObject(isReconnect);

    if (isMaster()) {
      oos.writeObject(build);
      oos.writeObject(masterId);
      oos.writeObject(masterName);
      oos.writeObject(gameDesc);
      oos.writeObject(gameId);
      oos.writeObject(addressBlocked);
      oos.writeObject(maxClientsReached);
      oos.writeObject(clientsAllowed);
      oos.writeObject(nonUniqueName);
      oos.writeObject(noClientMsg);
      oos.writeObject(usePassword);
      oos.writeObject(password);
      oos.writeObject(snResponse);
    } else {
      oos.writeObject(clientId);
      oos.writeObject(clientName);
      oos.writeObject(clientKey);
      oos.writeObject(clientSN);
      oos.writeObject(reconnectEnabled);
      oos.writeObject(password);
    }
  }

  public Integer getBuild() {
    return build;
  }

  public void setBuild(Integer build) {
    this.build = build;
  }

  public String getMasterId() {
    return masterId;
  }

  public void setMasterId(String masterId) {
    this.masterId = masterId;
  }

  public String getMasterName() {
    return masterName;
  }

  public void setMasterName(String masterName) {
    this.masterName = masterName;
  }

  public String getGameDesc() {
    return gameDesc;
  }

  public void setGameDesc(String gameDesc) {
    this.gameDesc = gameDesc;
  }

  public String getGameId() {
    return gameId;
  }

  public void setGameId(String gameId) {
    this.gameId = gameId;
  }

  public Boolean getAddressBlocked() {
    return addressBlocked;
  }

  public void setAddressBlocked(Boolean addressBlocked) {
    this.addressBlocked = addressBlocked;
  }

  public Boolean getMaxClientsReached() {
    return maxClientsReached;
  }

  public void setMaxClientsReached(Boolean maxClientsReached) {
    this.maxClientsReached = maxClientsReached;
  }

  public Boolean getClientsAllowed() {
    return clientsAllowed;
  }

  public void setClientsAllowed(Boolean clientsAllowed) {
    this.clientsAllowed = clientsAllowed;
  }

  /**
   * An empty message is returned as null, so callers need only test for null.
   */
  public String getNoClientMsg() {
    if (noClientMsg != null && noClientMsg.length() > 0) {
      return(noClientMsg);
    }
    return(null);
  }

  public void setNoClientMsg(String noClientMsg) {
    this.noClientMsg = noClientMsg;
  }

  public Boolean getUsePassword() {
    return usePassword;
  }

  public void setUsePassword(Boolean usePassword) {
    this.usePassword = usePassword;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Integer getSnResponse() {
    return snResponse;
  }

  public void setSnResponse(Integer snResponse) {
    this.snResponse = snResponse;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientKey() {
    return clientKey;
  }

  public void setClientKey(String clientKey) {
    this.clientKey = clientKey;
  }

  public String getClientSN() {
    return clientSN;
  }

  public void setClientSN(String clientSN) {
    this.clientSN = clientSN;
  }

  public String getAvatar() {
    return avatar;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public String getClientName() {
    return clientName;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public Boolean getNonUniqueName() {
    return nonUniqueName;
  }

  public void setNonUniqueName(Boolean nonUniqueName) {
    this.nonUniqueName = nonUniqueName;
  }

  public Boolean getReconnectEnabled() {
    return reconnectEnabled;
  }

  public void setReconnectEnabled(Boolean reconnectEnabled) {
    this.reconnectEnabled = reconnectEnabled;
  }

  public Boolean getIsReconnect() {
    return isReconnect;
  }

  public void setIsReconnect(Boolean isReconnect) {
    this.isReconnect = isReconnect;
  }
}
