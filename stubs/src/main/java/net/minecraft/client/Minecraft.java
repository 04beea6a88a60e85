// Stand-in for Minecraft's client (the game is not available here): options, input, screens, HUD, the client level and player, camera entity, sounds, the client tick and frame, and clicks done on both sides.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /**
     * These reaches are fixed here, whereas the game reads the player's block and entity
     * interaction range attributes, which start at 4.5 and 3.0 but can change.
     */
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public HitResult hitResult;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final ShaderManager shaderManager = new ShaderManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    /**
     * Every frame reads a partial tick of 1, so everything interpolated sits at the latest tick's
     * state; the game's tracker gives the fraction of time passed since the last tick.
     */
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private MinecraftServer singleplayerServer;
    @Nullable
    private List<PictureInPictureRenderer<?>> pictureRenderers;
    @Nullable
    private BlockPos destroyPos;
    private float destroyProgress;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Leaves the world: the disconnect event runs, the client drops its level, player and connection,
     * lets go of every key and ticks on without a world for a second (the title screen), running the tasks
     * queued meanwhile.
     */
    public void disconnect() {
        if (connection != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        }
        gui.screen = null;
        level = null;
        player = null;
        cameraEntity = null;
        connection = null;
        singleplayerServer = null;
        KeyMapping.releaseAll();
        for (int i = 0; i < 20; i++) {
            tick();
        }
    }

    /** Enters the integrated server's world with the client level and its player. */
    public void joinWorld(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.connection = new ClientPacketListener(this);
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    @Nullable
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The multiplayer server joined; none here, the game is always integrated. */
    @Nullable
    public ServerData getCurrentServer() {
        return null;
    }

    /** Runs the task on the client thread at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued in this stub, even when called from the client thread, where the game
        // would run the task at once.
        tasks.add(task);
    }

    public boolean isWindowActive() {
        // Always true here, whereas the game reports whether the window has focus.
        return true;
    }

    public void setScreen(@Nullable Screen screen) {
        gui.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    private void openChatScreen(String text) {
        setScreen(new ChatScreen(text));
    }

    public void pauseGame(boolean pauseOnly) {
        if (gui.screen == null) {
            // pauseOnly is ignored, so the pause menu always opens, unlike the game, which pauses
            // without showing the menu when it is true.
            setScreen(new PauseScreen());
        }
    }

    /** One client tick: queued tasks, input, screen, level, sounds, with the Fabric tick events around them. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        gui.hud.tick();
        hitResult = pick();
        if (gui.screen != null) {
            gui.screen.tick();
        } else {
            handleKeybinds();
        }
        if (level != null) {
            level.tick();
        }
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * One frame: mouse look, the camera placed at the camera entity, the level pass, then the HUD and the open
     * screen into a fresh GUI recorder, and the GUI's pictures in pictures.
     */
    public GuiGraphicsExtractor renderFrame() {
        mouseHandler.handleAccumulatedMovement();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        GuiRenderState guiState = gameRenderer.gameRenderState().guiRenderState;
        guiState.picturesInPicture.clear();
        if (level != null && cameraEntity != null) {
            CameraType view = options.getCameraType();
            gameRenderer.mainCamera().setup(level, cameraEntity, !view.isFirstPerson(), view.isMirrored(), partialTick);
            gameRenderer.renderLevel();
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(),
                window.getGuiScaledHeight(), guiState);
        gui.extractRenderState(graphics, deltaTracker);
        if (pictureRenderers == null) {
            pictureRenderers = PictureInPictureRendererRegistry.createRenderers();
        }
        for (PictureInPictureRenderState state : guiState.picturesInPicture) {
            for (PictureInPictureRenderer<?> renderer : pictureRenderers) {
                if (renderer.getRenderStateClass().isInstance(state)) {
                    prepare(renderer, state, gameRenderer.collector());
                }
            }
        }
        return graphics;
    }

    private <T extends PictureInPictureRenderState> void prepare(PictureInPictureRenderer<T> renderer,
            PictureInPictureRenderState state, SubmitNodeCollector collector) {
        renderer.prepare(renderer.getRenderStateClass().cast(state), collector,
                window.getWidth() / window.getGuiScaledWidth());
    }

    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) {
                if (player != null) {
                    player.getInventory().setSelectedSlot(i);
                }
            }
        }
        while (options.keyInventory.consumeClick()) {
            setScreen(new InventoryScreen());
        }
        while (options.keyChat.consumeClick()) {
            openChatScreen("");
        }
        if (gui.screen == null && options.keyCommand.consumeClick()) {
            openChatScreen("/");
        }
        if (player != null && player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                player.releaseUsingItem();
                onServer(ServerPlayer::releaseUsingItem);
            }
            while (options.keyAttack.consumeClick()) {
            }
            while (options.keyUse.consumeClick()) {
            }
        }
        while (options.keyAttack.consumeClick()) {
            startAttack();
        }
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
        continueAttack(gui.screen == null && options.keyAttack.isDown());
    }

    /**
     * A left click: the aimed entity takes a bare hand's hit on the server; an aimed block starts being
     * mined (at once in creative). True when an entity was hit.
     */
    private boolean startAttack() {
        if (player == null || hitResult == null) {
            return false;
        }
        if (hitResult instanceof EntityHitResult aimed) {
            int id = aimed.getEntity().getId();
            onServer(sp -> {
                Entity target = sp.level().getEntity(id);
                if (target != null) {
                    // A flat 1 damage whatever is held, with no attack cooldown, critical hit or
                    // knockback, unlike the game's player attack, which uses the held item and the
                    // attack damage attribute.
                    target.hurtServer(sp.level(), sp.damageSources().playerAttack(sp), 1.0F);
                }
            });
            return true;
        }
        if (hitResult instanceof BlockHitResult block && hitResult.getType() == HitResult.Type.BLOCK) {
            destroyPos = block.getBlockPos();
            destroyProgress = 0.0F;
            continueAttack(true);
        }
        return false;
    }

    /**
     * A right click, per hand until one takes it: the aimed entity, else the aimed block face (the block
     * first, then the item on it), else the item in the air. Each is done in the client level and sent
     * to the server to be done there.
     */
    private void startUseItem() {
        if (player == null || level == null || player.isUsingItem()) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult aimed) {
                Vec3 at = aimed.getLocation();
                int id = aimed.getEntity().getId();
                onServer(sp -> {
                    Entity target = sp.level().getEntity(id);
                    if (target != null) {
                        target.interact(sp, hand, at);
                    }
                });
                if (aimed.getEntity().interact(player, hand, at).consumesAction()) {
                    return;
                }
            } else if (hitResult instanceof BlockHitResult block && hitResult.getType() == HitResult.Type.BLOCK) {
                onServer(sp -> new ServerPlayerGameMode(sp).useItemOn(sp.level(), sp.getItemInHand(hand), hand, block));
                if (useItemOn(stack, hand, block).consumesAction()) {
                    return;
                }
            }
            if (!stack.isEmpty()) {
                onServer(sp -> sp.getItemInHand(hand).getItem().use(sp.level(), sp, hand));
                if (stack.getItem().use(level, player, hand).consumesAction()) {
                    return;
                }
            }
        }
    }

    /** The client's side of a click on a block face, as the server's game mode does it. */
    private InteractionResult useItemOn(ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!player.isShiftKeyDown() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            InteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) {
                return r;
            }
            if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                r = state.useWithoutItem(level, player, hit);
                if (r.consumesAction()) {
                    return r;
                }
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * Holding attack on a block mines it: a bare hand takes hardness x 30 ticks, creative none; the
     * broken block is the server's to remove.
     */
    private void continueAttack(boolean leftClick) {
        if (!leftClick || player == null || !(hitResult instanceof BlockHitResult block)
                || hitResult.getType() != HitResult.Type.BLOCK || !block.getBlockPos().equals(destroyPos)) {
            destroyPos = null;
            return;
        }
        float hardness = level.getBlockState(destroyPos).getDestroySpeed(level, destroyPos);
        if (hardness < 0.0F) {
            return;
        }
        // The tool, its enchantments and whether the block needs one are ignored: bare hands on
        // stone (hardness 1.5) gain 1 / (1.5 x 30) per tick, so 45 ticks, where the game divides
        // by 100 for a block that needs a tool and takes 150.
        destroyProgress += player.isCreative() || hardness == 0.0F ? 1.0F : 1.0F / (hardness * 30.0F);
        if (destroyProgress >= 1.0F) {
            BlockPos pos = destroyPos;
            destroyPos = null;
            onServer(sp -> new ServerPlayerGameMode(sp).destroyBlock(pos));
        }
    }

    /** The server's half of an action, done at once to the local player's server twin (the integrated server is in this process). */
    private void onServer(Consumer<ServerPlayer> action) {
        // The server player is changed directly on the client thread, while the game sends packets
        // that the server handles on its own thread.
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (sp != null) {
            action.accept(sp);
        }
    }

    /** What the camera entity aims at: an entity within reach before the first block, else the block or a miss. */
    @Nullable
    private HitResult pick() {
        Entity camera = getCameraEntity();
        if (camera == null || level == null) {
            return null;
        }
        Vec3 eye = camera.getEyePosition();
        Vec3 look = camera.getViewVector(1.0F);
        HitResult block = level.clip(new ClipContext(eye, eye.add(look.scale(BLOCK_REACH)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
        double reach = Math.min(ENTITY_REACH, eye.distanceTo(block.getLocation()));
        Vec3 end = eye.add(look.scale(reach));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, end,
                camera.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), reach * reach);
        return entity != null ? entity : block;
    }
}
