// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Writes lines to a UTF-8 text file.
 */
public class LineWriter {
    private static Logger log4j = Logger.getLogger(LineWriter.class);

    // replaces the file with the lines, one a line; false (and logged) when it can't be written
    public static boolean write(File file, List<String> lines) {
        try {
            FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), lines, "\n");
            return true;
        } catch (IOException e) {
            log4j.error("Can't write " + file + ": " + e.getMessage());
            return false;
        }
    }
}
