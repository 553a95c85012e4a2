// Stand-in for Sable's integer block box (Sable cannot be had here).
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
}
