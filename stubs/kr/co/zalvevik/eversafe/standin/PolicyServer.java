/*
 * Stand-in for the Eversafe policy server (the vendor's, not reachable here), on 127.0.0.1: it
 * serves the bypass policy its operator sets at <base>/mode/a, where BypassPolicyDownloader reads
 * it; the base URL goes to EversafeHelper.initialize.
 */
package kr.co.zalvevik.eversafe.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.LocalHttpServer;

public class PolicyServer extends LocalHttpServer {
    /** policy: the JSON of {"android":[{os, lib, arch, percent}], "rList":[...]} */
    public PolicyServer(String policy) throws IOException {
        server.createContext("/mode/a", exchange -> reply(exchange, 200, policy.getBytes(StandardCharsets.UTF_8)));
    }
}
