/*
 * Sends all java.util.logging output to the console: the root logger's handlers are swapped for
 * one ConsoleHandler that passes every level, and the root admits INFO and above.
 */
package com.almenia.sopa;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends java.util.logging output to the console, one line per record.
 */
public class LoggerConfig {

    public static void setup() {
        // Fields in order: time as HH:mm:ss, level, logger name, message, then any throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tT %4$s %3$s: %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (var handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        console.setFormatter(new SimpleFormatter());
        root.addHandler(console);
        root.setLevel(Level.INFO);
    }
}
