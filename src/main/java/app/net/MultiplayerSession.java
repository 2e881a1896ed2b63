/*
 * Runs the client side of online play, first against a game server and then directly against one
 * peer. To log in, update() starts a background thread that finds the server (run() and
 * fetchServerList) and then opens a Transport in connectToServer. It resends the staged request
 * packet until handlePacket parses a reply, and handlePacket also moves the profiles, ready flags,
 * transfers and chat. Once a match is set up, tick() and prepareSync() switch update() into a
 * per-frame loop: each call builds one packet in packetBuffer with the state block, frame delay
 * and the latest inputs, and sends it to the peer. processIncoming() copies the peer's inputs into
 * inputBuffers, and the frame advances only when both sides' slots are filled. All state is static
 * and shared, so the start* and send* methods only stage work that the next update() call carries
 * out.
 */
package app.net;

import app.io.Achievement;
import app.io.PacketBuffer;
import app.io.Report;
import app.io.ReplayRecord;
import app.io.StringMap;
import app.io.Transport;
import game.BattleState;
import game.FightEngine;
import game.FightMenu;
import game.GameLoader;
import game.Platform;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Instances hold no state of their own: run() picks its job from the shared updateStage, so that
 * field must be set before a new Thread(new MultiplayerSession()) is started.
 */
public class MultiplayerSession extends ServerConfig implements Runnable {
   /**
    * Number of frames ahead of the running frame at which local input is stored. setFrameDelay
    * clamps it to minDelay..maxDelay, and player 0 tells the peer the value in every frame packet.
    */
   public static int frameDelay;
   /**
    * Its low byte is stamped into byte 2 of each local input slot when a frame runs. When
    * checkSync is on, the peer's stamps are compared against these.
    */
   public static int syncCounter;
   /**
    * Hex text of the replay header with the frame delay in byte 11. It is built once, on the first
    * frame where the peer's input is present, and sent by sendKeepAlive during lockstep.
    */
   public static String replayData;
   public static String lastError;
   /**
    * 0 means the server lookup has not started, 1 that the lookup thread is running, 2 that a
    * server was found, and 3 that the lookup failed and fallback values were used. update() holds
    * a queued login until this reaches 2.
    */
   public static int connectStage;
   /**
    * Progress of the update download run on the background thread: 1 while it runs, 2 on success,
    * -1 on failure, and 0 otherwise. update() shows a message for 2 and -1 and then resets the
    * field to 0.
    */
   public static int updateStage;
   /**
    * Percentage of incoming traffic to drop on purpose, checked against GameLoader.randomSeeded(0,
    * 100). 0 turns dropping off.
    */
   public static int simulatedPacketLoss;
   public static int stallFrames;
   /**
    * Null whenever there is no connection: disconnect() clears it, and most senders first test it
    * before sending.
    */
   private static Transport socketManager;
   /**
    * Request to the server that update() resends until a reply in handlePacket clears it, or until
    * connectTimer passes its limit.
    */
   private static PacketBuffer pendingPacket;
   /**
    * Packet sent once on the next update() and then dropped. A second send* call before that
    * replaces the first packet.
    */
   private static PacketBuffer outgoingPacket;
   /**
    * Retry budget: each send of pendingPacket adds 32, and each retry while connecting adds 40.
    * update() fails the connection past 200 or 300; several server replies reset it to 0.
    */
   private static int connectTimer;
   private static int matchTypeId;
   /**
    * Serialized replay being uploaded. Non-null means an upload is in progress.
    */
   private static byte[] replayBytes;
   /**
    * Receives downloaded replay bytes. It is allocated with the size the first chunk reports.
    */
   private static byte[] replayDownload;
   private static int transferOffset;
   private static int transferSize;
   private static int chunkSize;
   /**
    * Null means the download may hold several replays, which are saved as a batch. Otherwise one
    * replay is read into this record and played.
    */
   private static ReplayRecord replayTarget;
   /**
    * Counts direct ping probes sent to the peer. Once it passes 8, keep-alives also report the
    * measured peerPing.
    */
   private static int ackCount;
   /**
    * Address of the match peer. Frame packets are sent only while it is set, and clearing it ends
    * the peer link.
    */
   private static InetSocketAddress remoteAddress;
   /**
    * One buffer reused for every received packet. It is created on the first connect, so handlers
    * must not keep a reference to it.
    */
   private static PacketBuffer receiveBuffer;
   /**
    * One array per playerId, four bytes per frame: bytes 0 and 1 hold the input's low and high
    * byte, byte 2 holds the sync stamp, and byte 3 is 1 once the slot is filled.
    */
   private static byte[][] inputBuffers;
   /**
    * Write position in packetBuffer. beginFrame resets it to 0 for each frame packet.
    */
   private static int packetLength;
   /**
    * Frames in a row with nothing from the peer. update() shows a wait notice past 60 and ends the
    * session past 540.
    */
   private static int waitTicks;
   /**
    * Frame about to run. Its slot in inputBuffers starts at inputIndex * 4.
    */
   private static int inputIndex;
   /**
    * 0 means in sync, 1 that a desync was found, and 2 that it was reported. Any nonzero value
    * makes reportResult send result 7.
    */
   private static int outOfSyncFlag;
   /**
    * Countdown used while state blocks are exchanged, or -1 when off. update() takes 3 off per
    * frame and ends the session at 0, unless the peer's echo of a matching type byte clears it
    * first.
    */
   private static int resyncFrame;
   /**
    * Bytes used in sendBuffer, including the type byte at index 0.
    */
   private static int sendLength;
   private static boolean searching;
   private static int localPort;
   /**
    * -1 for a normal login, -100 for a replay upload, -200 for a replay fetch, and any value of 0
    * or more for an info request that is sent as BFLAGS.
    */
   private static int requestMode;
   private static String localIp;
   /**
    * Non-null means a connect is queued. update() consumes it and then sets it back to null.
    */
   private static String pendingName;
   private static String pendingPassword;
   private static String fetchKey;
   private static String pendingCaptcha;
   /**
    * Chat text for the peer. flushOutput appends it to the next frame packet and then clears it.
    */
   private static String pendingChat;
   /**
    * Its first character is sent as a command byte in the next frame packet.
    */
   private static String pendingCommand;
   private static String pendingParams;
   private static int matchId;
   public static String statusText;
   /**
    * tickCounter at the last send to the server. update() uses it to schedule keep-alives and
    * resends.
    */
   static int lastSendTick;
   /**
    * tickCounter at the last transfer step. It paces chunks and fetch requests to one every 20
    * ticks.
    */
   static int lastTransferTick;
   public static int tickCounter;
   public static int matchMode;
   public static int gameMode;
   public static String versionDigits;
   public static int versionNumber;
   public static boolean updateAvailable;
   public static boolean showNoNetworkError = true;
   public static PlayerProfile localPlayer = new PlayerProfile();
   public static PlayerProfile remotePlayer = new PlayerProfile();
   /**
    * 0 means lobby, 1 that state blocks are being exchanged (tick, queueInput, appendInput, or a
    * newer block from the peer), and 2 that frame-by-frame lockstep is running (set by
    * prepareSync).
    */
   public static int sessionState = 0;
   public static String VERSION = "1.125";
   public static int latestVersion = 0;
   public static int MAX_PLAYERS = 5;
   /**
    * Server lines read by fetchServerInfo. Lines beyond 32 are ignored.
    */
   public static String[] serverList = new String[32];
   public static int serverCount = 0;
   /**
    * Overwritten by the third and fourth values of the settings the server sends at login.
    */
   private static int paramC = 16;
   private static int paramD = 9;
   public static int pingTimeout = 20;
   /**
    * When true, incoming input frames are checked against the local sync stamps, and queueInput
    * turns off the resync countdown.
    */
   private static boolean checkSync = false;
   /**
    * Ticks between keep-alives while a peer is known but the match is not yet in connection state
    * 5. timeoutConnected is used otherwise.
    */
   private static int timeoutConnecting = 30;
   private static int timeoutConnected = 150;
   public static int minDelay = 2;
   public static int maxDelay = 16;
   public static String countryCode = "";
   public static String countryName = "";
   public static String uuid = "";
   public static String latestUrl = "";
   public static String updateUrl = "http://www.studio.example/release/slupdate1081.zip";
   public static String clientVersion = VERSION;
   private static String serverMessage = "";
   public static boolean useAltPort = false;
   public static boolean debugFlag = false;
   private static int lastPacketType = 0;
   /**
    * Two four-byte blocks that hold each player's input for the frame that just ran. readPacketInt
    * reads them, and the replay records their first two bytes.
    */
   private static byte[][] sessionBuffers;
   /**
    * Frame packet being built for the peer. It is rebuilt from offset 0 every frame.
    */
   private static byte[] packetBuffer;
   /**
    * State block sent with tag 33: byte 0 is its type, and the bytes after it are its data, up to
    * 32 bytes in all.
    */
   private static byte[] sendBuffer;
   /**
    * The peer's latest state block, with zeros after the received length.
    */
   private static byte[] remoteInput;
   public static ReplayRecord replayRecorder;
   /** Online play is offered; false on platforms without it. */
   public static boolean onlineEnabled = true;
   /** Set by a build that plays only on this device. */
   public static boolean localOnly = true;
   public static boolean menuDirty;
   /** The lobby player picked to challenge (or the one who challenged). */
   public static PlayerProfile opponent;
   /** 0 when the lobby challenges, 1 when it invites. */
   public static int inviteMode;
   public static int playerCount;
   public static int replayId;
   /**
    * tickCounter at the moment each local input slot was filled. Only the first 2048 frames are
    * recorded.
    */
   private static int[] delayHistory;
   /**
    * Player names with an entry here. A non-null entry stops handlePacket from asking the user
    * about a challenge from that player.
    */
   private static StringMap challengeList;

   static {
      // Two four-byte blocks, one per player, to match readPacketInt reading four bytes from index
      // 0.
      sessionBuffers = new byte[2][4];
      packetBuffer = new byte[16384];
      sendBuffer = new byte[32];
      remoteInput = new byte[32];
      replayRecorder = new ReplayRecord();
      delayHistory = new int[2048];
      challengeList = new StringMap(16);
   }

   /**
    * Reads a little-endian int. For example, the bytes 01 02 00 00 give 0x0201, which is 513.
    * writeInt uses the same order.
    */
   public static int readInt(byte[] data, int offset) {
      int low = data[offset + 0] & 255;
      return low | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
   }

   /**
    * Reads the version listing line by line. A line with three '|' fields sets latestVersion and
    * latestUrl when its first field is one of the platform's options. Any other line longer than
    * four characters is stored in serverList. A second request then looks for a country code.
    * Every failure is only printed, so the fields keep the values they had at that point.
    */
   public static void fetchServerInfo() {
      String[] parts = new String[16];
      latestUrl = "";
      latestVersion = 0;

      try {
         InputStream stream = (new URL("http://www.studio.example/slashver.txt")).openStream();
         serverCount = 0;

         // The loop starts from a dummy empty line, which the length check skips, and ends when
         // readLineFrom returns null at the end of the stream.
         for(String line = ""; line != null; line = GameLoader.readLineFrom(stream)) {
            if (line.length() > 4) {
               int count = GameLoader.splitBy(parts, line, '|');
               if (count == 3) {
                  String flag = parts[0];
                  if (Platform.hasOption(flag)) {
                     latestVersion = parseDigits(parts[1]);
                     latestUrl = parts[2];
                  }
               } else if (serverCount < serverList.length) {
                  if (!updateAvailable) {
                     serverCount = 0;
                  }

                  serverList[serverCount++] = line;
                  updateAvailable = true;
               }
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The reply is read as a single line of tokens separated by ',' and ':', taken as key and
      // value pairs. An odd token count makes nextToken throw, and the catch below swallows it.
      try {
         InputStream stream = (new URL("")).openStream();
         String line = GameLoader.readLineFrom(stream);
         stream.close();

         StringTokenizer tokenizer = new StringTokenizer(line, ",:");
         while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken();
            String value = tokenizer.nextToken();
            // The value must be four characters including its quotes, so "\"XY\"" gives
            // countryName XY through substring(1, 3).
            if (key.equals("\"country_code\"") && value.length() == 4 && value.startsWith("\"")) {
               countryName = value.substring(1, 3);
               break;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Reported every time, even when both requests failed and the defaults are still in place.
      GameLoader.showError(countryName + "|LATEST VERSION:" + latestVersion + " URL:" + latestUrl);
   }

   /**
    * Enters state-block exchange and replaces the block with the type byte followed by data. For
    * example, three data bytes give sendLength 4. Data longer than 31 bytes does not fit in
    * sendBuffer. resyncAt starts the desync countdown unless checkSync is on.
    */
   public static final void queueInput(int type, byte[] data, int resyncAt) {
      sessionState = 1;
      resyncFrame = checkSync ? -1 : resyncAt;
      inputIndex = 0;
      sendBuffer[0] = (byte)type;
      if (data == null) {
         sendLength = 1;
      } else {
         System.arraycopy(data, 0, sendBuffer, 1, data.length);
         sendLength = data.length + 1;
      }

   }

   /**
    * Only stages a normal login. The next update() call runs it once a server is known.
    */
   public static void startConnect(String name, String password) {
      pendingName = name;
      pendingPassword = password;
      requestMode = -1;
      pendingParams = "";
   }

   /**
    * Stages an info request. Negative limits become 0, so connectToServer still takes its "0 or
    * more" branch.
    */
   public static void startConnectWithLimit(String name, String password, int limit) {
      pendingName = name;
      pendingPassword = password;
      requestMode = Math.max(0, limit);
      pendingParams = "";
   }

   /**
    * Serializes the replay into a new buffer now. update() later sends its first transferSize
    * bytes in chunks once the login has completed.
    */
   public static void startReplayUpload(String name, String password, ReplayRecord replay) {
      pendingName = name;
      pendingPassword = password;
      requestMode = -100;
      PacketBuffer buffer = new PacketBuffer(16384);
      replay.writeTo(buffer);
      replayBytes = buffer.buffer;
      replayDownload = null;
      transferOffset = 0;
      chunkSize = 0;
      transferSize = buffer.position;
      statusText = localize("Sharing Replay...");
   }

   public static void startCaptchaConnect(String name, String password, String captcha) {
      pendingName = name;
      pendingPassword = password;
      pendingCaptcha = captcha;
      requestMode = -1;
      pendingParams = "";
   }

   /**
    * Stages a fetch of one replay into target. When it completes, handlePacket reads the replay
    * and plays it instead of saving a batch.
    */
   public static void startReplayFetch(String name, String password, String key, ReplayRecord target) {
      pendingName = name;
      pendingPassword = password;
      requestMode = -200;
      fetchKey = key;
      replayBytes = null;
      replayDownload = null;
      transferOffset = 0;
      chunkSize = 0;
      transferSize = 0;
      replayTarget = target;
      statusText = localize("Fetching Data...");
   }

   /**
    * Adds count bytes at the current end of the frame packet and moves the end forward.
    */
   private static void appendBytes(byte[] src, int srcOffset, int count) {
      System.arraycopy(src, srcOffset, packetBuffer, packetLength, count);
      packetLength += count;
   }

   /**
    * Starts a session only when idle with a peer known. It clears every buffer before
    * FightEngine.runCommand(frame) runs. Otherwise it changes nothing and returns false.
    */
   public static final boolean tick(int frame) {
      boolean success = true;
      if (sessionState == 0 && remoteAddress != null) {
         sessionState = 1;
         resetBuffers();
         statusText = null;
         FightEngine.runCommand(frame);
      } else {
         success = false;
      }

      return success;
   }

   /**
    * Builds the match result for the server and queues it as pendingPacket, so update() resends it
    * until a reply clears it. It also drops the peer and returns to the lobby. A desync found
    * earlier forces result 7. It always returns true.
    */
   public static boolean reportResult(int result, int value) {
      PacketBuffer packet = new PacketBuffer("");
      if (outOfSyncFlag != 0) {
         result = 7;
      }

      if (matchId > 0) {
         packet.writeNamedInt("MTCID", matchId);
      }

      packet.writeNamedInt("RES", result);
      packet.writeNamedInt("", value);
      remoteAddress = null;
      sessionState = 0;
      statusText = null;
      pendingPacket = packet;
      return true;
   }

   /**
    * Writes the session hash into the first four bytes before beginPacket. While not yet logged in
    * (connection state 1 or lower), it connects before each send and picks altPort when the
    * transport's mode is 0. It returns false when there is no transport or the send fails.
    */
   private static boolean sendPacket(PacketBuffer packet) {
      boolean ok;
      if (socketManager == null) {
         ok = false;
      } else {
         packet.writeIntAt(0, localPlayer.sessionHash);
         packet.beginPacket();
         if (localPlayer.connectionState <= 1) {
            if (packet.matchesType("")) {
               disconnect();
               return false;
            }

            if (socketManager.connect(primaryHost, socketManager.getMode() == 0 ? altPort : port) >= 0 && !socketManager.send(packet.buffer, packet.limit)) {
               return false;
            }
         } else if (!socketManager.send(packet.buffer, packet.limit)) {
            return false;
         }

         ok = true;
      }

      return ok;
   }

   /**
    * Only bytes 0 and 1 of these blocks are filled after a reset, so the result is the player's
    * 16-bit input for the frame that just ran.
    */
   public static int readPacketInt(int slot) {
      return readInt(sessionBuffers[slot], 0);
   }

   /**
    * Takes the peer address from the transport when Transport.connected is set. Otherwise it uses
    * the address string and LPORT in the remote profile. peerPing becomes 9999, the value
    * sendKeepAlive and handlePacket treat as "no sample yet", and the delay returns to minDelay.
    */
   public static void acceptChallenge() {
      localPlayer.pingTime = remotePlayer.getInt("PPING", 9999);
      if (Transport.connected) {
         remoteAddress = socketManager.remoteAddress;
      } else {
         String address = remotePlayer.getString("");
         int peerPort = remotePlayer.getInt("LPORT", 0);
         remoteAddress = new InetSocketAddress(address, peerPort);
      }

      String message = remotePlayer.getStringOr("MSG", "");
      if (message.length() > 1) {
         BattleState.showMessage(localize(message), 500, 0);
      }

      statusText = null;
      localPlayer.peerPing = 9999;
      frameDelay = minDelay;
      FightMenu.handleMessage("", null);
   }

   /**
    * Appends data after the current block and overwrites the type byte. Unlike queueInput, it
    * keeps the earlier bytes and ignores checkSync for the countdown.
    */
   public static final void appendInput(int type, byte[] data, int resyncAt) {
      sessionState = 1;
      resyncFrame = resyncAt;
      inputIndex = 0;
      System.arraycopy(data, 0, sendBuffer, sendLength, data.length);
      sendBuffer[0] = (byte)type;
      sendLength += data.length;
   }

   /**
    * Handles one packet from the server or the peer, except frame packets (byte 4 is 36), which
    * processIncoming reads. Each branch updates the profiles or shared state and may clear the
    * type so that FightMenu.handleMessage is not called at the end.
    */
   private static final void handlePacket(PacketBuffer packet) {
      if (packet.buffer[4] != 36) {
         if (packet.resetToHeader()) {
            String type = packet.readString();
            if ("".contains(type) && BattleState.debugMode) {
               GameLoader.showError(packet.getAsciiPayload() + (packet.remoteAddress.equals(socketManager.remoteAddress) ? "" : "(CLIENT)"));
            }

            // Property lists are loaded into the remote or local profile depending on the type,
            // before the branches below read them.
            if (!"".contains(type)) {
               if (type.equals("")) {
                  remotePlayer.readProperties(packet);
               } else {
                  localPlayer.readProperties(packet);
               }
            }

            if (type.equals("")) {
               // A server error above 0 logs the player out and drops any session.
               if (localPlayer.getIntProperty("ERR") > 0) {
                  localPlayer.connectionState = 0;
                  sessionState = 0;
               }

               statusText = null;
               searching = false;
               pendingPacket = null;
               lastPacketType = 0;
               connectTimer = 0;
            } else if (type.equals("")) {
               remotePlayer.readProperties(packet);
               remotePlayer.ready = false;
               localPlayer.ready = false;
               matchTypeId = localPlayer.getInt("MID", -1);
               matchId = localPlayer.getInt("MTCID", matchTypeId);
               statusText = null;
               searching = false;
               localPlayer.connectionState = 5;
               if (localPlayer.getIntProperty("HOSTED") != 0) {
                  remoteAddress = socketManager.remoteAddress;
               }
            } else if (type.equals("")) {
               // Bit 1 is player 0's ready flag and bit 2 is player 1's. For example, flags 2 seen
               // by local player 1 mark only the local side ready.
               int readyFlags = localPlayer.getIntProperty("READY");
               if (localPlayer.playerId == 0) {
                  localPlayer.ready = (readyFlags & 1) != 0;
                  remotePlayer.ready = (readyFlags & 2) != 0;
               } else {
                  remotePlayer.ready = (readyFlags & 1) != 0;
                  localPlayer.ready = (readyFlags & 2) != 0;
               }

               statusText = null;
               searching = false;
            } else if (type.equals("")) {
               localPlayer.ready = false;
               remotePlayer.ready = false;
               remotePlayer.loadFromProperties();
               remotePlayer.rank = remotePlayer.getIntProperty("RANK");
               localPlayer.playerId = remotePlayer.playerId ^ 1;
               localPlayer.bouts = remotePlayer.getIntProperty("NBOUTS");
               matchMode = remotePlayer.getIntProperty("MODE");
               replayData = null;
               matchId = 0;
               matchTypeId = 0;
               replayRecorder.sequence = 0;
               lastSendTick = tickCounter;
               localPlayer.connectionState = 3;
               searching = false;
               pendingPacket = null;
               lastPacketType = 0;
               int challenge = remotePlayer.getInt("CHAL", -1);
               if (remotePlayer.getString("") != null) {
                  if (remotePlayer.connection == null) {
                     remotePlayer.connection = new Report();
                  }

                  remotePlayer.connection.parse(remotePlayer.getString(""), true);
               }

               localPlayer.connection = BattleState.current.report;
               // Modes below 2 are joined at once. Otherwise a challenge (CHAL 1) prompts the user
               // only on screens 0, 24 or 11 and outside a boss fight (screen 24 is exempt). In
               // every other case it is declined through sendHint with a reason.
               if (matchMode < 2) {
                  statusText = null;
                  acceptChallenge();
               } else if (challenge == 1) {
                  if (BattleState.current.report.bossFight > 0 && FightMenu.screenState != 24) {
                     localPlayer.connectionState = 2;
                     sendHint("PLAYER IS FIGHTING A BOSS!\rPLEASE CHALLENGE LATER!");
                  } else if (challengeList.get(remotePlayer.playerName) == null && (FightMenu.screenState == 0 || FightMenu.screenState == 24 || FightMenu.screenState == 11)) {
                     BattleState.askQuestion(String.format(localize("Challenged by &4%s&5 %d&7\rDo you accept?"), remotePlayer.connection.label, Integer.valueOf(remotePlayer.connection.health)), 1950, 0, 35);
                  } else {
                     localPlayer.connectionState = 2;
                     sendHint("PLAYER IS NOT READY!\rTRY AGAIN LATER!");
                  }

                  statusText = null;
               }

               // The offer is fully handled here, so the menu is not sent this message.
               type = "";
            } else if (type.equals("")) {
               // A missing HINT counts as a cancel. During a match, a cancel drops the peer and
               // returns to screen 11. Otherwise the reason is shown unless the remote profile
               // holds CHAL 1.
               String hint = packet.getStringOrDefault("HINT", "CANCEL");
               if (hint.equals("CANCEL")) {
                  localPlayer.ready = false;
                  remotePlayer.ready = false;
                  statusText = null;
                  lastPacketType = 0;
                  connectTimer = 0;
                  searching = false;
                  localPlayer.connectionState = 2;
                  if (remoteAddress != null) {
                     remoteAddress = null;
                     GameLoader.playSound(29);
                     FightMenu.changeScreen(11);
                  } else {
                     String reason = packet.getStringOrDefault("", "");
                     if (reason.length() > 0 && remotePlayer.getIntProperty("CHAL") != 1) {
                        GameLoader.showMessage(localize(reason), 500, 0);
                        GameLoader.playSound(32);
                     }
                  }
               } else if (hint.equals("ACCEPT")) {
                  acceptChallenge();
                  type = "";
               }
            } else if (type.equals("")) {
               // The acknowledgement clears the pending request only if that request is of the
               // type checked here. Otherwise it just restarts the retry budget.
               if (pendingPacket != null && pendingPacket.matchesType("")) {
                  statusText = null;
                  searching = false;
                  lastPacketType = 0;
                  pendingPacket = null;
               } else {
                  connectTimer = 0;
               }
            } else if (type.equals("")) {
               if (pendingPacket != null && pendingPacket.matchesType("")) {
                  statusText = null;
                  searching = false;
                  lastPacketType = 0;
                  pendingPacket = null;
               } else {
                  connectTimer = 0;
               }
            } else if (type.equals("")) {
               // A reply carrying NAME completes a login: hash, profile, server settings,
               // achievements and the update check. A reply without NAME only refreshes the stat
               // fields.
               int previousScore = localPlayer.score;
               statusText = null;
               pendingPacket = null;
               lastPacketType = 0;
               connectTimer = 0;
               if (packet.getStringOrDefault("NAME", null) != null) {
                  localPlayer.sessionHash = localPlayer.getIntProperty("HASH");
                  localPlayer.loadFromProperties();
                  localPlayer.retryCount = 0;
                  localPlayer.connectionState = 2;
                  GameLoader.showError(GameLoader.platform.getDeviceModel() + " CLIENT - " + localPlayer.playerName + " " + packet.remoteAddress.getAddress() + ":" + packet.remoteAddress.getPort());
                  BattleState.current.newsId = localPlayer.getInt("NEWS", BattleState.current.newsId);
                  String settings = packet.getStringOrDefault("", "");
                  // Up to eight integers in this order: min and max delay, two parameters, the
                  // sync-check flag, the ping timeout, and the two keep-alive intervals.
                  if (settings.length() > 0) {
                     int[] values = new int[8];
                     GameLoader.parseInts(settings, values);
                     minDelay = values[0];
                     maxDelay = values[1];
                     paramC = values[2];
                     paramD = values[3];
                     checkSync = values[4] != 0;
                     pingTimeout = values[5];
                     timeoutConnecting = values[6];
                     timeoutConnected = values[7];
                  }

                  String unlocked = localPlayer.getStringOr("", "");
                  // The id match is a substring test on the unlocked list. Matching ids end up
                  // unlocked with a quantity of at least 1, and every other achievement's quantity
                  // is set to 0.
                  for (Achievement achievement : Achievement.all) {
                     if (unlocked.contains(achievement.id)) {
                        achievement.unlocked = true;
                        if (achievement.quantity < 1) {
                           achievement.quantity = 1;
                        }

                        FightMenu.grantUnlock(achievement, false);
                     } else {
                        achievement.quantity = 0;
                     }
                  }

                  serverMessage = packet.getStringOrDefault("UPDATE", "");
                  // Offers the update only when the server's version digits parse higher than this
                  // client's. Without UPATH, the download path is built from the server's version
                  // text.
                  if (ServerConfig.parseDigits(serverMessage) > versionNumber) {
                     updateUrl = packet.getStringOrDefault("UPATH", "http://www.studio.example/release/slupdate" + serverMessage + ".zip");
                     GameLoader.askQuestion(localize("Gameplay update available!\rDownload now?"), 1300, 0, 20);
                  }
               } else {
                  localPlayer.slot = localPlayer.getInt("", -1);
                  localPlayer.score = localPlayer.getIntProperty("SCORE");
                  localPlayer.wins = localPlayer.getIntProperty("WINS");
                  localPlayer.losses = localPlayer.getIntProperty("LOSES");
                  localPlayer.draws = localPlayer.getIntProperty("DRAWS");
                  localPlayer.matches = localPlayer.getIntProperty("MATCHES");
                  localPlayer.disconnects = localPlayer.getIntProperty("DISCON");
                  localPlayer.rank = localPlayer.getIntProperty("RANK");
               }

               // The platform is told about the score only when it rose over the value held before
               // this reply.
               if (localPlayer.score > previousScore) {
                  GameLoader.platform.checkState(0, localPlayer.score);
               }
            } else if (type.equals("")) {
               // Stamps the hash and sends the packet straight back. Returning here skips the PID
               // reply and the menu message.
               packet.writeIntAt(0, localPlayer.sessionHash);
               packet.beginPacket();
               socketManager.send(packet.buffer, packet.limit);
               return;
            } else if (type.equals("")) {
               // A missing or negative PLID drops the packet. Id 100 measures the server round
               // trip, the peer's own id marks a probe to echo back, and the local id marks the
               // answer to our own probe.
               int playerId = Integer.parseInt(packet.getStringOrDefault("PLID", "-1"));
               if (playerId < 0) {
                  return;
               }

               if (playerId == 100) {
                  int elapsed = (int)(System.currentTimeMillis() - Long.parseLong(packet.getStringOrDefault("PID", "-1")));
                  // Smoothed as 11/16 new plus 5/16 old. For example, old 100 and new 200 give
                  // (2200 + 500) / 16 = 168.
                  localPlayer.pingTime = (elapsed * 11 + localPlayer.pingTime * 5) / 16;
               } else if (playerId != localPlayer.playerId) {
                  // ping probe from the peer: echo it back
                  if (remoteAddress != null && !packet.remoteAddress.equals(socketManager.remoteAddress)) {
                     // The peer's probe came from another address than the server link, so later
                     // frame packets go straight to that address.
                     remoteAddress = packet.remoteAddress;
                  }

                  packet.writeIntAt(0, localPlayer.sessionHash);
                  socketManager.sendTo(packet.remoteAddress, packet.buffer, packet.limit);
               } else {
                  long sentAt = Long.parseLong(packet.getStringOrDefault("PID", "-1"));
                  if (sentAt > 0L) {
                     int elapsed = (int)(System.currentTimeMillis() - sentAt);
                     // The first sample, while peerPing is still 9999, is taken whole. Later
                     // samples use the same 11/16 smoothing.
                     localPlayer.peerPing = localPlayer.peerPing < 9999 ? (elapsed * 11 + localPlayer.peerPing * 5) / 16 : elapsed;
                  }
               }
            } else if (type.equals("")) {
               return;
            } else if (type.equals("")) {
               // findKey returns the offset of the CHAT value, and PacketBuffer.lastValueSize then
               // holds its length, which the decoder reads.
               int offset = packet.findKey("CHAT", 6);
               String text;
               if (offset > 0) {
                  text = PacketBuffer.decodeUtf8(packet.buffer, offset, PacketBuffer.lastValueSize);
               } else {
                  text = "";
               }

               String sender = packet.getStringOrDefault("MSGID", "");
               FightMenu.lastChallenger = sender;
               // During a match, messages from anyone but the opponent appear only as notices. The
               // opponent's messages, and all lobby messages, go to the chat log and open the chat
               // line if it was closed.
               if (sessionState > 0 && !sender.equals(remotePlayer.playerName)) {
                  if (sender.equals("Server")) {
                     BattleState.showMessage(text, 500, -20);
                     // On screen 17, the first word of the server's "is Online!" notice becomes
                     // the remote player's name.
                     if (FightMenu.screenState == 17 && text.endsWith(" is Online!")) {
                        remotePlayer.playerName = text.substring(0, text.indexOf(' '));
                     }
                  } else {
                     BattleState.addChatMessage(sender, localPlayer.playerName, text);
                     BattleState.showMessage(sender + localize(" sent you a message."), 500, -20);
                  }
               } else if (BattleState.chatMode == 0) {
                  BattleState.addChatMessage(sender, localPlayer.playerName, text);
                  BattleState.chatMode = 2;
                  BattleState.inputFlags = 0;
                  BattleState.current.inputText = null;
                  GameLoader.playSound(5);
               } else {
                  BattleState.addChatMessage(sender, localPlayer.playerName, text);
               }
            } else if (type.equals("")) {
               // Logs out, lets the menu handle the message, and returns, skipping the PID reply.
               localPlayer.connectionState = 0;
               statusText = null;
               pendingPacket = null;
               lastPacketType = 0;
               connectTimer = 0;
               FightMenu.handleMessage(type, packet);
               return;
            } else if (type.equals("")) {
               // Steps of a login or transfer, chosen by one field: a session hash that completes
               // the login, an upload acknowledgement, or a downloaded chunk.
               String step = packet.getStringOrDefault("", "");
               if (step.equals("")) {
                  localPlayer.sessionHash = Integer.parseInt(packet.getStringOrDefault("HASH", ""));
                  pendingPacket = null;
                  lastPacketType = 0;
                  connectTimer = 0;
                  localPlayer.connectionState = 2;
               } else if (step.equals("")) {
                  // upload chunk acknowledged
                  if (Integer.parseInt(packet.getStringOrDefault("APTR", "0")) == transferOffset) {
                     // Only an acknowledgement whose APTR equals the current offset moves the
                     // offset forward, so repeated or stale acknowledgements change nothing. For
                     // example, offset 2000 with a 1000-byte chunk becomes 3000.
                     transferOffset += chunkSize;
                     if (transferOffset == transferSize) {
                        replayBytes = null;
                        replayDownload = null;
                        transferOffset = 0;
                        transferSize = 0;
                        if (requestMode == -100) {
                           statusText = null;
                           GameLoader.showMessage(localize("Upload Complete"), 500, FightMenu.isMenuState(11) ? 1701 : 0);
                           GameLoader.playSound(28);
                           disconnect();
                        }
                     }
                  }
               } else if (step.equals("")) {
                  // download chunk received
                  transferOffset = Integer.parseInt(packet.getStringOrDefault("APTR", "0"));
                  // Each chunk states its offset and the total size. The buffer is sized from the
                  // first chunk, and lastValueSize bytes are copied from the found value.
                  transferSize = Integer.parseInt(packet.getStringOrDefault("TSIZE", "0"));
                  int offset = packet.findKey("", 6);
                  if (replayDownload == null) {
                     replayDownload = new byte[transferSize];
                  }

                  System.arraycopy(packet.buffer, offset, replayDownload, transferOffset, PacketBuffer.lastValueSize);
                  transferOffset += PacketBuffer.lastValueSize;
                  if (transferOffset == transferSize) {
                     // A total of 0 means the player has no uploaded replay. A batch is read
                     // record by record until the reader reaches the total, and only same-version
                     // replays that saveReplay accepts with 0 are counted.
                     if (transferSize > 0) {
                        if (replayTarget == null) {
                           PacketBuffer reader = new PacketBuffer(replayDownload);
                           int added = 0;

                           while(reader.position < transferSize) {
                              ReplayRecord replay = new ReplayRecord();
                              replay.readFrom(reader);
                              if (replay.isSameVersion(versionNumber) && FightMenu.saveReplay(replay, true) == 0) {
                                 ++added;
                              }
                           }

                           if (added > 0) {
                              GameLoader.askQuestion(added > 1 ? added + localize(" Replays downloaded.\rWatch now?") : localize("Download Complete\rWatch this replay now?"), 1200, 0, 0);
                           } else {
                              GameLoader.showMessage(localize("No New Replay Found!"), 500, 0);
                           }

                           GameLoader.playSound(28);
                        } else {
                           replayTarget.readFrom(new PacketBuffer(replayDownload));
                           FightMenu.playReplay(31, FightMenu.saveReplay(replayTarget, true) == 0 ? replayTarget : null);
                        }
                     } else {
                        GameLoader.showMessage(localize("This gamer didn't upload\ra replay yet!"), 500, 0);
                        GameLoader.playSound(32);
                     }

                     // After a finished download, a new request is queued for the server and every
                     // transfer field returns to idle.
                     pendingPacket = new PacketBuffer("");
                     statusText = null;
                     searching = false;
                     requestMode = 0;
                     sessionState = 0;
                  } else {
                     // Progress in percent. For example, 3000 of 12000 bytes gives 25.
                     statusText = localize("Downloading Replay...%") + transferOffset * 100 / transferSize;
                  }
               }
            } else {
               // Unknown types are logged and not passed to the menu.
               type = "";
               GameLoader.showError("UNKOWN MSG FROM SERVER:" + packet.getAsciiPayload());
            }

            // Every packet that reaches this point with a PID gets a reply to the server carrying
            // the same PID.
            String pingId = packet.getStringOrDefault("PID", null);
            if (pingId != null) {
               PacketBuffer reply = new PacketBuffer("");
               reply.writeNamedString("PID", pingId);
               sendPacket(reply);
            }

            if (type.length() > 0) {
               FightMenu.handleMessage(type, packet);
            }
         } else {
            GameLoader.showError("INVALID PACKET: " + packet.getAsciiPayload());
         }
      }

   }

   /**
    * requestMode 65280 is 0 or more, so connectToServer sends an info request with these params as
    * LPARAM.
    */
   public static void startConnectWithParams(String name, String password, String params) {
      pendingName = name;
      pendingPassword = password;
      requestMode = 65280;
      pendingParams = params;
   }

   /**
    * Chat to the current opponent during a match goes peer-to-peer with the next frame packet.
    * Anything else goes through the server as a one-shot packet. Both paths cut the text to 50
    * characters, and the method always returns true.
    */
   public static final boolean sendChat(String recipient, String text) {
      if (recipient.equals(remotePlayer.playerName) && sessionState > 0) {
         handleChatMessage(text);
      } else {
         if (text.length() > 50) {
            text = text.substring(0, 50);
         }

         outgoingPacket = new PacketBuffer("");
         outgoingPacket.writeNamedString("MSGID", recipient);
         outgoingPacket.writeString("CHAT");
         outgoingPacket.writeUtf8String(text);
         BattleState.addChatMessage(localPlayer.playerName, recipient, text);
      }

      return true;
   }

   // Called once per frame: 0 when no game frame runs, 1 while waiting for the peer, 2 when the frame may advance.
   public static int update(int input) {
      // result stays 0 unless a frame is sent. It becomes 1 when the frame must wait and 2 when
      // inputIndex advanced.
      int result = 0;
      ++tickCounter;
      // Applies the outcome of the download thread. While stage 1 is running, update() does
      // nothing else, including network work.
      switch(updateStage) {
         case -1:
            updateStage = 0;
            statusText = null;
            clientVersion = VERSION;
            BattleState.showMessage(localize("ERROR DOWNLADING UPDATE!"), 500, 15);
            break;
         case 1:
            return result;
         case 2:
            updateStage = 0;
            statusText = null;
            clientVersion = serverMessage;
            versionDigits = VERSION.replace(".", "");
            versionNumber = ServerConfig.parseDigits(VERSION);
            BattleState.showMessage(localize("UPDATE SUCCESSFUL!\rPLEASE RESTART THE GAME."), 500, 16);
            break;
         default:
            break;
      }

      // The first call with a queued login starts the server lookup thread. Later calls return
      // here until connectStage is 2 or 3.
      if (pendingName != null) {
         if (connectStage < 2) {
            if (connectStage == 0) {
               statusText = localize("Locating Game Server...");
               connectStage = 1;
               updateStage = 0;
               new Thread(new MultiplayerSession()).start();
            }

            return result;
         }

         // pendingCaptcha is not cleared here, so later logins keep sending it until
         // startCaptchaConnect replaces it.
         connectToServer(pendingName, pendingPassword, pendingCaptcha);
         pendingName = null;
      }

      if (socketManager != null) {
         // Transfers run only once logged in (connection state above 1), at most one step every 20
         // ticks.
         if ((replayBytes != null || requestMode == -200) && tickCounter - lastTransferTick > 20 && localPlayer.connectionState > 1) {
            if (replayBytes == null) {
               // The fetch request carries the current offset, so a request repeated after a lost
               // chunk asks for the same bytes again. The type byte differs for a batch download
               // and for a single replay.
               PacketBuffer request = new PacketBuffer();
               request.writeInt(localPlayer.sessionHash);
               request.writeByte(35);
               request.writeByte(replayTarget == null ? 68 : 100);
               request.writeInt(0);
               request.writeInt(0);
               request.writeInt(transferOffset);
               request.writeInt(0);
               request.writeString(fetchKey);
               socketManager.send(request.buffer, request.position);
            } else {
               // Sends chunks of at most 1000 bytes, so 2500 bytes go out as 1000, 1000 and 500.
               // The same chunk is resent every 20 ticks until its acknowledgement moves
               // transferOffset forward.
               int count = Math.min(1000, transferSize - transferOffset);
               if (count > 0) {
                  PacketBuffer chunk = new PacketBuffer();
                  chunk.writeInt(localPlayer.sessionHash);
                  chunk.writeByte(35);
                  chunk.writeByte(requestMode == -100 ? 85 : 82);
                  chunk.writeInt(requestMode == -100 ? -1 : matchId);
                  chunk.writeInt(count);
                  chunk.writeInt(transferOffset);
                  chunk.writeInt(transferSize);
                  System.arraycopy(replayBytes, transferOffset, chunk.buffer, chunk.position, count);
                  chunk.position += count;
                  new CRC32().update(chunk.buffer, 0, chunk.position);
                  socketManager.send(chunk.buffer, chunk.position);
                  chunkSize = count;
               } else {
                  // Nothing is left to send, so the upload is closed here.
                  replayBytes = null;
                  replayDownload = null;
                  transferOffset = 0;
                  transferSize = 0;
               }
            }

            lastTransferTick = tickCounter;
         }

         int elapsed = tickCounter - lastSendTick;
         // A keep-alive is due after the interval once logged in. The shorter connecting interval
         // applies while a peer is known and the match is not yet in state 5.
         if (elapsed > (remoteAddress != null && localPlayer.connectionState < 5 ? timeoutConnecting : timeoutConnected) && localPlayer.connectionState >= 2) {
            sendKeepAlive();
         } else if (localPlayer.connectionState == 1 && BattleState.current.popupState == 0) {
            if (elapsed > connectTimer) {
               connectTimer += 40;
               if (connectTimer > 300) {
                  failConnection(localize("Can not connect to server."));
               } else if (pendingPacket != null) {
                  sendPacket(pendingPacket);
               }
            }
         } else if (pendingPacket != null && (lastPacketType == 0 || elapsed > 40)) {
            // A pending request of the type checked here moves state 0 to 1, so the connecting
            // retry branch above takes over.
            if (localPlayer.connectionState == 0 && pendingPacket.matchesType("")) {
               localPlayer.connectionState = 1;
            }

            if (connectTimer > 200) {
               failConnection(localize("Can not connect to server."));
               return result;
            }

            if (!sendPacket(pendingPacket)) {
               return result;
            }

            lastSendTick = tickCounter;
            // Byte 5 holds the type of the request just sent. A nonzero value makes the next
            // resend wait 40 ticks.
            lastPacketType = pendingPacket.buffer[5];
            connectTimer += 32;
            // A pending request of this type is sent once and then ends the connection.
            if (pendingPacket != null && pendingPacket.matchesType("")) {
               disconnect();
               return result;
            }
         }

         if (outgoingPacket != null) {
            sendPacket(outgoingPacket);
            outgoingPacket = null;
         }

         if (sessionState == 0) {
            // In the lobby, every queued packet is drained and handled, except those dropped by
            // the loss simulation.
            while(socketManager != null && socketManager.receive(receiveBuffer)) {
               if (simulatedPacketLoss != 0 && GameLoader.randomSeeded(0, 100) <= simulatedPacketLoss) {
                  continue;
               }

               handlePacket(receiveBuffer);
            }
         } else {
            // The frame packet header is written before processIncoming, because processIncoming
            // can append replies to this same packet.
            beginFrame();
            int received = processIncoming();
            if (sessionState != 0) {
               // Waiting counts only while nothing arrived from the peer and no arena is loaded.
               // After 540 frames without data the peer is declared gone.
               if (received == 0 && FightMenu.arena == null) {
                  if (waitTicks > 60) {
                     statusText = localize("WAITING PLAYER ") + (remotePlayer.playerId + 1);
                  }

                  ++waitTicks;
                  if (waitTicks > 540) {
                     BattleState.showMessage(localize("PLAYER") + (remotePlayer.playerId + 1) + localize(" DISCONNECTED!"), 500, 0);
                     sessionState = 0;
                     return result;
                  }
               } else {
                  waitTicks = 0;
                  statusText = null;
               }

               // Every frame packet carries the state block under tag 33. Player 0 also adds the
               // frame delay under tag 69.
               writeByte(33);
               writeByte(sendLength);
               appendBytes(sendBuffer, 0, sendLength);
               if (localPlayer.playerId == 0) {
                  writeByte(69);
                  writeByte(1);
                  writeByte(frameDelay);
               }

               if (sessionState == 1) {
                  // Counts down 3 per frame. For example, resyncAt 30 ends the session as out of
                  // sync after 10 frames, unless the peer's matching echo has set it to -1 first.
                  if (resyncFrame > 0) {
                     resyncFrame -= 3;
                     if (resyncFrame <= 0) {
                        writeByte(126);
                        writeByte(0);
                        flushOutput();
                        outOfSyncFlag = 1;
                        BattleState.showMessage(localize("GAME OUT OF SYNC"), 500, 0);
                        sessionState = 0;
                        resyncFrame = -1;
                        return result;
                     }
                  }

                  flushOutput();
                  result = 2;
               } else if (stallFrames > 0) {
                  --stallFrames;
                  result = 1;
               } else {
                  // In lockstep, a desync found earlier is reported to the peer with tag 126 and
                  // ends the session. Setting the flag to 2 keeps reportResult sending result 7.
                  writeByte(70);
                  writeByte(1);
                  writeByte(frameDelay);
                  if (outOfSyncFlag == 1) {
                     outOfSyncFlag = 2;
                     writeByte(126);
                     writeByte(0);
                     flushOutput();
                     BattleState.showMessage(localize("GAME OUT OF SYNC"), 500, 0);
                     sessionState = 0;
                     resyncFrame = -1;
                  } else {
                     // While loadNextAsset returns a positive value, only the packet is sent and
                     // the frame waits.
                     if (GameLoader.loadNextAsset(false) <= 0) {
                        int waiting;
                        // The frame can run only once the peer's slot for it has its filled flag
                        // set.
                        if (inputBuffers[remotePlayer.playerId][inputIndex * 4 + 3] == 0) {
                           waiting = 1;
                        } else {
                           waiting = 0;
                        }

                        // Local input goes frameDelay frames ahead. For example, inputIndex 10
                        // with delay 2 uses the slot at byte 48. A slot that is already filled is
                        // never rewritten, so input repeated while waiting keeps its first value.
                        int end = (inputIndex + frameDelay) * 4;
                        byte[] local = inputBuffers[localPlayer.playerId];
                        if (local[end + 3] == 0) {
                           local[end + 0] = (byte)(input & 255);
                           local[end + 1] = (byte)(input >> 8 & 255);
                           local[end + 3] = 1;
                           if (inputIndex + frameDelay < delayHistory.length) {
                              delayHistory[inputIndex + frameDelay] = tickCounter;
                           }
                        }

                        if (waiting == 0 && replayData == null) {
                           byte[] header = replayRecorder.copyHeader();
                           header[11] = (byte)frameDelay;
                           replayData = GameLoader.toHex(header);
                        }

                        // resend the most recent inputs, at most 400 bytes in blocks of 200
                        for(int remaining = Math.min(end, 400); remaining > 0; remaining -= 200) {
                           int count = Math.min(remaining, 200);
                           writeByte(36);
                           writeByte(count + 4);
                           writeInt((end - count) / 4);
                           appendBytes(local, end - count, count);
                           end -= count;
                        }

                        flushOutput();
                        // The inputs are sent before waiting, so the peer keeps receiving ours
                        // even while our frame is stalled.
                        if (waiting != 0) {
                           return 1;
                        }

                        // Stamps the sync byte, copies both players' inputs into sessionBuffers
                        // for readPacketInt, and records them in the replay before moving to the
                        // next frame.
                        int pos = inputIndex * 4;
                        inputBuffers[localPlayer.playerId][pos + 2] = (byte)syncCounter;
                        sessionBuffers[0][0] = inputBuffers[0][pos + 0];
                        sessionBuffers[0][1] = inputBuffers[0][pos + 1];
                        sessionBuffers[1][0] = inputBuffers[1][pos + 0];
                        sessionBuffers[1][1] = inputBuffers[1][pos + 1];
                        replayRecorder.writeTwoBytes(sessionBuffers[0]);
                        replayRecorder.writeTwoBytes(sessionBuffers[1]);
                        ++inputIndex;
                        return 2;
                     }

                     flushOutput();
                     result = 1;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns the local path when a cached copy exists whose first byte is nonzero, or the URL
    * itself when it is a bundled asset. Otherwise it downloads into the local path and returns
    * that path even if the download broke off. It returns "" when the file cannot be created.
    */
   public static String cacheUrl(String url) {
      String localPath = GameLoader.stripPath(url);

      try {
         InputStream cached = GameLoader.platform.openFile(localPath);
         if (cached != null) {
            // read() returns -1 at end of file, so an empty file, or one starting with a zero
            // byte, is downloaded again.
            if (cached.read() > 0) {
               cached.close();
               url = localPath;
               return url;
            }

            cached.close();
         }

         InputStream bundled = GameLoader.platform.openAsset(url);
         if (bundled != null) {
            bundled.close();
            return url;
         }
      } catch (Exception e) {
      }

      OutputStream out = GameLoader.platform.openSaveStream(localPath, false);
      if (out == null) {
         url = "";
      } else {
         byte[] chunk = new byte[1024];

         try {
            InputStream in = (new URL(url)).openStream();

            for(int read = in.read(chunk); read > 0; read = in.read(chunk)) {
               out.write(chunk, 0, read);
            }

            in.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            out.close();
         } catch (Exception e) {
         }

         url = localPath;
      }

      return url;
   }

   /**
    * updateStage is set to 1 before the thread starts, so run() picks downloadZip. The server is
    * then notified and the link dropped.
    */
   public static void downloadUpdate() {
      if (socketManager != null) {
         statusText = localize("Downloading Update...");
         updateStage = 1;
         new Thread(new MultiplayerSession()).start();
         sendPacket(new PacketBuffer(""));
         disconnect();
      }

   }

   /**
    * Same as startReplayFetch, but with no target, so every replay in the download is saved as a
    * batch.
    */
   public static void startReplayDownload(String name, String password, String key) {
      pendingName = name;
      pendingPassword = password;
      requestMode = -200;
      fetchKey = key;
      replayBytes = null;
      replayDownload = null;
      transferOffset = 0;
      chunkSize = 0;
      transferSize = 0;
      replayTarget = null;
      statusText = localize("Downloading Replay...");
   }

   /**
    * Queues a fresh request for the server and drops any session and transfer. The connection
    * itself stays open.
    */
   public static void resetSession() {
      pendingPacket = new PacketBuffer("");
      statusText = null;
      searching = false;
      sessionState = 0;
      updateStage = 0;
      replayBytes = null;
      replayDownload = null;
      transferOffset = 0;
      transferSize = 0;
      System.gc();
   }

   /**
    * Clamps the value to minDelay..maxDelay and only ever raises frameDelay, so a smaller value is
    * ignored. The slots skipped by the raise are marked filled with zero input. For example,
    * inputIndex 5 going from delay 2 to 4 marks frames 8 and 9.
    */
   public static void setFrameDelay(int delay) {
      if (delay < minDelay) {
         delay = minDelay;
      }

      if (delay > maxDelay) {
         delay = maxDelay;
      }

      int base = (inputIndex + frameDelay) * 4;
      byte[] buffer = inputBuffers[localPlayer.playerId];
      int slot = base + 4 + 3;

      while(frameDelay < delay) {
         buffer[slot] = 1;
         ++frameDelay;
         slot += 4;
      }

      System.out.println("DELAY CHANGED:" + frameDelay);
   }

   /**
    * When already logged in, it only queues a lobby request with the selection, plus the rating in
    * game mode 2. Otherwise it drops any old link, resets the profile, binds a fresh Transport,
    * and queues a login or info request for update() to send.
    */
   private static void connectToServer(String name, String password, String captcha) {
      lastError = null;
      if (socketManager != null && socketManager.isTcpDisconnected()) {
         failConnection(localize("Server Connection Error."));
      } else if (!GameLoader.platform.isAvailable()) {
         failConnection(localize("No Network Available!"));
      } else {
         if (receiveBuffer == null) {
            receiveBuffer = new PacketBuffer(16384);
         }

         versionDigits = VERSION.replace(".", "");
         versionNumber = ServerConfig.parseDigits(versionDigits);
         lastPacketType = 0;
         connectTimer = 0;
         if (localPlayer.connectionState >= 2) {
            pendingPacket = new PacketBuffer("");
            pendingPacket.writeNamedInt("", localPlayer.selection);
            if (gameMode == 2) {
               pendingPacket.writeNamedInt("", BattleState.current.report.computeRating(true));
            }
         } else {
            disconnect();
            localPlayer.playerName = name;
            localPlayer.password = password;
            localPlayer.slot = -1;
            localPlayer.score = -1;
            localPlayer.wins = -1;
            localPlayer.losses = -1;
            localPlayer.draws = -1;
            localPlayer.connectionState = 0;
            localPlayer.sessionHash = -16843010;
            int port;
            if (useAltPort) {
               port = 27870;
            } else {
               port = 27875;
            }

            socketManager = new Transport(useAltPort ? 1 : 0);
            // A negative result means no port in the given range could be bound, and the login
            // stops here.
            int boundPort = socketManager.bindPort(port, port + 5, 0);
            if (boundPort < 0) {
               disconnect();
               lastError = "";
               GameLoader.showMessage(lastError, 500, 1);
               GameLoader.playSound(29);
            } else {
               localPort = boundPort;
               if (localIp == null) {
                  localIp = GameLoader.platform.getLocalIpAddress();
               }

               PacketBuffer packet;
               if (requestMode >= 0) {
                  statusText = localize("Requesting Info...");
                  packet = buildLoginPacket("");
                  packet.writeNamedInt("BFLAGS", requestMode);
                  if (pendingParams.length() > 0) {
                     packet.writeNamedString("LPARAM", pendingParams);
                  }

                  pendingPacket = packet;
               } else {
                  challengeList.clear();
                  // An upload or fetch keeps its own status text. A plain login shows
                  // "Connecting...".
                  statusText = statusText != null && requestMode != -1 ? statusText : localize("Connecting...");
                  packet = buildLoginPacket("");
                  packet.writeNamedInt("BFLAGS", requestMode);
                  if (captcha != null) {
                     packet.writeNamedString("CAPT", captcha);
                  }

                  pendingPacket = packet;
               }

               // Starting at 40 makes the first connecting retry wait 40 ticks after this send
               // time.
               connectTimer = 40;
               lastSendTick = tickCounter;
            }
         }
      }

   }

   /**
    * Queues the challenge for the server and records the name in challengeList. It returns false,
    * after reporting the problem, when there is no usable connection.
    */
   public static boolean challengePlayer(String name) {
      boolean ok;
      if (!isNetworkReady()) {
         ok = false;
      } else {
         PacketBuffer packet = new PacketBuffer("");
         packet.writeNamedString("", name);
         pendingPacket = packet;
         statusText = localize("Challenging ") + name;
         challengeList.put(name, null);
         ok = true;
      }

      return ok;
   }

   public static void acceptMatch() {
      if (isNetworkReady()) {
         PacketBuffer packet = new PacketBuffer("");
         packet.writeNamedInt("", localPlayer.selection);
         pendingPacket = packet;
      }

   }

   private static void writeByte(int value) {
      packetBuffer[packetLength++] = (byte)value;
   }

   /**
    * Without a connection it only changes the screen. During a match it cancels. A decline without
    * a reason stores "1" for the challenger's name, so that player's later challenges are declined
    * without asking.
    */
   public static void sendHint(String text) {
      if (socketManager == null) {
         FightMenu.changeScreen(15);
      } else {
         outgoingPacket = new PacketBuffer("");
         outgoingPacket.writeNamedString("HINT", remoteAddress != null ? "CANCEL" : "");
         if (text.length() > 0) {
            outgoingPacket.writeNamedString("", text);
         } else if (remoteAddress == null && remotePlayer.playerName != null) {
            challengeList.put(remotePlayer.playerName, "1");
         }
      }

   }

   /**
    * Gathers the profile, device, network and progress values the server needs for a login or info
    * request. The caller adds BFLAGS and any extras.
    */
   private static final PacketBuffer buildLoginPacket(String message) {
      localPlayer.selection = BattleState.current.selection;
      PacketBuffer packet = new PacketBuffer(message);
      packet.writeNamedString("NAME", localPlayer.playerName);
      if (uuid.length() > 0) {
         packet.writeNamedString("UUID", uuid);
      } else {
         packet.writeNamedString("", localPlayer.password);
      }

      packet.writeNamedString("MODE", String.valueOf(gameMode));
      packet.writeNamedInt("", localPlayer.selection);
      packet.writeNamedString("", versionDigits);
      packet.writeNamedString("DEV", GameLoader.platform.getDeviceModel());
      packet.writeNamedString("", Platform.optionFlags);
      packet.writeNamedString("KUNI", countryCode);
      packet.writeNamedString("LOCIP", localIp);
      packet.writeNamedString("LOCPORT", String.valueOf(localPort));
      // play time in hours, counted at 60 frames per second
      packet.writeNamedString("GTIME", String.valueOf(BattleState.frameCount / 216000.0));
      packet.writeNamedString("PLAYC", GameLoader.joinInts(BattleState.current.bonusLevels));
      packet.writeNamedInt("", BattleState.current.report.computeRating(true));
      packet.writeNamedInt("HIGHEXP", BattleState.current.wins);
      packet.writeNamedInt("", BattleState.current.losses);
      packet.writeNamedInt("ACADE", BattleState.current.wallCount);
      if (!Platform.hasOption("")) {
         StringBuffer buffer = new StringBuffer();
         // Each selected achievement id is followed by a comma, and the field is left out when
         // none is selected.
         if (Achievement.supported.selected) {
            buffer.append(Achievement.supported.id).append(",");
         }

         for (Achievement achievement : Achievement.all) {
            if (achievement.selected) {
               buffer.append(achievement.id).append(",");
            }
         }

         if (buffer.length() > 0) {
            packet.writeNamedString("", buffer.toString());
         }
      }

      packet.writeNamedInt("NBOUTS", BattleState.current.bonusB);
      packet.writeNamedInt("NREGION", BattleState.current.bonusA);
      return packet;
   }

   public static void requestStatus() {
      if (socketManager != null) {
         outgoingPacket = new PacketBuffer("");
      }

   }

   /**
    * Writes a little-endian int, the order readInt expects.
    */
   private static void writeInt(int value) {
      packetBuffer[packetLength++] = (byte)(value >> 0);
      packetBuffer[packetLength++] = (byte)(value >> 8);
      packetBuffer[packetLength++] = (byte)(value >> 16);
      packetBuffer[packetLength++] = (byte)(value >> 24);
   }

   public static void sendAccept() {
      if (socketManager == null) {
         FightMenu.changeScreen(15);
      } else {
         outgoingPacket = new PacketBuffer("");
         outgoingPacket.writeNamedString("HINT", "ACCEPT");
      }

   }

   /**
    * Shows the error, resets to logged out and idle, and drops the link. connectStage returns to 0
    * under the host and token conditions below, so the next login looks up the server again.
    */
   private static void failConnection(String message) {
      lastError = message;
      GameLoader.showMessage(lastError, 500, !FightMenu.isMenuState(11) && !FightMenu.isMenuState(14) ? 0 : 1);
      GameLoader.playSound(29);
      localPlayer.connectionState = 0;
      statusText = null;
      searching = false;
      sessionState = 0;
      if (!host.startsWith("localhost") && !host.startsWith("") && token.length() == 0) {
         connectStage = 0;
      }

      disconnect();
   }

   /**
    * Queues a notice to the server only while a peer is known in connection state 3.
    */
   public static void cancelPending() {
      if (remoteAddress != null && localPlayer.connectionState == 3) {
         outgoingPacket = new PacketBuffer("");
      }

   }

   /** Remembers that this player supported online play. */
   public static void donate() {
      localPlayer.properties.put("DONATE", String.valueOf(localPlayer.getInt("DONATE", 0) + 1));
   }

   /** Puts the last opponent on the ignore list and leaves the match. */
   public static void blockPlayer() {
      // Each name is added with a colon on both sides.
      localPlayer.ignoreList += ":" + remotePlayer.playerName + ":";
      cancelPending();
   }

   /** Opens the chat line to the opponent. */
   public static void openChat() {
      BattleState.chatMode = 1;
      BattleState.startInput(remotePlayer.playerName, "", 1, 50);
   }

   /**
    * Stores the text for flushOutput and logs it locally at once, before it is sent.
    */
   private static final boolean handleChatMessage(String message) {
      if (message.length() > 50) {
         message = message.substring(0, 50);
      }

      pendingChat = message;
      BattleState.addChatMessage(localPlayer.playerName, remotePlayer.playerName, message);
      return true;
   }

   private static final String localize(String key) {
      return BattleState.localize(key);
   }

   public static void cancelSearch() {
      if (remoteAddress != null && localPlayer.connectionState == 3) {
         outgoingPacket = new PacketBuffer("");
      }

   }

   /**
    * Queues the search as a one-shot packet. The status line is shown only on menu 11.
    */
   public static boolean searchOpponent() {
      boolean ok;
      if (!isNetworkReady()) {
         ok = false;
      } else {
         PacketBuffer packet = new PacketBuffer(".");
         packet.writeNamedString("", localPlayer.selection == 0 ? "1" : "0");
         packet.writeNamedInt("", localPlayer.selection);
         outgoingPacket = packet;
         searching = true;
         if (FightMenu.isMenuState(11)) {
            statusText = localize("Searching Opponent...");
         }

         ok = true;
      }

      return ok;
   }

   public static boolean isSearching() {
      return searching;
   }

   public static void stopSearch() {
      if (statusText != null && statusText.contains(localize("Searching Opponent..."))) {
         statusText = null;
      }

      searching = false;
   }

   public static boolean isConnected() {
      // Connection state 2 or higher is reached only after a login reply, so this means logged in.
      return socketManager != null && localPlayer.connectionState >= 2;
   }

   /**
    * flushOutput sends the command's first character with the next frame packet.
    */
   public static void quitMatch() {
      if (sessionState > 0) {
         pendingCommand = "";
      }

   }

   public static final byte[] getRemoteInput() {
      return remoteInput;
   }

   /**
    * Enters lockstep with empty buffers. The first frameDelay slots of both players are marked
    * filled, so for example delay 2 lets frames 0 and 1 run with zero input while the real inputs
    * are in transit.
    */
   public static final void prepareSync() {
      sessionState = 2;
      inputIndex = 0;
      // two sides, four bytes a frame: about eighteen minutes of lockstep input
      inputBuffers = new byte[2][262144];

      for(int i = 0; i < frameDelay; ++i) {
         inputBuffers[localPlayer.playerId][i * 4 + 3] = 1;
         inputBuffers[remotePlayer.playerId][i * 4 + 3] = 1;
      }

      System.gc();
   }

   /**
    * Returns every lockstep counter to its start and drops the old input buffers.
    */
   public static void resetState() {
      waitTicks = 0;
      ackCount = 0;

      for(int i = 0; i < delayHistory.length; ++i) {
         delayHistory[i] = 0;
      }

      frameDelay = minDelay;
      inputIndex = 0;
      outOfSyncFlag = 0;
      inputBuffers = new byte[2][262144];
      syncCounter = 0;
   }

   /**
    * Extracts each zip entry under its own name through the platform's save streams, skipping
    * names that are not relative. It stops early if updateStage leaves 1. Any exception, including
    * a null stream, sets the stage to -1, and a finished run sets it to 2.
    */
   private static void downloadZip() {
      try {
         InputStream stream = (new URL(updateUrl)).openStream();
         ZipInputStream zip = new ZipInputStream(new BufferedInputStream(stream));
         byte[] chunk = new byte[1024];

         while(updateStage == 1) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
               break;
            }

            if (!isRelativeEntryName(entry.getName())) {
               zip.closeEntry();
               continue;
            }

            OutputStream out = GameLoader.platform.openSaveStream(entry.getName(), false);

            while(true) {
               int read = zip.read(chunk);
               if (read == -1) {
                  out.close();
                  statusText = localize("Downloading Update...\r") + entry.getName();
                  break;
               }

               out.write(chunk, 0, read);
            }
         }

         zip.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         updateStage = -1;
         return;
      }

      if (updateStage == 1) {
         updateStage = 2;
      }

   }

   /**
    * Accepts only relative names without a colon and without ".." segments. For example,
    * "data/a.bin" passes, while "a/../b", "/a" and "c:a" fail.
    */
   private static boolean isRelativeEntryName(String name) {
      if (name.length() == 0 || name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0) {
         return false;
      }

      for (String part : name.split("[/\\\\]")) {
         if (part.equals("..")) {
            return false;
         }
      }

      return true;
   }

   /**
    * Lines longer than 10 characters are split on ':'. A line whose first field is ZZ or contains
    * the region sets the host and an optional port, and later matching lines override earlier
    * ones. Any failure falls back to the configured host with connectStage 3, which update()
    * accepts like success.
    */
   private static void fetchServerList() {
      try {
         InputStream stream = (new URL("http://www.studio.example/slashserv.txt")).openStream();
         String region = countryCode;

         for(String line = ""; line != null; line = GameLoader.readLineFrom(stream)) {
            if (line.length() > 10) {
               String[] parts = new String[8];
               int count = GameLoader.splitBy(parts, line, ':');
               if (parts[0].equals("ZZ") || parts[0].contains(region)) {
                  primaryHost = parts[1];
                  if (count > 2) {
                     altPort = Integer.parseInt(parts[2]);
                  }
               }
            }
         }

         GameLoader.showError("Server:" + primaryHost + ":" + altPort);
         stream.close();
      } catch (Exception e) {
         primaryHost = host;
         altPort = 27888;
         connectStage = 3;
         return;
      }

      connectStage = 2;
   }

   /**
    * Closes and forgets the transport and every queued packet, leaving the profile logged out. It
    * can be called again safely when already disconnected.
    */
   public final static void disconnect() {
      remoteAddress = null;
      if (socketManager != null) {
         socketManager.close();
      }

      socketManager = null;
      pendingPacket = null;
      outgoingPacket = null;
      lastPacketType = 0;
      connectTimer = 0;
      localPlayer.connectionState = 0;
   }

   /**
    * During lockstep it carries the replay data once a match id and header exist. In the lobby it
    * carries availability and, with a peer known, also sends the peer a timestamped probe. It
    * always returns true.
    */
   private static boolean sendKeepAlive() {
      PacketBuffer packet = new PacketBuffer(".");
      if (sessionState == 2) {
         if (matchTypeId > 0 && replayData != null) {
            packet.writeNamedString("MDATA", replayData);
            packet.writeNamedInt("FTIME", replayRecorder.getDuration());
            packet.writeNamedInt("", replayRecorder.sequence);
         }
      } else {
         if (gameMode < 2) {
            packet.writeNamedString("", searching && localPlayer.selection == 0 ? "1" : "0");
            packet.writeNamedInt("", localPlayer.selection);
         } else {
            packet.writeNamedString("", "0");
            packet.writeNamedString("", "0");
         }

         if (remoteAddress != null) {
            String stamp = String.valueOf(System.currentTimeMillis());
            PacketBuffer probe = new PacketBuffer("");
            probe.writeNamedInt("PLID", localPlayer.playerId);
            probe.writeNamedString("PID", stamp);
            probe.beginPacket();
            socketManager.sendTo(remoteAddress, probe.buffer, probe.limit);
            ++ackCount;
            packet.writeNamedString("", stamp);
            // peerPing is reported only after more than eight probes, so the smoothing in
            // handlePacket has had samples to settle.
            if (ackCount > 8) {
               packet.writeNamedInt("", localPlayer.peerPing);
            }
         }
      }

      sendPacket(packet);
      lastSendTick = tickCounter;
      return true;
   }

   /**
    * Writes the five-byte header (hash, then tag 36) that processIncoming skips and that
    * handlePacket uses to tell frame packets apart.
    */
   private static void beginFrame() {
      packetLength = 0;
      writeInt(localPlayer.sessionHash);
      writeByte(36);
   }

   /**
    * Clears all per-session buffers and transfers before a new session. Called from tick().
    */
   private static void resetBuffers() {
      resetState();
      packetLength = 0;

      for(int i = 0; i < 4; ++i) {
         sessionBuffers[0][i] = 0;
         sessionBuffers[1][i] = 0;
      }

      for(int i = 0; i < 32; ++i) {
         sendBuffer[i] = 0;
         remoteInput[i] = 0;
      }

      sendLength = 1;
      resyncFrame = -1;
      pendingPacket = null;
      outgoingPacket = null;
      replayData = null;
      pendingCommand = null;
      replayBytes = null;
      replayDownload = null;
      transferOffset = 0;
      transferSize = 0;
      chunkSize = 0;
   }

   /**
    * Sends the frame packet only when a peer is known, appending any pending chat and command
    * first. It returns false when the command sent was the one that also queues a result and
    * leaves the session.
    */
   private static boolean flushOutput() {
      boolean ok = true;
      if (remoteAddress != null) {
         if (pendingChat != null) {
            writeByte(67);
            packetLength += PacketBuffer.writeUtf8(pendingChat, packetBuffer, packetLength) + 1;
            pendingChat = null;
         }

         boolean quitting;
         if (pendingCommand != null) {
            writeByte(pendingCommand.charAt(0));
            quitting = pendingCommand.equals("");
            if (quitting) {
               PacketBuffer result = new PacketBuffer("");
               // Reports result 2 when leaving during lockstep, and 0 otherwise.
               result.writeNamedInt("RES", sessionState != 2 ? 0 : 2);
               result.writeNamedString("", "0");
               if (matchId > 0) {
                  result.writeNamedInt("MTCID", matchId);
               }

               pendingPacket = result;
               sessionState = 0;
               resyncFrame = -1;
               statusText = null;
            }

            pendingCommand = null;
         } else {
            quitting = false;
         }

         socketManager.sendTo(remoteAddress, packetBuffer, packetLength);
         ok = !quitting;
      }

      return ok;
   }

   // Reads frame packets (type 36) from the peer; other packets go to handlePacket.
   private static int processIncoming() {
      // Reads every queued packet and returns the number of frame-packet bytes seen, which
      // update() treats as "heard from the peer". When the loss simulation triggers, nothing is
      // read this call, so the packets wait for the next one.
      int total = 0;
      if (simulatedPacketLoss <= 0 || GameLoader.randomSeeded(0, 100) > simulatedPacketLoss) {
         total = 0;

         while(socketManager.receive(receiveBuffer)) {
            if (receiveBuffer.buffer[4] != 36) {
               handlePacket(receiveBuffer);
            } else {
               int length = receiveBuffer.limit;

               int size;
               // Each element is a tag byte, a size byte and size bytes of payload. For example,
               // tag 33 with size 4 is followed by the next element six bytes later.
               for(int pos = 5; pos < length; pos = size + 2 + pos) {
                  size = receiveBuffer.buffer[pos + 1] & 255;
                  switch(receiveBuffer.buffer[pos]) {
                     case 33:
                        // A peer block with a higher type byte puts this side back into
                        // state-block exchange. An echo with the same type byte stops the resync
                        // countdown.
                        if (receiveBuffer.buffer[pos + 2] > remoteInput[0]) {
                           sessionState = 1;
                        }

                        System.arraycopy(receiveBuffer.buffer, pos + 2, remoteInput, 0, size);

                        for(int i = size; i < 32; ++i) {
                           remoteInput[i] = 0;
                        }

                        if (size > 0 && remoteInput[0] == sendBuffer[0]) {
                           resyncFrame = -1;
                        }
                        break;
                     case 36:
                        // Inputs are accepted only in lockstep and stored at the block's start
                        // frame. With checkSync on, a pair of stamps that are both nonzero but
                        // differ marks a desync.
                        if (sessionState == 2) {
                           byte[] local = inputBuffers[localPlayer.playerId];
                           byte[] remote = inputBuffers[localPlayer.playerId ^ 1];
                           int frame = readInt(receiveBuffer.buffer, pos + 2);
                           System.arraycopy(receiveBuffer.buffer, pos + 6, remote, frame * 4, size - 4);
                           if (checkSync) {
                              int start = frame * 4;

                              for(int i = start; i < start + size - 4; i += 4) {
                                 if (local[i + 2] != 0 && remote[i + 2] != 0 && local[i + 2] != remote[i + 2]) {
                                    outOfSyncFlag = 1;
                                    break;
                                 }
                              }
                           }
                        }
                        break;
                     case 67:
                        String msg = PacketBuffer.decodeUtf8(receiveBuffer.buffer, pos + 2, size);
                        BattleState.addChatMessage(remotePlayer.playerName, localPlayer.playerName, msg);
                        if (BattleState.chatMode == 0) {
                           BattleState.chatMode = 2;
                           BattleState.inputFlags = 0;
                           BattleState.current.inputText = null;
                        }
                        break;
                     case 68:
                        byte state = receiveBuffer.buffer[pos + 2];
                        // Player 1 follows the peer's sync state: above 0 marks a desync and 0
                        // clears it. Player 0 clears its flag only on state 2.
                        if (localPlayer.playerId != 0) {
                           if (state > 0 && outOfSyncFlag == 0) {
                              outOfSyncFlag = 1;
                           } else if (state == 0) {
                              outOfSyncFlag = 0;
                           }
                        } else if (localPlayer.playerId == 0 && state == 2) {
                           outOfSyncFlag = 0;
                        }
                        break;
                     case 69:
                        byte delay = receiveBuffer.buffer[pos + 2];
                        // The peer's delay is applied through setFrameDelay, which can only raise
                        // the local delay.
                        if (delay != frameDelay) {
                           setFrameDelay(delay);
                           GameLoader.showError("FRAME DELAY:" + delay);
                        }
                        break;
                     case 80:
                        // The four-byte payload is echoed as tag 82 inside the packet update() is
                        // building for this frame.
                        writeByte(82);
                        writeByte(4);
                        appendBytes(receiveBuffer.buffer, pos + 2, 4);
                        break;
                     case 81:
                        sessionState = 0;
                        BattleState.showMessage(localize("PLAYER") + (remotePlayer.playerId + 1) + localize(" EXIT THE GAME."), 500, 0);
                        // The peer left, or reported a desync at 1746. Reading stops at once, and
                        // any later elements and packets stay queued.
                        return total + length;
                     case 126:
                        outOfSyncFlag = 1;
                        BattleState.showMessage(BattleState.chatEnabled ? "DESYNC EXIT BY PLAYER" + (remotePlayer.playerId + 1) : localize("GAME OUT OF SYNC"), 500, 0);
                        sessionState = 0;
                        return total + length;
                     default:
                        break;
                  }
               }

               total += length;
            }
         }
      }

      return total;
   }

   /**
    * Reports the reason through failConnection when there is no usable link. A missing transport
    * is reported only when showNoNetworkError is set.
    */
   private static boolean isNetworkReady() {
      boolean result = false;
      if (socketManager == null) {
         if (showNoNetworkError) {
            failConnection(localize("No Network Available!"));
         }
      } else if (socketManager.isTcpDisconnected()) {
         failConnection(localize("Server Connection Error."));
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void run() {
      // Stage 1 falls through to break after downloadZip. Stages 2 and 3 do nothing.
      switch(updateStage) {
         case 0:
            fetchServerList();
            break;
         case 1:
            downloadZip();
         case 2:
         case 3:
            break;
      }

   }
}
