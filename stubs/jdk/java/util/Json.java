/*
 * Stand-in for the controller runtime's java.util.Json, which only the controller's Java has.
 * Written from this project's callers: a JSON object with insertion order, parsed from and
 * written as JSON text. Arrays of objects come back as Json[], other arrays as Object[].
 */
package java.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;

/**
 * Keeps keys in insertion order in a LinkedHashMap, so toString writes them in the order they were
 * put or parsed; a repeated key keeps its first place and takes its last value. The text
 * constructor parses with the nested Parser, which must consume all of the text. Numbers without
 * '.', 'e' or 'E' become Long and all others Double. getString, getInt and getDouble turn a
 * missing or mistyped value into "", 0 or 0 instead of throwing.
 */
public class Json {
    private final LinkedHashMap<String, Object> _values = new LinkedHashMap<>();

    public Json() {
    }

    public Json(String text) {
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.end();
        if (!(value instanceof Json))
            throw new IllegalArgumentException("JSON text is not an object");
        _values.putAll(((Json) value)._values);
    }

    public void put(String key, Object value) {
        _values.put(key, value);
    }

    public Object get(String key) {
        return _values.get(key);
    }

    public String getString(String key) {
        Object value = _values.get(key);
        return null == value ? "" : value.toString();
    }

    public int getInt(String key) {
        Object value = _values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String key) {
        Object value = _values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public void save(String path) {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(toString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Json) {
            sb.append('{');
            String separator = "";
            for (Map.Entry<String, Object> entry : ((Json) value)._values.entrySet()) {
                sb.append(separator);
                writeString(sb, entry.getKey());
                sb.append(':');
                write(sb, entry.getValue());
                separator = ",";
            }
            sb.append('}');
        } else if (null != value && value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (0 < i)
                    sb.append(',');
                write(sb, Array.get(value, i));
            }
            sb.append(']');
        } else if (value instanceof String || value instanceof Character) {
            writeString(sb, value.toString());
        } else {
            sb.append(value);
        }
    }

    private static void writeString(StringBuilder sb, String text) {
        sb.append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }

    private static class Parser {
        private final String _text;
        private int _pos;

        Parser(String text) {
            _text = text;
        }

        void end() {
            skipSpace();
            if (_pos < _text.length())
                throw error("unexpected text");
        }

        Object value() {
            skipSpace();
            if (_pos >= _text.length())
                throw error("unexpected end");
            char c = _text.charAt(_pos);
            if ('{' == c)
                return object();
            if ('[' == c)
                return array();
            if ('"' == c)
                return string();
            if (_text.startsWith("true", _pos)) {
                _pos += 4;
                return Boolean.TRUE;
            }
            if (_text.startsWith("false", _pos)) {
                _pos += 5;
                return Boolean.FALSE;
            }
            if (_text.startsWith("null", _pos)) {
                _pos += 4;
                return null;
            }
            return number();
        }

        private Json object() {
            Json json = new Json();
            _pos++;
            skipSpace();
            if (next('}'))
                return json;
            do {
                skipSpace();
                String key = string();
                skipSpace();
                expect(':');
                json.put(key, value());
                skipSpace();
            } while (next(','));
            expect('}');
            return json;
        }

        private Object array() {
            ArrayList<Object> list = new ArrayList<>();
            _pos++;
            skipSpace();
            if (!next(']')) {
                do {
                    list.add(value());
                    skipSpace();
                } while (next(','));
                expect(']');
            }
            for (Object item : list)
                if (!(item instanceof Json))
                    return list.toArray();
            // No item fails the check in an empty list, so "[]" comes back as an empty Json[], not
            // Object[].
            return list.toArray(new Json[0]);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (_pos >= _text.length())
                    throw error("unterminated string");
                char c = _text.charAt(_pos++);
                if ('"' == c)
                    return sb.toString();
                if ('\\' != c) {
                    sb.append(c);
                    continue;
                }
                char e = _text.charAt(_pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
                        _pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        private Number number() {
            int start = _pos;
            while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0)
                _pos++;
            String number = _text.substring(start, _pos);
            if (number.isEmpty())
                throw error("unexpected character");
            if (number.contains(".") || number.contains("e") || number.contains("E"))
                return Double.valueOf(number);
            return Long.valueOf(number);
        }

        private void skipSpace() {
            while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
                _pos++;
        }

        private boolean next(char c) {
            if (_pos < _text.length() && c == _text.charAt(_pos)) {
                _pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c))
                throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + _pos + " of JSON text");
        }
    }
}
