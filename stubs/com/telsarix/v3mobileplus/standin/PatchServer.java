/*
 * Stand-in for the V3 patch server (the vendor's, not reachable here), on 127.0.0.1: it serves the
 * build information of the latest V3 build its operator sets, as INI (section Build, key
 * BuildNumber) at url(), which the system property v3mobileplus.patch.url names.
 */
package com.telsarix.v3mobileplus.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.LocalHttpServer;

public class PatchServer extends LocalHttpServer {
    /** latestBuild: "a.b.c.build" */
    public PatchServer(String latestBuild) throws IOException {
        server.createContext("/v3/BldInfo.ini", exchange -> reply(exchange, 200,
                ("[Build]\nBuildNumber=" + latestBuild + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    public String url() {
        return base() + "/v3/BldInfo.ini";
    }
}
