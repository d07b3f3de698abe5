// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.event;

public abstract class Event {
}
