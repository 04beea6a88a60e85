package net.solvatro.drones.mixin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.link.DroneLink;
import net.solvatro.drones.slaughterbot.mission.Missions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens vanilla's chunk manager so that a player's drone camera and active mission
 * target zones count as "near a player":
 * <ol>
 *   <li>chunks near a drone camera or inside a target zone tick and spawn mobs,</li>
 *   <li>target-zone chunks join the spawning chunk list and see players for spawning,</li>
 *   <li>chunk tracking centres on the drone camera instead of the player.</li>
 * </ol>
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    @Shadow
    @Final
    ServerLevel level;

    @Shadow
    private static double euclideanDistanceSquared(ChunkPos chunkPos, Vec3 pos) {
        throw new AssertionError(); // mixin body — replaced by the target's code
    }

    /**
     * A chunk within 128 blocks of the player's drone camera, or inside an active
     * mission's target zone, counts as close enough for spawning.
     */
    @Inject(method = "playerIsCloseEnoughForSpawning", at = @At("RETURN"), cancellable = true)
    private void drones$tickRoundCamera(ServerPlayer player, ChunkPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Vanilla already answered yes, so there is nothing to widen. Spectators never gain the
        // drone or target-zone range.
        if (cir.getReturnValueZ() || player.isSpectator()) {
            return;
        }

        // Null means the player has no drone camera, so only the target-zone check below can widen
        // the result.
        Entity drone = DroneLink.cameraEntity(player);
        // 16384 is 128 squared. Comparing squared distances gives a 128-block radius without
        // taking a square root.
        if (drone != null
                && euclideanDistanceSquared(pos, drone.position())
                < 16384.0) {
            cir.setReturnValue(true);
        } else if (Missions.any()
                && Missions.inTargetZone(player.level(), pos.getMiddleBlockX(), pos.getMiddleBlockZ())) {
            // target zones are usually far from any player; without this their chunks
            // would not tick and nothing would spawn there
            cir.setReturnValue(true);
        }
    }

    @Shadow
    protected abstract ChunkHolder getVisibleChunkIfPresent(long chunkPosKey);

    /**
     * Adds every loaded, ticking chunk of every active target zone to the list of
     * chunks considered for mob spawning.
     */
    @Inject(method = "collectSpawningChunks", at = @At("TAIL"))
    private void drones$targetZonesSpawn(List<LevelChunk> output, CallbackInfo ci) {
        // This early exit skips copying the list into a set on every spawning pass when no mission
        // is running.
        if (!Missions.any()) {
            return;
        }
        // the set avoids adding chunks that vanilla already collected
        Set<LevelChunk> have = new HashSet<>(output);
        Missions.forEachTargetChunk(this.level, key -> {
            ChunkHolder holder = getVisibleChunkIfPresent(key);
            // Both null cases are skipped. Null means the holder is not visible or the chunk is
            // not ticking, so only loaded, ticking chunks ever join the list.
            LevelChunk chunk = holder == null ? null : holder.getTickingChunk();
            // add returns false for a chunk already in the set. A chunk shared by overlapping
            // zones, or already collected by vanilla, is therefore added only once.
            if (chunk != null && have.add(chunk)) {
                output.add(chunk);
            }
        });
    }

    /**
     * When no player is close to a target-zone chunk, every non-spectator player of
     * the level is reported as close for spawning.
     */
    @Inject(method = "getPlayersCloseForSpawning", at = @At("RETURN"), cancellable = true)
    private void drones$targetZonePlayers(ChunkPos pos, CallbackInfoReturnable<List<ServerPlayer>> cir) {
        // Only an empty result is replaced. When real players are nearby, vanilla's list is kept
        // as is.
        if (cir.getReturnValue().isEmpty()
                && Missions.any()
                && Missions.inTargetZone(this.level, pos.getMiddleBlockX(), pos.getMiddleBlockZ())) {
            // A fresh list is built and spectators are left out, matching the rule used for the
            // single-player check.
            List<ServerPlayer> players = new ArrayList<>();
            for (ServerPlayer p : this.level.players()) {
                if (!p.isSpectator()) {
                    players.add(p);
                }
            }
            cir.setReturnValue(players);
        }
    }

    /**
     * A chunk inside an active target zone always has a player close enough for spawning.
     */
    @Inject(method = "anyPlayerCloseEnoughForSpawning", at = @At("RETURN"), cancellable = true)
    private void drones$targetZoneAnyPlayer(ChunkPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The zone lookup only runs when vanilla said no.
        if (!cir.getReturnValueZ()
                && Missions.any()
                && Missions.inTargetZone(this.level, pos.getMiddleBlockX(), pos.getMiddleBlockZ())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Chunk tracking uses the drone camera's chunk instead of the player's.
     */
    @Redirect(
            method = "updateChunkTracking",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/server/level/ServerPlayer;chunkPosition()Lnet/minecraft/world/level/ChunkPos;"))
    private ChunkPos drones$droneCameraChunk(ServerPlayer player) {
        // Without a drone camera, this falls back to the player's own chunk, so behaviour matches
        // vanilla.
        Entity drone = DroneLink.cameraEntity(player);
        return drone != null ? drone.chunkPosition() : player.chunkPosition();
    }

    /**
     * Player position updates use the drone camera's section instead of the player's.
     */
    @Redirect(
            method = {"move", "updatePlayerPos", "updatePlayerStatus"},
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/core/SectionPos;of(Lnet/minecraft/world/level/entity/EntityAccess;)Lnet/minecraft/core/SectionPos;"))
    private SectionPos drones$droneCameraSection(EntityAccess entity) {
        // Only players are redirected. Any other entity keeps its own section in all three
        // methods.
        if (entity instanceof ServerPlayer player) {
            Entity drone = DroneLink.cameraEntity(player);
            if (drone != null) {
                return SectionPos.of(drone);
            }
        }
        return SectionPos.of(entity);
    }
}
