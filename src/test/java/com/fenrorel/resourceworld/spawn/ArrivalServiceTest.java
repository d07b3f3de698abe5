/*
 * Checks that ArrivalService turns the first safe column within the search radius into both the
 * returned arrival and the world spawn. It also checks that, when the only searched column is
 * unsafe, ArrivalService fails with WorldBootstrapException unless it may build a glass platform.
 * Each test gets a fresh Server and world under its own temporary folder.
 */
package com.fenrorel.resourceworld.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.world.WorldBootstrapException;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArrivalServiceTest {
    @TempDir
    Path root;
    World world;

    @BeforeEach
    void createWorld() {
        world = new Server(root).createWorld(WorldCreator.ofKey(NamespacedKey.minecraft("arrival")));
    }

    /**
     * Only the arrival search radius and the platform switch vary between tests; the platform
     * material GLASS is what the second test looks for.
     */
    private static ResourceWorldSettings settings(int searchRadius, boolean platform) {
        return new ResourceWorldSettings(
                new ResourceWorldSettings.WorldSettings("arrival", World.Environment.NORMAL, ResourceWorldSettings.SeedPolicy.RANDOM),
                new ResourceWorldSettings.BorderSettings(100, 0, 0, 2),
                new ResourceWorldSettings.ResetSettings(false, ResourceWorldSettings.ScheduleType.WEEKLY, DayOfWeek.MONDAY,
                        LocalTime.NOON, ZoneId.of("UTC"), List.of()),
                new ResourceWorldSettings.FallbackSettings("PRIMARY", true),
                new ResourceWorldSettings.ArrivalSettings(searchRadius, platform, "GLASS"),
                new ResourceWorldSettings.HomeSettings(true, 1, 0, true, true),
                new ResourceWorldSettings.RtpSettings(true, 1, 10, 0, 0, 5, true, true, false),
                Map.of(),
                new ResourceWorldSettings.MessageSettings(Map.of()));
    }

    /**
     * Turns the column's topmost non-air block into magma, which these tests rely on being
     * rejected as an arrival floor.
     */
    private void makeUnsafe(int x, int z) {
        world.getBlockAt(x, world.getHighestBlockYAt(x, z, HeightMap.WORLD_SURFACE), z).setType(Material.MAGMA_BLOCK, false);
    }

    @Test
    void theFirstSafeColumnInRingOrderBecomesTheSpawn() {
        makeUnsafe(0, 0);
        // The seed is random, so terrain height varies. Stone at y 150 sits above the terrain's
        // top limit of 74, which fixes this column's surface and makes the expected arrival its
        // centre, (-0.5, 151.0, -0.5).
        world.getBlockAt(-1, 150, -1).setType(Material.STONE, false);
        Location arrival = new ArrivalService().establish(world, settings(1, false));
        assertEquals(List.of(-0.5, 151.0, -0.5), List.of(arrival.getX(), arrival.getY(), arrival.getZ()));
        assertEquals(arrival.getY(), world.getSpawnLocation().getY());
        assertEquals(-0.5, world.getSpawnLocation().getX());
    }

    @Test
    void withoutANaturalSpotAPlatformIsBuiltOrBootstrapFails() {
        makeUnsafe(0, 0);
        assertThrows(WorldBootstrapException.class, () -> new ArrivalService().establish(world, settings(0, false)));
        // Support goes two above sea level or two above the column's top, whichever is higher:
        // with sea level 63 and a top of 70, that is max(65, 72) = 72.
        int expectedSupport = Math.max(world.getSeaLevel() + 2, world.getHighestBlockYAt(0, 0, HeightMap.WORLD_SURFACE) + 2);
        Location arrival = new ArrivalService().establish(world, settings(0, true));
        int support = arrival.getBlockY() - 1;
        assertEquals(expectedSupport, support);
        // A corner and the centre of the expected platform, both one block under the arrival's
        // feet.
        assertEquals(Material.GLASS, world.getBlockAt(-1, support, 1).getType());
        assertEquals(Material.GLASS, world.getBlockAt(0, support, 0).getType());
        assertEquals(0.5, arrival.getX());
    }
}
