// Stand-in for Minecraft's ServerPlayer (the game is not available here): the server's player, ticked by its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The player goes into {@code level} where it stands; its old level lets it go at its next tick. */
    public void setServerLevel(ServerLevel level) {
        setLevel(level);
        level.addFreshEntity(this);
    }

    /** The level's entity tick: only closes a menu that is no longer valid (movement runs in {@link #doTick}). */
    @Override
    public void tick() {
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    /** The player's physics and item use, run by the connection each tick. */
    public void doTick() {
        super.tick();
    }

    /** The player's own moves stand for its client's; a fall is settled when the connection takes the move. */
    @Override
    protected void checkFallDamage(double dy, boolean landed) {
    }

    @Override
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        super.checkFallDamage(dy, onGround);
    }

    @Override
    public void die(DamageSource source) {
        // Only messages every player in this stub, unlike Minecraft, whose die also drops the
        // player's loot and respects the showDeathMessages rule.
        for (ServerPlayer p : level().getServer().getPlayerList().getPlayers()) {
            p.sendSystemMessage(source.getLocalizedDeathMessage(this));
        }
    }
}
