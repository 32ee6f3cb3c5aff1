/*
 * A training row wrapping one Step; its item type is always TYPE_STEP.
 */
package com.belleria.workoutplus.data;

public class TrainingStep extends TrainingItem {
    private Step mStep;

    public TrainingStep(Step step) {
        mStep = step;
    }

    public Step getStep() {
        return mStep;
    }

    @Override
    public int getItemType() {
        return TYPE_STEP;
    }



}
