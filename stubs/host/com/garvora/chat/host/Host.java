/* Host session entry: `Host [session.jsonl]` starts the app under Robolectric and plays the session. */
package com.garvora.chat.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Host {
    public static void main(String[] args) {
        System.setProperty("host.session", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
