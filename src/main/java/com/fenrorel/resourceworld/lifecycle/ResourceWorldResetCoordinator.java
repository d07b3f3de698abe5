/*
 * Runs a Resource World reset as a chain of stages: lock, evacuate players, unload the old world,
 * delete its folder, create a replacement, apply its profile, validate it, then commit and reopen.
 * start runs under the object's monitor and records a ResetContext together with the running flag.
 * Later steps are reached from the evacuation batch's completion, which is re-queued onto the
 * server scheduler, or through deferWorldMutation, which waits until the server is not ticking
 * worlds. Each step first checks isCurrent so that work left over from a context that has failed
 * or been replaced does nothing. Any RuntimeException goes to fail, which clears the running
 * state, persists the FAILED state when it can, and notifies the terminal observer.
 */
package com.fenrorel.resourceworld.lifecycle;

import com.fenrorel.resourceworld.home.ResourceHomeManager;
import com.fenrorel.resourceworld.player.EntryService;
import com.fenrorel.resourceworld.player.EvacuationService;
import com.fenrorel.resourceworld.rtp.RtpManager;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;
import com.fenrorel.resourceworld.world.ProtectedWorldNames;
import com.fenrorel.resourceworld.world.ReplacementWorldService;
import com.fenrorel.resourceworld.world.WorldStorageLayout;

import java.time.Instant;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/** Sequences the Resource World reset state machine. */
public final class ResourceWorldResetCoordinator {
    /**
     * Shared default for constructors that take no durable terminal callback; running it does
     * nothing.
     */
    private static final Runnable NO_OP_TERMINAL_CALLBACK = () -> {};

    private final JavaPlugin plugin;
    private final Server server;
    private final ResourceWorldManager worldManager;
    private final EntryService entryService;
    private final RtpManager rtpManager;
    /**
     * Cancels pending home operations when a reset starts; the first constructor builds it from a
     * ResourceHomeManager method reference.
     */
    private final ResetPendingOperationParticipant homeResetParticipant;
    private final EvacuationService evacuationService;
    /**
     * Built from the server in the canonical constructor rather than passed in, so it cannot be
     * replaced by callers.
     */
    private final WorldUnloadService unloadService;
    private final WorldDeletionGuard deletionGuard;
    private final WorldDeletionService deletionService;
    private final ReplacementWorldService replacementWorldService;
    private final ResetSeedStrategy resetSeedStrategy;
    /**
     * Runs only after the world has reopened; if it throws, the failure is logged and the
     * completed reset stands.
     */
    private final Runnable successfulResetCallback;
    private final ResetTerminalObserver terminalObserver;
    /**
     * Run by notifyTerminalSafely after the terminal observer, on success or on a failure whose
     * FAILED state was persisted.
     */
    private final Runnable durableTerminalCallback;
    /**
     * Resolved once at construction and handed to the deletion guard on every delete, so these
     * world names are refused deletion.
     */
    private final Set<String> protectedWorldNames;

    /**
     * running and activeContext are read and written under this object's monitor and change
     * together; the identity of activeContext is the token isCurrent compares against.
     */
    private boolean running;
    private ResetContext activeContext;

    /**
     * Convenience constructor that adapts homeManager into a participant and uses the no-op
     * durable callback, then delegates down the chain to the canonical constructor.
     */
    public ResourceWorldResetCoordinator(
            JavaPlugin plugin,
            ResourceWorldManager worldManager,
            EntryService entryService,
            RtpManager rtpManager,
            ResourceHomeManager homeManager,
            EvacuationService evacuationService,
            WorldDeletionGuard deletionGuard,
            WorldDeletionService deletionService,
            ReplacementWorldService replacementWorldService,
            Runnable successfulResetCallback) {
        // The explicit null check gives a named error before the method reference is formed.
        this(
                plugin,
                worldManager,
                entryService,
                rtpManager,
                Objects.requireNonNull(homeManager, "homeManager")::cancelPendingForReset,
                evacuationService,
                deletionGuard,
                deletionService,
                replacementWorldService,
                successfulResetCallback,
                NO_OP_TERMINAL_CALLBACK);
    }

    /**
     * Same defaults as the previous constructor, but takes the pending-operation participant
     * directly.
     */
    public ResourceWorldResetCoordinator(
            JavaPlugin plugin,
            ResourceWorldManager worldManager,
            EntryService entryService,
            RtpManager rtpManager,
            ResetPendingOperationParticipant homeResetParticipant,
            EvacuationService evacuationService,
            WorldDeletionGuard deletionGuard,
            WorldDeletionService deletionService,
            ReplacementWorldService replacementWorldService,
            Runnable successfulResetCallback) {
        this(
                plugin,
                worldManager,
                entryService,
                rtpManager,
                homeResetParticipant,
                evacuationService,
                deletionGuard,
                deletionService,
                replacementWorldService,
                successfulResetCallback,
                NO_OP_TERMINAL_CALLBACK);
    }

    /**
     * Fills in a random seed strategy and a no-op terminal observer.
     */
    public ResourceWorldResetCoordinator(
            JavaPlugin plugin,
            ResourceWorldManager worldManager,
            EntryService entryService,
            RtpManager rtpManager,
            ResetPendingOperationParticipant homeResetParticipant,
            EvacuationService evacuationService,
            WorldDeletionGuard deletionGuard,
            WorldDeletionService deletionService,
            ReplacementWorldService replacementWorldService,
            Runnable successfulResetCallback,
            Runnable durableTerminalCallback) {
        this(
                plugin,
                worldManager,
                entryService,
                rtpManager,
                homeResetParticipant,
                evacuationService,
                deletionGuard,
                deletionService,
                replacementWorldService,
                ResetSeedStrategy.random(),
                successfulResetCallback,
                ResetTerminalObserver.noOp(),
                durableTerminalCallback);
    }

    /**
     * Keeps the caller's seed strategy and fills in only the no-op terminal observer.
     */
    public ResourceWorldResetCoordinator(
            JavaPlugin plugin,
            ResourceWorldManager worldManager,
            EntryService entryService,
            RtpManager rtpManager,
            ResetPendingOperationParticipant homeResetParticipant,
            EvacuationService evacuationService,
            WorldDeletionGuard deletionGuard,
            WorldDeletionService deletionService,
            ReplacementWorldService replacementWorldService,
            ResetSeedStrategy resetSeedStrategy,
            Runnable successfulResetCallback,
            Runnable durableTerminalCallback) {
        this(
                plugin,
                worldManager,
                entryService,
                rtpManager,
                homeResetParticipant,
                evacuationService,
                deletionGuard,
                deletionService,
                replacementWorldService,
                resetSeedStrategy,
                successfulResetCallback,
                ResetTerminalObserver.noOp(),
                durableTerminalCallback);
    }

    /**
     * Canonical constructor: every other constructor ends here, and each collaborator is
     * null-checked with its own name in the message.
     */
    public ResourceWorldResetCoordinator(
            JavaPlugin plugin,
            ResourceWorldManager worldManager,
            EntryService entryService,
            RtpManager rtpManager,
            ResetPendingOperationParticipant homeResetParticipant,
            EvacuationService evacuationService,
            WorldDeletionGuard deletionGuard,
            WorldDeletionService deletionService,
            ReplacementWorldService replacementWorldService,
            ResetSeedStrategy resetSeedStrategy,
            Runnable successfulResetCallback,
            ResetTerminalObserver terminalObserver,
            Runnable durableTerminalCallback) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // The server is read only after plugin has passed its null check; the unload service and
        // protected names are then derived from it.
        this.server = plugin.getServer();
        this.worldManager = Objects.requireNonNull(worldManager, "worldManager");
        this.entryService = Objects.requireNonNull(entryService, "entryService");
        this.rtpManager = Objects.requireNonNull(rtpManager, "rtpManager");
        this.homeResetParticipant = Objects.requireNonNull(homeResetParticipant, "homeResetParticipant");
        this.evacuationService = Objects.requireNonNull(evacuationService, "evacuationService");
        this.unloadService = new WorldUnloadService(server);
        this.deletionGuard = Objects.requireNonNull(deletionGuard, "deletionGuard");
        this.deletionService = Objects.requireNonNull(deletionService, "deletionService");
        this.replacementWorldService = Objects.requireNonNull(replacementWorldService, "replacementWorldService");
        this.resetSeedStrategy = Objects.requireNonNull(resetSeedStrategy, "resetSeedStrategy");
        this.successfulResetCallback = Objects.requireNonNull(successfulResetCallback, "successfulResetCallback");
        this.terminalObserver = Objects.requireNonNull(terminalObserver, "terminalObserver");
        this.durableTerminalCallback = Objects.requireNonNull(durableTerminalCallback, "durableTerminalCallback");
        this.protectedWorldNames = ProtectedWorldNames.resolve(server);
    }

    /**
     * Returns false with no side effects when a reset is already running, the plugin is disabled,
     * or the world is not open. Returns true once evacuation has started; the later stages then
     * continue asynchronously. If any step here throws, fail runs and false is returned.
     */
    public synchronized boolean start(ResetTrigger trigger) {
        Objects.requireNonNull(trigger, "trigger");
        if (running || !plugin.isEnabled() || !worldManager.isOpen()) {
            return false;
        }

        final World oldWorld = worldManager.world();
        final ManagedWorldDescriptor oldDescriptor = worldManager.descriptor();
        // Captured before the transaction begins so it can be compared against the transaction's
        // own record of the previous seed.
        final long previousSeed = oldWorld.getSeed();
        try {
            // The candidate generation is the active generation plus one, so generation 7 yields
            // 8. addExact throws ArithmeticException at Long.MAX_VALUE; that is a
            // RuntimeException, so it reaches fail before any transaction is begun.
            final long candidateGeneration = Math.addExact(worldManager.pluginState().activeGeneration(), 1L);
            // The seed decision is prepared before beginReset and then checked against the
            // transaction. For example, if the seed was prepared for generation 8 but the
            // transaction reports 9, the reset is failed.
            resetSeedStrategy.prepare(candidateGeneration, previousSeed);
            final ResetTransaction transaction = worldManager.beginReset(trigger, Instant.now());
            if (transaction.candidateGeneration() != candidateGeneration
                    || transaction.previousSeed() != previousSeed) {
                throw new IllegalStateException("Prepared reset seed decision no longer matches the authoritative reset transaction.");
            }
            // Context and flag are set before the pending cancellations and the stage advance, so
            // the later asynchronous steps pass isCurrent.
            this.activeContext = new ResetContext(transaction, oldWorld, oldDescriptor);
            this.running = true;
            // Pending entry, RTP and home operations are cancelled in that order, before the stage
            // moves to EVACUATING and players are moved out.
            this.entryService.cancelPendingForReset();
            this.rtpManager.cancelPendingForReset();
            this.homeResetParticipant.cancelPendingForReset();
            // Expects the transaction that beginReset just opened to be at LOCKING.
            this.worldManager.advanceReset(ResetStage.LOCKING, ResetStage.EVACUATING);
            beginEvacuation(activeContext);
            return true;
        } catch (RuntimeException exception) {
            fail(exception);
            return false;
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * The batch may complete on any thread, so its handler is scheduled onto the server thread.
     * There it checks, in order, that the context is still current, that the batch did not fail,
     * that the result reports success, and that the world is empty; only then does it advance to
     * UNLOADING.
     */
    private void beginEvacuation(ResetContext context) {
        final EvacuationService.EvacuationBatch batch;
        try {
            batch = evacuationService.begin();
        } catch (RuntimeException exception) {
            fail(exception);
            return;
        }
        batch.completion().whenComplete((result, failure) -> runOnServer(() -> {
            if (!isCurrent(context)) {
                return;
            }
            if (failure != null) {
                // Strips CompletionException wrappers so the logged summary names the real cause.
                fail(unwrap(failure));
                return;
            }
            // A null result is treated the same as an unsuccessful one.
            if (result == null || !result.successful()) {
                fail(new IllegalStateException("One or more players could not be evacuated from the Resource World."));
                return;
            }
            // The result alone is not enough; the world must also report no players before unload
            // is allowed.
            if (!evacuationService.isManagedWorldEmpty()) {
                fail(new IllegalStateException("Resource World still contains players after evacuation; unload is refused."));
                return;
            }
            try {
                worldManager.advanceReset(ResetStage.EVACUATING, ResetStage.UNLOADING);
                // Unloading is deferred until the server is not ticking worlds, instead of running
                // inside this scheduled task.
                deferWorldMutation(() -> unloadOldGeneration(context));
            } catch (RuntimeException exception) {
                fail(exception);
            }
        }));
    }

    private void unloadOldGeneration(ResetContext context) {
        if (!isCurrent(context)) {
            return;
        }
        try {
            // Checked again because ticks may pass between evacuation and this call, and a player
            // could have arrived in the meantime.
            if (!context.oldWorld().getPlayers().isEmpty() || !evacuationService.isManagedWorldEmpty()) {
                throw new IllegalStateException("Resource World gained or retained a player immediately before unload.");
            }
            // The world is unloaded and the stage advanced before deletion begins, and deletion
            // runs in the same call.
            unloadService.unload(context.oldWorld());
            worldManager.advanceReset(ResetStage.UNLOADING, ResetStage.DELETING);
            deleteOldGeneration(context);
        } catch (RuntimeException exception) {
            fail(exception);
        }
    }

    private void deleteOldGeneration(ResetContext context) {
        if (!isCurrent(context)) {
            return;
        }
        try {
            // The stage comes from the persisted transaction rather than the context, so the guard
            // sees DELETING only if the preceding advance took effect. An absent transaction
            // throws NoSuchElementException, which is routed to fail.
            final ResetTransaction transaction = worldManager.pluginState().resetTransaction().orElseThrow();
            // The guard is told whether a world with the old key is still loaded on the server;
            // true causes a refusal.
            final WorldDeletionGuard.ApprovedDeletion approval = deletionGuard.validate(
                    WorldStorageLayout.primaryWorldFolder(server),
                    context.oldDescriptor(),
                    server.getWorld(context.oldWorld().getKey()) != null,
                    transaction.stage(),
                    protectedWorldNames);
            // After deletion the stage advances to CREATING, and creation is deferred in the same
            // way as unload.
            deletionService.delete(approval);
            worldManager.advanceReset(ResetStage.DELETING, ResetStage.CREATING);
            deferWorldMutation(() -> createReplacement(context));
        } catch (RuntimeException exception) {
            fail(exception);
        }
    }

    /**
     * Creates the replacement from the prepared seed decision, then moves it through profile,
     * validation and commit. Each stage advance happens only after the work of the previous stage
     * has succeeded.
     */
    private void createReplacement(ResetContext context) {
        if (!isCurrent(context)) {
            return;
        }
        try {
            final ReplacementWorldService.CreationCandidate creation = resetSeedStrategy.create(
                    replacementWorldService,
                    worldManager.pluginState(),
                    context.transaction());
            // The created world's seed must match the transaction's decision before any further
            // stage is entered.
            resetSeedStrategy.verifyCandidateSeed(context.transaction(), creation.seed());
            worldManager.advanceReset(ResetStage.CREATING, ResetStage.APPLYING_PROFILE);
            final ReplacementWorldService.PreparedCandidate prepared =
                    replacementWorldService.applyProfile(creation);
            worldManager.advanceReset(ResetStage.APPLYING_PROFILE, ResetStage.VALIDATING);
            replacementWorldService.validate(prepared);
            worldManager.advanceReset(ResetStage.VALIDATING, ResetStage.COMMITTING_GENERATION);
            worldManager.installValidatedReplacement(
                    prepared.world(),
                    prepared.descriptor(),
                    prepared.arrival());
            // Once this returns the world is open again, so the work that follows must not fail
            // the reset.
            worldManager.completeResetAndOpen();
            final Instant endedAt = Instant.now();
            // The seed is read from the installed world and reported in the success outcome.
            final long committedSeed = worldManager.world().getSeed();
            // This method runs outside the monitor, so the state is cleared under it, and only if
            // this context is still the active one.
            synchronized (this) {
                if (activeContext == context) {
                    running = false;
                    activeContext = null;
                }
            }
            plugin.getLogger().info("Resource World reset completed successfully at generation "
                    + worldManager.pluginState().activeGeneration() + '.');
            // A failing success callback is logged, not passed to fail, because the new generation
            // is already committed and open.
            try {
                successfulResetCallback.run();
            } catch (RuntimeException callbackFailure) {
                plugin.getLogger().log(
                        Level.SEVERE,
                        "Resource World reopened successfully, but post-reset completion work failed.",
                        callbackFailure);
            }
            notifyTerminalSafely(
                    plugin.getLogger(),
                    terminalObserver,
                    ResetTerminalObserver.Outcome.success(
                            context.transaction(),
                            committedSeed,
                            endedAt,
                            false),
                    durableTerminalCallback);
        } catch (RuntimeException exception) {
            // Failures before completeResetAndOpen leave the reset active, so fail persists FAILED
            // and names the stage that was in progress.
            fail(exception);
        }
    }

    /**
     * Drops the action if the plugin is disabled. While the server is ticking worlds, it re-queues
     * itself as a scheduler task and checks again when that task runs; otherwise it runs the
     * action inline.
     */
    private void deferWorldMutation(Runnable action) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (server.isTickingWorlds()) {
            server.getScheduler().runTask(plugin, () -> deferWorldMutation(action));
            return;
        }
        action.run();
    }

    /**
     * If the plugin is disabled, the action is dropped and no failure is recorded. If scheduling
     * throws, the error is sent to fail.
     */
    private void runOnServer(Runnable action) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            server.getScheduler().runTask(plugin, action);
        } catch (RuntimeException exception) {
            fail(exception);
        }
    }

    /**
     * Identity comparison means a callback holding an older context is ignored, even when a newer
     * reset is running.
     */
    private synchronized boolean isCurrent(ResetContext context) {
        return running && activeContext == context && plugin.isEnabled();
    }

    /**
     * Synchronized so clearing the state cannot interleave with start or isCurrent. The
     * transaction and its stage are read before markResetFailed, so the outcome reports the stage
     * that was in progress.
     */
    private synchronized void fail(Throwable failure) {
        final Throwable cause = unwrap(failure);
        final String summary = failureSummary(cause);
        final ResetTransaction failedTransaction = worldManager.pluginState()
                .resetTransaction()
                .orElse(null);
        final ResetStage failedStage = failedTransaction == null
                ? ResetStage.NONE
                : failedTransaction.stage();
        // Set only when markResetFailed returned normally; a persistence error leaves it false and
        // is logged instead.
        boolean durableFailure = false;
        // Nothing is persisted when no reset is active, for example when beginReset itself threw.
        if (worldManager.isResetActive()) {
            try {
                worldManager.markResetFailed(summary);
                durableFailure = true;
            } catch (RuntimeException persistenceFailure) {
                plugin.getLogger().log(
                        Level.SEVERE,
                        "Resource World reset failed and FAILED state could not be persisted. "
                                + "The previous durable stage must be reconciled on restart.",
                        persistenceFailure);
            }
        }
        // Cleared whether or not persistence succeeded, so a later start is not blocked by this
        // attempt.
        running = false;
        activeContext = null;
        plugin.getLogger().log(Level.SEVERE, "Resource World reset stopped safely: " + summary, cause);
        // The terminal observer and durable callback run only for a persisted failure with a real
        // transaction stage.
        if (durableFailure && failedTransaction != null && failedStage != ResetStage.NONE) {
            notifyTerminalSafely(
                    plugin.getLogger(),
                    terminalObserver,
                    ResetTerminalObserver.Outcome.failure(
                            failedTransaction,
                            OptionalLong.empty(),
                            Instant.now(),
                            failedStage,
                            summary,
                            false),
                    durableTerminalCallback);
        }
    }

    /**
     * Each call is isolated: an observer that throws is logged and the durable callback still
     * runs, and a failing callback is logged as well.
     */
    static void notifyTerminalSafely(
            Logger logger,
            ResetTerminalObserver terminalObserver,
            ResetTerminalObserver.Outcome outcome,
            Runnable durableTerminalCallback) {
        Objects.requireNonNull(logger, "logger");
        Objects.requireNonNull(terminalObserver, "terminalObserver");
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(durableTerminalCallback, "durableTerminalCallback");
        try {
            terminalObserver.onTerminal(outcome);
        } catch (RuntimeException observerFailure) {
            logger.log(Level.SEVERE,
                    "Resource World reached a durable terminal reset state, but diagnostic reset history could not be recorded.",
                    observerFailure);
        }
        try {
            durableTerminalCallback.run();
        } catch (RuntimeException callbackFailure) {
            logger.log(Level.SEVERE,
                    "Resource World reached a durable terminal reset state, but its global reset slot could not be released.",
                    callbackFailure);
        }
    }

    /**
     * Builds the stored failure text from the current transaction stage, the exception's simple
     * class name, and its trimmed message. For example, an IllegalStateException with message "
     * boom " during DELETING gives "Stage DELETING: IllegalStateException: boom". A null or blank
     * message gets the fixed placeholder.
     */
    private String failureSummary(Throwable failure) {
        final ResetStage stage = worldManager.pluginState()
                .resetTransaction()
                .map(ResetTransaction::stage)
                .orElse(ResetStage.NONE);
        final String message = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
                ? "No additional error message was provided."
                : failure.getMessage().trim();
        final String summary = "Stage " + stage + ": "
                + (failure == null ? "Unknown failure" : failure.getClass().getSimpleName())
                + ": " + message;
        // Capped at 1000 characters by truncating the end.
        return summary.length() <= 1000 ? summary : summary.substring(0, 1000);
    }

    /**
     * Unwraps nested CompletionExceptions and stops at the first wrapper that has no cause,
     * returning that wrapper itself.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Holds the transaction, world and descriptor captured at start; its identity serves as the
     * token that lets stale callbacks detect they no longer apply.
     */
    private static final class ResetContext {
        private final ResetTransaction transaction;
        private final World oldWorld;
        private final ManagedWorldDescriptor oldDescriptor;

        private ResetContext(
                ResetTransaction transaction,
                World oldWorld,
                ManagedWorldDescriptor oldDescriptor) {
            this.transaction = transaction;
            this.oldWorld = oldWorld;
            this.oldDescriptor = oldDescriptor;
        }

        private ResetTransaction transaction() { return transaction; }
        private World oldWorld() { return oldWorld; }
        private ManagedWorldDescriptor oldDescriptor() { return oldDescriptor; }
    }
}
