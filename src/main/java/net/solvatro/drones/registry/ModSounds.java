/*
 * Registers each of the mod's sound events in the game's sound-event registry and keeps it in a
 * static field that is set when init first loads the class. Fields are grouped by the first
 * segment of their name: drone, gun_drone, remote, dock and charger, cable, slaughterbot, tablet,
 * box, feed and concussion. Every event is created with a variable range, so how far it carries
 * depends on the volume it is played at instead of being fixed. The dotted name is the path of the
 * id, so "drone.rotor_loop" becomes drones:drone.rotor_loop.
 */
package net.solvatro.drones.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Sound events, each a variable-range event.
 */
public final class ModSounds {

    /**
     * Never instantiated; the class only holds constants.
     */
    private ModSounds() {}

    /**
     * The loop, spin-up and spin-down are three separate events, so each can be played on its own.
     */
    public static final SoundEvent ROTOR_LOOP      = register("drone.rotor_loop");
    public static final SoundEvent ROTOR_SPIN_UP   = register("drone.spin_up");
    public static final SoundEvent ROTOR_SPIN_DOWN = register("drone.spin_down");
    public static final SoundEvent DRONE_HIT       = register("drone.hit");
    public static final SoundEvent LOW_BATTERY     = register("drone.low_battery");
    public static final SoundEvent BATTERY_IN      = register("drone.battery_in");
    public static final SoundEvent BATTERY_OUT     = register("drone.battery_out");

    /**
     * The near shot and the distant shot are registered as two separate events.
     */
    public static final SoundEvent GUN_SHOT          = register("gun_drone.shot");
    public static final SoundEvent GUN_SHOT_DISTANT  = register("gun_drone.shot_distant");
    public static final SoundEvent GUN_DRY_FIRE      = register("gun_drone.dry_fire");
    public static final SoundEvent SHELL_CASING      = register("gun_drone.casing");
    public static final SoundEvent BULLET_IMPACT     = register("gun_drone.impact");
    public static final SoundEvent AMMO_LOAD         = register("gun_drone.ammo_load");
    public static final SoundEvent BELT_OUT          = register("gun_drone.belt_out");
    public static final SoundEvent BELT_PRESS        = register("gun_drone.belt_press");

    public static final SoundEvent REMOTE_CLICK    = register("remote.click");
    public static final SoundEvent REMOTE_POWER    = register("remote.power");
    public static final SoundEvent REMOTE_ERROR    = register("remote.error");
    public static final SoundEvent REMOTE_SELECT   = register("remote.select");
    public static final SoundEvent REMOTE_HOVER    = register("remote.hover");
    public static final SoundEvent REMOTE_LINK     = register("remote.link");

    public static final SoundEvent DOCK_OPEN    = register("dock.open");
    public static final SoundEvent DOCK_CLOSE   = register("dock.close");
    public static final SoundEvent DOCK_CONNECT = register("dock.connect");
    public static final SoundEvent DOCK_ARM     = register("dock.arm");
    public static final SoundEvent CHARGER_FULL = register("charger.full");

    /**
     * The events for a drone being destroyed, landing in water, being picked up and hitting the
     * ground.
     */
    public static final SoundEvent DRONE_EXPLODE = register("drone.explode");
    public static final SoundEvent DRONE_DEBRIS  = register("drone.debris");
    public static final SoundEvent DRONE_SPLASH  = register("drone.splash");
    public static final SoundEvent DRONE_PICKUP  = register("drone.pickup");
    public static final SoundEvent DRONE_THUD    = register("drone.thud");
    public static final SoundEvent CABLE_PLUG    = register("cable.plug");
    public static final SoundEvent CABLE_UNPLUG  = register("cable.unplug");

    // ── The slaughterbot.
    public static final SoundEvent SLAUGHTERBOT_BUZZ   = register("slaughterbot.buzz");
    public static final SoundEvent SLAUGHTERBOT_LIFT   = register("slaughterbot.lift");
    /**
     * Blasts.crack plays this at volume 3.0 with the pitch scaled by 0.9 to 1.1. A variable-range
     * event is heard 16 times its volume when the volume is above 1, so this blast reaches 48
     * blocks.
     */
    public static final SoundEvent SLAUGHTERBOT_BLAST  = register("slaughterbot.blast");
    public static final SoundEvent SLAUGHTERBOT_ATTACH = register("slaughterbot.attach");
    public static final SoundEvent SLAUGHTERBOT_FLYBY  = register("slaughterbot.flyby");

    // ── The tablet.
    public static final SoundEvent TABLET_RAISE   = register("tablet.raise");
    public static final SoundEvent TABLET_LOWER   = register("tablet.lower");
    public static final SoundEvent TABLET_TAP     = register("tablet.tap");
    public static final SoundEvent TABLET_WAKE    = register("tablet.wake");
    public static final SoundEvent TABLET_CONFIRM = register("tablet.confirm");
    public static final SoundEvent TABLET_DENY    = register("tablet.deny");
    public static final SoundEvent TABLET_KEY     = register("tablet.key");
    public static final SoundEvent TABLET_SELECT  = register("tablet.select");

    // ── The Slaughterbots' Box.
    public static final SoundEvent BOX_LID_OPEN  = register("box.lid_open");
    public static final SoundEvent BOX_LID_CLOSE = register("box.lid_close");
    public static final SoundEvent BOX_LATCH     = register("box.latch");
    public static final SoundEvent BOX_HANDLE    = register("box.handle");
    public static final SoundEvent BOX_PLACE     = register("box.place");
    public static final SoundEvent BOX_POUR      = register("box.pour");

    // ── The camera feed and the concussion effect.
    public static final SoundEvent FEED_STATIC    = register("feed.static");
    public static final SoundEvent FEED_LOCK      = register("feed.lock");
    /**
     * Its name ties it to the concussion effect, but no code here plays it.
     */
    public static final SoundEvent CONCUSSION_RING = register("concussion.ring");

    /**
     * The same id serves as the registry key and as the event's sound location, so the two always
     * match.
     */
    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("drones", name);
        // No fixed range is given, so the range comes from the volume at each play: 16 blocks at
        // volume 1 or below, and 16 times the volume above that.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
    }

    /** Invoked from the initializer to force class loading (and registration). */
    public static void init() {}
}
