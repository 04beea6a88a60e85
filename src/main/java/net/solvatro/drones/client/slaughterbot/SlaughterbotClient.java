package net.solvatro.drones.client.slaughterbot;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.solvatro.drones.registry.ModBlockEntities;
import net.solvatro.drones.registry.ModEntities;
import net.solvatro.drones.slaughterbot.SlaughterbotNet;
import net.solvatro.drones.slaughterbot.Slaughterbots;

/**
 * Client wiring: renderers, client hooks, packet receivers, and the tick,
 * render, chunk and disconnect events.
 */
public final class SlaughterbotClient {

    /**
     * Must run once during client start-up; every later client behaviour here is reached only
     * through the registrations made in this method.
     */
    public static void init() {
        EntityRendererRegistry.register(ModEntities.SLAUGHTERBOT, SlaughterbotRenderer::new);
        BlockEntityRenderers.register(ModBlockEntities.SLAUGHTERBOTS_BOX, c -> new BoxRenderer());
        net.solvatro.drones.client.slaughterbot.anim.HeldItemsLayer.register();
        // Installs an object on Slaughterbots whose methods each hand one event straight to a
        // client class: box animations to BoxHands, the use key to Tablet, and each drone's tick
        // to BuzzSound.
        Slaughterbots.clientHooks = new net.solvatro.drones.slaughterbot.SlaughterbotClientHooks() {
            public void startPour(BlockPos box, int count) { BoxHands.startPour(box, count); }
            public void startLidReach(BlockPos box, boolean open) { BoxHands.startLid(box, open); }
            public void startPlace(BlockPos box) { BoxHands.startPlace(box); }
            public void raiseTablet() { net.solvatro.drones.client.slaughterbot.Tablet.onUseKey(); }
            public void tickDrone(net.solvatro.drones.slaughterbot.SlaughterbotEntity d) {
                BuzzSound.manage(Minecraft.getInstance(), d);
            }
        };

        // Each payload type gets exactly one handler; only the Blast handler uses the context, to
        // pass the client instance on.
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.Status.TYPE,
                (p, ctx) -> net.solvatro.drones.client.slaughterbot.Tablet.onStatus(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.StructureBatch.TYPE,
                (p, ctx) -> net.solvatro.drones.client.slaughterbot.Tablet.onStructures(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.Plan.TYPE,
                (p, ctx) -> net.solvatro.drones.client.slaughterbot.Tablet.onPlan(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.LaunchResult.TYPE,
                (p, ctx) -> net.solvatro.drones.client.slaughterbot.Tablet.onLaunch(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.Blast.TYPE,
                (p, ctx) -> SlaughterbotEffects.onBlast(ctx.client(), p));

        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.FeedStart.TYPE,
                (p, ctx) -> FeedClient.onStart(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.FeedClip.TYPE,
                (p, ctx) -> FeedClient.onClip(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.FeedEnd.TYPE,
                (p, ctx) -> FeedClient.onEnd());
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.Anim.TYPE,
                (p, ctx) -> net.solvatro.drones.client.slaughterbot.anim.PlayerAnims.onRelay(p));
        ClientPlayNetworking.registerGlobalReceiver(SlaughterbotNet.MapTile.TYPE,
                (p, ctx) -> net.solvatro.drones.client.slaughterbot.SurveyCache.onTile(p));

        // Runs after every client tick in this fixed order; MapCache.tick here is what recolours
        // chunks queued by MapCache.blockChanged, within about 1 ms per tick.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            net.solvatro.drones.client.slaughterbot.Tablet.tick(mc);
            net.solvatro.drones.client.slaughterbot.MapCache.tick(mc);
            FeedClient.tick(mc);
            FeedNightVision.tick(mc);
            SlaughterbotEffects.tick(mc);
            ConcussionClient.tick(mc);
            BoxHands.tick(mc);
            net.solvatro.drones.client.slaughterbot.anim.PlayerAnims.tick(mc);
        });

        LevelRenderEvents.COLLECT_SUBMITS.register(SlaughterbotEffects::render);
        // Each chunk the client loads is coloured into MapCache, which first switches to the right
        // world file through its key check.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_LOAD.register(
                net.solvatro.drones.client.slaughterbot.MapCache::onChunkLoad);
        // execute queues the cleanup on the client's own thread; MapCache.onDisconnect saves the
        // map before it clears the cache and the key, so the order inside it matters.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(() -> {
            net.solvatro.drones.client.slaughterbot.MapCache.onDisconnect();
            net.solvatro.drones.client.slaughterbot.SurveyCache.onDisconnect();
            net.solvatro.drones.client.slaughterbot.Tablet.onDisconnect();
            FeedClient.onDisconnect();
        }));
    }

    private SlaughterbotClient() {}
}
