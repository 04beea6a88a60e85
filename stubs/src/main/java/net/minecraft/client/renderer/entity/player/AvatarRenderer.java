// Stand-in for Minecraft's AvatarRenderer: renders players with the player model.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/**
 * Adds no layers; Minecraft's adds armor, held items, cape and more, with slim or wide arms.
 */
public class AvatarRenderer<A extends Player> extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
    private static final Identifier SKIN = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        // A fixed skin; Minecraft takes each player's skin from the state.
        return SKIN;
    }

    @Override
    public void extractRenderState(A player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.id = player.getId();
        state.mainArm = player.getMainArm();
        state.isCrouching = player.isShiftKeyDown();
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        state.rightHandItemStack = right ? player.getMainHandItem() : player.getOffhandItem();
        state.leftHandItemStack = right ? player.getOffhandItem() : player.getMainHandItem();
    }
}
