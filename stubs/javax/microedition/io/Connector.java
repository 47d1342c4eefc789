// Stand-in for the phone's class of the same name (DoJa's CLDC part): just enough of it for the game to run on
// a desktop JVM. http: URLs go through the JDK; scratchpad:///0;pos=N[,length=L] reads and writes the
// scratchpad file that the launcher opened, SPsize bytes long.
package javax.microedition.io;

import com.nttdocomo.io.HttpConnection;
import host.Launcher;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Connector {
    public static final int READ = 1;
    private static final String SCRATCHPAD = "scratchpad:///0;";

    public static HttpConnection open(String url, int mode) throws IOException {
        return open(url, mode, false);
    }

    /**
     * The mode and timeouts arguments are ignored here, and a URL other than http: gives a plain
     * IOException, where CLDC's Connector honours both and throws ConnectionNotFoundException for
     * an unsupported protocol.
     */
    public static HttpConnection open(String url, int mode, boolean timeouts) throws IOException {
        if (!url.startsWith("http:")) {
            throw new IOException("not an http URL: " + url);
        }
        return new HttpConnection(url);
    }

    /**
     * Only scratchpad URLs are served here; every other scheme throws IOException instead of
     * opening a stream as the phone's Connector would.
     */
    public static InputStream openInputStream(String url) throws IOException {
        long[] region = scratchpadRegion(url);
        RandomAccessFile file = openScratchpad(region[0], "r");
        return new InputStream() {
            long at = region[0];

            public int read() throws IOException {
                if (at >= region[1]) {
                    return -1;
                }
                at++;
                return file.read();
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (at >= region[1]) {
                    return -1;
                }
                int n = file.read(buf, off, (int) Math.min(len, region[1] - at));
                at += n;
                return n;
            }

            public void close() throws IOException {
                file.close();
            }
        };
    }

    public static DataInputStream openDataInputStream(String url) throws IOException {
        return new DataInputStream(openInputStream(url));
    }

    public static OutputStream openOutputStream(String url) throws IOException {
        long[] region = scratchpadRegion(url);
        RandomAccessFile file = openScratchpad(region[0], "rw");
        return new OutputStream() {
            long at = region[0];

            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] buf, int off, int len) throws IOException {
                if (at + len > region[1]) {
                    throw new EOFException("past the scratchpad's end: " + (at + len));
                }
                file.write(buf, off, len);
                at += len;
            }

            public void close() throws IOException {
                file.close();
            }
        };
    }

    private static RandomAccessFile openScratchpad(long pos, String mode) throws IOException {
        RandomAccessFile file = new RandomAccessFile(Launcher.scratchpadFile, mode);
        file.seek(pos);
        return file;
    }

    // start and end of the bytes that a scratchpad URL names
    private static long[] scratchpadRegion(String url) throws IOException {
        if (!url.startsWith(SCRATCHPAD)) {
            throw new IOException("not a scratchpad URL: " + url);
        }
        long pos = 0;
        long length = Launcher.scratchpadSize;
        for (String param : url.substring(SCRATCHPAD.length()).split(",")) {
            if (param.startsWith("pos=")) {
                pos = Long.parseLong(param.substring(4));
            } else if (param.startsWith("length=")) {
                length = Long.parseLong(param.substring(7));
            }
        }
        return new long[] {pos, Math.min(pos + length, Launcher.scratchpadSize)};
    }
}
