// Stand-in for Minecraft's Block (the game is not available here): a block type, its states, placement and drops.
package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.Property;
import standin.Resources;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_SUPPRESS_DROPS = 32;

    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<Identifier, JsonObject> LOOT_TABLES = new HashMap<>();

    static {
        Resources.jsonFiles("data", "loot_table").forEach((k, v) -> LOOT_TABLES.put(k, JsonParser.parseString(v).getAsJsonObject()));
    }

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultState = stateDefinition.any();
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(stateDefinition.getPossibleStates());
        }
    }

    /** Shape in pixels (0..16), as block models are written. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    public static int getId(@Nullable BlockState state) {
        int id = state == null ? -1 : STATE_IDS.indexOf(state);
        return Math.max(id, 0);
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public String getDescriptionId() {
        return id == null ? "block.unregistered"
                : "block." + id.identifier().getNamespace() + "." + id.identifier().getPath();
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Runs before a player's break removes the block; returns the state that was broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** Drops after a player broke the block (survival, right tool). */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also awards the mined-block stat and adds food exhaustion before dropping;
        // this stub only drops.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity breaker, ItemStack tool) {
        // The breaker and tool are never read here, so enchantments such as Silk Touch or Fortune
        // leave drops unchanged, unlike Minecraft, which passes both into the loot context.
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : getDrops(state, server, pos, blockEntity)) {
                popResource(level, pos, stack);
            }
        }
    }

    /** The block's loot table if it has one, else its own item. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        JsonObject table = state.getBlock().id == null ? null
                : LOOT_TABLES.get(Identifier.fromNamespaceAndPath(
                        state.getBlock().id.identifier().getNamespace(), "blocks/" + state.getBlock().id.identifier().getPath()));
        if (table != null) return lootDrops(table, state, blockEntity);
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    /**
     * The part of the loot-table format block tables here use: pools of rolls, item entries, the
     * block_state_property and survives_explosion conditions, and copy_components from the block entity.
     */
    private static List<ItemStack> lootDrops(JsonObject table, BlockState state, @Nullable BlockEntity blockEntity) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement p : table.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditionsHold(pool, state)) continue;
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int r = 0; r < rolls; r++) {
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!conditionsHold(entry, state)) continue;
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
                    if (item == null) continue;
                    ItemStack stack = new ItemStack(item);
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            copyComponents(f.getAsJsonObject(), stack, blockEntity);
                        }
                    }
                    out.add(stack);
                    // Only the first entry whose conditions hold is taken, and rolls must be a
                    // plain integer; Minecraft picks among all passing entries by weight and also
                    // accepts number providers for rolls.
                    break;
                }
            }
        }
        return out;
    }

    private static boolean conditionsHold(JsonObject holder, BlockState state) {
        if (!holder.has("conditions")) return true;
        for (JsonElement c : holder.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            // Conditions other than block_state_property count as met in this stub, so match_tool,
            // survives_explosion and the like never stop a drop, unlike Minecraft, which evaluates
            // each of them.
            if (!cond.get("condition").getAsString().endsWith("block_state_property")) continue;
            for (Map.Entry<String, JsonElement> want : cond.getAsJsonObject("properties").entrySet()) {
                boolean match = state.getValues().entrySet().stream().anyMatch(v -> v.getKey().getName().equals(want.getKey())
                        && valueName(v.getKey(), v.getValue()).equals(want.getValue().getAsString()));
                if (!match) return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    private static void copyComponents(JsonObject function, ItemStack stack, @Nullable BlockEntity blockEntity) {
        if (blockEntity == null || !function.get("function").getAsString().endsWith("copy_components")) return;
        DataComponentMap from = blockEntity.collectComponents();
        DataComponentMap.Builder kept = DataComponentMap.builder();
        for (JsonElement id : function.getAsJsonArray("include")) {
            copy(from, kept, BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(id.getAsString())));
        }
        stack.applyComponents(kept.build());
    }

    private static <T> void copy(DataComponentMap from, DataComponentMap.Builder to, @Nullable DataComponentType<T> type) {
        T value = type == null ? null : from.get(type);
        if (value != null) to.set(type, value);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return;
        // The drop appears exactly at the block centre; Minecraft offsets it randomly within the
        // block and first checks the block-drop game rule.
        ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    @Override
    public String toString() {
        return "Block{" + (id == null ? "unregistered" : id.identifier()) + "}";
    }
}
