// Stand-in for Superb Warfare's client event handler (SBW cannot be had here): the seeker's lock-on
// and the line-of-sight checks, each through Level.clip.
package com.atsuishio.superbwarfare.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ClientEventHandler {

    public static Vec3 lockingPos;

    /** Locks onto the block the player looks at and keeps the lock while the look ray hits a block. */
    public static void lockWeaponSeeking(Player player, ItemStack stack) {
        Level level = player.level();
        Vec3 eye = player.position();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(512)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) lockingPos = null;
        else if (lockingPos == null) lockingPos = hit.getLocation();
    }

    public static boolean noClip(Entity from, Entity to) {
        Level level = from.level();
        return level.clip(new ClipContext(from.position(), to.position(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, from)).getType() == HitResult.Type.MISS;
    }

    public static boolean noClip(Entity from, Vec3 to) {
        Level level = from.level();
        return level.clip(new ClipContext(from.position(), to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, from)).getType() == HitResult.Type.MISS;
    }
}
