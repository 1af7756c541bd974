// Stand-in for the platform's .conf upgrader (not the platform's): sets conf.version in <dataDir>/<file>.
package com.garvozo.ignition.common.upgrader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Arguments: baseDir dataDir logsDir file=NAME.conf. Runs from the new common jar and writes its
 * version (common.properties) into the .conf file, which must exist.
 */
public class Upgrader {
    public static void main(String[] args) throws IOException {
        Properties common = new Properties();
        try (InputStream in = Upgrader.class.getResourceAsStream("/common.properties")) {
            common.load(in);
        }
        Path conf = Path.of(args[1], args[3].substring("file=".length()));
        List<String> lines = new ArrayList<>(Files.readAllLines(conf));
        lines.removeIf(line -> line.startsWith("conf.version="));
        lines.add("conf.version=" + common.getProperty("ignition.version"));
        Files.write(conf, lines);
        System.out.println("Upgraded " + conf + " to " + common.getProperty("ignition.version"));
    }
}
