/*
 * Builds a client ship per test (plot x 1000..1011, shown from world x 10) and checks Superb
 * Warfare's client hooks against it. aimAlongTheShip runs before each test because lockingPos and
 * LockState are static and would otherwise carry a lock from one test into the next.
 */
package com.selmerix.aerowarfarecompat;

import static com.selmerix.aerowarfarecompat.Ships.assertVec;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.client.particle.BulletDecalParticle;
import com.atsuishio.superbwarfare.event.ClientEventHandler;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lock-on, line of sight and bullet decals on a client ship. */
class ClientHooksTest {

    private final ClientLevel level = new ClientLevel();
    /**
     * Ships.client also makes this level Minecraft's current client level, which
     * Sable.Helper.getContainingClient reads.
     */
    private final ClientSubLevel ship = Ships.client(level);
    private final Player player = new Player(level);

    @BeforeEach
    void aimAlongTheShip() {
        ClientEventHandler.lockingPos = null;
        LockState.clear();
        // An eye at y 65.5, z 1.5 with a +x look puts the ray through the ship's middle plot row
        // (y 65, z 1).
        player.setPos(0, 65.5, 1.5);
        player.setLookAngle(new Vec3(1, 0, 0));
    }

    @Test
    void lockHitsTheShipAndFollowsIt() {
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        assertVec(10, 65.5, 1.5, ClientEventHandler.lockingPos);

        // lockWeaponSeeking leaves a non-null lockingPos as it is, so the expected 12 after this
        // two-block move means the lock is carried with the pose.
        ship.setPose(Ships.at(12));
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        assertVec(12, 65.5, 1.5, ClientEventHandler.lockingPos);
    }

    @Test
    void lockBindingEndsWhenSbwDropsTheLockOrTheShipIsRemoved() {
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        assertNotNull(LockState.getSubLevel());
        // Facing -x the ray meets nothing, so lockingPos is nulled and the binding must go with
        // it.
        player.setLookAngle(new Vec3(-1, 0, 0));
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        assertNull(ClientEventHandler.lockingPos);
        assertNull(LockState.getSubLevel());

        player.setLookAngle(new Vec3(1, 0, 0));
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        assertNotNull(LockState.getSubLevel());
        // No lock call follows, so removing the ship alone must drop the binding.
        ship.remove();
        assertNull(LockState.getSubLevel());
    }

    @Test
    void lineOfSightIgnoresTheShipButNotTheWorld() {
        Player beyond = new Player(level);
        // x 25 lies past the ship's far face at 22, so both paths cross the whole ship.
        beyond.setPos(25, 65.5, 1.5);
        assertTrue(ClientEventHandler.noClip(player, beyond));
        assertTrue(ClientEventHandler.noClip(player, beyond.position()));

        // Block 24 sits on the same row, between the ship's far face and the target.
        level.setBlockAndUpdate(new BlockPos(24, 65, 1), new BlockState("stone"));
        assertFalse(ClientEventHandler.noClip(player, beyond.position()));
    }

    @Test
    void decalOnTheShipOutlivesItsLifetimeFollowsAndGoesWithTheShip() {
        BulletDecalParticle decal = new BulletDecalParticle(level, 10, 65.5, 1.5, 2);
        // With a lifetime of 2, five ticks would end a decal off the ship; this one must stay
        // alive.
        for (int tick = 0; tick < 5; tick++) decal.tick();
        assertTrue(decal.isAlive());

        ship.setPose(Ships.at(11));
        decal.tick();
        assertVec(11, 65.5, 1.5, decal.getPos());

        ship.remove();
        decal.tick();
        assertFalse(decal.isAlive());
    }

    @Test
    void decalOutsideAnyShipKeepsItsLifetime() {
        // x 5 is open air before the ship's face at 10, and the decal removes itself once age
        // reaches 2, on the second tick.
        BulletDecalParticle decal = new BulletDecalParticle(level, 5, 65.5, 1.5, 2);
        decal.tick();
        decal.tick();
        assertFalse(decal.isAlive());
    }
}
