// Stand-in for Sable's integer block box (Sable cannot be had here): inclusive block bounds.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
