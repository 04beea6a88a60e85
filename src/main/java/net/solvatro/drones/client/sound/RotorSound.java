package net.solvatro.drones.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.solvatro.drones.client.pilot.PilotClient;
import net.solvatro.drones.drone.AbstractDroneEntity;
import net.solvatro.drones.registry.ModSounds;

/**
 * A looping propeller-whirr riding along with a drone. Held in the drone's
 * client-side {@code visual.soundHandle}, so every client that sees the drone
 * hears it, not just the one controlling it.
 *
 * <p>Volume scales with the smoothed {@code rotorSpeed} ramp and the pitch rides
 * the same curve, so the note climbs with the throttle. The sound uses
 * {@link SoundInstance.Attenuation#LINEAR} attenuation.
 */
public final class RotorSound extends AbstractTickableSoundInstance {

	private final AbstractDroneEntity drone;

	private RotorSound(AbstractDroneEntity drone) {
		super(ModSounds.ROTOR_LOOP, SoundSource.NEUTRAL, RandomSource.create());
		this.drone = drone;
		this.looping = true;
		this.delay = 0;
		// Starts near-silent; tick() sets the real volume from the rotor speed. canStartSilent()
		// returning true lets the manager start it at this level.
		this.volume = 0.01F;
		this.attenuation = SoundInstance.Attenuation.LINEAR;
		this.x = drone.getX();
		this.y = drone.getY();
		this.z = drone.getZ();
	}

	/**
	 * Make sure the drone has a live hum. Started lazily — only while its rotors
	 * are actually turning — so idle drones stay silent. Call every tick; it
	 * no-ops when there's nothing to do.
	 */
	public static void ensurePlaying(Minecraft client, AbstractDroneEntity drone) {
		// A live handle means nothing to do. A stopped one, or one the sound manager no longer
		// plays, falls through and is replaced by a fresh instance.
		if (drone.visual.soundHandle instanceof RotorSound rotor && !rotor.isStopped()
				&& client.getSoundManager().isActive(rotor)) {
			return;
		}
		// The start threshold (0.02) sits above tick's stop threshold (0.005), so a rotor hovering
		// near zero doesn't flap between starting and stopping.
		if (drone.visual.rotorSpeed <= 0.02f || drone.isRemoved()) {
			return;
		}
		RotorSound sound = new RotorSound(drone);
		drone.visual.soundHandle = sound;
		client.getSoundManager().play(sound);
	}

	@Override
	public void tick() {
		if (drone.isRemoved() || drone.visual.rotorSpeed <= 0.005f) {
			stop();
			return;
		}
		this.x = drone.getX();
		// Sound is placed at 60% of the drone's height, not at its feet.
		this.y = drone.getY() + drone.getBbHeight() * 0.6;
		this.z = drone.getZ();
		float rotor = drone.visual.rotorSpeed;
		// the drone the player is viewing through is softened; other drones play at full volume
		boolean own = PilotClient.isViewing(drone);
		// For example, rotor 1.0 gives 0.55 for the viewed drone and 1.0 for others. The cap is
		// 1.2.
		this.volume = Mth.clamp(rotor * (own ? 0.55f : 1.0f), 0f, 1.2f);
		// Pitch runs from 0.62 at rotor 0 to 1.04 at rotor 1.0.
		this.pitch = Mth.clamp(0.62f + 0.42f * rotor, 0.5f, 2.0f);
	}

	@Override
	public boolean canStartSilent() {
		return true;
	}
}
