package cn.syvilor.messenger.activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another account (bob) on the stand-in's TCP port: sends raw MCCP lines and keeps what it receives. */
final class RawClient implements AutoCloseable {
  final List<String> received = new CopyOnWriteArrayList<>();
  private final Socket socket;
  private final OutputStream out;
  private int seq;

  RawClient(String login, String password, int state) throws IOException {
    socket = new Socket("127.0.0.1", 9941);
    out = socket.getOutputStream();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          received.add(line);
        }
      } catch (IOException e) {
        // closed
      }
    });
    reader.setDaemon(true);
    reader.start();
    byte[] k = login.getBytes(StandardCharsets.UTF_8);
    byte[] p = password.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < p.length; i++) {
      p[i] ^= k[i % k.length];
    }
    send("RASI", login, Base64.getEncoder().encodeToString(p), "x", "Bob", "0", Integer.toString(state));
  }

  /** Sends "CMD seq args..." and returns the seq. */
  int send(String cmd, String... args) throws IOException {
    StringBuilder line = new StringBuilder(cmd).append(' ').append(++seq);
    for (String a : args) {
      line.append(' ').append(a);
    }
    out.write(line.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    out.flush();
    return seq;
  }

  /** True once a received line starts with prefix. */
  boolean got(String prefix) {
    return received.stream().anyMatch(l -> l.startsWith(prefix));
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
