package com.fenrorel.resourceworld.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Reads and replaces small text files. A write goes to a temporary file in the same folder and is
 * then moved over the target atomically, so a crash never leaves a half-written file.
 */
public final class AtomicFileStore {

    /**
     * Empty when the file does not exist.
     */
    public Optional<String> read(
            final Path file
    ) {
        try {
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
        } catch (final NoSuchFileException exception) {
            return Optional.empty();
        } catch (final IOException exception) {
            throw new StatePersistenceException("Unable to read " + file, exception);
        }
    }

    public void write(
            final Path file,
            final String content
    ) {
        final Path target = file.toAbsolutePath().normalize();
        Path temporary = null;
        try {
            Files.createDirectories(target.getParent());
            temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException exception) {
            throw new StatePersistenceException("Unable to write " + target, exception);
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (final IOException ignored) {
                    // The move already replaced the target, or the write failed and was reported.
                }
            }
        }
    }
}
