package com.belleria.sportmanager.datamanager;

import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteComputeData;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.fitconverter.FitParserStatus;

/**
 * Results of FitParser, called on its worker thread. Every method does nothing by default, so a
 * listener overrides only the results it asked for.
 */
public abstract class FitParserCallback {

    /**
     * From FitParser.parse: the new track id, or -1 on failure.
     */
    public void onResult(long trackID, String fitPath, Object tag) {
    }

    /**
     * From FitParser.parseForRoute: data is the stored track, or null unless status is Success.
     */
    public void onRouteResult(long trackID, String fitPath, RecordData data, Object tag, FitParserStatus status) {
    }

    /**
     * From FitParser.parseForChanllengeData: data is null when the file could not be read.
     */
    public void onChallengeResult(String fitPath, ChallengeRouteComputeData data, Object tag) {
    }
}
