package com.belleria.workoutplus.training;

public enum TrainingFrom {
	Belleria,
	Trainingpeaks,
	SelfWorkout,
	EXTERNAL_IMPORT,
	Event;
	
	/**
	 * The source is encoded in the id range. Bounds are exclusive, so exactly 2e18 maps to
	 * Trainingpeaks, and ids at or below 1e18, including negatives, map to Belleria.
	 */
	public static TrainingFrom getTrainningFrom(long id) {
		 if (id > 5000000000000000000L) {
			 return Event;
		 } else if (id > 3000000000000000000L) {
	     return EXTERNAL_IMPORT;
		 } else if (id > 2000000000000000000L) {
	     return SelfWorkout;
		 } else if (id > 1000000000000000000L) {
	     return Trainingpeaks;
		 } else {
	     return Belleria;
		 }
	 }
}
