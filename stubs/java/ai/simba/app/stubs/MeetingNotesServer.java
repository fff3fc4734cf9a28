package ai.simba.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the meeting-notes server, on loopback. It takes
 * POST /meeting-notes/{id}/audio-chunk?fmt=m4a&epoch=E&seq=S with a multipart part "chunk" and
 * stores the chunk as FOLDER/{id}/E-S.m4a. It answers 401 when it was started with a token that the
 * bearer does not match, and 400 when there is no chunk.
 *
 *   java stubs/java/ai/simba/app/stubs/MeetingNotesServer.java PORT FOLDER [TOKEN]
 */
public class MeetingNotesServer {
  private static final Pattern PATH = Pattern.compile("/meeting-notes/([^/]+)/audio-chunk");
  private static final Pattern QUERY = Pattern.compile("(?:^|&)(epoch|seq)=(\\d+)");

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
    System.out.println("meeting-notes server on http://localhost:" + server.getAddress().getPort() + ", storing in " + args[1]);
  }

  public static HttpServer start(int port, File folder, String token) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/meeting-notes/", ex -> {
      try {
        ex.sendResponseHeaders(store(ex, folder, token), -1);
      } finally {
        ex.close();
      }
    });
    server.start();
    return server;
  }

  private static int store(HttpExchange ex, File folder, String token) throws IOException {
    Matcher path = PATH.matcher(ex.getRequestURI().getPath());
    if (!"POST".equals(ex.getRequestMethod()) || !path.matches()) return 404;
    if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) return 401;
    String epoch = "0", seq = "0";
    Matcher q = QUERY.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
    while (q.find()) {
      if (q.group(1).equals("epoch")) epoch = q.group(2); else seq = q.group(2);
    }
    byte[] chunk = chunk(ex);
    if (chunk == null) return 400;
    File dir = new File(folder, path.group(1));
    dir.mkdirs();
    Files.write(new File(dir, epoch + "-" + seq + ".m4a").toPath(), chunk);
    System.out.println("stored " + chunk.length + " bytes as " + path.group(1) + "/" + epoch + "-" + seq + ".m4a");
    return 201;
  }

  /** The bytes of the multipart part named "chunk", or null. */
  private static byte[] chunk(HttpExchange ex) throws IOException {
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int b = type.indexOf("boundary=");
    if (b < 0) return null;
    // ISO-8859-1 maps each byte to one char and back, so the audio bytes survive the split.
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part : body.split("--" + Pattern.quote(type.substring(b + 9)))) {
      int head = part.indexOf("\r\n\r\n");
      if (head < 0 || !part.substring(0, head).contains("name=\"chunk\"")) continue;
      return part.substring(head + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
    }
    return null;
  }
}
