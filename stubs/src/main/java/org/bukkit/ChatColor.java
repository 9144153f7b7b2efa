/* A plain stand-in for the server API: the chat colour codes the plug-in uses. */
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), RED('c'), WHITE('f'), YELLOW('e'), BOLD('l');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The section sign and the code, as chat text carries it. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
