// Stand-in for the platform's tag path parser. Not the platform's code.
package com.garvozo.ignition.common.tags.paths.parser;

import java.io.IOException;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

public class TagPathParser {
    public static TagPath parse(String path) throws IOException {
        if (path == null) {
            throw new IOException("Null tag path");
        }
        String p = path.trim();
        String source = null;
        if (p.startsWith("[")) {
            int end = p.indexOf(']');
            if (end < 0) {
                throw new IOException("Unclosed source in tag path: " + path);
            }
            source = p.substring(1, end);
            p = p.substring(end + 1);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return BasicTagPath.of(source, p);
    }

    public static TagPath parseSafe(String path) {
        try {
            return parse(path);
        } catch (IOException e) {
            return null;
        }
    }
}
