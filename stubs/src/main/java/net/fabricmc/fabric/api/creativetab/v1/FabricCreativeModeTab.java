// Stand-in for Fabric API's FabricCreativeModeTab (Fabric is not available here): starts a creative tab builder.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricCreativeModeTab {
    public static CreativeModeTab.Builder builder() {
        return new CreativeModeTab.Builder();
    }
}
