/* A plain stand-in for the server API: a vault's state, its facing and whether it is ominous. */
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Vault extends BlockData {

    private BlockFace facing = BlockFace.NORTH;
    private boolean ominous;

    public Vault() {
        super(Material.VAULT);
    }

    public BlockFace getFacing()              { return facing; }
    public void setFacing(BlockFace facing)   { this.facing = facing; }
    public boolean isOminous()                { return ominous; }
    public void setOminous(boolean ominous)   { this.ominous = ominous; }
}
