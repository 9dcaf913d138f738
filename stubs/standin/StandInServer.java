/*
 * Stand-in for the app's own server (baslat.php, kanallar.php, mesajbirak.php, rapor.php) and for
 * the pages and streams that the channels of its list point at. It is a plain test double written
 * from the app's side of the protocol, using only the JDK, for tests and manual runs.
 *
 * Channel list: data/lists.json ({"X": categories, "Y": channels}); "{base}" in it is replaced by
 * the server's base address. State (devices.txt, messages.txt, reports.txt) lives in stateDir.
 *
 * Run by hand: java -cp target/classes standin.StandInServer [port]   (default 18089)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {

    /** Request path (e.g. "/1.0/baslat.php") -> query and form parameters of its last request. */
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();
    /** Request path -> request headers (lower-case names, first value) of its last request. */
    public final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<String, Map<String, String>>();

    // Reply of baslat.php; tests may change these at any time.
    public volatile boolean updateAvailable = false;
    public volatile String updateUrl = "";
    public volatile String updateMessage = "";
    public volatile boolean adsOn = false;
    public volatile boolean failRegistration = false;

    private static final int LIVE_SEGMENT_MS = 2000;
    private static final String UTF8 = "UTF-8";

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final File devicesFile;
    public final File messagesFile;
    public final File reportsFile;
    private final String base;
    private final long startNanos = System.nanoTime();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, String> devices = new LinkedHashMap<Long, String>(); // AygitNo -> Hash
    private byte[] mp4;
    private byte[] png;

    private StandInServer(int port, File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        if (!stateDir.isDirectory() && !stateDir.mkdirs()) {
            throw new IOException("cannot create " + stateDir);
        }
        devicesFile = touch(new File(stateDir, "devices.txt"));
        messagesFile = touch(new File(stateDir, "messages.txt"));
        reportsFile = touch(new File(stateDir, "reports.txt"));
        // devices.txt: one "aygitno hash" line per device.
        for (String line : Files.readAllLines(devicesFile.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 2) {
                try {
                    devices.put(Long.parseLong(parts[0]), parts[1]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        send(ex, 500, "text/plain; charset=utf-8", utf8("server error"));
                    } catch (Exception ignored) {
                    }
                } finally {
                    ex.close();
                }
            }
        });
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Starts a server on port (0 picks a free one). Throws UncheckedIOException if it cannot. */
    public static StandInServer start(int port, File dataDir, File stateDir) {
        try {
            StandInServer s = new StandInServer(port, dataDir, stateDir);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** For example "http://localhost:18089/". */
    public String base() {
        return base;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        StandInServer s = start(port, new File("stubs/standin/data"), new File("target/standin-state"));
        System.out.println(s.base());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (contentType == null || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        lastParams.put(path, Collections.unmodifiableMap(params));
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        lastHeaders.put(path, Collections.unmodifiableMap(headers));

        if (path.equals("/1.0/baslat.php")) {
            text(ex, register(params));
        } else if (path.equals("/kanallar.php")) {
            if (known(params)) {
                String lists = new String(Files.readAllBytes(new File(dataDir, "lists.json").toPath()), StandardCharsets.UTF_8);
                send(ex, 200, "application/json; charset=utf-8", utf8(lists.replace("{base}", base)));
            } else {
                text(ex, "error");
            }
        } else if (path.equals("/1.0/mesajbirak.php")) {
            String mesaj = params.get("mesaj");
            if (known(params) && mesaj != null && !mesaj.isEmpty()) {
                // messages.txt: one line per message, "aygitno<TAB>eposta<TAB>mesaj", with \ tab
                // and line breaks escaped as \\ \t \n \r.
                append(messagesFile, params.get("aygitno") + "\t" + escapeLine(value(params, "eposta")) + "\t" + escapeLine(mesaj));
                text(ex, "ok");
            } else {
                text(ex, "error");
            }
        } else if (path.equals("/rapor.php")) {
            // reports.txt: one "kanalno durum problem aygitno" line per report.
            append(reportsFile, value(params, "kanalno") + " " + value(params, "durum") + " " + value(params, "problem") + " " + value(params, "aygitno"));
            text(ex, "ok");
        } else if (path.startsWith("/hls/")) {
            hls(ex, path.substring("/hls/".length()));
        } else if (path.equals("/media/video.mp4")) {
            send(ex, 200, "video/mp4", mp4());
        } else if (path.startsWith("/logo/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png());
        } else if (path.equals("/graph/one.html")) {
            html(ex, page("Tek yayın", "<video controls><source src=\"" + base + "hls/live.m3u8\" type=\"application/x-mpegURL\"></video>"));
        } else if (path.equals("/graph/several.html")) {
            html(ex, page("Üç yayın", "<script>\nvar streams = [\"" + base + "hls/live.m3u8\", \"" + base
                    + "hls/vod.m3u8\", \"" + base + "hls/master.m3u8\"];\n</script>"));
        } else if (path.equals("/graph/many.html")) {
            StringBuilder sb = new StringBuilder("<ul>\n");
            for (int i = 1; i <= 12; i++) {
                sb.append("<li><a href=\"").append(base).append("hls/vod.m3u8?i=").append(i).append("\">Yayın ").append(i).append("</a></li>\n");
            }
            html(ex, page("On iki yayın", sb.append("</ul>").toString()));
        } else if (path.equals("/graph/none.html")) {
            html(ex, page("Yayın yok", "<p>Bu sayfada yayın adresi yok.</p>"));
        } else if (path.equals("/pattern.html")) {
            // Regex file: "(.*?)" -> match 0 is the live playlist, match 1 the VOD playlist.
            html(ex, page("Desen", "<script>\nvar player = setup({\n  file: \"" + base + "hls/live.m3u8\",\n  autostart: true\n});\n"
                    + "var backup = { file: \"" + base + "hls/vod.m3u8\" };\n</script>"));
        } else if (path.equals("/staticpattern.html")) {
            // Regex data-stream="(.*?)" -> "vod.m3u8", to be prefixed with base + "hls/".
            html(ex, page("Sabit desen", "<div id=\"player\" data-stream=\"vod.m3u8\"></div>"));
        } else if (path.equals("/item.json")) {
            send(ex, 200, "application/json; charset=utf-8", utf8(channelJson("5", "JSON Kanalı", base + "hls/vod.m3u8")));
        } else if (path.equals("/callback/page.html")) {
            html(ex, page("Geri çağırma", "<script>\nvar config = {\"sources\":[{\"src\":\"" + base
                    + "hls/live.m3u8\",\"type\":\"hls\"}]};\n</script>"));
        } else if (path.equals("/callback/resolve")) {
            Matcher m = Pattern.compile("https?://[^\\s\"'<>]*?\\.m3u8").matcher(value(params, "source"));
            if (m.find()) {
                send(ex, 200, "application/json; charset=utf-8", utf8(channelJson("6", "Geri Çağırma Kanalı", m.group())));
            } else {
                text(ex, "error");
            }
        } else if (path.equals("/youtube/watch.html")) {
            html(ex, youtubePage());
        } else if (path.startsWith("/movshare/")) {
            String id = path.substring("/movshare/".length());
            if (id.equals("abc123")) {
                html(ex, page("Video", "<video controls>\n<source src=\"" + base + "media/video.mp4\" type=\"video/mp4\">\n</video>"));
            } else {
                html(ex, page("Video", "<p>Video bulunamadı.</p>"));
            }
        } else if (path.startsWith("/rusya/")) {
            String id = path.substring("/rusya/".length());
            if (id.equals("42")) {
                send(ex, 200, "application/json; charset=utf-8", utf8("{\"videos\":[{\"name\":\"hd\",\"url\":" + q(base + "media/video.mp4")
                        + "},{\"name\":\"sd\",\"url\":" + q(base + "hls/vod.m3u8") + "}]}"));
            } else {
                // "videos" is not a list, so VideoParser.parseVideos answers "error".
                send(ex, 200, "application/json; charset=utf-8", utf8("{\"videos\":\"notfound\"}"));
            }
        } else {
            notFound(ex);
        }
    }

    // ---------------------------------------------------------------- server side of the app

    private synchronized String register(Map<String, String> p) throws IOException {
        if (failRegistration) {
            return "error";
        }
        long no = parseLong(p.get("aygitno"));
        String hash = p.get("hash");
        if (no <= 0 || hash == null || hash.isEmpty() || !hash.equals(devices.get(no))) {
            no = 1;
            for (Long n : devices.keySet()) {
                no = Math.max(no, n + 1);
            }
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder h = new StringBuilder();
            for (byte x : b) {
                h.append(String.format("%02x", x & 0xff));
            }
            hash = h.toString();
            devices.put(no, hash);
            append(devicesFile, no + " " + hash);
        }
        boolean ads = adsOn;
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"GuncellemeDurumu\":").append(updateAvailable);
        sb.append(",\"GuncellemeUrl\":").append(q(updateUrl));
        sb.append(",\"GuncellemeMesaj\":").append(q(updateMessage));
        sb.append(",\"AygitNo\":").append(no);
        sb.append(",\"Hash\":").append(q(hash));
        sb.append(",\"ADS_COUNT\":").append(ads ? 2 : 0);
        sb.append(",\"ADS_HASH\":").append(q(ads ? "standin-ads" : ""));
        sb.append(",\"ADS_INTERSTITIAL\":").append(ads);
        sb.append(",\"PLAYER_ADS_INTERSTITIAL\":false");
        sb.append(",\"WEBPLAYER_ADS_INTERSTITIAL\":false");
        sb.append(",\"AdMobBannerAds\":").append(ads);
        sb.append(",\"AdMobBannerAdUnitId\":").append(q(ads ? "standin-banner" : ""));
        sb.append(",\"AdMobInterstitialAds\":").append(ads);
        sb.append(",\"AdMobInterstitialAdUnitId\":").append(q(ads ? "standin-interstitial" : ""));
        sb.append(",\"MediaServerUrl\":").append(q(base + "kanallar.php"));
        sb.append(",\"ReportServerUrl\":").append(q(base + "rapor.php"));
        return sb.append("}").toString();
    }

    private synchronized boolean known(Map<String, String> p) {
        String hash = devices.get(parseLong(p.get("aygitno")));
        return hash != null && hash.equals(p.get("hash"));
    }

    private String channelJson(String no, String name, String serverUrl) {
        return "{\"KanalNo\":" + q(no) + ",\"KanalAdi\":" + q(name) + ",\"ServerUrl\":" + q(serverUrl)
                + ",\"PlayerType\":\"vitamioplayer\",\"PlayerControl\":\"false\",\"OpenType\":\"direct\""
                + ",\"PatternText\":\"\",\"StaticText\":\"\",\"LinkIndex\":\"\",\"Headers\":\"\",\"UserAgent\":\"\"}";
    }

    private String youtubePage() throws UnsupportedEncodingException {
        String map = "quality=hd720&url=" + URLEncoder.encode(base + "media/video.mp4", UTF8)
                + ",quality=medium&url=" + URLEncoder.encode(base + "hls/vod.m3u8", UTF8);
        // VideoParser reads "args" with getString and parses it again, so args is a JSON string
        // holding the object.
        String args = "{\"url_encoded_fmt_stream_map\":" + q(map) + "}";
        return page("YouTube", "<div id=\"player\"></div>\n<script>var ytplayer = ytplayer || {};ytplayer.config = {\"args\":" + q(args)
                + "};ytplayer.load = function(){};</script>");
    }

    // ---------------------------------------------------------------- streams

    private void hls(HttpExchange ex, String name) throws IOException {
        String head = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n";
        StringBuilder sb = new StringBuilder(head);
        if (name.equals("live.m3u8")) {
            // Segment N is available from N * 2 s after start; the latest three are listed.
            long latest = (System.nanoTime() - startNanos) / 1000000L / LIVE_SEGMENT_MS;
            long first = Math.max(0, latest - 2);
            sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long n = first; n <= latest; n++) {
                sb.append("#EXTINF:2.0,\nlive").append(n).append(".ts\n");
            }
        } else if (name.equals("vod.m3u8")) {
            sb.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int n = 0; n < 3; n++) {
                sb.append("#EXTINF:2.0,\nvod").append(n).append(".ts\n");
            }
            sb.append("#EXT-X-ENDLIST\n");
        } else if (name.equals("master.m3u8")) {
            sb = new StringBuilder("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nvod.m3u8\n");
        } else if (name.equals("empty.m3u8")) {
            sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        } else if (name.endsWith(".ts") && name.indexOf('/') < 0) {
            send(ex, 200, "video/mp2t", ts(name));
            return;
        } else {
            notFound(ex);
            return;
        }
        send(ex, 200, "application/vnd.apple.mpegurl", utf8(sb.toString()));
    }

    /** 20 packets of 188 bytes (sync byte 0x47, PID 0x100), payload derived from the name. */
    private static byte[] ts(String name) {
        byte[] b = new byte[20 * 188];
        int seed = name.hashCode();
        for (int p = 0; p < 20; p++) {
            int o = p * 188;
            b[o] = 0x47;
            b[o + 1] = (byte) (p == 0 ? 0x41 : 0x01);
            b[o + 2] = 0x00;
            b[o + 3] = (byte) (0x10 | (p & 0x0f));
            for (int i = 4; i < 188; i++) {
                b[o + i] = (byte) (seed + p * 31 + i);
            }
        }
        return b;
    }

    /** 300 000 deterministic bytes behind an MP4 "ftyp" box. */
    private synchronized byte[] mp4() {
        if (mp4 == null) {
            byte[] b = new byte[300000];
            byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            System.arraycopy(ftyp, 0, b, 0, ftyp.length);
            long x = 12345;
            for (int i = ftyp.length; i < b.length; i++) {
                x = (x * 1103515245L + 12345L) & 0x7fffffffL;
                b[i] = (byte) (x >> 16);
            }
            mp4 = b;
        }
        return mp4;
    }

    /** A 16x16 RGB PNG of one colour. */
    private synchronized byte[] png() throws IOException {
        if (png == null) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 16; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < 16; x++) {
                    raw.write(0x20);
                    raw.write(0x80);
                    raw.write(0xc0);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            d.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            png = out.toByteArray();
        }
        return png;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---------------------------------------------------------------- helpers

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body>\n</html>\n";
    }

    private void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", utf8(s));
    }

    private void html(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", utf8(s));
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", utf8("not found"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses a=b&c=d (URL-encoded, UTF-8) into map; later names overwrite earlier ones. */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF8);
        } catch (Exception e) { // malformed % escape: keep the text as sent
            return s;
        }
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** JSON string literal. */
    static String q(String s) {
        if (s == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static String escapeLine(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static File touch(File f) throws IOException {
        if (!f.exists()) {
            Files.write(f.toPath(), new byte[0]);
        }
        return f;
    }

    private static synchronized void append(File f, String line) throws IOException {
        Files.write(f.toPath(), utf8(line.replace("\n", " ").replace("\r", " ") + "\n"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
