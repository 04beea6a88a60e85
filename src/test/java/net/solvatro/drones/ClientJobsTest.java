/*
 * Drives the client through typed command lines: each type call runs its lines in order and
 * returns the transcript, which echoes each command as "> command" before its output. Tests check
 * that transcript by substring, or by numbers pulled out with number. The helpers build on one
 * another, droneList then piloting then flying, so each adds to the world the one before left.
 * wheelTo reads the HUD between scrolls until a button comes up. The wound test alone reaches into
 * the client directly, rendering a creeper by hand and summing its geometry.
 */
package net.solvatro.drones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.solvatro.drones.client.slaughterbot.WoundHolder;
import net.solvatro.drones.slaughterbot.SlaughterbotEntity;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * The client played from typed lines: its entrypoint, renderers, the pilot's view and input, effects and
 * poses (J2, J26-J34). Steve stands at 0.5 -60 0.5 facing south (+z).
 */
class ClientJobsTest extends InGame {

    /** A gun drone at 0.5 -60 2.5 with a battery and 64 rounds; the remote paired, held, and its drone list open. */
    private String droneList() {
        // The gives fill the hotbar in order (0 remote, 1 drone, 2 battery, 3 belt, then rounds).
        // The belt is used for 30 ticks, the drone is placed, then the battery and the belt are
        // each used on the aimed drone. The remote is used looking 30 degrees up, so the press
        // hits no block, and the 20 ticks let the list open.
        return type("/give @s drones:drone_remote", "/give @s drones:gun_drone", "/give @s drones:drone_battery",
                "/give @s drones:ammo_belt", "/give @s drones:rifle_ammo 64", "slot 3", "use 30", "slot 1",
                "look 0.5 -60 2.5", "use", "slot 2", "look 0.5 -59.7 2.5", "use", "slot 3", "use", "slot 0",
                "turn 0 -30", "tick 1", "press key.use", "tick 20");
    }

    /** ...and the drone linked by a click on its tile (the screen's first frame takes the cursor's move). */
    private void piloting() {
        droneList();
        // The cursor point sits over the single drone's tile; the 5 ticks let the link settle
        // before the caller goes on.
        type("point 200 110", "tick 1", "press mouse.right", "tick 5");
    }

    /** ...and flying, up 3 blocks. */
    private void flying() {
        piloting();
        type("hold key.jump", "tick 15", "release key.jump");
    }

    /** Scrolls the remote's wheel until the pilot HUD shows the button (the wheel keeps its place between sessions). */
    private void wheelTo(String button) {
        // At most 10 scrolls; each pass ticks once and reads the screen, where the selected button
        // shows between the two triangle marks. A button that never comes up ends the loop without
        // failing, leaving the caller's later checks to catch it.
        for (int i = 0; i < 10 && !type("tick 1", "screen").contains("\u25c2 " + button + " \u25b8"); i++) {
            type("scroll -1");
        }
    }

    /**
     * Returns capture group 1 of the first match as a float and fails the test, printing the regex
     * and the text, when nothing matches; for example "GunDroneRenderer 3 (1520 vertices" with the
     * GunDroneRenderer regex gives 1520.
     */
    private static float number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return Float.parseFloat(m.group(1));
    }

    @Test
    void clientEntrypointOpensTheDroneListOnceThePowerPressEnds() {
        assertTrue(startup.contains("drones: client net.solvatro.drones.DronesModClient\n"), startup);
        type("/give @s drones:drone_remote", "turn 0 -30", "tick 1");
        String out = type("press key.use", "tick 2", "screen", "tick 20", "screen", "heard");
        // The press pairs the remote at once, yet the screen is still none right after; only after
        // the next 20 ticks does the DRONE LINK screen show.
        assertTrue(out.contains("tick 2\ntime 3\nchat: Remote paired\n> screen\nscreen: none"), out);
        assertTrue(out.contains("\"DRONE LINK\" at 115 21"), out);
        assertTrue(out.contains("\"NO UNITS DEPLOYED\""), out);
        assertTrue(out.contains("drones:remote.power x1"), out);
    }

    @Test
    void droneAndSlaughterbotRenderersDrawAndTheRotorHumsInFlight() {
        piloting();
        // f5 changes the camera perspective, so the drone can be drawn by its own renderer; the
        // slaughterbot is summoned within sight. The vertex thresholds only show that whole models
        // were drawn.
        String out = type("hold key.jump", "tick 30", "press f5", "/summon drones:slaughterbot 0.5 -58 6.5", "tick 1",
                "render", "heard");
        assertTrue(number(out, "GunDroneRenderer \\d+ \\((\\d+) vertices") > 1000, out);
        assertTrue(number(out, "SlaughterbotRenderer \\d+ \\((\\d+) vertices") > 100, out);
        assertTrue(out.contains("playing: drones:drone.rotor_loop"), out);
    }

    /** The kill wound is drawn where the blast struck the face (eyes, head yaw), not on the chest by the body's yaw. */
    @Test
    void aKillWoundIsDrawnWhereTheBlastStruckTheFace() {
        type("/summon creeper 0.5 -60 4.5", "tick 1");
        LivingEntity creeper = (LivingEntity) Minecraft.getInstance().level.getEntity(id("minecraft:creeper"));
        // Setting both the current and the previous head yaw keeps the partial-tick blend at 90,
        // whatever partial tick is used.
        creeper.yHeadRot = creeper.yHeadRotO = 90; // the head turned to -x, the body still facing +z
        var renderer = (LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>)
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(creeper);
        LivingEntityRenderState state = renderer.createRenderState();
        // Partial tick 1 takes the current pose; the wound age is then set to 0 so the wound is
        // drawn.
        renderer.extractRenderState(creeper, state, 1);
        ((WoundHolder) state).drones$setWoundAge(0);
        Vector3f sum = new Vector3f();
        // Only custom geometry is summed. The wound is a quad, so its 4 vertices summed and
        // divided by 4 give its centre, measured from the entity's position because the pose stack
        // starts empty.
        renderer.submit(state, new PoseStack(), new SubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer geometry) {
                geometry.render(pose.last(), (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> sum.add(x, y, z));
            }
        }, null);
        Vec3 wound = creeper.position().add(sum.x / 4, sum.y / 4, sum.z / 4);
        Vec3 struck = SlaughterbotEntity.strikePoint(creeper);
        // The wound's centre must lie within 0.05 blocks of the point the slaughterbot strikes.
        assertTrue(wound.distanceTo(struck) < 0.05, wound + " vs " + struck);
    }

    @Test
    void everyItemDrawsItsModelInTheHand() {
        for (String item : new String[] {"gun_drone", "drone_remote", "drone_battery", "rifle_ammo", "ammo_belt",
                "battery_charger", "solar_panel", "drone_dock", "power_cable", "slaughterbot", "tablet",
                "slaughterbots_box", "c4", "circuit_board", "copper_coil", "drone_body", "drone_gun", "drone_motor",
                "drone_rotor", "flight_controller", "radio_antenna", "remote_battery", "remote_screen",
                "slaughterbot_rotor"}) {
            // /clear empties the inventory first, so each given item lands in the held slot 0.
            String out = type("/clear", "/give @s drones:" + item, "tick 1", "render");
            assertTrue(number(out, "FirstPersonHandsAndItemsRenderer \\d+ \\((\\d+) vertices") > 20, item + ": " + out);
        }
    }

    @Test
    void machinesTheBoxAndCablesDrawTheirBlockEntities() {
        // Charger at 0 -60 2 and panel at 2 -60 2, then the cable used on the charger and then the
        // panel, the dock at about -2 -60 -3, and slot 4 selected so nothing else is held; the box
        // comes from setblock.
        String out = type("/give @s drones:battery_charger", "/give @s drones:solar_panel", "/give @s drones:power_cable",
                "/give @s drones:drone_dock", "/setblock -2 -60 3 drones:slaughterbots_box", "look 0.5 -60 2.5", "use",
                "slot 1", "look 2.5 -60 2.5", "use", "slot 2", "look 0.5 -59.8 2.5", "use", "look 2.5 -59.9 2.5", "use",
                "slot 3", "look -1.5 -60 -2.5", "use", "slot 4", "tick 2", "render");
        for (String renderer : new String[] {"Charger", "Solar", "Dock", "BoxRenderer"}) {
            assertTrue(number(out, renderer + " \\d+ \\((\\d+) vertices") > 100, renderer + ": " + out);
        }
        assertTrue(number(out, "Charger (\\d+) ") > 1, out); // the cable, drawn by the machine it is plugged into
    }

    @Test
    void pilotHudReplacesTheHudAndTheClientsInputGoesToThePilot() {
        piloting();
        // e must open no inventory, and 40 ticks of left mouse must leave the dirt in place, since
        // the input goes to the pilot and not to the player's hands. t still opens chat; the first
        // escape closes it, the second leaves the pilot for the menu.
        String out = type("/setblock 0 -60 1 dirt", "screen", "render", "press e", "hold mouse.left", "tick 40",
                "release mouse.left", "screen", "block 0 -60 1", "press t", "tick 1", "screen", "press escape",
                "press escape", "tick 2", "screen", "net");
        assertTrue(out.contains("screen: none\n  \"LIVE\" at 187 15\n  \"Gun Drone #1\" at 22 22"), out);
        assertTrue(out.contains("\"Remote paired\" at 4 163"), out);
        assertTrue(number(out, "level \\d+ \\((\\d+) vertices") > 1000, out); // the pilot's view of the drone
        assertFalse(out.contains("InventoryScreen"), out);
        assertTrue(out.contains("minecraft:dirt\n"), out);
        assertTrue(out.contains("screen: ChatScreen"), out);
        assertTrue(out.contains("sent drones:exit_pilot toMenu=true"), out);
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("screen: DroneSelectScreen"), out);
    }

    @Test
    void selectScreenLinksOnlyALinkableDroneAndOpensTheSwarmPicker() {
        // Two drones at 0 -60 2 and 2 -60 2, but the single battery goes only into the first, so
        // one drone cannot be linked.
        type("/give @s drones:drone_remote", "/give @s drones:gun_drone", "/give @s drones:gun_drone",
                "/give @s drones:drone_battery", "slot 1", "look 0.5 -60 2.5", "use", "slot 2", "look 2.5 -60 2.5", "use",
                "slot 3", "look 0.5 -59.7 2.5", "use", "slot 0", "turn 0 -30", "tick 1", "press key.use", "tick 20");
        // The click on the unpowered drone's tile is refused: the screen stays open with NO LINK
        // and an error sound. The click at 170 110 then links the powered one.
        String refused = type("point 238 110", "tick 1", "press mouse.right", "tick 2", "screen", "heard", "render");
        assertTrue(refused.contains("screen: DroneSelectScreen"), refused);
        assertTrue(refused.contains("\"NO LINK\" at 226 135"), refused);
        assertTrue(refused.contains("drones:remote.error x1"), refused);
        assertTrue(number(refused, "drone slot \\d+ \\((\\d+) vertices") > 1000, refused);
        type("point 170 110", "tick 1", "press mouse.right", "tick 5");
        wheelTo("Swarm");
        String swarm = type("press mouse.right", "tick 20", "screen");
        assertTrue(swarm.contains("\"SWARM ASSEMBLY\""), swarm);
        assertTrue(swarm.contains("\"FORM (1)\""), swarm);
        assertTrue(swarm.contains("\"OFFLINE\""), swarm);
    }

    /** The night vision key's default is N (GLFW 78). */
    @Test
    void nightVisionKeyNTogglesTheEffectOnlyThroughADrone() {
        droneList();
        // The first n comes after escape closed the list, with no drone linked, so it must not add
        // the effect. After linking, n turns the effect on and a second n turns it off. Splitting
        // on "> render" puts the three renders at indexes 1 to 3.
        String out = type("press escape", "press n", "tick 1", "render", "point 200 110", "press key.use", "tick 20",
                "tick 1", "press mouse.right", "tick 5", "press n", "tick 1", "render", "press n", "tick 1", "render");
        String[] renders = out.split("> render");
        assertFalse(renders[1].contains("post effects"), out);
        assertTrue(renders[2].contains("post effects: drones:night_vision"), out);
        assertFalse(renders[3].contains("post effects"), out);
    }

    @Test
    void gunFireDrawsTracersSmokeAndImpactsAndAWreckBreaksUp() {
        flying();
        String fire = type("hold mouse.4", "tick 10", "release mouse.4", "render", "net");
        assertTrue(fire.contains("got drones:gun_fire"), fire);
        assertTrue(fire.contains("particles: "), fire);
        assertTrue(number(fire, "level \\d+ \\((\\d+) vertices") > 0, fire);
        // The two escapes leave the pilot and close the drone list before the drone is killed.
        String wreck = type("press escape", "press escape", "/kill @e[type=drones:gun_drone]", "tick 2", "net", "render");
        assertTrue(wreck.contains("got drones:drone_wreck"), wreck);
        assertTrue(number(wreck, "level \\d+ \\((\\d+) vertices") > 0, wreck);
    }

    /** Particles the server sends reach the client: a drone dropping out of the sky throws chips as it lands. */
    @Test
    void aDroneDroppingOutOfTheSkyThrowsChipsAsItLands() {
        flying();
        // Emptying the battery mid-flight drops the drone from its 3 blocks; 30 ticks let it reach
        // the ground.
        String out = type("press escape", "press escape", "/drones battery 0", "tick 30", "render");
        assertTrue(out.contains("Chip x"), out);
    }

    @Test
    void remoteButtonPressWaitsForItsAnimationWithUiSounds() {
        flying();
        wheelTo("Land");
        // The two scrolls give the two hover sounds. The net read one tick after the click shows
        // no press_button yet; by 15 ticks later button 9 has been sent, and the 40 ticks after
        // let the drone land.
        String out = type("heard", "render", "scroll 1", "scroll -1", "press mouse.right", "tick 1", "net", "tick 15",
                "net", "heard", "tick 40");
        assertTrue(number(out, "FirstPersonHandsAndItemsRenderer \\d+ \\((\\d+) vertices") > 1000, out);
        String first = out.substring(out.indexOf("> net"), out.lastIndexOf("> net"));
        assertFalse(first.contains("press_button"), out);
        assertTrue(out.contains("sent drones:press_button button=9"), out);
        assertTrue(out.contains("drones:remote.hover x2, drones:remote.click x1"), out);
        assertTrue(out.contains("chat: Gun Drone #1 landed"), out);
    }

    @Test
    void aRelayedTabletPoseRaisesItAndThePilotsBodyStaysBehind() {
        // Alex holds the tablet at 0.5 -60 4.5 and Steve looks at him. The anim line is sent as
        // Alex, and Steve's render, read 12 ticks later, must show Alex's model top higher by more
        // than 0.1.
        type("player Alex", "/give @s drones:tablet", "/tp @s 0.5 -60 4.5", "player Steve", "look 0.5 -59 4.5",
                "tick 2");
        int alex = id("minecraft:player");
        float down = number(type("render"), "AvatarRenderer \\d+ \\(\\d+ vertices, top ([-\\d.]+)");
        type("player Alex", "send drones:anim " + alex + " true 128 128 0 0 0 0 0 false", "player Steve", "tick 12");
        float up = number(type("render"), "AvatarRenderer \\d+ \\(\\d+ vertices, top ([-\\d.]+)");
        assertTrue(up > down + 0.1F, down + " -> " + up);

        piloting();
        // Steve then flies a drone up and forward, yet his own body must stay where he stood.
        String out = type("hold key.jump", "tick 20", "release key.jump", "hold key.forward", "tick 20",
                "release key.forward", "me", "near");
        assertTrue(out.contains("Steve at 0.50 -60.00 0.50"), out);
        assertTrue(out.contains("task PILOTED status FLYING"), out);
    }
}
