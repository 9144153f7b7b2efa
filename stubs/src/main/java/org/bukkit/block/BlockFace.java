/* A plain stand-in for the server API: the horizontal faces a vault can look to. */
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST
}
