package net.solvatro.drones.energy;

/** A block entity that can accept energy from the cable graph. */
public interface EnergyReceiver {
    /** @return energy accepted (simulate = don't modify). */
    int receiveEnergy(int amount, boolean simulate);
}
