// Stand-in for Fabric API's FabricDataOutput (Fabric is not available here): the folder generated data is written to.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;

public record FabricDataOutput(Path outputFolder) {
}
