/*
 * Only an exact GET of PATH counts as a public request; any other method or path string does not
 * match.
 */
package com.evvevel.app;

/** Public HTTP presence endpoint. */
final class PresenceEndpoint {
    static final String PATH = "/api/presence";
    static final String SCHEMA = "flexgo-presence/1";

    static boolean publicRequest(String method, String path) {
        return "GET".equals(method) && PATH.equals(path);
    }

}
