/*
 * Redirects calls inside the target class so that positions it reads from a player come from that
 * player's camera drone whenever DroneLink returns one, and from the player otherwise. Each
 * redirect looks the drone up again on every call, so linking or unlinking takes effect on the
 * next call. Non-player entities go through the distance and section redirects unchanged.
 */
package net.solvatro.drones.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_3222;
import net.minecraft.class_3898;
import net.minecraft.class_4076;
import net.minecraft.class_5568;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.drone.link.DroneLink;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While a player views through a camera drone, chunk tracking and ticking follow the drone
 * instead of the player's body.
 */
@Mixin(class_3898.class)
public abstract class ThreadedAnvilChunkStorageMixin {
    /**
     * Shadow of the target class's static squared-distance method; once the mixin is applied,
     * calls go to the real method and this body never runs.
     */
    @Shadow
    private static double method_18704(class_1923 pos, class_1297 entity) {
        throw new AssertionError();
    }

    /**
     * Uses the smaller of the distances to the player and to their camera drone, so chunks near
     * either one keep ticking.
     */
    @Redirect(method = "canTickChunk", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/world/ThreadedAnvilChunkStorage;getSquaredDistance(Lnet/minecraft/util/math/ChunkPos;Lnet/minecraft/entity/Entity;)D"))
    private double drones$tickRoundCamera(class_1923 pos, class_1297 entity) {
        double distance = method_18704(pos, entity);
        if (entity instanceof class_3222 player) {
            AbstractDroneEntity drone = DroneLink.getCameraDrone(player);
            if (drone != null) {
                // Example: a chunk 10000 squared units from the player's body but 64 from the
                // drone gets 64, so it is treated as close.
                distance = Math.min(distance, method_18704(pos, drone));
            }
        }
        return distance;
    }

    /**
     * Redirected in both updatePosition and handlePlayerAddedOrRemoved so the block X that is read
     * stays consistent whether or not a drone is linked; blockZ below works the same way.
     */
    @Redirect(method = {"updatePosition", "handlePlayerAddedOrRemoved"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerPlayerEntity;getBlockX()I"))
    private int drones$droneCameraBlockX(class_3222 player) {
        AbstractDroneEntity drone = DroneLink.getCameraDrone(player);
        return drone != null ? drone.method_31477() : player.method_31477();
    }

    @Redirect(method = {"updatePosition", "handlePlayerAddedOrRemoved"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerPlayerEntity;getBlockZ()I"))
    private int drones$droneCameraBlockZ(class_3222 player) {
        AbstractDroneEntity drone = DroneLink.getCameraDrone(player);
        return drone != null ? drone.method_31479() : player.method_31479();
    }

    /**
     * Also covers updateWatchedSection, so the watched chunk section moves with the drone, not
     * only the position read in the other two methods.
     */
    @Redirect(method = {"updatePosition", "updateWatchedSection", "handlePlayerAddedOrRemoved"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/util/math/ChunkSectionPos;from(Lnet/minecraft/world/entity/EntityLike;)Lnet/minecraft/util/math/ChunkSectionPos;"))
    private class_4076 drones$droneCameraSection(class_5568 entity) {
        if ((Object) entity instanceof class_3222 player) {
            AbstractDroneEntity drone = DroneLink.getCameraDrone(player);
            if (drone != null) {
                return class_4076.method_42614(drone);
            }
        }
        return class_4076.method_42614(entity);
    }
}
