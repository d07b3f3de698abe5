/*
 * Runs the resource world plugin's lifecycle. On enable it loads and validates configuration,
 * opens the file-backed state, home, cooldown and ownership-marker stores, then bootstraps or
 * recovers the managed world and builds the player-facing runtime (services, commands, listeners
 * and reset schedule) around one ResourceWorldManager. If bootstrap fails, the runtime stays unset
 * and only /resourceadmin diagnostics remain, reading state refreshed from disk. The admin methods
 * let the admin command open, close, reset and hot-reload; reload builds a complete candidate
 * runtime and swaps it in only after its schedule and listeners are in place. onDisable tears the
 * runtime down and resets its instance fields so a later enable starts fresh.
 */
package com.fenrorel.resourceworld;

import com.fenrorel.resourceworld.command.ResourceAdminCommand;
import com.fenrorel.resourceworld.command.ResourceCommand;
import com.fenrorel.resourceworld.config.ConfigManager;
import com.fenrorel.resourceworld.config.ConfigValidationException;
import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.edition.EditionDetector;
import com.fenrorel.resourceworld.edition.ResourceWorldEdition;
import com.fenrorel.resourceworld.home.ResourceHomeManager;
import com.fenrorel.resourceworld.home.ResourceHomeRepository;
import com.fenrorel.resourceworld.lifecycle.ResetTrigger;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldResetCoordinator;
import com.fenrorel.resourceworld.lifecycle.WorldDeletionGuard;
import com.fenrorel.resourceworld.lifecycle.WorldDeletionService;
import com.fenrorel.resourceworld.listener.LockedWorldJoinListener;
import com.fenrorel.resourceworld.listener.ManagedWorldAccessListener;
import com.fenrorel.resourceworld.listener.RtpListener;
import com.fenrorel.resourceworld.message.MessageService;
import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.persistence.StateRepository;
import com.fenrorel.resourceworld.placeholder.OptionalPlaceholderIntegration;
import com.fenrorel.resourceworld.player.EntryService;
import com.fenrorel.resourceworld.player.EvacuationService;
import com.fenrorel.resourceworld.player.FallbackDestinationResolver;
import com.fenrorel.resourceworld.player.PlayerOperationGate;
import com.fenrorel.resourceworld.recovery.ResourceWorldRecoveryService;
import com.fenrorel.resourceworld.rtp.RtpCooldownStore;
import com.fenrorel.resourceworld.rtp.RtpManager;
import com.fenrorel.resourceworld.schedule.ResetScheduleCalculator;
import com.fenrorel.resourceworld.schedule.ResetScheduler;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;
import com.fenrorel.resourceworld.world.ReplacementWorldService;
import com.fenrorel.resourceworld.world.ResourceWorldBootstrap;
import com.fenrorel.resourceworld.world.WorldBootstrapException;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class DratariaResourceWorldPlugin extends JavaPlugin {

    /**
     * Starts as a no-op so onDisable can run it unconditionally, even when onEnable returned
     * before the placeholder integration was started.
     */
    private Runnable placeholderShutdown = () -> {
    };
    /**
     * Key under which the single managed world's durable state is loaded at startup and re-read in
     * diagnostics-only mode.
     */
    private static final String PRIMARY_RESOURCE_WORLD_ID = "primary";

    private ResourceWorldSettings settings;
    private StateRepository stateRepository;
    private ResourceHomeRepository resourceHomeRepository;
    private RtpCooldownStore rtpCooldownStore;
    private WorldOwnershipMarkerStore worldOwnershipMarkerStore;
    /**
     * State read at startup. It is replaced by the manager's state once the world opens, or
     * refreshed from disk in diagnostics-only mode, and pluginState() returns it whenever no
     * manager exists.
     */
    private PluginState bootstrapState;
    private ResourceWorldManager resourceWorldManager;
    private PlayerOperationGate playerOperationGate;
    private EntryService entryService;
    private RtpManager rtpManager;
    private ResourceHomeManager resourceHomeManager;
    private EvacuationService evacuationService;
    private MessageService messageService;
    private ResetScheduler resetScheduler;
    private ResourceWorldResetCoordinator resetCoordinator;
    private ManagedWorldAccessListener managedWorldAccessListener;
    private RtpListener rtpListener;
    private LockedWorldJoinListener lockedWorldJoinListener;
    private ResourceWorldEdition edition;
    /**
     * Set just before bootstrap is attempted, so a deferred or repeated call never bootstraps
     * twice; only onDisable clears it.
     */
    private boolean worldBootstrapStarted;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml into the data folder only when none exists, so
        // ConfigManager has a file to read.
        saveDefaultConfig();
        try {
            // A validation failure is logged as a short message and any other runtime failure with
            // its stack trace; both disable the plugin and return before any store is opened.
            settings = new ConfigManager(this).load();
        } catch (final ConfigValidationException exception) {
            getLogger().severe("DratariaResourceWorld configuration is unsafe or invalid: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        } catch (final RuntimeException exception) {
            getLogger().log(Level.SEVERE, "DratariaResourceWorld could not load its configuration safely.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // One AtomicFileStore backs all four stores. The state, home and cooldown stores are
        // rooted at the plugin data folder; the ownership marker store receives no directory here.
        final AtomicFileStore fileStore = new AtomicFileStore();
        try {
            final Path dataDirectory = getDataFolder().toPath();
            stateRepository = new StateRepository(fileStore, dataDirectory);
            resourceHomeRepository = new ResourceHomeRepository(fileStore, dataDirectory);
            rtpCooldownStore = new RtpCooldownStore(fileStore, dataDirectory);
            worldOwnershipMarkerStore = new WorldOwnershipMarkerStore(fileStore);
            // Durable state is loaded before any world work, so a persistence failure disables the
            // plugin and returns before bootstrap runs.
            bootstrapState = stateRepository.loadOrCreate(PRIMARY_RESOURCE_WORLD_ID);
            resourceHomeRepository.loadAll();
        } catch (final StatePersistenceException exception) {
            getLogger().log(Level.SEVERE, "DratariaResourceWorld persistent state could not be loaded safely. World management will remain disabled.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Registered before bootstrap so /resourceadmin stays usable even if the world cannot be
        // established; a missing declaration throws out of onEnable here.
        registerAdminCommand();
        final ResourceWorldBootstrap bootstrap = new ResourceWorldBootstrap(getServer(), settings, stateRepository, worldOwnershipMarkerStore);
        final ResourceWorldRecoveryService recoveryService = new ResourceWorldRecoveryService(getServer(), settings, stateRepository, worldOwnershipMarkerStore);
        // Bootstrap may finish now or on a later tick. The placeholder integration below starts
        // without waiting for it, so placeholder values must cope with a missing manager.
        bootstrapManagedWorld(bootstrap, recoveryService);
        // The key set passed here matches the keys placeholderValues fills in; start returns the
        // hook that onDisable runs to stop the integration.
        placeholderShutdown = OptionalPlaceholderIntegration.start(
                this,
                this::placeholderValues,
                "dratariaresourceworld",
                Set.of("world", "state", "open", "next_reset_seconds", "has_home", "homes")
        );
    }

    private void registerAdminCommand() {
        final PluginCommand command = getCommand("resourceadmin");
        if (command == null) {
            throw new IllegalStateException("plugin.yml is missing the required /resourceadmin command declaration.");
        }
        final ResourceAdminCommand adminCommand = new ResourceAdminCommand(this);
        command.setExecutor(adminCommand);
        command.setTabCompleter(adminCommand);
    }

    private void bootstrapManagedWorld(
            final ResourceWorldBootstrap bootstrap,
            final ResourceWorldRecoveryService recoveryService
    ) {
        // isEnabled stops a deferred task that runs after the plugin was disabled, and the flag
        // stops a second bootstrap.
        if (!isEnabled() || worldBootstrapStarted) {
            return;
        }
        // While the server is ticking worlds, the same call is rescheduled for the next tick with
        // the same bootstrap and recovery objects. This repeats until worlds are no longer
        // ticking.
        if (getServer().isTickingWorlds()) {
            getLogger().fine("Paper is ticking worlds; Resource World initialization is deferred by one tick.");
            getServer().getScheduler().runTask(this, () -> bootstrapManagedWorld(bootstrap, recoveryService));
            return;
        }
        // Set before the attempt, so a failed bootstrap is not retried automatically; only a
        // disable and enable cycle clears it.
        worldBootstrapStarted = true;
        try {
            // A reset transaction in saved state marks an interrupted reset, so recovery runs
            // instead of normal initialization. Both paths return a BootstrapResult.
            final boolean recovering = bootstrapState.resetTransaction().isPresent();
            final ResourceWorldBootstrap.BootstrapResult result = recovering
                    ? recoveryService.recover(bootstrapState)
                    : bootstrap.initialize(bootstrapState);
            activatePlayerSurface(result);
            // The log says Recovered when a transaction was pending, otherwise Created when a new
            // generation was made, and Restored in every other case.
            getLogger().info((recovering ? "Recovered" : result.createdNewGeneration() ? "Created" : "Restored")
                    + " managed Resource World '" + settings.world().name()
                    + "' at generation " + resourceWorldManager.pluginState().activeGeneration()
                    + " and opened it for player entry.");
        } catch (final WorldBootstrapException exception) {
            // Failures thrown anywhere in the try, including while activatePlayerSurface builds
            // services, end in diagnostics-only mode.
            enterDiagnosticsOnlyMode("DratariaResourceWorld could not establish a trusted managed world. "
                    + "Player world management remains closed; /resourceadmin status remains available.", exception);
        } catch (final RuntimeException exception) {
            enterDiagnosticsOnlyMode("Unexpected Resource World initialization failure. "
                    + "Player world management remains closed; /resourceadmin status remains available.", exception);
        }
    }

    private void enterDiagnosticsOnlyMode(final String message, final RuntimeException exception) {
        // Clearing these three makes adminRuntimeReady false, makes the admin actions refuse, and
        // makes pluginState fall back to bootstrapState.
        resourceWorldManager = null;
        resetCoordinator = null;
        resetScheduler = null;
        try {
            // Re-read from disk because the failed attempt may have written new durable state. If
            // the read fails, the older bootstrapState is kept and the failure is only logged.
            bootstrapState = stateRepository.loadOrCreate(PRIMARY_RESOURCE_WORLD_ID);
        } catch (final RuntimeException refreshFailure) {
            getLogger().log(Level.SEVERE, "Resource World diagnostics could not refresh the latest durable state after recovery failure.", refreshFailure);
        }
        getLogger().log(Level.SEVERE, message, exception);
    }

    private void activatePlayerSurface(final ResourceWorldBootstrap.BootstrapResult result) {
        // Edition is detected only on the success path, so edition() throws in diagnostics-only
        // mode.
        edition = EditionDetector.detect(getClass().getClassLoader());
        // The manager wraps the state, descriptor and world produced by bootstrap or recovery, and
        // every runtime service below is built around this one instance.
        resourceWorldManager = new ResourceWorldManager(
                getServer(),
                stateRepository,
                result.state(),
                result.descriptor(),
                result.world()
        );
        // Services, commands and listeners are installed before open(), so they are in place
        // before the world is opened for entry.
        installRuntimeServices(settings);
        resourceWorldManager.open();
        // The manager's state now reflects the opened world. Keeping bootstrapState in step keeps
        // pluginState current if the manager is later cleared.
        bootstrapState = resourceWorldManager.pluginState();
        // Armed last: scheduleNextReset does nothing until the scheduler and coordinator exist.
        scheduleNextReset();
    }

    private void installRuntimeServices(final ResourceWorldSettings runtimeSettings) {
        messageService = new MessageService(runtimeSettings.messages(), getLogger());
        // One gate instance is shared by the entry, RTP and home services. Reload replaces the
        // gate together with all three services.
        playerOperationGate = new PlayerOperationGate();
        entryService = new EntryService(this, resourceWorldManager, messageService, playerOperationGate);
        rtpManager = new RtpManager(this, runtimeSettings, resourceWorldManager, messageService, rtpCooldownStore, playerOperationGate);
        resourceHomeManager = new ResourceHomeManager(
                this,
                runtimeSettings,
                resourceWorldManager,
                resourceHomeRepository,
                messageService,
                playerOperationGate
        );
        final FallbackDestinationResolver fallbackResolver = new FallbackDestinationResolver(getServer(), runtimeSettings, resourceWorldManager);
        evacuationService = new EvacuationService(resourceWorldManager, fallbackResolver);
        resetScheduler = new ResetScheduler(this, new ResetScheduleCalculator());
        // The coordinator receives the entry, RTP, home and evacuation services, a deletion guard
        // and a replacement-world service. It calls afterSuccessfulReset when a reset succeeds,
        // and that callback re-arms the schedule.
        resetCoordinator = new ResourceWorldResetCoordinator(
                this,
                resourceWorldManager,
                entryService,
                rtpManager,
                resourceHomeManager,
                evacuationService,
                new WorldDeletionGuard(worldOwnershipMarkerStore),
                new WorldDeletionService(),
                new ReplacementWorldService(getServer(), runtimeSettings, worldOwnershipMarkerStore),
                this::afterSuccessfulReset
        );
        final ResourceCommand resourceCommand = new ResourceCommand(
                runtimeSettings, resourceWorldManager, entryService, rtpManager, resourceHomeManager, resetScheduler, messageService, edition
        );
        // Unlike /resourceadmin, /resource gets its ResourceCommand executor only once the runtime
        // exists, so it has none in diagnostics-only mode.
        final PluginCommand command = getCommand("resource");
        if (command == null) {
            throw new IllegalStateException("plugin.yml is missing the required /resource command declaration.");
        }
        command.setExecutor(resourceCommand);
        command.setTabCompleter(resourceCommand);
        final RuntimeListeners listeners = createRuntimeListeners(
                resourceWorldManager,
                rtpManager,
                resourceHomeManager,
                evacuationService,
                messageService
        );
        // Registering before storing the listeners in fields means the fields only ever hold
        // listeners whose registration completed.
        registerRuntimeListeners(listeners);
        adoptRuntimeListeners(listeners);
    }

    private RuntimeListeners createRuntimeListeners(
            final ResourceWorldManager manager,
            final RtpManager candidateRtpManager,
            final ResourceHomeManager candidateHomeManager,
            final EvacuationService candidateEvacuationService,
            final MessageService candidateMessageService
    ) {
        // The three listeners are built together and handled as one RuntimeListeners group, so
        // registration, rollback and unregistration always cover all three.
        return new RuntimeListeners(
                new ManagedWorldAccessListener(manager, candidateMessageService),
                new RtpListener(candidateRtpManager, candidateHomeManager),
                new LockedWorldJoinListener(this, manager, candidateEvacuationService, candidateMessageService)
        );
    }

    private void registerRuntimeListeners(final RuntimeListeners listeners) {
        // All-or-nothing: if any registration throws, every listener in the group is passed to
        // unregisterAll, including ones not yet registered, and then the original exception
        // propagates.
        try {
            getServer().getPluginManager().registerEvents(listeners.accessListener(), this);
            getServer().getPluginManager().registerEvents(listeners.rtpListener(), this);
            getServer().getPluginManager().registerEvents(listeners.joinListener(), this);
        } catch (final RuntimeException exception) {
            unregisterRuntimeListeners(listeners);
            throw exception;
        }
    }

    private void adoptRuntimeListeners(final RuntimeListeners listeners) {
        managedWorldAccessListener = listeners.accessListener();
        rtpListener = listeners.rtpListener();
        lockedWorldJoinListener = listeners.joinListener();
    }

    /**
     * The null checks cover a runtime that was never installed, such as diagnostics-only mode, or
     * a repeated disable.
     */
    private void unregisterCurrentRuntimeListeners() {
        if (managedWorldAccessListener != null) {
            HandlerList.unregisterAll(managedWorldAccessListener);
        }
        if (rtpListener != null) {
            HandlerList.unregisterAll(rtpListener);
        }
        if (lockedWorldJoinListener != null) {
            HandlerList.unregisterAll(lockedWorldJoinListener);
        }
        managedWorldAccessListener = null;
        rtpListener = null;
        lockedWorldJoinListener = null;
    }

    private static void unregisterRuntimeListeners(final RuntimeListeners listeners) {
        HandlerList.unregisterAll(listeners.accessListener());
        HandlerList.unregisterAll(listeners.rtpListener());
        HandlerList.unregisterAll(listeners.joinListener());
    }

    private void scheduleNextReset() {
        // A quiet no-op when the runtime is absent: before installation, in diagnostics-only mode,
        // or after disable.
        if (resetScheduler == null || resetCoordinator == null || settings == null) {
            return;
        }
        armResetSchedule(resetScheduler, settings);
    }

    private void armResetSchedule(final ResetScheduler scheduler, final ResourceWorldSettings scheduleSettings) {
        // The plan is computed from the reset settings relative to now. Warnings go to
        // broadcastResetWarning, and the firing callback captures this scheduler so it can later
        // check whether it is still the current one.
        scheduler.schedule(
                scheduleSettings.reset(),
                Instant.now(),
                this::broadcastResetWarning,
                () -> handleScheduledReset(scheduler)
        );
    }

    private void handleScheduledReset(final ResetScheduler firingScheduler) {
        // A scheduler replaced by reload, or one that fires with no coordinator, only cancels
        // itself, so a stale schedule cannot start a reset.
        if (firingScheduler != resetScheduler || resetCoordinator == null) {
            firingScheduler.cancel();
            return;
        }
        // Cancelled before starting so this plan cannot fire again; a successful reset re-arms
        // through afterSuccessfulReset.
        firingScheduler.cancel();
        final boolean started = resetCoordinator.start(ResetTrigger.SCHEDULED);
        // If the reset did not start and none is active, for example because the world was closed,
        // the next slot is armed. If it did not start while a reset is active, nothing is armed
        // and the error is only logged.
        if (!started && resourceWorldManager != null && !resourceWorldManager.isResetActive()) {
            getLogger().info("Scheduled Resource World reset was skipped because the world was not open. The next weekly reset will remain scheduled.");
            scheduleNextReset();
        } else if (!started) {
            getLogger().severe("Scheduled Resource World reset could not start after reset state became active. The schedule remains unarmed until the state is inspected.");
        }
    }

    private void broadcastResetWarning(final int secondsBeforeReset) {
        // Warnings go to every online player, and only while the runtime exists and the world is
        // open.
        if (messageService == null || resourceWorldManager == null || !resourceWorldManager.isOpen()) {
            return;
        }
        final String time = formatWarningDuration(secondsBeforeReset);
        getServer().getOnlinePlayers().forEach(player ->
                messageService.sendKey(player, "reset-warning", Map.of("time", time)));
    }

    /**
     * Called by the coordinator after a successful reset. It announces completion, then arms the
     * schedule for the next reset.
     */
    private void afterSuccessfulReset() {
        if (messageService != null) {
            getServer().getOnlinePlayers().forEach(player -> messageService.sendKey(player, "reset-complete"));
        }
        scheduleNextReset();
    }

    /**
     * Picks the largest whole unit. For example, 7200 gives 2 hours, 3600 gives 1 hour, 300 gives
     * 5 minutes, and 90 gives 90 seconds because it is not a whole number of minutes; 0 divides
     * evenly by 3600 and gives 0 hours.
     */
    private static String formatWarningDuration(final int seconds) {
        if (seconds % 3_600 == 0) {
            final int hours = seconds / 3_600;
            return hours + (hours == 1 ? " hour" : " hours");
        }
        if (seconds % 60 == 0) {
            final int minutes = seconds / 60;
            return minutes + (minutes == 1 ? " minute" : " minutes");
        }
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    /**
     * True only after bootstrap succeeded, and until a later failure or disable clears the manager
     * or coordinator.
     */
    public boolean adminRuntimeReady() {
        return resourceWorldManager != null && resetCoordinator != null;
    }

    /**
     * Empty when no scheduler exists or it has no active plan, such as after it was cancelled.
     */
    public Optional<Instant> adminNextReset() {
        if (resetScheduler == null) {
            return Optional.empty();
        }
        return resetScheduler.activePlan().map(plan -> plan.resetAt().toInstant());
    }

    /**
     * The pending schedule is cancelled first, so a scheduled firing cannot also start a reset. If
     * the admin reset does not start and none is active, the schedule is armed again. Returns
     * whether the reset started.
     */
    public boolean adminStartReset() {
        if (resetCoordinator == null || resourceWorldManager == null) {
            return false;
        }
        if (resetScheduler != null) {
            resetScheduler.cancel();
        }
        final boolean started = resetCoordinator.start(ResetTrigger.ADMIN);
        if (!started && !resourceWorldManager.isResetActive()) {
            scheduleNextReset();
        }
        return started;
    }

    /**
     * These three admin actions go through requireRuntimeManager, so they throw
     * IllegalStateException when no runtime exists.
     */
    public void adminOpen() {
        requireRuntimeManager().open();
    }

    public void adminClose() {
        requireRuntimeManager().closeAdministrative();
    }

    public void adminSetArrival(final Location location) {
        requireRuntimeManager().setArrival(location);
    }

    /**
     * Replaces the hot-reloadable runtime while holding this object's monitor.
     * The replacement is fully built and registered before the swap; if preparing it
     * fails, the existing runtime is left unchanged.
     */
    public synchronized void adminReload() {
        // Reload keeps the existing manager and world. It requires a runtime and throws while a
        // reset is active, before anything is read.
        final ResourceWorldManager manager = requireRuntimeManager();
        if (manager.isResetActive()) {
            throw new IllegalStateException("Configuration cannot be reloaded during an active Resource World reset.");
        }
        // reloadConfig re-reads config.yml into the plugin configuration before ConfigManager
        // parses it. A validation failure surfaces as IllegalArgumentException before any runtime
        // object changes.
        reloadConfig();
        final ResourceWorldSettings candidate;
        try {
            candidate = new ConfigManager(this).load();
        } catch (final ConfigValidationException exception) {
            throw new IllegalArgumentException("Replacement configuration is invalid: " + exception.getMessage(), exception);
        }
        // Only settings that need no new world may change; differences in the world, border or
        // gamerules sections are rejected here.
        validateReloadCompatibility(settings, candidate);

        // Candidate services are wired as in installRuntimeServices, but around the existing
        // manager and the same cooldown, home and marker stores, with a fresh gate and message
        // service.
        final MessageService candidateMessages = new MessageService(candidate.messages(), getLogger());
        final PlayerOperationGate candidateGate = new PlayerOperationGate();
        final EntryService candidateEntry = new EntryService(this, manager, candidateMessages, candidateGate);
        final RtpManager candidateRtp = new RtpManager(
                this, candidate, manager, candidateMessages, rtpCooldownStore, candidateGate);
        final ResourceHomeManager candidateHome = new ResourceHomeManager(
                this, candidate, manager, resourceHomeRepository, candidateMessages, candidateGate);
        final FallbackDestinationResolver candidateFallback =
                new FallbackDestinationResolver(getServer(), candidate, manager);
        final EvacuationService candidateEvacuation = new EvacuationService(manager, candidateFallback);
        final ResetScheduler candidateScheduler = new ResetScheduler(this, new ResetScheduleCalculator());
        final ResourceWorldResetCoordinator candidateCoordinator = new ResourceWorldResetCoordinator(
                this,
                manager,
                candidateEntry,
                candidateRtp,
                candidateHome,
                candidateEvacuation,
                new WorldDeletionGuard(worldOwnershipMarkerStore),
                new WorldDeletionService(),
                new ReplacementWorldService(getServer(), candidate, worldOwnershipMarkerStore),
                this::afterSuccessfulReset);
        final ResourceCommand candidateCommand = new ResourceCommand(
                candidate, manager, candidateEntry, candidateRtp, candidateHome, candidateScheduler, candidateMessages, edition);
        // Looked up before anything is armed or registered, so a missing declaration throws with
        // nothing to undo.
        final PluginCommand command = getCommand("resource");
        if (command == null) {
            throw new IllegalStateException("plugin.yml is missing the required /resource command declaration.");
        }

        final RuntimeListeners candidateListeners = createRuntimeListeners(
                manager, candidateRtp, candidateHome, candidateEvacuation, candidateMessages);
        try {
            // If arming or listener registration throws, every candidate is cancelled, shut down,
            // cleared and unregistered, and the existing runtime stays in place.
            armResetSchedule(candidateScheduler, candidate);
            registerRuntimeListeners(candidateListeners);
        } catch (final RuntimeException prepareFailure) {
            candidateScheduler.cancel();
            candidateHome.shutdown();
            candidateRtp.shutdown();
            candidateEntry.shutdown();
            candidateGate.clear();
            unregisterRuntimeListeners(candidateListeners);
            throw new IllegalStateException("Replacement runtime could not be prepared; the existing Resource World runtime was left unchanged.", prepareFailure);
        }

        // From here the candidate is committed. The old scheduler, services and gate are stopped
        // in the same order as onDisable, each guarded against null.
        final ResetScheduler oldScheduler = resetScheduler;
        final ResourceHomeManager oldHome = resourceHomeManager;
        final RtpManager oldRtp = rtpManager;
        final EntryService oldEntry = entryService;
        final PlayerOperationGate oldGate = playerOperationGate;
        if (oldScheduler != null) {
            oldScheduler.cancel();
        }
        if (oldHome != null) {
            oldHome.shutdown();
        }
        if (oldRtp != null) {
            oldRtp.shutdown();
        }
        if (oldEntry != null) {
            oldEntry.shutdown();
        }
        if (oldGate != null) {
            oldGate.clear();
        }
        // Old listeners are removed before the candidate listeners are adopted, so the listener
        // fields end up holding only the candidate set.
        unregisterCurrentRuntimeListeners();

        // Fields are swapped only after teardown. The old coordinator and evacuation service are
        // simply replaced, and the /resource executor switches last.
        settings = candidate;
        messageService = candidateMessages;
        playerOperationGate = candidateGate;
        entryService = candidateEntry;
        rtpManager = candidateRtp;
        resourceHomeManager = candidateHome;
        evacuationService = candidateEvacuation;
        resetScheduler = candidateScheduler;
        resetCoordinator = candidateCoordinator;
        adoptRuntimeListeners(candidateListeners);
        command.setExecutor(candidateCommand);
        command.setTabCompleter(candidateCommand);
    }

    private static void validateReloadCompatibility(
            final ResourceWorldSettings current,
            final ResourceWorldSettings candidate
    ) {
        // Comparison relies on equals for each settings section, so any difference within world,
        // border or gamerules counts as a change.
        if (!current.world().equals(candidate.world())) {
            throw new IllegalArgumentException("world identity/environment/seed-policy changes require a server restart.");
        }
        if (!current.border().equals(candidate.border())) {
            throw new IllegalArgumentException("border changes require a server restart.");
        }
        if (!current.gamerules().equals(candidate.gamerules())) {
            throw new IllegalArgumentException("gamerule changes require a server restart.");
        }
    }

    private ResourceWorldManager requireRuntimeManager() {
        if (resourceWorldManager == null) {
            throw new IllegalStateException("Resource World runtime is unavailable. Check /resourceadmin status and server logs.");
        }
        return resourceWorldManager;
    }

    @Override
    public void onDisable() {
        // The placeholder hook runs first and is replaced by a no-op, so a repeated disable does
        // not run it again.
        placeholderShutdown.run();
        placeholderShutdown = () -> {
        };
        // The teardown order is scheduler, home, RTP, entry, gate, then listeners. Each step is
        // null-checked because disable can follow an early return from onEnable or
        // diagnostics-only mode.
        if (resetScheduler != null) {
            resetScheduler.cancel();
        }
        if (resourceHomeManager != null) {
            resourceHomeManager.shutdown();
        }
        if (rtpManager != null) {
            rtpManager.shutdown();
        }
        if (entryService != null) {
            entryService.shutdown();
        }
        if (playerOperationGate != null) {
            playerOperationGate.clear();
        }
        unregisterCurrentRuntimeListeners();
        // Closing persists a CLOSED state. A failure is logged and the rest of the teardown still
        // runs.
        if (resourceWorldManager != null) {
            try {
                resourceWorldManager.closeForShutdown();
            } catch (final RuntimeException exception) {
                getLogger().log(Level.SEVERE, "Resource World state could not be persisted as CLOSED during shutdown.", exception);
            }
        }
        // Every runtime reference and the started flag are cleared, so the accessors below throw
        // until a later onEnable rebuilds everything.
        resetCoordinator = null;
        resetScheduler = null;
        messageService = null;
        evacuationService = null;
        resourceHomeManager = null;
        rtpManager = null;
        entryService = null;
        playerOperationGate = null;
        resourceWorldManager = null;
        edition = null;
        bootstrapState = null;
        worldOwnershipMarkerStore = null;
        rtpCooldownStore = null;
        resourceHomeRepository = null;
        stateRepository = null;
        settings = null;
        worldBootstrapStarted = false;
        getLogger().info("DratariaResourceWorld disabled.");
    }

    public ResourceWorldSettings settings() {
        if (settings == null) {
            throw new IllegalStateException("DratariaResourceWorld settings are not available.");
        }
        return settings;
    }

    /**
     * Prefers the live manager state. In diagnostics-only mode it returns the state last read from
     * disk, and it throws only when neither exists.
     */
    public PluginState pluginState() {
        if (resourceWorldManager != null) {
            return resourceWorldManager.pluginState();
        }
        if (bootstrapState == null) {
            throw new IllegalStateException("DratariaResourceWorld persistent state is not available.");
        }
        return bootstrapState;
    }

    public ManagedWorldDescriptor managedWorldDescriptor() {
        if (resourceWorldManager == null) {
            throw new IllegalStateException("Managed Resource World descriptor is not available.");
        }
        return resourceWorldManager.descriptor();
    }

    public World managedWorld() {
        if (resourceWorldManager == null) {
            throw new IllegalStateException("Managed Resource World is not available.");
        }
        return resourceWorldManager.world();
    }

    public ResourceWorldEdition edition() {
        if (edition == null) {
            throw new IllegalStateException("DratariaResourceWorld edition is not available.");
        }
        return edition;
    }

    private record RuntimeListeners(
            ManagedWorldAccessListener accessListener,
            RtpListener rtpListener,
            LockedWorldJoinListener joinListener
    ) {
    }

    /**
     * Keys mirror the set given to OptionalPlaceholderIntegration.start. pluginState() throws when
     * no state is loaded, so values can only be produced while state exists.
     */
    private Map<String, String> placeholderValues(final Player player) {
        final Map<String, String> values = new HashMap<>();
        final PluginState state = pluginState();
        values.put("world", settings.world().name());
        values.put("state", state.worldState().name());
        values.put("open", Boolean.toString(resourceWorldManager != null && resourceWorldManager.isOpen()));
        // Seconds until the armed reset, clamped to 0 once that time has passed, or an empty
        // string when nothing is armed; for example, a reset 90 seconds away gives 90.
        values.put(
                "next_reset_seconds",
                adminNextReset()
                        .map(next -> Long.toString(Math.max(0L, Duration.between(Instant.now(), next).getSeconds())))
                        .orElse("")
        );
        // Without a player only the server-wide keys are filled, so has_home and homes are absent
        // from the map.
        if (player == null) {
            return values;
        }
        // homes mirrors has_home as a count of 1 or 0, and both read false and 0 when no home
        // manager exists.
        final boolean home = resourceHomeManager != null && resourceHomeManager.hasCurrentHome(player.getUniqueId());
        values.put("has_home", Boolean.toString(home));
        values.put("homes", home ? "1" : "0");
        return values;
    }
}
