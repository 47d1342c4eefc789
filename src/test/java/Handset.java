/*
 * Drives the game for the tests through host.Launcher. The constructor sends System.out into a
 * buffer, echoing println lines to the real console, and starts a PackServer on web/. start()
 * points the jam's PackageURL at that server, or at the slow relay once one is set up, and
 * launches the app against a scratchpad file that does not yet exist. Tests then send keys with
 * press, hold and release, poll game state with await, and read ints straight from the scratchpad.
 * paused() holds the canvas lock so a test can read or set game fields while the game thread is
 * blocked on it.
 */
import host.Launcher;
import host.PackServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// The phone and the game's web server as the launcher joins them: the server's stand-in serving web/ on a free
// loopback port, a new scratchpad, NSMain started on its own thread; keys go in as the phone sends them.
final class Handset implements AutoCloseable {
    /**
     * Key codes handed unchanged to Launcher.sendKey.
     */
    static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;
    static final File WEB = new File("web");

    /**
     * The temp file is deleted right after it is created, so the first start finds no scratchpad.
     * Every start and restart of this Handset gets the same file, so saved data carries over
     * between them.
     */
    final File scratchpad;
    /**
     * Collects all that is printed to System.out while this Handset is open; tests search it for
     * dialog texts and the server's request lines.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Kept both to echo lines to and to put back in close().
     */
    private final PrintStream console = System.out;
    private PackServer server;
    /**
     * The folder whose nsuberi.jam start() reads; serve() keeps it in step with what the server
     * publishes.
     */
    private File served = WEB;
    /**
     * Zero before the first serve(); after that, the port the server reported. Later serve() calls
     * pass it back, so a replacement server listens where the game and the relay already look.
     */
    private int port;
    private ServerSocket slowNetwork;
    Thread app;

    Handset() throws IOException {
        scratchpad = File.createTempFile("nsuberi", ".sp");
        scratchpad.delete();
        // Only println(String) is overridden, so only those lines also reach the console; other
        // print calls land in the buffer alone.
        System.setOut(new PrintStream(output, true, "UTF-8") {
            public void println(String line) {
                super.println(line);
                console.println(line);
            }
        });
        serve(WEB);
    }

    void serve(File folder) throws IOException {
        // Stops any running server first.
        stopServer();
        served = folder;
        server = new PackServer(folder, port);
        port = server.port();
    }

    // a copy of web/ for a test to change
    static Path copyOfWeb() throws IOException {
        Path web = Files.createTempDirectory("web");
        // Files.walk lists a directory before its contents, so each directory exists before files
        // are copied into it.
        try (Stream<Path> files = Files.walk(WEB.toPath())) {
            for (Path from : files.collect(Collectors.toList())) {
                Path to = web.resolve(WEB.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        return web;
    }

    // from the next start the game reaches the server through a relay that hands each reply on in small
    // pieces with pauses between them, as a slow network does
    void slowNetwork() throws IOException {
        // Port 0 lets the system pick a free one; start() reads getLocalPort() from this socket
        // once it is set.
        slowNetwork = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread relay = new Thread(() -> {
            try {
                while (true) {
                    // Each accepted connection gets its own connection to the server's current
                    // port and one pipe per direction, so this loop returns straight to accept.
                    Socket phoneSide = slowNetwork.accept();
                    Socket serverSide = new Socket(InetAddress.getLoopbackAddress(), port);
                    pipe(phoneSide.getInputStream(), serverSide.getOutputStream());
                    pipe(serverSide.getInputStream(), phoneSide.getOutputStream());
                }
            } catch (IOException closed) {
            }
        });
        relay.setDaemon(true);
        relay.start();
    }

    private static void pipe(InputStream from, OutputStream to) {
        Thread pipe = new Thread(() -> {
            // The 300-byte buffer and the 3 ms sleep after each write split a reply: a 5120-byte
            // body goes out in at least 18 writes, since 5120 / 300 rounds up to 18.
            byte[] buf = new byte[300];
            // Both streams are closed when read returns -1, which passes the end of the stream on
            // to the other side.
            try (InputStream in = from; OutputStream out = to) {
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                    out.flush();
                    Thread.sleep(3);
                }
            } catch (IOException | InterruptedException closed) {
            }
        });
        pipe.setDaemon(true);
        pipe.start();
    }

    void stopServer() {
        // Clearing the field makes repeat calls, including the one in close(), do nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    Handset start() throws Exception {
        Properties jam = Launcher.readJam(new File(served, "nsuberi.jam"));
        // Chosen at each start, so slowNetwork() only affects starts made after it.
        int reached = slowNetwork == null ? port : slowNetwork.getLocalPort();
        jam.setProperty("PackageURL", "http://localhost:" + reached + "/nsuberi.jar");
        app = Launcher.start(jam, scratchpad);
        return this;
    }

    Handset startAtTitle() throws Exception {
        start();
        // game() is null until the application exists, and scene 1 must also have finished its
        // transition.
        await(() -> game() != null && game().scene == 1 && !game().transitioning, "the title");
        return this;
    }

    void restart() throws Exception {
        // Stops the running app thread, then starts again on the same scratchpad.
        Launcher.stop(app);
        startAtTitle();
    }

    GameCanvas game() {
        NSMain main = (NSMain) Launcher.application;
        return main == null ? null : main.game;
    }

    String output() {
        return output.toString();
    }

    /**
     * A stroke takes about 300 ms; the sleeps leave the game thread time to see the key down and
     * then up before the next key.
     */
    void press(int key) throws InterruptedException {
        hold(key);
        Thread.sleep(200);
        release(key);
        Thread.sleep(100);
    }

    void hold(int key) {
        Launcher.sendKey(Launcher.KEY_PRESSED, key);
    }

    void release(int key) {
        Launcher.sendKey(Launcher.KEY_RELEASED, key);
    }

    void await(BooleanSupplier condition, String what) throws InterruptedException {
        await(condition, what, 20000);
    }

    void await(BooleanSupplier condition, String what, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. The condition is tested before the deadline, so a condition that
        // holds at the last poll still passes; the default 20000 ms allows about 1000 polls.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    // runs while the game waits at its next frame's lock on the canvas, so that nothing moves meanwhile
    <T> T paused(Supplier<T> action) {
        // Holding the canvas's monitor, this spins until the thread MXBean shows the app thread
        // BLOCKED on that same object, matched by identity hash code. The action then runs, and
        // the game moves on only when the synchronized block ends.
        GameCanvas game = game();
        synchronized (game) {
            while (!waitsFor(game)) {
                Thread.onSpinWait();
            }
            return action.get();
        }
    }

    private boolean waitsFor(Object lock) {
        // Null once the app thread has ended.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(app.getId());
        return info != null && info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
    }

    // from the main menu: walks the cursor to an entry and selects it
    void chooseFromMainMenu(int entry) throws InterruptedException {
        press(SELECT);
        await(() -> game().scene == 2, "the main menu");
        // The cursor only moves down, so an entry above it is reached by wrapping past the end of
        // the menu.
        while (game().menuIndex != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    // main menu "ranking", yes: the scores are sent and the ranking pages shown
    void sendScoresFromMainMenu() throws InterruptedException {
        chooseFromMainMenu(2);
        // The second SELECT answers yes to sending.
        press(SELECT);
        await(() -> game().scene == 13 && !game().transitioning, "the ranking pages");
    }

    // from a new start to play: stage mode's first stage (entry 0) or endless mode (entry 1)
    GameCanvas startAndPlay(int entry) throws Exception {
        startAtTitle();
        chooseFromMainMenu(entry);
        await(() -> game().scene == 3 || game().scene == 4, "the stage select or the ready screen");
        // Entry 0 passes through the stage select (scene 3); entry 1 may go straight to the ready
        // screen.
        if (game().scene == 3) {
            press(SELECT);
        }
        await(() -> game().scene == 4, "the ready screen");
        press(SELECT);
        await(() -> game().scene == 5 && !game().transitioning, "the stage's start");
        press(SELECT);
        await(() -> game().scene == 7, "play");
        return game();
    }

    int scratchpadInt(int pos) throws IOException {
        // Reopens the file on each call to see what the game has written so far, and reads a
        // big-endian int: pos 28 reads bytes 28 to 31.
        try (DataInputStream in = new DataInputStream(new FileInputStream(scratchpad))) {
            in.skipBytes(pos);
            return in.readInt();
        }
    }

    boolean ended() throws InterruptedException {
        // Waits up to 20 s for the app thread to die.
        app.join(20000);
        return !app.isAlive();
    }

    public void close() throws Exception {
        if (app != null) {
            // The app is stopped first, so it no longer writes to the scratchpad or the output
            // once they are torn down.
            Launcher.stop(app);
        }
        stopServer();
        if (slowNetwork != null) {
            slowNetwork.close();
        }
        System.setOut(console);
        Files.deleteIfExists(scratchpad.toPath());
    }
}
