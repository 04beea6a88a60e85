// Stand-in for Minecraft's CommandSourceStack (the game is not available here): who runs a command, where, and with what rights.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Results go to {@code output}: for a player, the player's chat. */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;

    public CommandSourceStack(Consumer<Component> output, Entity entity, Vec3 position, ServerLevel level,
                              int permissionLevel) {
        this.output = output;
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; the game also sends the message to operators when it
        // is true.
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
