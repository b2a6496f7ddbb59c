/*
 * Stand-in for the controller runtime's java.text.QuickDateFormat, which only the controller's
 * Java has. It takes SimpleDateFormat's pattern letters, plus "fff" for the milliseconds.
 */
package java.text;

import java.util.Date;

public class QuickDateFormat {
    private final SimpleDateFormat _format;

    public QuickDateFormat() {
        this("MM/dd/yy HH:mm:ss.fff");
    }

    public QuickDateFormat(String pattern) {
        _format = new SimpleDateFormat(pattern.replace('f', 'S'));
    }

    public synchronized String format(long millis) {
        return _format.format(new Date(millis));
    }
}
