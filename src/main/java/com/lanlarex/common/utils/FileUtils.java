/*
 * Whole-file helpers; each stream is closed by try-with-resources even when the write fails.
 */
package com.lanlarex.common.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    public static String readAllText(String path) throws IOException {
        // Bytes are decoded with the platform's default charset.
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    public static void appendAllBytes(String path, byte[] bytes) throws IOException {
        // Appends, creating the file if it is missing; writeAllBytes instead truncates it.
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(bytes);
        }
    }

    public static void writeAllBytes(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }
}
