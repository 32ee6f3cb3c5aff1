package com.belleria.sportmanager.datamanager.gpxconverter;

import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXInputData;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXOutputData;

/**
 * Outcome of a GPXFileRunnable, called on the thread that runs it.
 */
public interface GPXListener {
    void success(GPXOutputData outputData);

    void writeFileFail(GPXInputData inputData);

    void outofLimit(GPXInputData inputData);

    void parserFail(GPXInputData inputData);
}
