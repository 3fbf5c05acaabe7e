package me.star.starItems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/**
 * Starts the stand-in server on the built plugin (target/classes) in a folder of its own and types
 * console lines to it, as a user does.
 */
class ConsoleSession {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;

    ConsoleSession(File folder) throws Exception {
        server = new StandInServer(new File("target/classes"), folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load();
    }

    /** A started server where Steve holds a diamond sword. */
    static ConsoleSession withSteve(File folder) throws Exception {
        ConsoleSession session = new ConsoleSession(folder);
        session.type("join Steve", "give Steve DIAMOND_SWORD");
        return session;
    }

    /** Types the lines in order and returns what the server printed meanwhile. */
    String type(String... lines) throws Exception {
        printed.reset();
        for (String line : lines) server.handle(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
