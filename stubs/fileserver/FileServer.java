// Stand-in for the product's file server (audio uploads, room avatars, help page) on port 80 of this machine.
package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FileServer {
    static final String AUDIO = "/upload/upload/uploadaudio/", AVATAR = "/upload/upload/avaterRoom/";
    static final File DIR = new File("target/fileserver");
    static final Map<String, byte[]> avatars = new HashMap<>();
    static HttpServer server;

    /** Starts the server once; null when port 80 is already held (by an earlier start in another class loader). */
    public static synchronized HttpServer start() {
        if (server != null) return server;
        try {
            DIR.mkdirs();
            loadAvatars(new File("stubs/chat-server.properties"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", FileServer::handle);
            server.start();
            return server;
        } catch (BindException e) {
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // One plain avatar per room of the chat server stand-in (lines room.<id>.name=...), its colour from the jid.
    static void loadAvatars(File rooms) throws IOException {
        if (!rooms.exists()) return;
        Matcher m = Pattern.compile("(?m)^room\\.([^.]+)\\.name=").matcher(Files.readString(rooms.toPath()));
        while (m.find()) {
            String jid = m.group(1) + "@conference.chat.example";
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, jid.hashCode() & 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            avatars.put(jid, out.toByteArray());
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        try {
            if (method.equals("POST") && path.equals("/upload/upload/uploadaudio.php")) {
                String name = saveUpload(ex);
                answer(ex, name == null ? 400 : 200, name == null ? "error" : name, "text/plain");
            } else if (method.equals("GET") && path.startsWith(AUDIO) && path.indexOf('/', AUDIO.length()) < 0
                    && new File(DIR, path.substring(AUDIO.length())).isFile()) {
                answer(ex, 200, Files.readAllBytes(new File(DIR, path.substring(AUDIO.length())).toPath()), "audio/3gpp");
            } else if (method.equals("GET") && path.startsWith(AVATAR) && path.endsWith(".jpg")
                    && avatars.containsKey(path.substring(AVATAR.length(), path.length() - 4))) {
                answer(ex, 200, avatars.get(path.substring(AVATAR.length(), path.length() - 4)), "image/jpeg");
            } else if (method.equals("GET") && path.equals("/help.html")) {
                answer(ex, 200, "<html><body dir=\"rtl\"><h3>مساعدة</h3><p>ادخل الغرف العامة من تبويب الغرف،"
                        + " وأضف أصدقاءك من القائمة، وللاستفسار راسل الدعم.</p></body></html>", "text/html; charset=utf-8");
            } else {
                answer(ex, 404, "", "text/plain");
            }
        } finally {
            ex.close();
        }
    }

    // Saves the multipart field fileToUpload under its file name; returns the stored name or null.
    static String saveUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"fileToUpload\"; filename=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !m.find() || m.start() > head) continue;
            String name = m.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty() || name.startsWith(".")) return null;
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Files.write(new File(DIR, name).toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
            return name;
        }
        return null;
    }

    static void answer(HttpExchange ex, int code, String text, String type) throws IOException {
        answer(ex, code, text.getBytes(StandardCharsets.UTF_8), type);
    }

    static void answer(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
