package com.velvalix.frame.diandu.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ini file (such as a book's ver.ini): "[SECTION]" lines, then "key=value" lines; ';' and '#'
 * start comments.
 */
public class IniFile {

    private String path;

    public IniFile(String path) {
        this.path = path;
    }

    /**
     * Every value of key in section, in file order; empty when there is none or the file cannot
     * be read.
     */
    public List<String> getValues(String section, String key) {
        List<String> values = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // trim leaves the byte order mark U+FEFF in place, so it is removed here, before
                // the comment and section checks.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Section names are trimmed and then compared ignoring case, so "[ Book ]"
                    // matches the section "book".
                    current = line.substring(1, line.length() - 1).trim();
                } else if (section.equalsIgnoreCase(current)) {
                    int eq = line.indexOf('=');
                    // eq > 0 skips lines with no '=' or an empty key. Only the first '=' splits,
                    // so "a=b=c" gives the value "b=c".
                    if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                        // Repeated keys are all kept in file order, including those from repeated
                        // sections of the same name.
                        values.add(line.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return values;
    }
}
