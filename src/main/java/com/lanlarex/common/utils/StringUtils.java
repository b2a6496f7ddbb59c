package com.lanlarex.common.utils;

import java.util.ArrayList;

public class StringUtils {

    /**
     * Splits at each delimiter, keeping empty pieces; empty text gives an empty array.
     */
    public static String[] split(String text, String delimiter) {
        ArrayList<String> pieces = new ArrayList<>();
        if (!text.isEmpty()) {
            int start = 0;
            // Example: "a,,b" split at "," gives "a", "", "b", and a trailing delimiter gives a
            // last empty piece.
            for (int end; -1 != (end = text.indexOf(delimiter, start)); start = end + delimiter.length())
                pieces.add(text.substring(start, end));
            pieces.add(text.substring(start));
        }
        return pieces.toArray(new String[0]);
    }
}
