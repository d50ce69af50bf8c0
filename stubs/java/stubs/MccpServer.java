/*
 * Stand-in for the MCCP messaging server the client signs in to. It is both the gateway (RQGW,
 * answered with this server's own session address) and the session server, over HTTP POST (what
 * the server has for a client rides on the replies to its requests and keep-alive polls) and over
 * raw TCP lines. It keeps accounts (seeded from stubs/data/accounts.txt, added by registration),
 * their groups, contacts and blocks, the "added you" requests not yet answered, who is signed in
 * with what state, the chat sessions between
 * accounts, the texts waiting for an account that is offline, files and voice clips in relay,
 * avatars, and the upgrade it offers at the gateway. Ads and system notices are pushed when a run
 * asks (the ad service is not rebuilt: an ad is a plain drawn banner). Every answer is built from
 * that state and the request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

public final class MccpServer {

  /** One account: its password, profile, presence, roster and waiting texts. */
  static final class Account {
    final String email;
    String password;
    String name;
    String signature = "";
    int state;
    final Map<String, String> groups = new LinkedHashMap<>();
    final Map<String, String> contacts = new LinkedHashMap<>(); // contact email -> group id
    final Set<String> blocked = new HashSet<>();
    final Set<String> requests = new HashSet<>(); // who added this account and waits for its answer
    final List<String[]> waiting = new ArrayList<>(); // {sender, text} while offline
    Client client;
    String avatarKey; // media key announced by RCPI, while its RBIN blocks come in
    ByteArrayOutputStream avatarUpload;
    byte[] avatar;

    Account(String email, String password, String name) {
      this.email = email;
      this.password = password;
      this.name = name;
    }
  }

  /** One connection's side: the signed-in account, and what is queued for it (HTTP). */
  final class Client {
    Account account;
    String token;
    OutputStream tcp;
    final ByteArrayOutputStream queued = new ByteArrayOutputStream();
    final Set<String> knownSessions = new HashSet<>();

    /** Sends a pushed line (and optional binary block) to this client. */
    void push(String line, byte[] block) {
      synchronized (MccpServer.this) {
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
          if (block != null) {
            out.write(block);
          }
          if (tcp != null) {
            tcp.write(out.toByteArray());
            tcp.flush();
          } else {
            queued.write(out.toByteArray());
          }
        } catch (IOException e) {
          dropClient(this);
        }
      }
    }
  }

  private final Map<String, Account> accounts = new LinkedHashMap<>();
  private final Map<String, Client> clientsByToken = new HashMap<>();
  private final Map<String, String[]> chats = new HashMap<>(); // session id -> {email, email}
  private final Map<String, String> captchas = new HashMap<>(); // key -> code
  private final Map<String, byte[]> ads = new HashMap<>(); // path -> picture
  private final Map<String, String[]> offers = new HashMap<>(); // ROA seq or accepted file id -> offer
  private final Map<String, String[]> uploads = new HashMap<>(); // "email mediaSeq" -> upload
  private final Random random = new Random();
  private final int httpPort;
  private final int tcpPort;
  private int pushSeq = 1000;
  private String upgradeVersion;
  private String upgradeUrl;
  private boolean upgradeForced;
  private int nextId = 1;

  public MccpServer(File seed, HttpServer http, int tcpPort) throws IOException {
    this.httpPort = http.getAddress().getPort();
    this.tcpPort = tcpPort;
    for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
      String[] f = line.trim().split("\\s+");
      if (f[0].equals("account")) {
        accounts.put(f[1], new Account(f[1], f[2], f[3]));
      } else if (f[0].equals("group")) {
        accounts.get(f[1]).groups.put(f[2], f[3]);
      } else if (f[0].equals("contact")) {
        accounts.get(f[1]).contacts.put(f[2], f[3]);
      }
    }
    http.createContext("/", this::serveHttp);
    http.createContext("/ads/", this::serveAd);
    ServerSocket server = new ServerSocket(tcpPort, 16, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(() -> {
      while (true) {
        try {
          Socket socket = server.accept();
          Thread reader = new Thread(() -> serveTcp(socket), "mccp-tcp");
          reader.setDaemon(true);
          reader.start();
        } catch (IOException e) {
          return;
        }
      }
    }, "mccp-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** True while the account is signed in. */
  public synchronized boolean isOnline(String email) {
    Account a = accounts.get(email);
    return a != null && a.client != null;
  }

  /** The picture the account last uploaded (RCPI + RBIN), or null. */
  public synchronized byte[] avatarOf(String email) {
    Account a = accounts.get(email);
    return a == null ? null : a.avatar;
  }

  /** True while owner has not answered the "added you" request of requester. */
  public synchronized boolean hasRequest(String owner, String requester) {
    Account a = accounts.get(owner);
    return a != null && a.requests.contains(requester);
  }

  /** True when owner has blocked contact. */
  public synchronized boolean isBlocked(String owner, String contact) {
    Account a = accounts.get(owner);
    return a != null && a.blocked.contains(contact);
  }

  /** The account's presence state (0 when signed out). */
  public synchronized int stateOf(String email) {
    Account a = accounts.get(email);
    return a == null || a.client == null ? 0 : a.state;
  }

  /** True when the account exists. */
  public synchronized boolean hasAccount(String email) {
    return accounts.containsKey(email);
  }

  /** Sends a system notice (RNS) to a signed-in account. */
  public synchronized boolean notice(String email, String title, String text) {
    Account a = accounts.get(email);
    if (a == null || a.client == null) {
      return false;
    }
    a.client.push("RNS " + (++pushSeq) + " " + title + " " + text, null);
    return true;
  }

  /**
   * From now on the gateway offers clients older than version an upgrade at url (its notes are
   * version/VERSION_201c.txt on the update host); a forced one (code 1000) gives no session address.
   */
  public synchronized void offerUpgrade(String version, String url, boolean forced) {
    upgradeVersion = version;
    upgradeUrl = url;
    upgradeForced = forced;
  }

  /** Compares dotted version numbers part by part. */
  static boolean olderThan(String version, String other) {
    String[] a = version.split("\\.");
    String[] b = other.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? Integer.parseInt(a[i]) : 0;
      int y = i < b.length ? Integer.parseInt(b[i]) : 0;
      if (x != y) {
        return x < y;
      }
    }
    return false;
  }

  /**
   * Pushes a picture ad (RPA) to a signed-in account: a banner showing text, served at
   * /ads/N.png on this server, that opens link (type 1 and 4 a web page, 2 an SMS "number,text",
   * 3 a phone number).
   */
  public synchronized boolean pushAd(String email, int type, String text, String link) {
    return pushAd(email, type, text, link, -1);
  }

  /** The same, announcing size as the picture's byte count (-1: its real count). */
  public synchronized boolean pushAd(String email, int type, String text, String link, int size) {
    Account a = accounts.get(email);
    if (a == null || a.client == null) {
      return false;
    }
    String id = "ad" + (nextId++);
    byte[] png = drawCode(text);
    ads.put("/ads/" + id + ".png", png);
    a.client.push("RPA " + (++pushSeq) + " " + type + " " + id + " " + (size < 0 ? png.length : size) + " http://updates.example:"
        + httpPort + "/ads/" + id + ".png  0 " + link + " 1", null);
    return true;
  }

  private void serveAd(HttpExchange exchange) throws IOException {
    byte[] png;
    synchronized (this) {
      png = ads.get(exchange.getRequestURI().getPath());
    }
    if (png == null) {
      UpdateHost.send(exchange, 404, "text/plain", "no such ad".getBytes(StandardCharsets.UTF_8));
    } else {
      UpdateHost.send(exchange, 200, "image/png", png);
    }
  }

  // ---- transports ----

  private void serveHttp(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    byte[] reply;
    synchronized (this) {
      String token = exchange.getRequestHeaders().getFirst("sessionId");
      Client client = token == null ? null : clientsByToken.get(token);
      if (client == null) {
        client = new Client();
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      handleBytes(client, body, out);
      out.write(client.queued.toByteArray());
      client.queued.reset();
      reply = out.toByteArray();
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(reply);
    }
  }

  private void serveTcp(Socket socket) {
    Client client = new Client();
    try {
      client.tcp = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream pending = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) {
        pending.write(buf, 0, n);
        byte[] all = pending.toByteArray();
        int used;
        synchronized (this) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          used = handleBytes(client, all, out);
          client.tcp.write(out.toByteArray());
          client.tcp.flush();
        }
        pending.reset();
        pending.write(all, used, all.length - used);
      }
    } catch (IOException e) {
      // connection gone
    } finally {
      synchronized (this) {
        dropClient(client);
      }
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Handles the whole lines (and the binary blocks after RBIN lines) in data; returns how many
   * bytes were used, leaving an unfinished tail for more input.
   */
  private int handleBytes(Client client, byte[] data, ByteArrayOutputStream out) {
    int pos = 0;
    while (true) {
      int eol = -1;
      for (int i = pos; i + 1 < data.length; i++) {
        if (data[i] == '\r' && data[i + 1] == '\n') {
          eol = i;
          break;
        }
      }
      if (eol < 0) {
        return pos;
      }
      String line = new String(data, pos, eol - pos, StandardCharsets.UTF_8).trim();
      int next = eol + 2;
      byte[] block = null;
      String[] f = line.split(" ");
      if (f[0].equals("RBIN") && f.length >= 6) {
        int len = Integer.parseInt(f[5]);
        if (next + len > data.length) {
          return pos;
        }
        block = new byte[len];
        System.arraycopy(data, next, block, 0, len);
        next += len;
      }
      pos = next;
      if (!line.isEmpty()) {
        try {
          handle(client, f, block, out);
        } catch (RuntimeException e) {
          reply(out, "A" + f[0].substring(1) + " " + (f.length > 1 ? f[1] : "0") + " 2002");
        }
      }
    }
  }

  private void reply(ByteArrayOutputStream out, String line) {
    out.writeBytes((line + "\r\n").getBytes(StandardCharsets.UTF_8));
  }

  // ---- commands ----

  private void handle(Client c, String[] f, byte[] block, ByteArrayOutputStream out) {
    String cmd = f[0];
    String seq = f.length > 1 ? f[1] : "0";
    Account me = c.account;
    switch (cmd) {
      case "RQGW": {
        int port = f.length > 7 && f[7].equals("TCP") ? tcpPort : httpPort;
        if (upgradeVersion != null && f.length > 6 && olderThan(f[6], upgradeVersion)) {
          reply(out, upgradeForced ? "AQGW " + seq + " 1000 " + upgradeVersion + " " + upgradeUrl
              : "AQGW " + seq + " 0 127.0.0.1 " + port + " " + upgradeVersion + " " + upgradeUrl);
          return;
        }
        reply(out, "AQGW " + seq + " 0 127.0.0.1 " + port);
        return;
      }
      case "RP":
        if (c.tcp != null && me == null && f.length > 2) {
          reply(out, "AP " + seq + " 2003");
        } else {
          reply(out, "AP " + seq + " 0");
        }
        return;
      case "RASI":
        login(c, f, out);
        return;
      case "REGCMN":
        reply(out, "AEGCMN " + seq + " " + (accounts.containsKey(f[2]) ? "4006" : "0"));
        return;
      case "RAP":
        captcha(seq, out);
        return;
      case "REG":
      case "REGWS":
        register(f, out);
        return;
      case "RGA":
        reply(out, "AGA " + seq + " 0 1");
        return;
      case "RCA":
        reply(out, "ACA " + seq + " 0");
        return;
      case "ACS":
        if (me != null) {
          sendRoster(c);
          sendPresenceOfContacts(c);
        }
        return;
      case "APN": case "ARN": case "ARV": case "ACR": case "AOCR": case "ANCS": case "ASIC": case "AOC": case "ABIN":
        return;
      default:
        break;
    }
    if (me == null) {
      reply(out, "A" + cmd.substring(1) + " " + seq + " 2003");
      return;
    }
    switch (cmd) {
      case "RSPS":
      case "RPS":
        me.name = f.length > 2 && !f[2].isEmpty() ? f[2] : me.name;
        me.signature = f.length > 3 ? f[3] : me.signature;
        // the uploaded picture is named (format, size, file id) and follows as one RBIN block
        String photoId = "photo" + (nextId++);
        reply(out, (cmd.equals("RPS") ? "APS " : "ASPS ") + seq + " 0 " + me.state + " " + me.signature + " "
            + me.signature + "  " + (me.avatar == null ? "NONE" : "PNG " + me.avatar.length + " " + photoId));
        if (me.avatar != null) {
          reply(out, "RBIN " + seq + " " + photoId + " " + me.avatar.length + " 0 " + me.avatar.length);
          out.writeBytes(me.avatar);
        }
        broadcastPresence(me);
        return;
      case "RNNS":
        me.signature = f.length > 2 ? f[2] : "";
        reply(out, "ANNS " + seq + " 0 " + me.signature);
        broadcastPresence(me);
        return;
      case "RES": // RES seq state capabilities: the account's presence and the features its client lacks
        me.state = f.length > 2 ? parseState(f[2]) : me.state;
        reply(out, "AES " + seq + " 0");
        broadcastPresence(me);
        return;
      case "RLO":
        dropClient(c);
        return;
      case "RCC":
        addContact(c, seq, f.length > 3 ? f[3] : "", out);
        return;
      case "REJ": // refuses the "added you" request of f[2]
        reply(out, "AEJ " + seq + (me.requests.remove(f[2]) ? " 0" : " 2004"));
        return;
      case "RDC": {
        String who = f[2];
        if (me.contacts.remove(who) == null) {
          reply(out, "ADC " + seq + " 2004");
          return;
        }
        if (f.length > 4 && f[4].equals("1")) {
          me.blocked.add(who);
        }
        reply(out, "ADC " + seq + " 0");
        return;
      }
      case "RBC": {
        String who = f[2];
        if (!me.contacts.containsKey(who)) {
          reply(out, "ABC " + seq + " 2004");
          return;
        }
        if (f.length > 4 && f[4].equals("0")) {
          me.blocked.remove(who);
        } else {
          me.blocked.add(who);
        }
        reply(out, "ABC " + seq + " 0");
        return;
      }
      case "RSI":
        openChat(c, seq, f[2], out);
        return;
      case "RSM":
        sendText(c, seq, f[2], f.length > 3 ? f[3] : "", out);
        return;
      case "RSB": {
        String[] chat = chats.get(f[2]);
        reply(out, "ASB " + seq + " 0");
        if (chat != null) {
          Account other = accounts.get(peer(chat, me.email));
          if (other != null && other.client != null) {
            other.client.push("RRB " + (++pushSeq) + " " + f[2], null);
          }
        }
        return;
      }
      case "RCM": {
        String[] chat = chats.get(f[2]);
        if (chat == null) {
          reply(out, "ACM " + seq + " 2002");
          return;
        }
        Account other = accounts.get(peer(chat, me.email));
        reply(out, "ACM " + seq + " 0 " + other.email + " " + other.email + " " + other.name);
        return;
      }
      case "RRN": {
        // a nudge from this account to the other member of the chat session
        String[] chat = chats.get(f[2]);
        Account other = chat == null ? null : accounts.get(peer(chat, me.email));
        if (other != null && other.client != null && !other.blocked.contains(me.email)) {
          other.client.push("RRN " + (++pushSeq) + " " + f[2] + " " + me.email, null);
        }
        return;
      }
      case "RCPI": // own profile with a new picture of f[7] bytes under media key f[8]
        me.avatarKey = f.length > 8 ? f[8] : null;
        me.avatarUpload = new ByteArrayOutputStream();
        // ends on the request's last field, so an empty signature before it stays a field
        reply(out, "ACPI " + seq + " 0 " + me.name + " " + me.signature + " " + f[f.length - 1]);
        return;
      case "RBIN":
        if (block != null && f[2].equals(me.avatarKey)) {
          me.avatarUpload.write(block, 0, block.length);
          if (me.avatarUpload.size() >= Integer.parseInt(f[3])) {
            me.avatar = me.avatarUpload.toByteArray();
            me.avatarKey = null;
          }
          reply(out, "ABIN " + seq + " 0");
          return;
        }
        relayFile(c, f, block, out);
        return;
      case "ROI": case "ROT": case "RSV": case "AOA": case "ROC":
        relayFile(c, f, block, out);
        return;
      default:
        reply(out, "A" + cmd.substring(1) + " " + seq + " 2001");
    }
  }

  /**
   * Files and voice clips between the two members of a chat session. A file is offered (ROI →
   * ROA to the peer); the peer's answer (AOA) is sent back as AOI; then the sender's ROT and RBIN
   * chunks are acknowledged (ABIN, AOT) and handed on as ROT/RBIN under a key of their own. A
   * voice clip (RSV + RBIN) goes on as RRV/RBIN and is answered by ASV.
   */
  private void relayFile(Client c, String[] f, byte[] block, ByteArrayOutputStream out) {
    Account me = c.account;
    String seq = f[1];
    switch (f[0]) {
      case "ROI": case "RSV": {
        String[] chat = chats.get(f[2]);
        Account other = chat == null ? null : accounts.get(peer(chat, me.email));
        if (other == null || other.client == null || other.blocked.contains(me.email)) {
          reply(out, (f[0].equals("ROI") ? "AOI " : "ASV ") + seq + " 2002");
          return;
        }
        String id = "F" + (nextId++);
        if (other.client.knownSessions.add(f[2])) {
          other.client.push("RRI " + (++pushSeq) + " " + f[2] + " " + me.email, null);
        }
        if (f[0].equals("ROI")) {
          // {offer id, session, sender, receiver, name, size, ROI seq}
          String[] offer = {id, f[2], me.email, other.email, f[3], f[4], seq};
          offers.put(String.valueOf(++pushSeq), offer);
          other.client.push("ROA " + pushSeq + " " + f[2] + " " + me.email + " " + me.email + " " + f[3] + " " + f[4], null);
        } else {
          // the clip goes on as its chunks arrive: {key, receiver, RSV seq, voice}
          uploads.put(me.email + " " + f[4], new String[] {id, other.email, seq, "V"});
          other.client.push("RRV " + (++pushSeq) + " " + f[2] + " " + me.email + " " + f[3] + " " + id, null);
        }
        return;
      }
      case "AOA": {
        String[] offer = offers.remove(f[1]);
        Account sender = offer == null ? null : accounts.get(offer[2]);
        if (sender != null && sender.client != null && offer[3].equals(me.email)) {
          boolean accepted = f.length > 5 && f[5].equals("1");
          if (accepted) {
            offers.put(offer[0], offer);
          }
          sender.client.push("AOI " + offer[6] + " 0 " + (accepted ? "1 " : "0 ") + offer[1] + " " + offer[0], null);
        }
        return;
      }
      case "ROC": {
        // ROC <seq> <session> <offer id>: the sender gives up that offer; a receiver still asked about it is told
        for (Map.Entry<String, String[]> e : new ArrayList<>(offers.entrySet())) {
          String[] offer = e.getValue();
          Account other = accounts.get(offer[3]);
          if (offer[2].equals(me.email) && offer[1].equals(f[2]) && offer[0].equals(f[3]) && offers.remove(e.getKey()) != null
              && !e.getKey().equals(offer[0]) && other != null && other.client != null) {
            other.client.push("ROC " + (++pushSeq) + " " + offer[1] + " " + me.email, null);
          }
        }
        return;
      }
      case "ROT": {
        String[] offer = f.length > 5 ? offers.remove(f[3]) : null;
        Account other = offer == null ? null : accounts.get(offer[3]);
        if (other == null || other.client == null || !offer[2].equals(me.email)) {
          reply(out, "AOT " + seq + " 2002");
          return;
        }
        uploads.put(me.email + " " + f[5], new String[] {offer[0], other.email, seq, "F"});
        other.client.push("ROT " + (++pushSeq) + " " + offer[1] + " " + me.email + " " + f[4] + " " + offer[0], null);
        return;
      }
      default: {
        // RBIN <seq> <fileId> <total> <offset> <len>: one chunk of an upload
        String[] up = uploads.get(me.email + " " + f[2]);
        if (up == null || block == null) {
          reply(out, "ABIN " + seq + " 2002 " + f[2]);
          return;
        }
        reply(out, "ABIN " + seq + " 0 " + f[2] + " " + f[3] + " " + f[4] + " " + f[5]);
        Account other = accounts.get(up[1]);
        if (other != null && other.client != null) {
          other.client.push("RBIN " + (++pushSeq) + " " + up[0] + " " + f[3] + " " + f[4] + " " + f[5], block);
        }
        if (Long.parseLong(f[4]) + Long.parseLong(f[5]) >= Long.parseLong(f[3])) {
          uploads.remove(me.email + " " + f[2]);
          reply(out, (up[3].equals("V") ? "ASV " : "AOT ") + up[2] + " 0");
        }
      }
    }
  }

  private void login(Client c, String[] f, ByteArrayOutputStream out) {
    String seq = f[1];
    Account a = accounts.get(f[2]);
    if (a == null) {
      reply(out, "AASI " + seq + " 1002 0 0");
      return;
    }
    if (!a.password.equals(xorDecode(f[3], f[2]))) {
      reply(out, "AASI " + seq + " 2005 0 0");
      return;
    }
    if (a.client != null && a.client != c) {
      Client old = a.client;
      old.push("RLO " + (++pushSeq) + " Other", null);
      clientsByToken.remove(old.token);
      old.account = null;
      a.client = null;
    }
    c.account = a;
    c.token = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    clientsByToken.put(c.token, c);
    a.client = c;
    if (f.length > 5 && !f[5].isEmpty()) {
      a.name = f[5];
    }
    a.state = f.length > 7 ? parseState(f[7]) : 1;
    reply(out, "AASI " + seq + " 0 " + c.token + " stub-device");
    reply(out, "RSIC " + (++pushSeq) + " 0");
    reply(out, "RCS " + (++pushSeq) + " 127.0.0.1 1 0");
    if (!a.waiting.isEmpty()) {
      StringBuilder rpn = new StringBuilder("RPN " + (++pushSeq) + " 0 " + a.waiting.size());
      for (String[] w : a.waiting) {
        rpn.append(' ').append(w[0]).append(" 0 0 ").append(w[1]);
      }
      a.waiting.clear();
      reply(out, rpn.toString());
    }
    broadcastPresence(a);
  }

  private static int parseState(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  /** XorCipher's inverse: Base64-decode, then XOR with the login's bytes. */
  static String xorDecode(String encoded, String key) {
    byte[] t;
    try {
      t = Base64.getDecoder().decode(encoded);
    } catch (IllegalArgumentException e) {
      return null;
    }
    byte[] k = key.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < t.length; i++) {
      t[i] ^= k[i % k.length];
    }
    return new String(t, StandardCharsets.UTF_8);
  }

  private void captcha(String seq, ByteArrayOutputStream out) {
    String code = Integer.toString(1000 + random.nextInt(9000));
    String key = "K" + (nextId++);
    captchas.put(key, code);
    byte[] png = drawCode(code);
    String fileId = "captcha" + key;
    reply(out, "AAP " + seq + " 0 " + key + " PNG " + png.length + " " + fileId);
    reply(out, "RBIN " + seq + " " + fileId + " " + png.length + " 0 " + png.length);
    out.writeBytes(png);
  }

  /** The captcha codes handed out, for a run that types one in as a person reads it. */
  public synchronized List<String> captchaCodes() {
    return new ArrayList<>(captchas.values());
  }

  private static byte[] drawCode(String code) {
    BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 80, 30);
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
    g.drawString(code, 12, 22);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", png);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return png.toByteArray();
  }

  private void register(String[] f, ByteArrayOutputStream out) {
    String seq = f[1];
    String login = f[2];
    String code = f[3];
    String command = f[0].equals("REG") ? "AEG " : "AEGWS ";
    if (!captchas.containsValue(code)) {
      reply(out, command + seq + " 2002");
      return;
    }
    if (accounts.containsKey(login)) {
      String user = login.substring(0, login.indexOf('@') < 0 ? login.length() : login.indexOf('@'));
      String domain = login.substring(user.length());
      String suggestion = "NA";
      for (int i = 1; i < 100; i++) {
        if (!accounts.containsKey(user + i + domain)) {
          suggestion = user + i + domain;
          break;
        }
      }
      reply(out, command + seq + " 4006 " + suggestion);
      return;
    }
    captchas.values().remove(code);
    String password = xorDecode(f[5], login);
    Account a = new Account(login, password, login.substring(0, Math.max(1, login.indexOf('@'))));
    a.groups.put("g1", "Friends");
    accounts.put(login, a);
    reply(out, command + seq + " 0");
  }

  private String contactItem(Account owner, String email) {
    Account a = accounts.get(email);
    String name = a == null ? email : a.name;
    String blocked = owner.blocked.contains(email) ? "1" : "0";
    return email + "," + email + "," + name + ",," + blocked + ",1," + owner.contacts.get(email);
  }

  private void sendRoster(Client c) {
    Account me = c.account;
    StringBuilder rcr = new StringBuilder("RCR " + (++pushSeq) + " 0 GA 0 GU " + me.groups.size());
    for (Map.Entry<String, String> g : me.groups.entrySet()) {
      rcr.append(' ').append(g.getKey()).append(',').append(g.getValue());
    }
    rcr.append(" CA ").append(me.contacts.size());
    for (String email : me.contacts.keySet()) {
      rcr.append(' ').append(contactItem(me, email));
    }
    rcr.append(" CU 0 CGD 0");
    c.push(rcr.toString(), null);
  }

  private String presenceLine(Account a) {
    int state = a.client == null ? 0 : a.state;
    return "RCN " + (++pushSeq) + " " + a.email + " 1 " + state + " " + a.name + " " + a.signature;
  }

  private void sendPresenceOfContacts(Client c) {
    for (String email : c.account.contacts.keySet()) {
      Account other = accounts.get(email);
      if (other != null && other.client != null) {
        c.push(presenceLine(other), null);
      }
    }
  }

  /** Tells every signed-in account that lists a as a contact about a's presence. */
  private void broadcastPresence(Account a) {
    for (Account other : accounts.values()) {
      if (other != a && other.client != null && other.contacts.containsKey(a.email)) {
        other.client.push(presenceLine(a), null);
      }
    }
  }

  private void addContact(Client c, String seq, String email, ByteArrayOutputStream out) {
    Account me = c.account;
    Account target = accounts.get(email);
    if (target == null || target == me) {
      reply(out, "ACC " + seq + " 2004");
      return;
    }
    boolean isNew = !me.contacts.containsKey(email);
    if (isNew) {
      me.contacts.put(email, me.groups.isEmpty() ? "" : me.groups.keySet().iterator().next());
    }
    me.blocked.remove(email);
    me.requests.remove(email);
    reply(out, "ACC " + seq + " 0");
    c.push("RCR " + (++pushSeq) + " 0 GA 0 GU 0 CA 1 " + contactItem(me, email) + " CU 0 CGD 0", null);
    if (!target.contacts.containsKey(me.email)) {
      target.requests.add(me.email);
    }
    if (target.client != null) {
      c.push(presenceLine(target), null);
      if (!target.contacts.containsKey(me.email)) {
        target.client.push("RCC " + (++pushSeq) + " " + me.email + " " + me.name, null);
      }
    }
  }

  private static String peer(String[] chat, String email) {
    return chat[0].equals(email) ? chat[1] : chat[0];
  }

  private void openChat(Client c, String seq, String email, ByteArrayOutputStream out) {
    Account me = c.account;
    if (!accounts.containsKey(email)) {
      reply(out, "ASI " + seq + " 2004");
      return;
    }
    String id = null;
    for (Map.Entry<String, String[]> e : chats.entrySet()) {
      String[] chat = e.getValue();
      if ((chat[0].equals(me.email) && chat[1].equals(email)) || (chat[1].equals(me.email) && chat[0].equals(email))) {
        id = e.getKey();
      }
    }
    if (id == null) {
      id = String.valueOf(nextId++); // numeric, as the app takes a session id for a notification id
      chats.put(id, new String[] {me.email, email});
    }
    c.knownSessions.add(id);
    reply(out, "ASI " + seq + " 0 " + email + " " + id);
  }

  private void sendText(Client c, String seq, String sessionId, String text, ByteArrayOutputStream out) {
    Account me = c.account;
    String[] chat = chats.get(sessionId);
    if (chat == null) {
      reply(out, "ASM " + seq + " 2002");
      return;
    }
    reply(out, "ASM " + seq + " 0");
    Account other = accounts.get(peer(chat, me.email));
    if (other == null || other.blocked.contains(me.email)) {
      return;
    }
    if (other.client == null) {
      other.waiting.add(new String[] {me.email, text});
      return;
    }
    if (other.client.knownSessions.add(sessionId)) {
      other.client.push("RRI " + (++pushSeq) + " " + sessionId + " " + me.email, null);
    }
    other.client.push("RRM " + (++pushSeq) + " " + sessionId + " " + me.email + " " + text, null);
  }

  private void dropClient(Client c) {
    Account a = c.account;
    if (c.token != null) {
      clientsByToken.remove(c.token);
    }
    c.account = null;
    if (a != null && a.client == c) {
      a.client = null;
      broadcastPresence(a);
    }
  }
}
