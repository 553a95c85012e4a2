// Stand-in for Minecraft's ItemStack (the game cannot be had here): the held weapon.
package net.minecraft.world.item;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack();
}
