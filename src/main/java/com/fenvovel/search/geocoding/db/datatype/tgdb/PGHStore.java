/*
 * Maps the PostgreSQL hstore type onto both PGobject and java.util.Map. Text from the server goes
 * through setValue into the private Parser, which builds a fresh HashMap. getValue writes that map
 * back as comma-separated "key"=>"value" pairs. Every Map method delegates to the inner map.
 * Output order follows HashMap iteration, so it is not fixed.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.postgresql.util.PGobject;

// The PostgreSQL hstore type: a PGobject holding its value as a Map
public class PGHStore extends PGobject implements Map<String, String> {
    private static final long serialVersionUID = 1L;
    /**
     * Null values are written as this bare token. On parsing, only an unquoted NULL, in any case,
     * becomes a null value; a quoted "NULL" stays a string.
     */
    private static final String NULL = "NULL";

    /**
     * setValue replaces this map outright, so keySet or entrySet views taken earlier go on showing
     * the old contents.
     */
    private Map<String, String> map = new HashMap<String, String>();

    // Parses the hstore text returned by the server, e.g. "k"=>"v", "k2"=>NULL
    public PGHStore(String value) throws SQLException {
        // The type name lets the driver send this object as an hstore when it is passed to
        // setObject.
        setType("hstore");
        setValue(value);
    }

    public PGHStore(Map<String, String> map) {
        setType("hstore");
        // The entries are copied into the own HashMap, so later changes to the caller's map do not
        // show here. A null argument throws NullPointerException from putAll.
        this.map.putAll(map);
    }

    @Override
    public void setValue(String value) throws SQLException {
        // Null text is treated as empty, so it gives an empty map.
        map = new Parser(value).parse();
    }

    // The hstore text written to the server by setObject
    @Override
    public String getValue() {
        // Example: {a=1, b=null} gives "a"=>"1", "b"=>NULL, in HashMap order. An empty map gives
        // "".
        StringBuilder builder = new StringBuilder();
        for (Iterator<Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String, String> entry = iterator.next();
            writeQuoted(builder, entry.getKey());
            builder.append("=>");
            if (entry.getValue() == null) {
                builder.append(NULL);
            } else {
                writeQuoted(builder, entry.getValue());
            }
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Quotes and backslashes are each preceded by a backslash: a"b\c becomes "a\"b\\c". The Parser
     * reverses this.
     */
    private static void writeQuoted(StringBuilder builder, String s) {
        builder.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                builder.append('\\');
            }
            builder.append(c);
        }
        builder.append('"');
    }

    private static class Parser {
        private final String text;
        private int pos = 0;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        /**
         * Each pass reads a key, "=>", a value and an optional comma. `"a"=>"1", b=>NULL` gives
         * {a=1, b=null}. A trailing comma is accepted, because after it pos reaches the end and
         * the loop stops.
         */
        Map<String, String> parse() throws SQLException {
            Map<String, String> result = new HashMap<String, String>();
            skipSpaces();
            while (pos < text.length()) {
                String key = readToken(true);
                skipSpaces();
                if (!text.startsWith("=>", pos)) {
                    throw error("'=>' expected");
                }
                pos += 2;
                skipSpaces();
                // This is checked before readToken, because readToken consumes the opening quote
                // and the information would be lost.
                boolean quoted = pos < text.length() && text.charAt(pos) == '"';
                String value = readToken(false);
                result.put(key, !quoted && NULL.equalsIgnoreCase(value) ? null : value);
                skipSpaces();
                // Anything left after a pair must start with a comma, so `"a"=>"1" "b"=>"2"` fails
                // with "',' expected".
                if (pos < text.length()) {
                    if (text.charAt(pos) != ',') {
                        throw error("',' expected");
                    }
                    pos++;
                    skipSpaces();
                }
            }
            return result;
        }

        // A double-quoted string with backslash escapes, or a bare word
        private String readToken(boolean isKey) throws SQLException {
            StringBuilder builder = new StringBuilder();
            if (pos < text.length() && text.charAt(pos) == '"') {
                pos++;
                while (pos < text.length() && text.charAt(pos) != '"') {
                    if (text.charAt(pos) == '\\') {
                        pos++;
                    }
                    if (pos < text.length()) {
                        builder.append(text.charAt(pos++));
                    }
                }
                // The end of the text came before a closing quote, e.g. `"abc` or `"ab\"`, where
                // the backslash escapes the last quote.
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                pos++;
                return builder.toString();
            }
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c) || c == ',' || (isKey && text.startsWith("=>", pos))) {
                    break;
                }
                if (c == '\\') {
                    pos++;
                    if (pos >= text.length()) {
                        break;
                    }
                    c = text.charAt(pos);
                }
                builder.append(c);
                pos++;
            }
            // Only bare tokens reach this check. `=>"v"` (no key) and `"k"=>` (no value) both fail
            // here.
            if (builder.length() == 0) {
                throw error("empty token");
            }
            return builder.toString();
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private SQLException error(String message) {
            // The message holds the cursor position and the whole input, so a bad value can be
            // located from the log alone.
            return new SQLException("Invalid hstore value at position " + pos + ": " + message + ": " + text);
        }
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public String get(Object key) {
        return map.get(key);
    }

    public String put(String key, String value) {
        return map.put(key, value);
    }

    public String remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map<? extends String, ? extends String> m) {
        map.putAll(m);
    }

    public void clear() {
        map.clear();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Collection<String> values() {
        return map.values();
    }

    public Set<Entry<String, String>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object obj) {
        // Any Map with the same entries compares equal, e.g. a HashMap. The PGobject type and
        // value fields are ignored. hashCode follows the map, as the Map contract requires.
        return obj instanceof Map && map.equals(obj);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
