// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The console has every permission. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /**
     * Text is flattened, kept in a list and printed to standard output; Paper's console keeps no
     * such list.
     */
    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[to CONSOLE] " + text);
    }

    public List<String> messages() {
        return messages;
    }
}
