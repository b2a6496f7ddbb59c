/*
 * Part of the stand-in controller runtime: reads the program's stdin, where
 * "msg <type> <text>" posts a message to the message pump and "din <n> <0|1>" sets local input n.
 * The system property standin.stdin=false keeps it off stdin (tests hand lines to handle).
 */
package com.integpg.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class StandInConsole {
    private static Thread _thread;

    static synchronized void start() {
        if (null != _thread || "false".equals(System.getProperty("standin.stdin")))
            return;
        _thread = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while (null != (line = in.readLine()))
                    handle(line);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }, "stand-in console");
        _thread.setDaemon(true);
        _thread.start();
    }

    public static void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            if ("msg".equals(words[0]) && 3 == words.length)
                MessagePump.deliver(new SystemMsg(Integer.parseInt(words[1]), words[2].getBytes()));
            else if ("din".equals(words[0]) && 3 == words.length)
                JANOS.setInput(Integer.parseInt(words[1]), "1".equals(words[2]));
            else if (!words[0].isEmpty())
                System.out.println("stand-in console takes: msg <type> <text> | din <n> <0|1>");
        } catch (RuntimeException ex) {
            System.out.println("stand-in console: " + ex);
        }
    }
}
