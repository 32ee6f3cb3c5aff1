/*
 * Converts TrainingPeaks workout JSON into TPWorkout objects and turns a parsed workout into the
 * app's own nested training JSON. parserWorkoutItems builds summary workouts from a list.
 * parserWorkoutDetail then fills one of them in place with its intensity reference and step
 * structure, and marks it as having detail. WorkoutToJson reads that filled workout back out as a
 * version-1 document with totals. JsonToWorkoutDetail reads the threshold fields back from such a
 * document's "data" object. Every method catches its parsing exceptions and returns whatever it
 * had built up to that point.
 */
package com.belleria.workoutplus.training.trainingpeaks;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belleria.workoutplus.training.trainingpeaks.TPWorkout.IntensityTarget_Unit.PercentOfFtp;
import static com.belleria.workoutplus.training.trainingpeaks.TPWorkout.IntensityTarget_Unit.PercentOfMaxHr;
import static com.belleria.workoutplus.training.trainingpeaks.TPWorkout.IntensityTarget_Unit.PercentOfThresholdHr;
import static com.belleria.workoutplus.training.trainingpeaks.TPWorkout.IntensityTarget_Unit.PercentOfThresholdSpeed;

public class TrainingPeakJsonParser {
    /**
     * Written as the "version" field at the top of every document WorkoutToJson produces.
     */
    private static final int TRAINING_JSON_VERSIONS = 1;
    /**
     * Used as the step title whenever a step's name is null or empty.
     */
    private static final String DEFAULT_STEP_TITLE = "TASK";

    /**
     * The constant names are compared with the JSON "Type" strings through name(), so their
     * spelling and case must match the feed exactly. A structure entry of any other type is
     * skipped.
     */
    public enum StructureType {
        Step, // 'Step' contains an IntensityClass and Length
        Repetition, // Repetition allows a contained groups of steps to be repeated for a defined quantity
    }

    /**
     * parser workout item
     */
    public static List<TPWorkout> parserWorkoutItems(JSONArray workoutArray) {
        // The list is filled in input order. A JSONException on any entry ends the loop, so
        // earlier workouts are returned and that entry and all later ones are dropped.
        List<TPWorkout> workoutItems = new ArrayList<>();

        try {
            for (int i = 0; i < workoutArray.length(); i++) {
                JSONObject json = workoutArray.getJSONObject(i);

                TPWorkout item = new TPWorkout();
                // WorkoutFileFormats, Id, AthleteId, WorkoutType, Completed and WorkoutDay are
                // required. A missing one throws and ends the loop.
                item.setWorkoutFileFormats(json.getJSONArray("WorkoutFileFormats"));
                item.setId(json.getLong("Id"));
                item.setAthleteId(json.getInt("AthleteId"));
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // case gives the title "NoName".
                if (json.isNull("Title"))
                    item.setTitle("NoName");
                else
                    item.setTitle(json.getString("Title"));
                item.setWorkoutType(json.getString("WorkoutType"));
                item.setCompleted(json.getBoolean("Completed"));
                item.setWorkoutDay(json.getString("WorkoutDay"));
                // Optional numbers are set only when present, so the workout keeps its own default
                // for any that are missing.
                if (!json.isNull("TotalTimePlanned"))
                    item.setTotalTimePlanned(json.getDouble("TotalTimePlanned"));
                if (!json.isNull("DistancePlanned"))
                    item.setDistancePlanned(json.getDouble("DistancePlanned"));
                if (!json.isNull("Description"))
                    item.setDescription(json.getString("Description"));

                workoutItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return workoutItems;
    }

    /**
     * parser workout detail
     */
    public static TPWorkout parserWorkoutDetail(TPWorkout item, String data) {
        // The passed item is changed in place and the same reference is returned. If parsing fails
        // partway, the intensity target may already be set while the structure and the detail flag
        // are not.
        try {
            // detail
            JSONObject dataJson = new JSONObject(data);
            // The values are discarded. These calls only make parsing fail when Id, Title or Type
            // is missing.
            dataJson.getString("Id");
            dataJson.getString("Title");
            dataJson.getString("Type");
            int ftp = dataJson.getInt("Ftp");
            int maxHr = dataJson.getInt("MaxHr");
            int ThresholdHr = dataJson.getInt("ThresholdHr");
            double ThresholdSpeed = dataJson.getDouble("ThresholdSpeed");

            // The first positive threshold decides the unit, in the order FTP, max HR, threshold
            // HR, threshold speed. For example, Ftp 0 with MaxHr 190 gives PercentOfMaxHr with
            // "190". If all four are zero or less, nothing is set here.
            if (ftp > 0) {
                item.setIntensityTargetValue(PercentOfFtp, String.valueOf(ftp));
            } else if (maxHr > 0) {
                item.setIntensityTargetValue(PercentOfMaxHr, String.valueOf(maxHr));
            } else if (ThresholdHr > 0) {
                item.setIntensityTargetValue(PercentOfThresholdHr, String.valueOf(ThresholdHr));
            } else if (ThresholdSpeed > 0) {
                item.setIntensityTargetValue(PercentOfThresholdSpeed, String.valueOf(ThresholdSpeed));
            }

            List<TPStructure> structureList = new ArrayList<>();
            // structure
            JSONArray dataArray = dataJson.getJSONArray("Structure");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObj = dataArray.getJSONObject(i);

                // Each standalone Step is wrapped in its own structure with a repeat count of 1,
                // so the rest of the code can treat steps and repetitions the same way.
                if (jsonObj.getString("Type").equals(StructureType.Step.name())) {
                    String IntensityClass = jsonObj.getString("IntensityClass");
                    String name = jsonObj.getString("Name");
                    JSONObject Length = jsonObj.getJSONObject("Length");
                    String unit = Length.getString("Unit");
                    int value = Length.getInt("Value");

                    TPStep s = setNewStep(jsonObj, IntensityClass, name, unit, value);
                    // Only when the workout still has no unit does the first top-level step with a
                    // unit supply it, using "0" as the value. Steps inside a Repetition never set
                    // it.
                    if (item.getIntensityTarget_unit() == null && s.getIntensityTargetUnit() != null) {
                        item.setIntensityTargetValue(s.getIntensityTargetUnit(), "0");
                    }
                    TPStructure structure =  new TPStructure(1);
                    structure.addStep(s);
                    structureList.add(structure);
                } else if (jsonObj.getString("Type").equals(StructureType.Repetition.name())) {
                    JSONObject Length = jsonObj.getJSONObject("Length");
                    // The Repetition's Length value is the repeat count. For example, 3 means its
                    // steps run three times in a row.
                    int loop = Length.getInt("Value");
                    TPStructure structure =  new TPStructure(loop);
                    JSONArray steps = jsonObj.getJSONArray("Steps");
                    for (int k = 0; k < steps.length(); k++) {
                        JSONObject jsonObject = steps.getJSONObject(k);
                        String IntensityClass = jsonObject.getString("IntensityClass");
                        String name = jsonObject.getString("Name");
                        JSONObject length = jsonObject.getJSONObject("Length");
                        String unit = length.getString("Unit");
                        int value = length.getInt("Value");

                        TPStep s = setNewStep(jsonObject, IntensityClass, name, unit, value);
                        structure.addStep(s);
                    }
                    structureList.add(structure);
                }
            }
            // Reached only when every structure entry parsed, so a workout marked as having detail
            // always has its complete structure list.
            item.setStructure(structureList);
            item.setHasDetail(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    private static TPStep setNewStep(JSONObject jsonObject, String intensityClass, String name,
                                     String unit, int value) throws JSONException {
        // A step requires IntensityTarget with Unit and Value, and a missing one throws to the
        // caller's catch. The range is added only when both MinValue and MaxValue are present.
        TPStep s = new TPStep(intensityClass, name);
        s.setLength(unit, value);
        JSONObject IntensityTarget = jsonObject.getJSONObject("IntensityTarget");
        String UnitIntensity = IntensityTarget.getString("Unit");
        int ValueIntensity = IntensityTarget.getInt("Value");
        s.setIntensityTarget(UnitIntensity, ValueIntensity);
        if (IntensityTarget.has("MinValue") && IntensityTarget.has("MaxValue")) {
            s.setIntensityRange(UnitIntensity, IntensityTarget.getInt("MinValue"), IntensityTarget.getInt("MaxValue"));
        }
        // CadenceTarget is optional. A cadence range is recorded only when the object exists and
        // carries both bounds.
        JSONObject CadenceTarget = jsonObject.optJSONObject("CadenceTarget");
        if (CadenceTarget != null && CadenceTarget.has("MinValue") && CadenceTarget.has("MaxValue")) {
            s.setCadenceRange(CadenceTarget.getString("Unit"), CadenceTarget.getInt("MinValue"), CadenceTarget.getInt("MaxValue"));
        }
        return s;
    }

    public static JSONObject WorkoutToJson(TPWorkout item) {
        // The output nests as data, then topics with one entry, then items with one entry, then
        // steps with one entry per structure, each holding its own step array. -1 marks fields
        // that have no value.
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray topics = new JSONArray();
        JSONObject totalTime = new JSONObject();
        JSONObject breakObj = new JSONObject();
        JSONArray topicsArray = new JSONArray();
        JSONObject topicsObj = new JSONObject(); // 只要一個 {}
        JSONArray items = new JSONArray(); //  只要一個 []
        JSONObject itemsObj = new JSONObject(); //  只要一個{}， 因為步驟會在steps
        JSONArray steps = new JSONArray(); // 要多個

        try {
            jsonObject.put("version", TRAINING_JSON_VERSIONS);
            jsonObject.put("success", item.isCompleted());
            // Containers are attached before they are filled. This works because the JSON objects
            // hold references, so later puts still appear in the final document.
            jsonObject.put("data", data);

            data.put("id", item.getDbId());
            data.put("title", item.getTitle());
            data.put("sport", TPUtils.sportTypeToDbFormat(item.getWorkoutType()));
            data.put("accessories", TPUtils.accessoriesToDbFormat(item.getIntensityTarget_unit()));
            data.put("week", -1);
            data.put("level", -1);
            // The threshold value goes under the key that matches the workout's unit. If the unit
            // is null, no threshold key is written.
            if (item.getIntensityTarget_unit() == PercentOfFtp) {
                data.put("ftp", item.getTargetValue());
            } else if (item.getIntensityTarget_unit() == PercentOfMaxHr) {
                data.put("maxHr", item.getTargetValue());
            } else if (item.getIntensityTarget_unit() == PercentOfThresholdHr) {
                data.put("thresholdHr", item.getTargetValue());
            } else if (item.getIntensityTarget_unit() == PercentOfThresholdSpeed) {
                data.put("thresholdSpeed", item.getTargetValue());
            }
            data.put("totalDistance", -1);
            data.put("totalTime", totalTime);
            totalTime.put("week", -1);
            totalTime.put("sec", -1);
            data.put("description", item.getDescription());
            data.put("image", "");
            data.put("coach", "");
            data.put("updateDatetime", TPUtils.DatetimeToDbFormat(item.getWorkoutDay()));

            data.put("topics", topics);
            topics.put(topicsObj);

            topicsObj.put("id", item.getDbId());
            topicsObj.put("workoutDatetime", TPUtils.DatetimeToDbFormat(item.getWorkoutDay()));
            topicsObj.put("week", -1);
            topicsObj.put("day", -1);
            topicsObj.put("title", item.getTitle());
            topicsObj.put("level", -1);
            topicsObj.put("class", "");

            topicsObj.put("items", items);
            items.put(itemsObj);

            itemsObj.put("id", item.getDbId());
            itemsObj.put("title", item.getTitle());
            itemsObj.put("description", "");

            itemsObj.put("steps", steps);

            int totalDistance = 0;
            int totalTime_sec = 0;
            List<TPStructure> structureList = item.getStructure();
            // Each TPStructure becomes one steps entry titled "STEP k+1", with its repeat count as
            // "loop" and a placeholder break object.
            for (int k = 0; k < structureList.size(); k++) {
                JSONObject stepsObj = new JSONObject();
                JSONObject breakStp = new JSONObject();

                breakStp.put("distance", -1);
                breakStp.put("consecutive", -1);
                breakStp.put("pace", -1);

                JSONArray step = new JSONArray();
                TPStructure structure = structureList.get(k);
                stepsObj.put("title", "STEP " + (k + 1));
                stepsObj.put("loop", structure.getRepeat());
                stepsObj.put("step", step);
                stepsObj.put("break", breakStp);
                for (TPStep s : structure.getStepList()) {
                    JSONObject Steps = new JSONObject();
                    if (TextUtils.isEmpty(s.getName())){
                        Steps.put("title", DEFAULT_STEP_TITLE);
                    }else {
                        Steps.put("title", s.getName());
                    }
                    // Only "Meter" and "Second" lengths reach the totals, each multiplied by the
                    // repeat count. For example, a 400 Meter step repeated 3 times adds 1200 to
                    // totalDistance. Steps in other units get neither a distance nor a duration.
                    if (s.getLengthUnit().equals("Meter")) {
                        totalDistance += (s.getLengthValue() * structure.getRepeat());
                        Steps.put("distance", s.getLengthValue());
                    }

                    if (s.getLengthUnit().equals("Second")) {
                        totalTime_sec += (s.getLengthValue() * structure.getRepeat());
                        Steps.put("duration", s.getLengthValue());
                    }

                    // intensity target by workout unit
                    int min_ftp = -1, max_ftp = -1, hrm_min = -1, hrm_max = -1, spdMin = -1, spdMax = -1;
                    // Only the pair matching the workout's unit is filled, and the rest stay -1. A
                    // range gives min and max. A single target gives min equal to the target and
                    // max -1, so a target of 85 under FTP becomes ftpMin 85 and ftpMax -1.
                    if (item.getIntensityTarget_unit() == PercentOfFtp) {
                        min_ftp = (s.hasIntensityRange()) ? s.getRangeMin() : s.getTargetValue();
                        max_ftp = (s.hasIntensityRange()) ? s.getRangeMax() : -1;
                    } else if (item.getIntensityTarget_unit() == PercentOfMaxHr || item.getIntensityTarget_unit() == PercentOfThresholdHr) {
                        hrm_min = (s.hasIntensityRange()) ? s.getRangeMin() : s.getTargetValue();
                        hrm_max = (s.hasIntensityRange()) ? s.getRangeMax() : -1;
                    } else if (item.getIntensityTarget_unit() == PercentOfThresholdSpeed) {
                        spdMin = (s.hasIntensityRange()) ? s.getRangeMin() : s.getTargetValue();
                        spdMax = (s.hasIntensityRange()) ? s.getRangeMax() : -1;
                        // spdMin and spdMax are written only for speed workouts. The hrm, ftp and
                        // rpm keys are written for every step.
                        Steps.put("spdMin", spdMin);
                        Steps.put("spdMax", spdMax);
                    }

                    // cadence
                    int rpm_min = -1, rpm_max = -1;
                    // Cadence bounds are copied only when the step recorded a full range, and
                    // otherwise stay -1.
                    if (s.hasCadenceRange()){
                        rpm_min = s.getCadencerange_min();
                        rpm_max = s.getCadencerange_max();
                    }

                    Steps.put("hrmMin", hrm_min);
                    Steps.put("hrmMax", hrm_max);
                    Steps.put("ftpMin", min_ftp);
                    Steps.put("ftpMax", max_ftp);
                    Steps.put("rpmMin", rpm_min);
                    Steps.put("rpmMax", rpm_max);
                    Steps.put("gear", -1);
                    step.put(Steps);
                }
                steps.put(stepsObj);
            }
            // These replace the -1 placeholders written earlier with the summed totals across all
            // structures.
            if (totalDistance != -1)
                data.put("totalDistance", totalDistance);
            if (totalTime_sec != -1)
                totalTime.put("sec", totalTime_sec);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static TPWorkoutDetail JsonToWorkoutDetail(String result) {
        TPWorkoutDetail workoutDetail = new TPWorkoutDetail();
        try {
            JSONObject json = new JSONObject(result);
            // The "data" object is required, and without it all four fields keep their defaults.
            JSONObject data = json.getJSONObject("data");

            // optString returns an empty string for a missing key, so an absent threshold leaves
            // its field unchanged. Catching Exception also covers a NumberFormatException from a
            // value that is not numeric, which stops any fields after it from being set.
            String ftp = data.optString("ftp");
            String maxHr = data.optString("maxHr");
            String thresholdHr = data.optString("thresholdHr");
            String thresholdSpeed = data.optString("thresholdSpeed");

            if (!ftp.isEmpty()) workoutDetail.ftp = Integer.parseInt(ftp);
            if (!maxHr.isEmpty()) workoutDetail.maxHr = Integer.parseInt(maxHr);
            if (!thresholdHr.isEmpty())
                workoutDetail.thresholdHr = Integer.parseInt(thresholdHr);
            if (!thresholdSpeed.isEmpty())
                workoutDetail.thresholdSpeed = Double.parseDouble(thresholdSpeed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return workoutDetail;
    }
}
