/*
 * Outcome of a route import passed to onRouteResult: success, too many record points, or any other
 * failure.
 */
package com.belleria.sportmanager.datamanager.fitconverter;

public enum FitParserStatus {
    Success,
    FailOutOfLimit,
    Fail
}
