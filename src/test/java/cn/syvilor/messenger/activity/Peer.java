package cn.syvilor.messenger.activity;

import cn.syvilor.messenger.AppHost;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The other account in a chat test: a raw MCCP client speaking TCP to the stand-in on 127.0.0.1:9941. */
final class Peer implements AutoCloseable {
  private final Socket socket;
  private final OutputStream out;
  private final List<String> lines = new ArrayList<>();
  private int seq;

  /** Signs in as email/password (RASI, the password XOR'ed with the email and Base64'd) and waits for AASI. */
  Peer(String email, String password) throws IOException {
    socket = new Socket("127.0.0.1", 9941);
    out = socket.getOutputStream();
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = in.readLine()) != null; ) {
          synchronized (lines) {
            lines.add(line);
          }
        }
      } catch (IOException e) {
        // closed
      }
    });
    reader.setDaemon(true);
    reader.start();
    byte[] key = email.getBytes(StandardCharsets.UTF_8);
    byte[] pw = password.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < pw.length; i++) {
      pw[i] ^= key[i % key.length];
    }
    send("RASI", email, Base64.getEncoder().encodeToString(pw), "x", "Peer", "x", "1");
    await("AASI");
  }

  /** Sends one command line with the next sequence number after its name. */
  void send(String cmd, String... fields) throws IOException {
    out.write((cmd + " " + (++seq) + " " + String.join(" ", fields) + "\r\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  /** Waits (running the app's main looper) for a line from the stand-in that starts with prefix, and takes it. */
  String await(String prefix) {
    String[] found = new String[1];
    AppHost.waitUntil(() -> {
      synchronized (lines) {
        for (int i = 0; i < lines.size(); i++) {
          if (lines.get(i).startsWith(prefix)) {
            found[0] = lines.remove(i);
            return true;
          }
        }
        return false;
      }
    }, 20000);
    return found[0];
  }

  /** Opens (RSI) the chat session with email and returns its id from ASI. */
  String openChat(String email) throws IOException {
    send("RSI", email);
    return await("ASI ").split(" ")[4];
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
