// Stand-in for Superb Warfare's bullet decal (SBW cannot be had here): it goes after its lifetime.
package com.atsuishio.superbwarfare.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

public class BulletDecalParticle extends Particle {

    public BulletDecalParticle(ClientLevel level, double x, double y, double z, int lifetime) {
        super(level, x, y, z);
        this.lifetime = lifetime;
    }

    public boolean shouldRemove() {
        return age >= lifetime;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        age++;
        if (shouldRemove()) remove();
    }
}
