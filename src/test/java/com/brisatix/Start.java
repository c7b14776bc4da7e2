/*
 * Echoes each line of the calls file with "> " before running it; without -Dcalls, Paths.get(null)
 * throws a NullPointerException.
 */
package com.brisatix;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: boots the app and plays the JS side from the calls file named by -Dcalls, printing
 * every event and promise outcome that comes back.
 */
public class Start extends JsSide {
    @Test
    public void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            System.out.println("> " + line);
            run(line);
        }
    }
}
