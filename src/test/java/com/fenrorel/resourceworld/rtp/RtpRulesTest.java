/*
 * Checks the random-teleport rules. RtpCandidateGenerator must draw block columns inside a ring
 * around a real-valued centre. The minimum origin-radius test measures from block centres.
 * RtpSafetyValidator accepts landing surfaces by block type, the world border and an optional
 * height band, using a world from the test Server in a temporary folder.
 */
package com.fenrorel.resourceworld.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.nio.file.Path;
import java.util.Optional;
import java.util.SplittableRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtpRulesTest {
    @TempDir
    Path root;

    @Test
    void candidatesStayInsideTheRingMeasuredFromBlockCentres() {
        RtpCandidateGenerator generator = new RtpCandidateGenerator();
        // A fixed seed makes the 2000 draws repeatable.
        SplittableRandom random = new SplittableRandom(7L);
        for (int draw = 0; draw < 2000; draw++) {
            RtpCandidateGenerator.Candidate candidate = generator.next(10.25, -3.5, 3, 6, random);
            // Each candidate's block centre (+0.5) is measured against the centre at 10.25, -3.5,
            // and the distance must lie within [3, 6], both ends included.
            double distance = Math.hypot(candidate.x() + 0.5 - 10.25, candidate.z() + 0.5 + 3.5);
            assertTrue(distance >= 3 && distance <= 6, "distance " + distance);
        }
        // A ring whose minimum and maximum radius are equal is refused.
        assertThrows(IllegalArgumentException.class, () -> generator.next(0, 0, 5, 5, random));
        // Distance is taken from the block centre: x=10 sits at 10.5, which is at least 10 away,
        // while x=-10 sits at -9.5, which is closer than 10.
        assertTrue(RtpSearch.satisfiesMinimumWorldOriginRadius(new RtpCandidateGenerator.Candidate(10, 0), 10));
        assertFalse(RtpSearch.satisfiesMinimumWorldOriginRadius(new RtpCandidateGenerator.Candidate(-10, 0), 10));
    }

    @Test
    void waterIsALandingOnlyWhenAllowedAndHazardsNever() {
        World world = new Server(root).createWorld(WorldCreator.ofKey(NamespacedKey.minecraft("test")));
        world.getBlockAt(5, 100, 5).setType(Material.WATER, false);
        RtpSafetyValidator validator = new RtpSafetyValidator();
        assertEquals(Optional.empty(), validator.findSafeSurface(world, 5, 5, false));
        // Water at y=100 is a landing only when allowed, and the player is placed one block above
        // it, at 101.
        assertEquals(101.0, validator.findSafeSurface(world, 5, 5, true).orElseThrow().getY());

        world.getBlockAt(7, 100, 7).setType(Material.STONE, false);
        assertTrue(validator.findSafeSurface(world, 7, 7, false).isPresent());
        world.getBlockAt(7, 101, 7).setType(Material.FIRE, false);
        // Fire above the stone turns an accepted column into no landing.
        assertEquals(Optional.empty(), validator.findSafeSurface(world, 7, 7, false));

        world.getWorldBorder().setSize(10);
        // After shrinking the border to size 10, the earlier spot is no longer a safe destination.
        assertFalse(validator.isSafeDestination(new Location(world, 7.5, 101, 7.5), true));
        // Restricting the search to heights 90 to 95 yields no surface at this column.
        assertEquals(Optional.empty(), validator.findSafeSurface(world, 4, 4, false,
                ResourceWorldSettings.SafetySettings.bounded(90, 95)));
    }
}
