/*
 * Declares a data type with no fields or methods of its own.
 */
package com.belleria.workoutplus.data;

public class MySign {
}
