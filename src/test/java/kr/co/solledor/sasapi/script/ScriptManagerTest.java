/*
 * Tests ScriptManager, a process-wide instance set up once for the class, against a ScriptServer
 * on loopback. The address list given to initInstance starts with a port that refuses connections,
 * so each fetch must move on to the next port. The tests check fetching, caching, version counting
 * and the not-found error. Both tests share the server and the manager, so script names must not
 * overlap.
 */
package kr.co.solledor.sasapi.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import kr.co.solledor.sasapi.standin.ScriptServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ScriptManager against the script server stand-in (interface 02). */
public class ScriptManagerTest {
    static ScriptServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding and then closing a socket gives a port that is free and refuses connections for
        // now.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        server = new ScriptServer();
        // the first port refuses: the manager goes on to the next one
        ScriptManager.initInstance("127.0.0.1:" + closedPort + ":" + server.port(), "SmartBank", "A");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void fetchesAndCachesScript() throws Exception {
        server.put("nhis_login", "step login;");
        ScriptManager manager = ScriptManager.getInstance();

        assertEquals("step login;", manager.getScript("nhis_login"));
        assertTrue(manager.containsScript("nhis_login"));
        // Versions are ten zero-padded digits, and the first put gives version 1.
        assertEquals("0000000001", manager.getScriptVersion("nhis_login"));

        // GET keeps the cached script; POST fetches the server's newer one
        server.put("nhis_login", "step login; step scrap;");
        // The one-argument form below fetches again, so the second put is seen only there.
        assertEquals("step login;", manager.getScript("nhis_login", "GET"));
        assertEquals("step login; step scrap;", manager.getScript("nhis_login"));
        // The version moves to 2 because the server now holds a second put for the same name.
        assertEquals("0000000002", manager.getScriptVersion("nhis_login"));
    }

    @Test
    public void unknownScriptIsNotFound() throws Exception {
        try {
            // An unknown name throws ScriptNotFoundException, and fail() catches the case where no
            // exception is thrown.
            ScriptManager.getInstance().getScript("no_such_script");
            fail();
        } catch (ScriptNotFoundException expected) {
        }
        // A failed fetch leaves nothing cached under the name.
        assertFalse(ScriptManager.getInstance().containsScript("no_such_script"));
    }
}
