/*
 * Base of the job and rule tests: starts the game server stand-in and the app in its host, sends
 * the start command's commands and reads what the host and the engine printed.
 */
package com.teltalin.templewalk.webview;

import static org.junit.Assert.assertTrue;

import com.teltalin.templewalk.stubs.GameServer;
import com.teltalin.templewalk.stubs.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

/** The app started in its host, with what the host and the engine saw. */
abstract class HostTest {
    static final String ORIGIN = "https://localhost:8443";
    final List<String> seen = new ArrayList<>();
    GameServer server;
    Host host;

    @After
    public void stop() {
        if (server != null) server.close();
    }

    Host launch(String version) throws Exception {
        server = new GameServer(version).start();
        return host = Host.launch(seen::add);
    }

    void send(String... lines) {
        for (String line : lines) host.send(line);
    }

    void saw(String line) {
        assertTrue(line + " not in " + seen, seen.contains(line));
    }

    long count(String prefix) {
        return seen.stream().filter(line -> line.startsWith(prefix)).count();
    }
}
