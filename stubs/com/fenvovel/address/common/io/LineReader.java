// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Reads a UTF-8 text file line by line; read errors are logged and end the file.
 */
public class LineReader {
    private static Logger log4j = Logger.getLogger(LineReader.class);

    private BufferedReader reader;
    private String next;

    public LineReader(File file) {
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log4j.error("Can't open " + file + ": " + e.getMessage());
        }
    }

    public boolean hasNext() {
        if (next == null && reader != null) {
            try {
                next = reader.readLine();
            } catch (IOException e) {
                log4j.error(e.getMessage(), e);
            }
            if (next == null) {
                IOUtils.closeQuietly(reader);
                reader = null;
            }
        }
        return next != null;
    }

    // the next line, or null at the end of the file
    public String nextLine() {
        hasNext();
        String line = next;
        next = null;
        return line;
    }
}
