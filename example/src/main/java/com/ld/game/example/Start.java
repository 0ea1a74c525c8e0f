/*
 * Hands the command line to Walk through start.* system properties, since JUnitCore creates the
 * test class itself and passes it no arguments. Standard output and error are then sent to the log
 * file, Walk is run, and failures are printed on the saved console. The exit status is 2 for too
 * few arguments, 0 if Walk passed and 1 otherwise.
 */
package com.ld.game.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts the example game under Robolectric with the stand-in servers and walks it through the plug-in's jobs
 * ({@link Walk}). Arguments: account, password, amount, and optionally the password the account is registered with
 * (by default the given one; another one makes the login a wrong password). The SDK's own log and prints go to the
 * file named by the system property start.log.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: Start <account> <password> <amount> [registered password]");
            System.exit(2);
        }
        System.setProperty("start.account", args[0]);
        System.setProperty("start.password", args[1]);
        System.setProperty("start.amount", args[2]);
        // For example, "a p 6" registers a with p, while "a p 6 q" registers it with q, so typing
        // p fails.
        System.setProperty("start.registered", args.length > 3 ? args[3] : args[1]);
        String log = System.getProperty("start.log", "start.log");
        // Kept before the redirect so that failures still reach the terminal.
        PrintStream console = System.out;
        PrintStream sdkLog = new PrintStream(new FileOutputStream(log), true, StandardCharsets.UTF_8);
        System.setOut(sdkLog);
        System.setErr(sdkLog);
        Result result = new JUnitCore().run(Walk.class);
        for (Failure failure : result.getFailures()) {
            console.println("FAILED: " + failure.getMessage());
            failure.getException().printStackTrace(console);
        }
        console.println("(the SDK's log: " + log + ")");
        // the stand-in servers and the SDK's clients leave threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
