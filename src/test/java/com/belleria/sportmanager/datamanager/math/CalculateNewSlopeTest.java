package com.belleria.sportmanager.datamanager.math;

import static org.junit.Assert.assertEquals;

import com.belleria.sportmanager.datamanager.datamodel.RouteData;

import org.junit.Test;

/**
 * Riding up a route that climbs 5 % gives a slope of 5.
 */
public class CalculateNewSlopeTest {

    @Test
    public void climbingRouteGivesItsGrade() {
        RouteData route = new RouteData();
        for (int i = 0; i < 30; i++) {
            route.addVertexPos(25.0 + i * 0.00018, 121.5);
            route.addVertexAltM(100 + 0.05f * route.getVertexDistM().get(i));
        }
        CalculateNewSlope calculator = CalculateNewSlope.getInstance();
        calculator.resetValue();
        double slope = 0;
        for (int tick = 1; tick <= 40; tick++) {
            // 18 km/h is 5 m a second; the rider's altitude follows the route.
            slope = calculator.calculateSlope(18, 5, 100 + 0.05 * 5 * tick, route);
        }
        assertEquals(5.0, slope, 0.15);
        calculator.resetValue();
    }
}
