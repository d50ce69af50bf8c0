package cn.syvilor.messenger.activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The other account: a raw MCCP client over TCP that collects the lines (and RBIN bytes) it gets. */
final class MccpPeer {
  final List<String> lines = new ArrayList<>();
  final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final Socket socket;
  private final OutputStream out;

  MccpPeer(String email, String password) throws IOException {
    socket = new Socket("127.0.0.1", 9941);
    out = socket.getOutputStream();
    byte[] k = email.getBytes(StandardCharsets.UTF_8);
    byte[] p = password.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < p.length; i++) {
      p[i] ^= k[i % k.length];
    }
    Thread reader = new Thread(this::read);
    reader.setDaemon(true);
    reader.start();
    send("RASI 1 " + email + " " + Base64.getEncoder().encodeToString(p) + " x Peer x 1");
  }

  void send(String line) throws IOException {
    out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  void send(String line, byte[] block) throws IOException {
    out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(block);
    out.flush();
  }

  /** The first line received that starts with prefix, or null. */
  synchronized String line(String prefix) {
    for (String l : lines) {
      if (l.startsWith(prefix)) {
        return l;
      }
    }
    return null;
  }

  synchronized byte[] bytes() {
    return received.toByteArray();
  }

  void close() throws IOException {
    socket.close();
  }

  private void read() {
    try {
      InputStream in = socket.getInputStream();
      StringBuilder sb = new StringBuilder();
      int c;
      while ((c = in.read()) >= 0) {
        if (c != '\n') {
          sb.append((char) c);
          continue;
        }
        String l = sb.toString().trim();
        sb.setLength(0);
        byte[] block = new byte[0];
        if (l.startsWith("RBIN ")) {
          block = in.readNBytes(Integer.parseInt(l.split(" ")[5]));
        }
        synchronized (this) {
          lines.add(l);
          received.write(block);
        }
      }
    } catch (IOException e) {
      // closed
    }
  }
}
