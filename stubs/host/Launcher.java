// Stand-in for the phone's part of an i-appli (DoJa) handset: reads the jam, opens the scratchpad file, creates
// the application and starts it on a thread of its own, and shows its screen and soft labels in a window that
// forwards the keys. Not the phone itself: just enough of it for the game to run on a desktop JVM.
package host;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.IApplication;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Launcher {
    public static final int SCREEN_SIZE = 240;
    public static final int KEY_PRESSED = 0;
    public static final int KEY_RELEASED = 1;
    private static final int SCALE = 2;
    private static final int LABEL_HEIGHT = 24;

    public static volatile IApplication application;
    public static volatile Canvas current;
    public static String sourceURL;
    public static File scratchpadFile;
    public static int scratchpadSize;
    public static volatile boolean closing;
    // the frame that the screen shows, and the two soft keys' labels under it
    public static final BufferedImage screen = new BufferedImage(SCREEN_SIZE, SCREEN_SIZE, BufferedImage.TYPE_INT_RGB);
    public static final String[] softLabels = {"", ""};
    private static volatile JPanel window;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Launcher JAM [SCRATCHPAD_FILE]");
            System.exit(2);
        }
        Properties jam = readJam(new File(args[0]));
        Thread app = start(jam, new File(args.length > 1 ? args[1] : "nsuberi.sp"));
        SwingUtilities.invokeAndWait(() -> openWindow(jam.getProperty("AppName", "")));
        app.join();
        System.exit(0);
    }

    public static Properties readJam(File jam) throws IOException {
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(jam), "SJIS")) {
            properties.load(in);
        }
        return properties;
    }

    // what the phone does when the user starts the i-appli; returns the application's thread
    public static Thread start(Properties jam, File scratchpad) throws Exception {
        String packageUrl = jam.getProperty("PackageURL").trim();
        sourceURL = packageUrl.substring(0, packageUrl.lastIndexOf('/') + 1);
        scratchpadSize = Integer.parseInt(jam.getProperty("SPsize").trim());
        scratchpadFile = scratchpad;
        try (RandomAccessFile file = new RandomAccessFile(scratchpad, "rw")) {
            if (file.length() < scratchpadSize) {
                file.setLength(scratchpadSize);
            }
        }
        if (System.getProperty("microedition.platform") == null) {
            System.setProperty("microedition.platform", "D505i");
        }
        closing = false;
        current = null;
        IApplication app = (IApplication) Class.forName(jam.getProperty("AppClass").trim()).getDeclaredConstructor().newInstance();
        application = app;
        Thread thread = new Thread(() -> {
            try {
                app.start();
            } catch (ThreadDeath terminated) {
                // IApplication.terminate(), or the phone closed the application
            }
        }, "i-appli");
        thread.start();
        return thread;
    }

    // the phone's power key: the application ends at its next frame
    public static void stop(Thread app) throws InterruptedException {
        closing = true;
        app.join(10000);
    }

    // keys reach the canvas under its lock, which the application takes at every frame
    public static void sendKey(int type, int key) {
        Canvas canvas = current;
        if (canvas != null) {
            synchronized (canvas) {
                canvas.processEvent(type, key);
            }
        }
    }

    public static void refresh() {
        JPanel panel = window;
        if (panel != null) {
            panel.repaint();
        }
    }

    private static void openWindow(String title) {
        JPanel panel = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                synchronized (screen) {
                    g.drawImage(screen, 0, 0, SCREEN_SIZE * SCALE, SCREEN_SIZE * SCALE, null);
                }
                g.setColor(Color.WHITE);
                int baseline = SCREEN_SIZE * SCALE + LABEL_HEIGHT - 7;
                g.drawString(softLabels[0], 8, baseline);
                g.drawString(softLabels[1], getWidth() - 8 - g.getFontMetrics().stringWidth(softLabels[1]), baseline);
            }
        };
        panel.setBackground(Color.DARK_GRAY);
        panel.setPreferredSize(new Dimension(SCREEN_SIZE * SCALE, SCREEN_SIZE * SCALE + LABEL_HEIGHT));
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);
        frame.setFocusTraversalKeysEnabled(false);
        Set<Integer> held = new HashSet<>();
        frame.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int key = phoneKey(e.getKeyCode());
                if (key >= 0 && held.add(key)) {
                    sendKey(KEY_PRESSED, key);
                }
            }

            public void keyReleased(KeyEvent e) {
                int key = phoneKey(e.getKeyCode());
                if (key >= 0 && held.remove(key)) {
                    sendKey(KEY_RELEASED, key);
                }
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public void windowDeiconified(WindowEvent e) {
                application.resume();
            }
        });
        window = panel;
        frame.setVisible(true);
    }

    // digits, arrows, Enter for select, F1 and F2 for the soft keys
    private static int phoneKey(int keyCode) {
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
            return keyCode - KeyEvent.VK_0;
        }
        if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9) {
            return keyCode - KeyEvent.VK_NUMPAD0;
        }
        switch (keyCode) {
            case KeyEvent.VK_LEFT:
                return 16;
            case KeyEvent.VK_UP:
                return 17;
            case KeyEvent.VK_RIGHT:
                return 18;
            case KeyEvent.VK_DOWN:
                return 19;
            case KeyEvent.VK_ENTER:
                return 20;
            case KeyEvent.VK_F1:
                return 21;
            case KeyEvent.VK_F2:
                return 22;
            default:
                return -1;
        }
    }
}
