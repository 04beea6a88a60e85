package net.solvatro.drones.client.slaughterbot;

/** Mixin accessor for the wound animation age. */
public interface WoundHolder {
	/**
	 * Implemented through a mixin; the drones$ prefix keeps these from clashing with the target
	 * class's own names.
	 */
	float drones$woundAge();

	void drones$setWoundAge(float age);
}
