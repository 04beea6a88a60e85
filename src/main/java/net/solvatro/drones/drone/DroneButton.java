package net.solvatro.drones.drone;

/**
 * The operator-panel buttons, listed in layout order. {@link #byId} maps an
 * ordinal back to its button, so the enum order matters — append only, never
 * reorder.
 */
public enum DroneButton {
	// row 0
	PREV("prev"), AUTO_TARGET("auto_target"), TARGET_MODE("target_mode"), SWARM("swarm"),
	// row 1
	NEXT("next"), POWER("power"), SENTRY("sentry"), HOME("home"),
	// row 2
	DOCK("dock"), LAND("land");

	/** Translation-key stem for this button's name. */
	public final String key;

	DroneButton(String key) {
		this.key = key;
	}

	/** Display-name translation key. */
	public String translationKey() {
		// For example, POWER gives "drone_button.drones.power".
		return "drone_button.drones." + key;
	}

	/** Safe id → button (unknown ids fall back to POWER). */
	public static DroneButton byId(int id) {
		DroneButton[] all = values();
		// Negative or out-of-range ids map to POWER instead of throwing.
		return id >= 0 && id < all.length ? all[id] : POWER;
	}
}
