/*
 * Derives the folder where a keyed world should live from the primary overworld's own storage
 * path, and checks that folder and its ancestors on disk. The level directory is found by
 * stripping dimensions/minecraft/overworld from the primary world's path. A key namespace:path
 * then maps to level/dimensions/namespace/path. Creation checks allow missing intermediate folders
 * but reject existing symbolic links or non-directories, while the existing-folder check also
 * requires the target itself to be a real directory.
 */
package com.fenrorel.resourceworld.world;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;

/** Resolves and validates the exact keyed-world storage layout used by Paper 26.2. */
public final class WorldStorageLayout {
    /**
     * Key of the loaded world that anchors every path derivation here.
     */
    private static final NamespacedKey PRIMARY_OVERWORLD_KEY = NamespacedKey.minecraft("overworld");

    private WorldStorageLayout() {
    }

    public static World primaryWorld(Server server) {
        Objects.requireNonNull(server, "server");
        World primaryWorld = server.getWorld(PRIMARY_OVERWORLD_KEY);
        if (primaryWorld == null) {
            throw new WorldBootstrapException("Paper primary overworld '" + PRIMARY_OVERWORLD_KEY
                    + "' is not loaded; keyed-world storage cannot be resolved.");
        }
        return primaryWorld;
    }

    public static Path primaryWorldFolder(Server server) {
        World primaryWorld = primaryWorld(server);
        return levelDirectoryFromPrimaryWorldPath(primaryWorld.getWorldPath());
    }

    /**
     * For a primary world path ending in level/dimensions/minecraft/overworld, the three suffix
     * names are removed one parent at a time, giving level. Any other ending throws.
     */
    static Path levelDirectoryFromPrimaryWorldPath(Path primaryWorldPath) {
        Objects.requireNonNull(primaryWorldPath, "primaryWorldPath");
        Path normalized = primaryWorldPath.toAbsolutePath().normalize();
        Path expectedSuffix = Path.of("dimensions", PRIMARY_OVERWORLD_KEY.getNamespace(), PRIMARY_OVERWORLD_KEY.getKey());
        if (!normalized.endsWith(expectedSuffix)) {
            throw new WorldBootstrapException("Paper primary overworld path does not match the expected keyed-world layout. Expected suffix '"
                    + expectedSuffix + "' but found '" + normalized + "'.");
        }
        Path levelDirectory = normalized;
        for (int index = 0; index < expectedSuffix.getNameCount(); index++) {
            levelDirectory = levelDirectory.getParent();
            if (levelDirectory == null) {
                throw new WorldBootstrapException("Paper primary overworld path does not have a valid level-directory parent.");
            }
        }
        return levelDirectory.toAbsolutePath().normalize();
    }

    public static Path expectedWorldFolder(Server server, NamespacedKey worldKey) {
        return expectedWorldFolder(primaryWorldFolder(server), worldKey);
    }

    /**
     * Pure path computation with no filesystem access: key minecraft:resource yields
     * level/dimensions/minecraft/resource.
     */
    public static Path expectedWorldFolder(Path primaryWorldFolder, NamespacedKey worldKey) {
        Objects.requireNonNull(primaryWorldFolder, "primaryWorldFolder");
        Objects.requireNonNull(worldKey, "worldKey");
        Path primary = primaryWorldFolder.toAbsolutePath().normalize();
        Path dimensionsRoot = primary.resolve("dimensions").normalize();
        Path namespaceRoot = dimensionsRoot.resolve(worldKey.getNamespace()).normalize();
        Path keyPath = Path.of(worldKey.getKey());
        // A key path that stays relative can still climb with dot segments, which the containment
        // checks below catch after normalizing.
        if (keyPath.isAbsolute()) {
            throw new WorldBootstrapException("Managed world key resolves to an absolute filesystem path.");
        }
        Path target = namespaceRoot.resolve(keyPath).normalize();
        // A namespace of . collapses onto the dimensions directory, and a key such as ../other
        // normalizes to dimensions/other, outside the namespace directory. Both are refused, as is
        // a key that resolves to the namespace directory itself.
        if (!namespaceRoot.startsWith(dimensionsRoot) || namespaceRoot.equals(dimensionsRoot)
                || !target.startsWith(namespaceRoot) || target.equals(namespaceRoot)) {
            throw new WorldBootstrapException("Managed world key resolves outside Paper's keyed-world dimension directory.");
        }
        return target;
    }

    public static Path requireSafeCreationWorldFolder(Server server, NamespacedKey worldKey) {
        return requireSafeCreationWorldFolder(primaryWorldFolder(server), worldKey);
    }

    /**
     * The escape check in expectedWorldFolder runs before any filesystem access. The primary
     * folder must exist, while the dimensions and namespace folders are checked only if present.
     */
    public static Path requireSafeCreationWorldFolder(Path primaryWorldFolder, NamespacedKey worldKey) {
        Path primary = primaryWorldFolder.toAbsolutePath().normalize();
        Path target = expectedWorldFolder(primary, worldKey);

        requireRealDirectory(primary, "Paper primary world folder");
        Path dimensionsRoot = primary.resolve("dimensions").normalize();
        requireRealDirectoryIfPresent(dimensionsRoot, "Paper dimensions directory");
        Path namespaceRoot = dimensionsRoot.resolve(worldKey.getNamespace()).normalize();
        requireRealDirectoryIfPresent(namespaceRoot, "Paper keyed-world namespace directory");

        // Every existing intermediate directory between the namespace root and the target must be a real directory.
        Path relativeKey = namespaceRoot.relativize(target);
        Path current = namespaceRoot;
        // For key a/b/c the loop checks a and a/b but not c, the target, which may be absent at
        // creation time.
        for (int index = 0; index < relativeKey.getNameCount() - 1; index++) {
            current = current.resolve(relativeKey.getName(index)).normalize();
            requireRealDirectoryIfPresent(current, "Paper keyed-world path ancestor");
        }
        return target;
    }

    /**
     * Reuses the creation checks for every ancestor, then requires the supplied folder to equal
     * the expected path exactly and to exist as a real directory itself.
     */
    public static Path requireUnlinkedExistingWorldFolder(Path primaryWorldFolder, NamespacedKey worldKey, Path actualWorldFolder) {
        Objects.requireNonNull(actualWorldFolder, "actualWorldFolder");
        Path primary = primaryWorldFolder.toAbsolutePath().normalize();
        Path expected = requireSafeCreationWorldFolder(primary, worldKey);
        Path actual = actualWorldFolder.toAbsolutePath().normalize();
        if (!actual.equals(expected)) {
            throw new WorldBootstrapException("Managed world folder does not match Paper's exact keyed-world storage path. Expected '"
                    + expected + "' but found '" + actual + "'.");
        }
        requireRealDirectory(actual, "Managed Resource World directory");
        return actual;
    }

    private static void requireRealDirectoryIfPresent(Path path, String description) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        requireRealDirectory(path, description);
    }

    /**
     * The link test comes first, so a symbolic link pointing at a directory is still rejected.
     * NOFOLLOW_LINKS keeps the directory test from looking through a link.
     */
    private static void requireRealDirectory(Path path, String description) {
        if (Files.isSymbolicLink(path)) {
            throw new WorldBootstrapException(description + " is a symbolic link: " + path);
        }
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new WorldBootstrapException(description + " is missing or is not a real directory: " + path);
        }
    }
}
