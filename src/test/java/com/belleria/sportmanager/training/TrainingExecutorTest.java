/*
 * Runs a two-step training plan through TrainingExecutor one tick per second and checks the exact
 * order of the callbacks it fires. The state, alert and data callbacks all append to one events
 * list, so one list comparison checks both order and count. The data provider answers lap averages
 * from power summed since the last step change, and changeStep resets that sum.
 */
package com.belleria.sportmanager.training;

import static org.junit.Assert.assertEquals;

import com.belleria.sportmanager.datamanager.datamodel.UserData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A two-step plan run second by second: the executor reports the hints, the step change, a
 * missed and a regained power target, and the finish.
 */
public class TrainingExecutorTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Power and seconds since the last step change. The tick loop adds to both before each tick
     * and changeStep zeroes them, which gives the lap average.
     */
    private double lapPowerSum;
    private int lapSeconds;

    @Test
    public void runsTwoStepPlan() {
        Item item = Utils.jsonStringToItem("{\"id\":42,\"title\":\"Test\",\"steps\":["
                + "{\"title\":\"Warm\",\"loop\":1,\"step\":[{\"title\":\"A\",\"duration\":20,\"ftpMin\":90,\"ftpMax\":110}]},"
                + "{\"title\":\"Easy\",\"loop\":1,\"step\":[{\"title\":\"B\",\"duration\":30,\"ftpMin\":40,\"ftpMax\":60}]}]}");
        // Each step loops once and holds one action, so the expanded count is 1 + 1 = 2.
        assertEquals(2, item.getExpandActionCount());

        TrainingExecutor executor = new TrainingExecutor();
        executor.setItem(item);
        executor.setCallback(new StateCallback() {
            public void changeAction(int step, int action) { events.add("action " + step + "," + action); }
            public void changeStep(int step, int action) { events.add("step " + step + "," + action); lapPowerSum = 0; lapSeconds = 0; }
            public void finishPlan(float rate) { events.add("finish " + rate); }
        });
        executor.setAlertCallback(new AlertCallback() {
            public void reachValue(ArrayList<AlertValueType> list) { events.add("reach " + list); }
            public void notReachValue(ArrayList<AlertNotReachData> list) {
                events.add("notReach " + list.get(0).alertValueType + " " + list.get(0).minValue + "-" + list.get(0).maxValue);
            }
            public void changeNextAfterTenSec(int step, int action) { events.add("next in 10s " + step + "," + action); }
            public void changeNextAfterDistanceM(int step, int action) { events.add("next by distance " + step + "," + action); }
        });
        executor.setDataProvider(new TrainingExecutor.DataProvider() {
            public TrainingExecutor.LapData getLapData() {
                TrainingExecutor.LapData lap = new TrainingExecutor.LapData();
                // Averages power over the seconds counted since the last step change; only power
                // is supplied, and the other averages are all set to -1.
                lap.avgPower = lapPowerSum / lapSeconds;
                lap.avgHeartRate = lap.avgCadence = lap.avgSpeed = -1;
                return lap;
            }
        });

        UserData user = new UserData();
        user.userFTP = 200;
        // Step 1 at 200 W (target 180-220), then step 2 (80-120 W): 10 s at 200 W, 20 s at 100 W.
        int[] watts = new int[50];
        // Seconds 0-19 fall in step 1 (duration 20). Seconds 20-29 stay at 200 W inside step 2,
        // above its 120 W top.
        Arrays.fill(watts, 0, 30, 200);
        Arrays.fill(watts, 30, 50, 100);
        for (int power : watts) {
            TrainingSensorData data = new TrainingSensorData();
            data.power = power;
            // No step ends by distance, so these 5 m per tick add no changeNextAfterDistanceM
            // entry to the expected list.
            data.userDistanceM = 5;
            lapPowerSum += power;
            lapSeconds++;
            executor.triggerTimeTick(data, user);
        }

        // Expected order: the 10-second warning for step 1 before it starts, the step change, the
        // miss while power stays at 200 W (bounds given as the 40-60 percentages, not watts), the
        // regained target after the drop to 100 W, then the finish. No changeAction entry appears,
        // since each step has a single action.
        assertEquals(Arrays.asList("next in 10s 1,0", "step 1,0", "notReach ftp 40-60", "reach [ftp]", "finish 50.0"), events);
    }
}
