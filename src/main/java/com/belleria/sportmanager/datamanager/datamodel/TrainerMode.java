package com.belleria.sportmanager.datamanager.datamodel;

/**
 * How the trainer resistance is driven: target power, simulated slope, or a resistance level.
 */
public enum TrainerMode {
    erg,
    slope,
    resistance
}
