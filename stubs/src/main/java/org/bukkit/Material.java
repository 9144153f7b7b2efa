/* A plain stand-in for the server API: the block types the plug-in and the stand-in world know. */
package org.bukkit;

public enum Material {
    AIR, VAULT
}
