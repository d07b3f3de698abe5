/*
 * Runs the admin command: the first argument picks status, reset, open, close, setspawn or reload,
 * and each subcommand checks its own permission before calling the matching admin method on the
 * plugin. Outcomes and caught runtime errors are reported through message keys. Reset takes two
 * steps: a bare "reset" stores a per-sender deadline in an in-memory map, and "reset confirm"
 * before that deadline consumes it and asks the plugin to start. Message text comes from a
 * MessageService built from the plugin's settings at the moment of each call. Tab completion
 * offers only the subcommands the sender holds permission for.
 */
package com.fenrorel.resourceworld.command;

import com.fenrorel.resourceworld.DratariaResourceWorldPlugin;
import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.message.MessageService;
import com.fenrorel.resourceworld.persistence.PluginState;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ResourceAdminCommand implements CommandExecutor, TabCompleter
{
    public static final String STATUS_PERMISSION = "dratariaresourceworld.admin.status";
    public static final String RESET_PERMISSION = "dratariaresourceworld.admin.reset";
    public static final String OPEN_PERMISSION = "dratariaresourceworld.admin.open";
    public static final String CLOSE_PERMISSION = "dratariaresourceworld.admin.close";
    public static final String SETSPAWN_PERMISSION = "dratariaresourceworld.admin.setspawn";
    public static final String RELOAD_PERMISSION = "dratariaresourceworld.admin.reload";

    /**
     * How long a reset request stays confirmable: a request made at time T can be confirmed up to
     * T+60s, and a confirm at T+61s is refused.
     */
    private static final Duration CONFIRMATION_LIFETIME = Duration.ofSeconds(60L);
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z");

    private final DratariaResourceWorldPlugin plugin;
    /**
     * Maps a sender key to the instant its pending reset request expires. An entry is consumed by
     * the next confirm attempt, whether or not it has expired.
     */
    private final Map<String, Instant> resetConfirmations = new HashMap<>();

    public ResourceAdminCommand(DratariaResourceWorldPlugin plugin)
    {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
        CommandSender sender,
        Command command,
        String label,
        String[] args)
    {
        // Only a bare command or exactly one "status" argument shows status. "status x" reaches
        // the switch as "status", has no case there, and gets the unknown-subcommand message.
        if(args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("status")))
        {
            showStatus(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale,
        // such as Turkish dotted and dotless I.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch(subcommand)
        {
            // Reset alone receives the full argument array because it reads a second word. The
            // other subcommands ignore any extra arguments.
            case "reset" -> handleReset(sender, args);
            case "open" -> handleOpen(sender);
            case "close" -> handleClose(sender);
            case "setspawn" -> handleSetSpawn(sender);
            case "reload" -> handleReload(sender);
            default -> messages().sendKey(sender, "admin-unknown-subcommand");
        }
        return true;
    }

    private void showStatus(CommandSender sender)
    {
        MessageService messages = messages();
        if(!sender.hasPermission(STATUS_PERMISSION))
        {
            deny(sender, messages);
            return;
        }

        PluginState state = plugin.pluginState();
        messages.sendKey(sender, "admin-status-header");
        messages.sendKey(sender, "admin-status-state", Map.of("state", state.worldState().name()));
        messages.sendKey(sender, "admin-status-generation", Map.of("generation", Long.toString(state.activeGeneration())));
        messages.sendKey(sender, "admin-status-runtime", Map.of("ready", Boolean.toString(plugin.adminRuntimeReady())));

        // The transaction lines appear only while a reset transaction is recorded. Otherwise the
        // same key is sent with "none".
        if(state.resetTransaction().isPresent())
        {
            ResetTransaction transaction = state.resetTransaction().orElseThrow();
            messages.sendKey(sender, "admin-status-transaction", Map.of("transaction", transaction.transactionId().toString()));
            messages.sendKey(sender, "admin-status-stage", Map.of("stage", transaction.stage().name()));
            messages.sendKey(sender, "admin-status-generation-path",
                Map.of(
                    "previous", Long.toString(transaction.previousGeneration()),
                    "candidate", Long.toString(transaction.candidateGeneration())
                ));
            messages.sendKey(sender, "admin-status-trigger", Map.of("trigger", transaction.trigger().name()));
            // The failure line is skipped when the summary is empty or whitespace only.
            if(!transaction.failureSummary().isBlank())
            {
                messages.sendKey(sender, "admin-status-failure", Map.of("failure", transaction.failureSummary()));
            }
        }
        else
        {
            messages.sendKey(sender, "admin-status-transaction", Map.of("transaction", "none"));
        }

        // The next reset instant is converted to the zone configured for resets, so admins read it
        // in the schedule's own local time.
        plugin.adminNextReset().ifPresentOrElse(
            resetAt -> messages.sendKey(
                sender,
                "admin-status-next-reset",
                Map.of("time", TIME_FORMAT.format(resetAt.atZone(plugin.settings().reset().zoneId())))
            ),
            () -> messages.sendKey(sender, "admin-status-next-reset-none")
        );
    }

    private void handleReset(CommandSender sender, String[] args)
    {
        MessageService messages = messages();
        if(!sender.hasPermission(RESET_PERMISSION))
        {
            deny(sender, messages);
            return;
        }

        // Requests are keyed per sender, so one admin's pending request cannot be confirmed by
        // another.
        String senderKey = senderKey(sender);
        Instant now = Instant.now();
        if(args.length == 2 && args[1].equalsIgnoreCase("confirm"))
        {
            // Removing before the expiry check makes each request single-use and also discards an
            // expired entry.
            Instant expiresAt = resetConfirmations.remove(senderKey);
            if(expiresAt == null || now.isAfter(expiresAt))
            {
                messages.sendKey(sender, "admin-reset-confirm-missing");
                return;
            }

            // The request is already consumed at this point, so if the plugin declines to start, a
            // fresh "reset" is needed before confirming again.
            if(plugin.adminStartReset())
            {
                messages.sendKey(sender, "admin-reset-started");
            }
            else
            {
                messages.sendKey(sender, "admin-reset-cannot-start");
            }
            return;
        }

        // Any form other than exactly "reset confirm" (re)arms the request. A repeated request
        // overwrites the deadline with a new 60 seconds.
        resetConfirmations.put(senderKey, now.plus(CONFIRMATION_LIFETIME));
        messages.sendKey(sender, "admin-reset-confirm-request");
    }

    private void handleOpen(CommandSender sender)
    {
        MessageService messages = messages();
        if(!sender.hasPermission(OPEN_PERMISSION))
        {
            deny(sender, messages);
            return;
        }

        // Runtime exceptions from the plugin become a failure message to the sender instead of
        // propagating to the command framework.
        try
        {
            plugin.adminOpen();
            messages.sendKey(sender, "admin-open-success");
        }
        catch(RuntimeException exception)
        {
            messages.sendKey(sender, "admin-open-failed", Map.of("error", safeMessage(exception)));
        }
    }

    private void handleClose(CommandSender sender)
    {
        MessageService messages = messages();
        if(!sender.hasPermission(CLOSE_PERMISSION))
        {
            deny(sender, messages);
            return;
        }

        try
        {
            plugin.adminClose();
            messages.sendKey(sender, "admin-close-success");
        }
        catch(RuntimeException exception)
        {
            messages.sendKey(sender, "admin-close-failed", Map.of("error", safeMessage(exception)));
        }
    }

    private void handleSetSpawn(CommandSender sender)
    {
        MessageService messages = messages();
        if(!sender.hasPermission(SETSPAWN_PERMISSION))
        {
            deny(sender, messages);
            return;
        }

        // The permission is checked first, so a console sender with the permission is told the
        // command is for players only.
        if(!(sender instanceof Player player))
        {
            messages.sendKey(sender, "admin-setspawn-players-only");
            return;
        }

        try
        {
            plugin.adminSetArrival(player.getLocation());
            messages.sendKey(sender, "admin-setspawn-success");
        }
        catch(RuntimeException exception)
        {
            messages.sendKey(sender, "admin-setspawn-failed", Map.of("error", safeMessage(exception)));
        }
    }

    private void handleReload(CommandSender sender)
    {
        MessageService messages = messages();
        if(!sender.hasPermission(RELOAD_PERMISSION))
        {
            deny(sender, messages);
            return;
        }

        try
        {
            plugin.adminReload();
            messages().sendKey(sender, "admin-reload-success");
        }
        catch(RuntimeException exception)
        {
            messages.sendKey(sender, "admin-reload-failed", Map.of("error", safeMessage(exception)));
        }
    }

    /**
     * A new instance is built on every call instead of being cached, so the current plugin
     * settings are used.
     */
    private MessageService messages()
    {
        return new MessageService(plugin.settings().messages(), plugin.getLogger());
    }

    private static void deny(CommandSender sender, MessageService messages)
    {
        messages.sendKey(sender, "admin-no-permission");
    }

    /**
     * Players are keyed by UUID, so a name change keeps their pending request. Other senders use a
     * "sender:" prefix and lowercased name, which cannot collide with player keys.
     */
    private static String senderKey(CommandSender sender)
    {
        if(sender instanceof Player player)
        {
            return "player:" + player.getUniqueId();
        }
        return "sender:" + sender.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * Falls back to the exception's simple class name when it has no message or a blank one. For
     * example, an IllegalStateException with a null message yields "IllegalStateException".
     */
    private static String safeMessage(RuntimeException exception)
    {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String alias,
        String[] args)
    {
        // An empty first argument gives the prefix "", which every option starts with, so all
        // permitted subcommands are listed.
        if(args.length == 1)
        {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>();
            addIfAllowed(options, sender, STATUS_PERMISSION, prefix, "status");
            addIfAllowed(options, sender, RESET_PERMISSION, prefix, "reset");
            addIfAllowed(options, sender, OPEN_PERMISSION, prefix, "open");
            addIfAllowed(options, sender, CLOSE_PERMISSION, prefix, "close");
            addIfAllowed(options, sender, SETSPAWN_PERMISSION, prefix, "setspawn");
            addIfAllowed(options, sender, RELOAD_PERMISSION, prefix, "reload");
            return options;
        }

        // The second word is completed only after "reset" and only for senders allowed to reset.
        // For example, "co" or "" offers "confirm", while "x" offers nothing.
        if(args.length == 2
            && args[0].equalsIgnoreCase("reset")
            && sender.hasPermission(RESET_PERMISSION)
            && "confirm".startsWith(args[1].toLowerCase(Locale.ROOT)))
        {
            return List.of("confirm");
        }

        return List.of();
    }

    /**
     * Adds the value only when the sender has the permission and the value starts with the already
     * lowercased prefix.
     */
    private static void addIfAllowed(
        List<String> options,
        CommandSender sender,
        String permission,
        String prefix,
        String value)
    {
        if(sender.hasPermission(permission) && value.startsWith(prefix))
        {
            options.add(value);
        }
    }
}
