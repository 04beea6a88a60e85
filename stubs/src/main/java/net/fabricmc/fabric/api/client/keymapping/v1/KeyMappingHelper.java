// Stand-in for Fabric API's KeyMappingHelper (Fabric is not available here): key mappings bind themselves when made, as in the game.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    /**
     * The mapping is returned without being recorded, unlike Fabric's helper, which adds it to the
     * key list shown in the controls options.
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}
