/*
 * Stand-in for the controller runtime's com.integpg.system.ConsoleProcess. It runs nothing: the
 * command is printed and kept in COMMANDS.
 */
package com.integpg.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConsoleProcess {
    public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<>());

    private final String _command;

    public ConsoleProcess(String command) {
        _command = command;
    }

    public void waitPrompt() {
        System.out.println("console: " + _command);
        COMMANDS.add(_command);
    }
}
