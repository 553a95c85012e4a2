package com.selmerix.aerowarfarecompat;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client lock-on state. Holds the sub-level that contains the current
 * {@code lockingPos} together with the lock point in that sub-level's local
 * frame, so the lock can follow the sub-level as it rotates and translates.
 */
public final class LockState {

    @Nullable private static SubLevel lockedSubLevel;
    /** Anchor in the sub-level's local frame. */
    @Nullable private static Vec3 lockedLocalPos;

    private LockState() {}

    @Nullable
    public static SubLevel getSubLevel() {
        // Reads the field once; a removed sub-level clears both fields, so callers never get an
        // anchor for a dead sub-level.
        SubLevel sub = lockedSubLevel;
        if (sub != null && sub.isRemoved()) {
            clear();
            return null;
        }
        return sub;
    }

    @Nullable
    public static Vec3 getLocalPos() {
        return lockedLocalPos;
    }

    /**
     * The anchor must already be in this sub-level's local frame; both fields are always set and
     * cleared together.
     */
    public static void bind(SubLevel sub, Vec3 localPos) {
        lockedSubLevel = sub;
        lockedLocalPos = localPos;
    }

    public static void clear() {
        lockedSubLevel = null;
        lockedLocalPos = null;
    }
}
