/* Host session part: runs one session (file or standard input) in Robolectric's sandbox. */
package com.garvora.chat.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void session() throws Exception {
        String source = System.getProperty("host.session", "-");
        HostSession session = new HostSession(System.out::println);
        try (BufferedReader in = new BufferedReader("-".equals(source)
                ? new InputStreamReader(System.in) : new FileReader(source))) {
            for (String line; (line = in.readLine()) != null; ) {
                session.line(line);
            }
        }
        session.finish();
    }
}
