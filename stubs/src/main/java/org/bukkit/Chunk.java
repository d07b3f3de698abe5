// Stand-in for the Paper server API (no registry serves it here). The stand-in terrain is computed
// per column, so a chunk is only its coordinates.
package org.bukkit;

public record Chunk(World world, int x, int z) {
}
