/* A plain stand-in for the server API: the sound the plug-in plays. */
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME
}
