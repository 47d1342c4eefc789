// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// Reads the whole zip through the JDK's zip reader when it is made.
package com.nttdocomo.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInflater {
    private final Map<String, byte[]> entries = new HashMap<>();

    public JarInflater(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            entries.put(entry.getName(), zip.readAllBytes());
        }
    }

    public InputStream getInputStream(String name) {
        byte[] data = entries.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void close() {
        entries.clear();
    }
}
