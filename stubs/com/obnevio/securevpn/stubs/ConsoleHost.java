package com.obnevio.securevpn.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, standing in for a device and its user: under Robolectric it launches
 * MainActivity through Host and takes one command a line on standard input. stubs/run starts it
 * with JUnit; its name does not end in Test, so surefire leaves it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleHost {
    private static final String HELP = "Commands: show | tap X | dialog X | allow | deny | wait S | traffic RX TX | drop | recreate | snap FILE | quit";

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("Secure VPN started. " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "show": System.out.print(host.show()); break;
                case "tap": System.out.println(host.tap(arg)); break;
                case "dialog": System.out.println(host.dialog(arg)); break;
                case "allow": System.out.println(host.answer(true)); break;
                case "deny": System.out.println(host.answer(false)); break;
                case "wait": host.waitFor((long) (Double.parseDouble(arg) * 1000)); break;
                case "traffic":
                    String[] counts = arg.split("\\s+");
                    host.traffic(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                    break;
                case "drop": host.drop(); break;
                case "recreate": host.recreate(); break;
                case "snap": host.snap(arg); System.out.println("saved " + arg); break;
                case "quit": host.close(); return;
                case "": break;
                default: System.out.println(HELP);
            }
        }
        host.close();
    }
}
