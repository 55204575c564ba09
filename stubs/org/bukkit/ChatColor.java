// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), GOLD('6'), GRAY('7'), RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
