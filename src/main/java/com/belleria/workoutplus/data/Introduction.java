package com.belleria.workoutplus.data;

/**
 * One entry of the server's plan introduction list; only its plan id is used.
 */
public class Introduction {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
