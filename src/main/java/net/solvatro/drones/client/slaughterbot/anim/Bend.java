package net.solvatro.drones.client.slaughterbot.anim;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Bend {
    /** Cap on the eye distance past NEAR. */
    public static final double MAX_TRAVEL = 1.0;
    /** Eye distance below which travel is zero. */
    public static final double NEAR = 1.1;
    public static final float MAX_LEAN = 0.95f;

    private static final double SHOULDER = 1.05, ARM = 0.6;

    private Bend() {
    }

    public static Vec3 point(BlockPos box) {
        // Aim point 0.62 blocks above the bottom centre of the block.
        return new Vec3(box.getX() + 0.5, box.getY() + 0.62, box.getZ() + 0.5);
    }

    /** Eye distance past NEAR, capped at MAX_TRAVEL. */
    public static double travel(Vec3 eye, BlockPos box) {
        // For example a distance of 1.6 gives 0.5. Anything under 1.1 gives 0, and anything over
        // 2.1 is capped at 1.0.
        return Mth.clamp(eye.distanceTo(point(box)) - NEAR, 0.0, MAX_TRAVEL);
    }

    /** Lean derived from how far the box is beyond arm's length from the shoulder,
     *  zero within reach, capped at MAX_LEAN. */
    public static float lean(Vec3 feet, BlockPos box) {
        Vec3 shoulder = feet.add(0, SHOULDER, 0);
        double gap = shoulder.distanceTo(point(box)) - ARM; // <=0 inside reach
        // A gap of 0.275 gives 0.5; the cap of 0.95 is reached at a gap of about 0.52.
        return (float) Mth.clamp(gap / 0.55, 0.0, MAX_LEAN);
    }

    /** Lean envelope per action: eases in over 5 ticks, holds, then eases out
     *  before the action ends. t is in ticks from the action start. */
    public static float ease(int act, float t) {
        float held, rise, settle;
        switch (act) {
            case PlayerAnims.ACT_PLACE: held = 15; rise = 20; settle = 5; break;
            case PlayerAnims.ACT_LID: held = 16; rise = 22; settle = 5; break;
            case PlayerAnims.ACT_POUR: held = 25; rise = 30; settle = 5; break;
            // Unknown actions give no lean.
            default: return 0f;
        }
        float in = smooth(Mth.clamp(t / settle, 0f, 1f));
        // Fades between tick held and tick rise. For act 1 at t 17.5, in is 1 and out is 0.5, so
        // the envelope is 0.5.
        float out = smooth(Mth.clamp((t - held) / (rise - held), 0f, 1f));
        return in * (1f - out);
    }

    public static float smooth(float x) {
        return x * x * (3 - 2 * x);
    }
}
