package com.belleria.workoutplus.data;

import java.io.Serializable;

/**
 * An entry of PartyData's detail list. Nothing fills or reads the list yet, so the entry carries
 * no data; it is Serializable because PartyData is.
 */
public class PartyData_Detail implements Serializable {
    private static final long serialVersionUID = 1L;
}
