/*
 * A block of steps kept in insertion order, together with how many times it repeats; its members
 * are visible only within this package.
 */
package com.belleria.workoutplus.training.trainingpeaks;

import java.util.ArrayList;
import java.util.List;

public class TPStructure {

    TPStructure(int repeat){

        this.repeat = repeat;

        steps = new ArrayList<>();
    }

    private int repeat;
    private List<TPStep> steps;


    void addStep(TPStep step){
        steps.add(step);
    }

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    List<TPStep> getStepList(){
        return steps;
    }

    int getRepeat(){
        return repeat;
    }
}
