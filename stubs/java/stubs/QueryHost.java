/*
 * Stand-in for the query host (query.example:9550) behind the `#@` chat commands. It has no
 * weather, suggestion or dictionary service behind it: it answers RWS, RSuggest and RUnified in
 * the reply format the client parses, built from the words of the request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class QueryHost implements HttpHandler {

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    String[] words = request.split(" +");
    String command = words[0];
    StringBuilder reply = new StringBuilder();
    if (command.equals("RWS") && words.length > 1) {
      // AWS 0 <place> <date> then pairs "day,<place>" "forecast,unknown".
      String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      reply.append("AWS 0 ").append(words[1]).append(' ').append(date);
      reply.append(" today,").append(words[1]).append(" no-forecast,stand-in");
    } else if (command.equals("RSuggest") && words.length > 1) {
      reply.append("ASuggest 0 ").append(words.length - 1);
      for (int i = 1; i < words.length; i++) {
        reply.append(' ').append(i).append(':').append(words[i]);
      }
    } else if (command.equals("RUnified") && words.length > 2) {
      // The last word is the direction flag; the words before it are echoed as their own entry.
      reply.append("AUnified 0 ").append(words.length - 2);
      for (int i = 1; i < words.length - 1; i++) {
        reply.append(' ').append(words[i]).append(':').append(words[i]);
      }
    } else {
      reply.append("A").append(command).append(" 1");
    }
    UpdateHost.send(exchange, 200, "text/plain", reply.toString().getBytes(StandardCharsets.UTF_8));
  }
}
