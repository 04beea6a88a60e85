/*
 * Turns a drone item into a live drone entity and back-reads the drone data it stores. The
 * DRONE_DATA component holds a tag whose "Number" gives the item its numbered name and whose
 * "Battery" feeds the tooltip. On the server, useOn checks the owner's drone limit and the free
 * space at the block next to the clicked face. It then creates the entity, assigns owner and
 * number through DroneRegistry, copies the stored data onto it and spawns it. Finally it takes one
 * item unless the player is in creative mode.
 */
package net.solvatro.drones.drone;

import com.mojang.serialization.DynamicOps;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.drone.battery.DroneBattery;
import net.solvatro.drones.registry.ModComponents;
import net.solvatro.drones.registry.ModSounds;

import org.jetbrains.annotations.Nullable;

/**
 * A drone in item form — the base for each drone type's item. Used on a block,
 * it deploys a live drone entity there.
 */
public abstract class DroneItem extends Item {

	protected DroneItem(Properties properties) {
		super(properties);
	}

	/** The drone type this item deploys. */
	public abstract DroneType getDroneType();

	/** The drone data stored on the item, or {@code null}. */
	@Nullable
	public static CompoundTag getData(ItemStack stack) {
		CustomData data = stack.get(ModComponents.DRONE_DATA);
		// A stack without the component yields null, which every caller treats as a fresh,
		// unnumbered drone.
		return data != null ? data.copyTag() : null;
	}

	/** The drone's persistent identity number, or 0 when the item has none. */
	public static int getNumber(ItemStack stack) {
		CompoundTag data = getData(stack);
		// A missing tag and a missing "Number" key both give 0.
		return data != null ? data.getIntOr("Number", 0) : 0;
	}

	/** The numbered name once the item carries a number, else the type's generic name. */
	@Override
	public Component getName(ItemStack stack) {
		int n = getNumber(stack);
		// Only positive numbers produce a numbered name; 0 or less falls back to the type's
		// generic name.
		return n > 0 ? getDroneType().numberedName(n) : getDroneType().displayName();
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level world = context.getLevel();
		Player player = context.getPlayer();
		// The drone goes into the block touching the clicked face, so clicking the top of a block
		// at y 64 targets y 65.
		BlockPos pos = context.getClickedPos().relative(context.getClickedFace());

		// The client reports success without spawning anything; the entity is created only by the
		// server pass below.
		if (world.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (player == null) {
			return InteractionResult.FAIL;
		}

		ServerLevel sw = (ServerLevel) world;
		DroneRegistry registry = DroneRegistry.get(sw.getServer());
		// Each owner may have at most MAX_DRONES_PER_PLAYER drones.
		if (registry.count(player.getUUID()) >= DroneRegistry.MAX_DRONES_PER_PLAYER) {
			player.sendSystemMessage(Component.translatable(
					"message.drones.limit", DroneRegistry.MAX_DRONES_PER_PLAYER).withStyle(ChatFormatting.RED));
			world.playSound(null, player.blockPosition(), ModSounds.REMOTE_ERROR, player.getSoundSource(), 0.8F, 1.0F);
			return InteractionResult.FAIL;
		}

		// Creation can return null, in which case nothing is spawned and the item is kept.
		AbstractDroneEntity drone = getDroneType().entityType().create(world, EntitySpawnReason.SPAWN_ITEM_USE);
		if (drone == null) {
			return InteractionResult.FAIL;
		}

		Vec3 at = Vec3.atBottomCenterOf(pos);
		// Placing the drone at the bottom center of the target block, facing the player's yaw with
		// level pitch, positions its bounding box for the collision test that follows.
		drone.snapTo(at.x, at.y, at.z, player.getYRot(), 0.0F);
		AABB box = drone.getBoundingBox();
		// If the box overlaps anything, the drone is dropped unspawned and no item is used.
		if (!world.noCollision(drone, box)) {
			player.sendSystemMessage(Component.translatable("message.drones.no_room").withStyle(ChatFormatting.RED));
			return InteractionResult.FAIL;
		}

		// own it, then restore whatever data the item carries
		ItemStack stack = context.getItemInHand();
		CompoundTag data = getData(stack);
		drone.setOwnerUuid(player.getUUID());
		// The registry gets the item's stored number, or 0 when there is none, and returns the
		// number the drone actually uses; owner and number are set before the item data is loaded
		// and before the entity joins the world.
		drone.setDroneNumber(registry.assignNumber(player.getUUID(), data != null ? data.getIntOr("Number", 0) : 0));
		if (data != null) {
			drone.loadFromItem(data);
		}
		world.addFreshEntity(drone);
		drone.syncRecord();
		world.playSound(null, pos, ModSounds.BATTERY_IN, player.getSoundSource(), 0.6F, 0.7F);

		// Creative players keep the stack.
		if (!player.getAbilities().instabuild) {
			stack.shrink(1);
		}
		player.sendSystemMessage(Component.translatable(
				"message.drones.deployed", drone.getName(), registry.count(player.getUUID()),
				DroneRegistry.MAX_DRONES_PER_PLAYER).withStyle(ChatFormatting.GREEN));
		return InteractionResult.CONSUME;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
		CompoundTag data = getData(stack);
		// The battery line appears only when the data holds a "Battery" entry; otherwise a red
		// no-battery line is shown, and the hint line is always added.
		if (data != null && data.contains("Battery")) {
			ItemStack bat = readBattery(data, context);
			int pct = DroneBattery.percent(DroneBattery.getCharge(bat));
			tooltip.accept(Component.translatable("tooltip.drones.drone.battery", pct + "%").withStyle(ChatFormatting.GRAY));
		} else {
			tooltip.accept(Component.translatable("tooltip.drones.drone.no_battery").withStyle(ChatFormatting.RED));
		}
		tooltip.accept(Component.translatable("tooltip.drones.drone.hint").withStyle(ChatFormatting.DARK_GRAY));
	}

	private static ItemStack readBattery(CompoundTag data, Item.TooltipContext context) {
		HolderLookup.Provider registries = context.registries();
		// Without a registry lookup, plain NbtOps is used; a battery entry that fails to decode
		// becomes an empty stack, and that stack's charge is what the tooltip then shows.
		DynamicOps<Tag> ops = registries != null
				? registries.createSerializationContext(NbtOps.INSTANCE)
				: NbtOps.INSTANCE;
		return data.read("Battery", ItemStack.CODEC, ops).orElse(ItemStack.EMPTY);
	}
}
