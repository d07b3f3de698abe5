/*
 * Runs the player-facing command: enter, rtp, home and sethome are each passed to their service
 * after a permission check and a check that the sender is a player. A bare command or "info"
 * prints the edition, world, state, generation, border size and reset schedule. All collaborators
 * are injected through the constructor, and the class keeps no mutable state of its own. Tab
 * completion lists only the subcommands the sender is permitted to use.
 */
package com.fenrorel.resourceworld.command;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.edition.ResourceWorldEdition;
import com.fenrorel.resourceworld.home.ResourceHomeManager;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.message.MessageService;
import com.fenrorel.resourceworld.player.EntryService;
import com.fenrorel.resourceworld.rtp.RtpManager;
import com.fenrorel.resourceworld.schedule.ResetScheduler;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ResourceCommand implements CommandExecutor, TabCompleter
{
    public static final String ENTER_PERMISSION = "dratariaresourceworld.enter";
    public static final String INFO_PERMISSION = "dratariaresourceworld.info";
    public static final String RTP_PERMISSION = "dratariaresourceworld.rtp";
    public static final String HOME_PERMISSION = "dratariaresourceworld.home";
    public static final String SET_HOME_PERMISSION = "dratariaresourceworld.sethome";

    /**
     * The fixed English locale keeps day and month names the same regardless of the server's
     * default locale.
     */
    private static final DateTimeFormatter RESET_TIME_FORMAT =
        DateTimeFormatter.ofPattern("EEE MMM d, yyyy h:mm a z", Locale.ENGLISH);

    private final ResourceWorldSettings settings;
    private final ResourceWorldManager worldManager;
    private final EntryService entryService;
    private final RtpManager rtpManager;
    private final ResourceHomeManager homeManager;
    private final ResetScheduler resetScheduler;
    private final MessageService messageService;
    private final ResourceWorldEdition edition;

    public ResourceCommand(
        ResourceWorldSettings settings,
        ResourceWorldManager worldManager,
        EntryService entryService,
        RtpManager rtpManager,
        ResourceHomeManager homeManager,
        ResetScheduler resetScheduler,
        MessageService messageService,
        ResourceWorldEdition edition)
    {
        this.settings = settings;
        this.worldManager = worldManager;
        this.entryService = entryService;
        this.rtpManager = rtpManager;
        this.homeManager = homeManager;
        this.resetScheduler = resetScheduler;
        this.messageService = messageService;
        this.edition = edition;
    }

    @Override
    public boolean onCommand(
        CommandSender sender,
        Command command,
        String label,
        String[] args)
    {
        // Subcommands are matched case-insensitively and only as a single argument. "enter now"
        // falls through to the unknown-subcommand message.
        if(args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("info")))
        {
            showInfo(sender);
            return true;
        }

        if(args.length == 1 && args[0].equalsIgnoreCase("enter"))
        {
            if(!requirePlayerPermission(sender, ENTER_PERMISSION))
            {
                return true;
            }
            // The cast holds because requirePlayerPermission returned true only after confirming
            // the sender is a Player.
            entryService.enter((Player) sender);
            return true;
        }

        if(args.length == 1 && args[0].equalsIgnoreCase("rtp"))
        {
            if(!requirePlayerPermission(sender, RTP_PERMISSION))
            {
                return true;
            }
            rtpManager.request((Player) sender);
            return true;
        }

        if(args.length == 1 && args[0].equalsIgnoreCase("home"))
        {
            if(!requirePlayerPermission(sender, HOME_PERMISSION))
            {
                return true;
            }
            homeManager.teleportHome((Player) sender);
            return true;
        }

        if(args.length == 1 && args[0].equalsIgnoreCase("sethome"))
        {
            if(!requirePlayerPermission(sender, SET_HOME_PERMISSION))
            {
                return true;
            }
            homeManager.setHome((Player) sender);
            return true;
        }

        messageService.sendKey(sender, "unknown-subcommand");
        return true;
    }

    /**
     * Permission is checked before sender type, so a sender lacking both gets "no-permission"
     * rather than "players-only". Returns false after sending exactly one message.
     */
    private boolean requirePlayerPermission(CommandSender sender, String permission)
    {
        if(!sender.hasPermission(permission))
        {
            messageService.sendKey(sender, "no-permission");
            return false;
        }
        if(!(sender instanceof Player))
        {
            messageService.sendKey(sender, "players-only");
            return false;
        }

        return true;
    }

    private void showInfo(CommandSender sender)
    {
        if(!sender.hasPermission(INFO_PERMISSION))
        {
            messageService.sendKey(sender, "no-permission");
            return;
        }

        // The border size is rounded to a whole number for display, so 2999.6 shows as 3000.
        long borderSize = Math.round(worldManager.descriptor().borderSize());
        // When resets are enabled, the schedule reads "<type> · <day> <time> <zone id>", built
        // from the reset settings. Otherwise it reads "Disabled".
        String resetSchedule = settings.reset().enabled()
            ? settings.reset().scheduleType().name()
                + " · " + settings.reset().day().name()
                + " " + settings.reset().time()
                + " " + settings.reset().zoneId().getId()
            : "Disabled";
        // An enabled reset with no active plan in the scheduler shows "Not currently scheduled". A
        // disabled one shows "Disabled" without consulting the scheduler.
        String nextReset = settings.reset().enabled()
            ? resetScheduler.activePlan()
                .map(plan -> RESET_TIME_FORMAT.format(plan.resetAt()))
                .orElse("Not currently scheduled")
            : "Disabled";

        messageService.sendKey(sender, "info-header");
        messageService.sendKey(sender, "info-edition", Map.of("edition", edition.displayName()));
        messageService.sendKey(sender, "info-world", Map.of("world", worldManager.descriptor().worldName()));
        messageService.sendKey(sender, "info-status", Map.of("status", worldManager.state().name()));
        messageService.sendKey(sender, "info-generation", Map.of(
            "generation", Long.toString(worldManager.pluginState().activeGeneration())
        ));
        messageService.sendKey(sender, "info-border", Map.of("size", Long.toString(borderSize)));
        messageService.sendKey(sender, "info-reset-schedule", Map.of("schedule", resetSchedule));
        messageService.sendKey(sender, "info-next-reset", Map.of("time", nextReset));
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String alias,
        String[] args)
    {
        // Only the first argument is completed. Later positions get an empty list.
        if(args.length != 1)
        {
            return List.of();
        }

        String prefix = args[0].toLowerCase(Locale.ROOT);
        // The capacity of 5 matches the five subcommands that can be offered.
        List<String> options = new ArrayList<>(5);
        addIfAllowed(options, sender, ENTER_PERMISSION, prefix, "enter");
        addIfAllowed(options, sender, HOME_PERMISSION, prefix, "home");
        addIfAllowed(options, sender, INFO_PERMISSION, prefix, "info");
        addIfAllowed(options, sender, RTP_PERMISSION, prefix, "rtp");
        addIfAllowed(options, sender, SET_HOME_PERMISSION, prefix, "sethome");
        return options;
    }

    private static void addIfAllowed(
        List<String> options,
        CommandSender sender,
        String permission,
        String prefix,
        String value)
    {
        // The value is kept only when the sender has the permission and the value starts with the
        // already lowercased prefix. An empty prefix keeps every permitted value.
        if(sender.hasPermission(permission) && value.startsWith(prefix))
        {
            options.add(value);
        }
    }
}
