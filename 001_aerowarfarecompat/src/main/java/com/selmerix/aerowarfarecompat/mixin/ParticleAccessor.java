package com.selmerix.aerowarfarecompat.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to vanilla {@code Particle} internals: writable position (x/y/z), readable current and
 * previous position (x/y/z, xo/yo/zo) and the particle's {@link ClientLevel}.
 */
@Mixin(Particle.class)
public interface ParticleAccessor {
    /**
     * Only the current position is writable; setting x/y/z leaves xo/yo/zo unchanged.
     */
    @Accessor("x")
    void aerowarfare$setX(double x);

    @Accessor("y")
    void aerowarfare$setY(double y);

    @Accessor("z")
    void aerowarfare$setZ(double z);

    @Accessor("xo")
    double aerowarfare$getXo();

    @Accessor("yo")
    double aerowarfare$getYo();

    @Accessor("zo")
    double aerowarfare$getZo();

    /**
     * Same field as the setter above; a getter and a setter accessor may share one field.
     */
    @Accessor("x")
    double aerowarfare$getX();

    @Accessor("y")
    double aerowarfare$getY();

    @Accessor("z")
    double aerowarfare$getZ();

    @Accessor("level")
    ClientLevel aerowarfare$getLevel();
}
