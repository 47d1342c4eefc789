// Stand-in for the game's web server, the one that hosted the jam on i-mode: serves the jam's folder on
// loopback at the jam's port, [NAME.zip]I.jb as part I of the zip of folder NAME, PATH.zip as the zip of
// folder PATH, and the ranking page from the scores sent to it. Not the real server: a plain stand-in.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PackServer {
    public static final String RANKING_PAGE = "rank.cgi";
    public static final int PART_SIZE = 20000;
    static final int BOARDS = 11;
    static final int TOP = 10;
    static final int MAX_SCORE = 9999999;
    static final int NAME_BYTES = 20;
    // refusals of the ranking page
    static final String BAD_REQUEST = "1";
    static final String BAD_SCORE = "2";
    static final String NO_SENDER = "3";
    private static final Pattern PART = Pattern.compile("\\[(.+)\\.zip\\](\\d+)\\.jb");
    private static final long ZIP_TIME = 1072915200000L;

    private final File root;
    private final HttpServer http;
    // each sender's best score on each board
    private final Map<String, int[]> bestScores = new HashMap<>();

    public PackServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PackServer JAM");
            System.exit(2);
        }
        File jam = new File(args[0]);
        Properties descriptor = Launcher.readJam(jam);
        int port = URI.create(descriptor.getProperty("PackageURL").trim()).getPort();
        new PackServer(jam.getAbsoluteFile().getParentFile(), port);
        System.out.println("serving " + jam.getAbsoluteFile().getParent() + " on port " + port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        try {
            Matcher part = PART.matcher(path);
            if (path.equals(RANKING_PAGE)) {
                body = rank(exchange.getRequestURI().getRawQuery()).getBytes("SJIS");
            } else if (part.matches()) {
                byte[] zip = zipFolder(part.group(1));
                if (zip != null) {
                    int from = Math.min(Integer.parseInt(part.group(2)) * PART_SIZE, zip.length);
                    body = Arrays.copyOfRange(zip, from, Math.min(from + PART_SIZE, zip.length));
                }
            } else if (path.endsWith(".zip")) {
                body = zipFolder(path.substring(0, path.length() - 4));
            }
        } catch (RuntimeException e) {
            body = null;
        }
        System.out.println("GET /" + path + " " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the files at the folder's top, in name order and with one time, so that every part is cut from one zip
    private byte[] zipFolder(String name) throws IOException {
        File folder = new File(root, name).getCanonicalFile();
        File[] files = folder.listFiles(File::isFile);
        if (!folder.toPath().startsWith(root.toPath()) || files == null) {
            return null;
        }
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // "uid=SENDER&s0=..&s10=": 0, the sender's rank on each board (0 where it has none), then each board's top ten
    synchronized String rank(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "SJIS"));
            }
        }
        String sender = params.getOrDefault("uid", "");
        if (sender.isEmpty()) {
            return NO_SENDER;
        }
        int[] scores = new int[BOARDS];
        for (int board = 0; board < BOARDS; board++) {
            try {
                scores[board] = Integer.parseInt(params.get("s" + board));
            } catch (NumberFormatException e) {
                return BAD_REQUEST;
            }
            if (scores[board] < 0 || scores[board] > MAX_SCORE) {
                return BAD_SCORE;
            }
        }
        String name = sender.replace(",", "");
        while (name.getBytes("SJIS").length > NAME_BYTES) {
            name = name.substring(0, name.length() - 1);
        }
        int[] best = bestScores.computeIfAbsent(name, n -> new int[BOARDS]);
        for (int board = 0; board < BOARDS; board++) {
            best[board] = Math.max(best[board], scores[board]);
        }
        StringBuilder answer = new StringBuilder("0");
        List<List<String>> tops = new ArrayList<>();
        for (int board = 0; board < BOARDS; board++) {
            final int b = board;
            List<String> ranked = new ArrayList<>();
            for (Map.Entry<String, int[]> entry : bestScores.entrySet()) {
                if (entry.getValue()[b] > 0) {
                    ranked.add(entry.getKey());
                }
            }
            ranked.sort((x, y) -> bestScores.get(y)[b] - bestScores.get(x)[b]);
            int position = 0;
            if (best[board] > 0) {
                position = 1;
                for (String other : ranked) {
                    if (bestScores.get(other)[board] > best[board]) {
                        position++;
                    }
                }
            }
            answer.append(',').append(position);
            tops.add(ranked);
        }
        for (int board = 0; board < BOARDS; board++) {
            List<String> ranked = tops.get(board);
            for (int i = 0; i < TOP; i++) {
                String who = i < ranked.size() ? ranked.get(i) : "";
                answer.append(',').append(who).append(',').append(who.isEmpty() ? 0 : bestScores.get(who)[board]);
            }
        }
        return answer.toString();
    }
}
