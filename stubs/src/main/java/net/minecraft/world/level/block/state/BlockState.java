// Stand-in for Minecraft's BlockState (the game cannot be had here): a named block, AIR or solid.
package net.minecraft.world.level.block.state;

public final class BlockState {

    public static final BlockState AIR = new BlockState("air");

    private final String name;

    public BlockState(String name) {
        this.name = name;
    }

    public boolean isAir() {
        return this == AIR;
    }

    @Override
    public String toString() {
        return name;
    }
}
