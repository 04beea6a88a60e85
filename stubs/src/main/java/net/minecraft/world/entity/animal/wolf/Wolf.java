// Stand-in for Minecraft's Wolf (the game is not available here): a neutral mob a player tames with a bone (always at once).
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Wolf extends TamableAnimal implements NeutralMob {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(Items.BONE)) return InteractionResult.PASS;
        if (!player.isCreative()) stack.shrink(1);
        tame(player);
        return InteractionResult.SUCCESS;
    }

    /** Provoked, it turns on whoever hurt it, but never on its owner. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!super.hurtServer(level, source, amount)) return false;
        if (source.getEntity() instanceof LivingEntity attacker
                && !(isTame() && attacker.getUUID().equals(getOwnerReference().getUUID()))) {
            setTarget(attacker);
        }
        return true;
    }
}
