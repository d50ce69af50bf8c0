/*
 * A second MCCP client over a plain socket. The constructor connects, starts a daemon reader
 * thread, signs in, and blocks until AASI arrives. The reader appends each line to lines and each
 * RBIN payload to received, while await, line and bytes read them from the test thread. For that
 * reason lines is a CopyOnWriteArrayList and received is guarded by the Peer's monitor. seq is
 * used only by the callers of send.
 */
package cn.syvilor.messenger.activity;

import cn.syvilor.messenger.AppHost;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other account in a test: a raw MCCP client speaking TCP to the stand-in on 127.0.0.1:9941. It
 * keeps the lines it receives, and the bytes of the RBIN blocks that follow them.
 */
public final class Peer implements AutoCloseable {
  /**
   * Lines are stored trimmed and without their line ending; await removes the lines it returns,
   * and line leaves them in place.
   */
  final List<String> lines = new CopyOnWriteArrayList<>();
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final Socket socket;
  private final OutputStream out;
  /**
   * seq is incremented before use, so the first command carries 1.
   */
  private int seq;

  /** Signs in as email/password (RASI, the password XOR'ed with the email and Base64'd) and waits for AASI. */
  public Peer(String email, String password) throws IOException {
    socket = new Socket("127.0.0.1", 9941);
    out = socket.getOutputStream();
    // The reader starts before sign-in so the AASI answer cannot be missed. It is a daemon thread
    // so an unclosed Peer does not keep the JVM alive.
    Thread reader = new Thread(this::read);
    reader.setDaemon(true);
    reader.start();
    byte[] key = email.getBytes(StandardCharsets.UTF_8);
    byte[] pw = password.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < pw.length; i++) {
      // Each password byte is XORed with the email byte at the same index modulo the email's
      // length. For example, a 10-byte password against an 8-byte email reuses email bytes 0 and 1
      // at positions 8 and 9.
      pw[i] ^= key[i % key.length];
    }
    send("RASI", email, Base64.getEncoder().encodeToString(pw), "x", "Peer", "x", "1");
    await("AASI");
  }

  /** Sends one command line with the next sequence number after its name. */
  public void send(String cmd, String... fields) throws IOException {
    sendLine(cmd + " " + (++seq) + " " + String.join(" ", fields));
  }

  /** Sends a whole line as given, then the block (an RBIN's bytes), if any. */
  void sendLine(String line, byte[]... block) throws IOException {
    // Each line ends in CRLF, and the reader splits on the LF and trims the CR.
    out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    for (byte[] b : block) {
      out.write(b);
    }
    out.flush();
  }

  /** Waits (running the app's main looper) for a line from the stand-in that starts with prefix, and takes it. */
  public String await(String prefix) {
    String[] found = new String[1];
    AppHost.waitUntil(() -> (found[0] = line(prefix)) != null, 20000);
    // Taking the line lets a later await with the same prefix find the next one, as FileTest
    // relies on for its two ROA lines.
    lines.remove(found[0]);
    return found[0];
  }

  /** The first line received that starts with prefix, or null. */
  String line(String prefix) {
    return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
  }

  synchronized byte[] bytes() {
    return received.toByteArray();
  }

  /** Opens (RSI) the chat session with email and returns its id from ASI. */
  public String openChat(String email) throws IOException {
    send("RSI", email);
    // The session id is field 4 of the ASI line.
    return await("ASI ").split(" ")[4];
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }

  /**
   * Runs on the reader thread until end of stream; an IOException, such as close causes, just ends
   * the loop.
   */
  private void read() {
    try {
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream sb = new ByteArrayOutputStream();
      for (int c; (c = in.read()) >= 0; ) {
        if (c != '\n') {
          sb.write(c);
          continue;
        }
        String l = sb.toString(StandardCharsets.UTF_8).trim();
        sb.reset();
        // For an RBIN line, field 5 gives the block length and exactly that many bytes are read
        // before the next line is scanned. For example, a 4096 there consumes 4096 bytes that
        // would otherwise be parsed as text.
        byte[] block = l.startsWith("RBIN ") ? in.readNBytes(Integer.parseInt(l.split(" ")[5])) : new byte[0];
        // The block is stored before its line is published, so a waiter that sees the RBIN line
        // also sees its bytes in bytes().
        synchronized (this) {
          received.write(block);
        }
        lines.add(l);
      }
    } catch (IOException e) {
      // closed
    }
  }
}
