// Stand-in for Minecraft's Player (the game is not available here): a profile, an inventory, abilities, menus and received messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** Chat lines (system messages) this player got, oldest first. */
    public final List<Component> chatLog = new ArrayList<>();
    /** Action-bar lines this player got, oldest first. */
    public final List<Component> overlayLog = new ArrayList<>();
    @Nullable public AbstractContainerMenu containerMenu;
    private int containerCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    /** No stand-in block needs a tool, so any hand gets the drops. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        // Minecraft asks whether the block needs a tool and whether the held item is one.
        return true;
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slot == EquipmentSlot.MAINHAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public HumanoidArm getMainArm() {
        // Fixed here; Minecraft follows the player's main-hand option.
        return HumanoidArm.RIGHT;
    }

    public void sendSystemMessage(Component message) {
        chatLog.add(message);
    }

    public void sendOverlayMessage(Component message) {
        overlayLog.add(message);
    }

    /** Opens the provider's menu; empty when it gives none. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        // Minecraft's base Player always returns empty; only its server player opens menus.
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        // Minecraft resets to the inventory menu rather than null.
        containerMenu = null;
    }

    /** Invulnerable players (creative) take only kill and void damage. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Minecraft checks the bypasses-invulnerability damage tag and game-rule switches for
        // fall, fire, drowning and freeze damage.
        return super.isInvulnerableTo(level, source) || abilities.invulnerable
                && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.OUT_OF_WORLD);
    }

    @Override
    public void travel(Vec3 input) {
        super.travel(input);
    }
}
