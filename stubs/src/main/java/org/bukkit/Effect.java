/* A plain stand-in for the server API: the world effect the plug-in plays. */
package org.bukkit;

public enum Effect {
    STEP_SOUND
}
