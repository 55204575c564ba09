// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    public static Server getServer() { return server; }

    /**
     * Replaces any earlier server, unlike Bukkit, which refuses a second one.
     */
    public static void setServer(Server s) { server = s; }
}
