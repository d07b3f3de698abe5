/*
 * Forwards three Bukkit events to both warm-up managers, the RTP one first and then the home one,
 * so a pending request of either kind is checked on each event. The handlers run at MONITOR
 * priority, after other listeners have settled the event. Move and damage skip events that are
 * already cancelled. Quit always goes through.
 */
package com.fenrorel.resourceworld.listener;

import com.fenrorel.resourceworld.home.ResourceHomeManager;
import com.fenrorel.resourceworld.rtp.RtpManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands a player's movement, damage and departure to the RTP and Resource Home warm-ups, which
 * decide themselves whether their pending request is cancelled.
 */
public final class RtpListener implements Listener {
    private final RtpManager rtpManager;
    private final ResourceHomeManager homeManager;

    public RtpListener(RtpManager rtpManager, ResourceHomeManager homeManager) {
        this.rtpManager = rtpManager;
        this.homeManager = homeManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        rtpManager.cancelForMovement(event.getPlayer());
        homeManager.cancelForMovement(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Only damage to players matters, so damage to mobs and other entities never reaches the
        // managers.
        if (event.getEntity() instanceof Player player) {
            rtpManager.cancelForDamage(player);
            homeManager.cancelForDamage(player);
        }
    }

    /**
     * PlayerQuitEvent cannot be cancelled, so this handler has no ignoreCancelled setting and
     * every departure clears both warm-ups.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        rtpManager.cancelForDeparture(event.getPlayer());
        homeManager.cancelForDeparture(event.getPlayer());
    }
}
