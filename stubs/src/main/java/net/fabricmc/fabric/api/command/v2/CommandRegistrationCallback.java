// Stand-in for Fabric API's CommandRegistrationCallback (Fabric is not available here): adds commands to a new command tree.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registries, selection) -> {
        for (CommandRegistrationCallback l : listeners) {
            l.register(dispatcher, registries, selection);
        }
    });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, HolderLookup.Provider registryAccess,
                  Commands.CommandSelection environment);
}
