package com.belleria.sportmanager.datamanager.math;

/**
 * Energy figures for cycling.
 */
public class PhysicalMath {

    /**
     * Share of the food energy a rider turns into work at the pedals.
     */
    private static final double GROSS_EFFICIENCY = 0.24;
    private static final double JOULE_PER_KCAL = 4184;

    /**
     * Kilocalories burnt in one second at this power in watts: 200 W gives about 0.2 kcal.
     */
    public static double calculateCalories(int power) {
        return power / GROSS_EFFICIENCY / JOULE_PER_KCAL;
    }
}
