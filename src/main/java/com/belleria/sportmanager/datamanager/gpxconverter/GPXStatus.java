package com.belleria.sportmanager.datamanager.gpxconverter;

/**
 * Outcome of GpxXmlParser.parser.
 */
public enum GPXStatus {
    success,
    /**
     * A track had more points than GpxXmlParser.LIMIT_VERTICES.
     */
    outofLimit,
    parserFail
}
