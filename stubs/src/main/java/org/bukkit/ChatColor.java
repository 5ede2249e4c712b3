package org.bukkit;

/**
 * Stand-in for Bukkit's ChatColor: the colours the plug-in uses, each written as "§" and its code.
 */
public enum ChatColor {
    GOLD('6'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), UNDERLINE('n');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
