/*
 * Checks MessageService rendering against a ConsoleCommandSender that records what it receives.
 * Templates are rendered and prefixed, while a placeholder value containing tags is inserted as
 * plain text.
 */
package com.fenrorel.resourceworld.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.junit.jupiter.api.Test;

class MessageServiceTest {
    @Test
    void replacementsAreLiteralBlankMessagesAreSilentAndAvailabilityFollowsTheState() {
        MessageService messages = new MessageService(new ResourceWorldSettings.MessageSettings(Map.of(
                "prefix", "<gray>[R]</gray> ",
                "greet", "Hi <bold>{name}</bold> {unknown}",
                "quiet", " ",
                "broken", "<red>unclosed",
                "world-closed", "closed",
                "world-resetting", "resetting")), Logger.getLogger("test"));
        ConsoleCommandSender console = new ConsoleCommandSender();
        // "<red>Eve" is a replacement value, so its tag must stay visible instead of being
        // rendered.
        messages.sendKey(console, "greet", Map.of("name", "<red>Eve"));
        messages.sendKey(console, "quiet");
        messages.sendKey(console, "missing");
        messages.sendAvailability(console, ResourceWorldState.LOCKED);
        messages.sendAvailability(console, ResourceWorldState.FAILED);
        messages.sendAvailability(console, ResourceWorldState.OPEN);
        // Three lines arrive in total. {unknown} stays unreplaced, and the blank "quiet" and the
        // "missing" key send nothing. LOCKED maps to the resetting text, FAILED to the closed
        // text, and OPEN sends nothing.
        assertEquals(List.of("[R] Hi <red>Eve {unknown}", "[R] resetting", "[R] closed"), console.messages());
    }
}
