package com.fenrorel.resourceworld.message;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Formats and sends configured MiniMessage text. Placeholder values are
 * escaped so they are inserted as literal text rather than as markup.
 */
public final class MessageService {
    /**
     * Matches names of letters, digits, underscore or hyphen, such as {player}. "{a b}" is not a
     * placeholder and stays as typed.
     */
    private static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile("\\{([A-Za-z0-9_-]+)}");

    private final ResourceWorldSettings.MessageSettings settings;
    private final Logger logger;
    private final Map<String, String> defaultReplacements;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Set<String> warnedMalformedKeys = ConcurrentHashMap.newKeySet();

    public MessageService(
            ResourceWorldSettings.MessageSettings settings,
            Logger logger) {
        this(settings, logger, Map.of());
    }

    public MessageService(
            ResourceWorldSettings.MessageSettings settings,
            Logger logger,
            Map<String, String> defaultReplacements) {
        this.settings = settings;
        this.logger = logger;
        // Map.copyOf takes a fixed snapshot and rejects null keys and values.
        this.defaultReplacements = Map.copyOf(defaultReplacements);
    }

    /** Sends a configured message. Blank messages are deliberately suppressed. */
    public void sendKey(CommandSender sender, String key) {
        sendKey(sender, key, Map.of());
    }

    /** Sends a configured message with replacement values escaped as literal text. */
    public void sendKey(
            CommandSender sender,
            String key,
            Map<String, String> replacements) {
        String value = settings.get(key);
        // A blank configured value sends nothing, not even the prefix.
        if (value.isBlank()) {
            return;
        }

        Map<String, String> merged = new LinkedHashMap<>(defaultReplacements);
        // A caller value replaces a default that has the same key.
        merged.putAll(replacements);
        value = applyLiteralReplacements(value, merged);

        // The prefix is added after substitution, so placeholders inside the prefix are never
        // replaced.
        String prefix = settings.get("prefix");
        sender.sendMessage(render(key, prefix + value));
    }

    /** Sends runtime MiniMessage text without a prefix or replacements. */
    public void sendRaw(CommandSender sender, String miniMessageText) {
        sender.sendMessage(render("runtime", miniMessageText));
    }

    /** Sends the generic availability message for the given state. */
    public void sendAvailability(CommandSender sender, ResourceWorldState state) {
        sendAvailability(sender, state, Map.of());
    }

    /** Sends the generic availability message for the given state with replacements. */
    public void sendAvailability(
            CommandSender sender,
            ResourceWorldState state,
            Map<String, String> replacements) {
        switch (state) {
            case WARNING, LOCKED, RESETTING -> sendKey(sender, "world-resetting", replacements);
            case CLOSED, FAILED -> sendKey(sender, "world-closed", replacements);
            default -> {
                // Other states produce no availability message.
            }
        }
    }

    private String applyLiteralReplacements(String template, Map<String, String> replacements) {
        // With no replacements, every placeholder stays as written.
        if (replacements.isEmpty()) {
            return template;
        }

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuffer rendered = new StringBuffer();
        while (matcher.find()) {
            String replacement = replacements.get(matcher.group(1));
            if (replacement == null) {
                // An unknown placeholder is copied back unchanged. quoteReplacement stops '$' and
                // '\' in it from being read as group references.
                matcher.appendReplacement(rendered,
                        Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            // The configured template stays MiniMessage; replacement values are
            // escaped so their text cannot become formatting tags.
            String literal = miniMessage.escapeTags(replacement);
            // The escaped text contains backslashes, which appendReplacement would otherwise
            // consume.
            matcher.appendReplacement(rendered, Matcher.quoteReplacement(literal));
        }
        matcher.appendTail(rendered);
        return rendered.toString();
    }

    private Component render(String key, String value) {
        try {
            return miniMessage.deserialize(value);
        } catch (RuntimeException exception) {
            // The warning is logged once per key per instance. All sendRaw calls share the key
            // "runtime".
            if (warnedMalformedKeys.add(key)) {
                logger.warning("Invalid MiniMessage formatting for Resource World message '"
                        + key + "'; plain text fallback will be used.");
            }
            // The fallback shows the markup characters verbatim.
            return Component.text(value);
        }
    }
}
