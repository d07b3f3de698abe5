// Stand-in for the Paper server API (no registry serves it here).
// As in Paper, each event class has its own handlers: a handler receives events of exactly the
// class it declares.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void register(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected handler is never registered,
        // while Bukkit also picks up a listener's declared non-public methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                REGISTRATIONS.add(new Registration(listener, plugin, method, handler));
            }
        }
    }

    public static void call(Event event) {
        REGISTRATIONS.stream()
                .filter(registration -> registration.method().getParameterTypes()[0] == event.getClass())
                .sorted(Comparator.comparing(registration -> registration.handler().priority()))
                .forEach(registration -> registration.invoke(event));
    }

    public static void unregisterAll(Listener listener) {
        REGISTRATIONS.removeIf(registration -> registration.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        REGISTRATIONS.removeIf(registration -> registration.plugin() == plugin);
    }

    public static void unregisterAll() {
        REGISTRATIONS.clear();
    }

    private record Registration(Listener listener, Plugin plugin, Method method, EventHandler handler) {
        private void invoke(Event event) {
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                return;
            }
            try {
                method.invoke(listener, event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + plugin.getName(), exception.getCause() != null ? exception.getCause() : exception);
            }
        }
    }
}
