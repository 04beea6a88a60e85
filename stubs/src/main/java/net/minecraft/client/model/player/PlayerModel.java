// Stand-in for Minecraft's PlayerModel: the humanoid model with sleeves over the arms.
package net.minecraft.client.model.player;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;

    /**
     * Minecraft's model takes a baked root part and a slim-arms flag instead.
     */
    public PlayerModel() {
        this(new ModelPart(0, 0, 0, List.of()), new ModelPart(0, 0, 0, List.of()));
    }

    private PlayerModel(ModelPart rightSleeve, ModelPart leftSleeve) {
        super(new ModelPart(-5, 2, 0, List.of(rightSleeve)), new ModelPart(5, 2, 0, List.of(leftSleeve)));
        this.rightSleeve = rightSleeve;
        this.leftSleeve = leftSleeve;
    }
}
