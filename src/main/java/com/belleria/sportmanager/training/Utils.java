package com.belleria.sportmanager.training;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the training package.
 */
public class Utils {

    /**
     * Parses one plan item, as the plan files store it under topics[].items[]:
     * {"id", "title", "description", "steps": [{"title", "loop", "step": [action, ...]}, ...]},
     * where an action has "title", "duration" (s), "distance" (m) and the targets ftpMin/ftpMax,
     * hrmMin/hrmMax (percent), rpmMin/rpmMax, spdMin/spdMax, ftpConStart/ftpConEnd (ramp, percent)
     * and gear. Absent targets are -1. A step runs at least once. Returns null when the text is
     * not such an item.
     */
    public static Item jsonStringToItem(String itemJsonStr) {
        try {
            JSONObject itemJson = new JSONObject(itemJsonStr);
            Item item = new Item();
            item.json = itemJson;
            item.id = itemJson.getLong("id");
            item.title = itemJson.optString("title", "");
            item.description = itemJson.optString("description", "");

            JSONArray stepsJson = itemJson.getJSONArray("steps");
            for (int i = 0; i < stepsJson.length(); i++) {
                JSONObject stepJson = stepsJson.getJSONObject(i);
                Step step = new Step();
                step.title = stepJson.optString("title", "");
                step.loop = Math.max(1, stepJson.optInt("loop", 1));

                JSONArray actionsJson = stepJson.getJSONArray("step");
                for (int j = 0; j < actionsJson.length(); j++) {
                    JSONObject actionJson = actionsJson.getJSONObject(j);
                    Action action = new Action(step.loop);
                    action.title = actionJson.optString("title", "");
                    action.duration = actionJson.optLong("duration", 0);
                    action.distance = actionJson.optInt("distance", 0);
                    action.ftpMin = actionJson.optInt("ftpMin", Action.VALUE_NOT_ASSIGN);
                    action.ftpMax = actionJson.optInt("ftpMax", Action.VALUE_NOT_ASSIGN);
                    action.hrmMin = actionJson.optInt("hrmMin", Action.VALUE_NOT_ASSIGN);
                    action.hrmMax = actionJson.optInt("hrmMax", Action.VALUE_NOT_ASSIGN);
                    action.rpmMin = actionJson.optInt("rpmMin", Action.VALUE_NOT_ASSIGN);
                    action.rpmMax = actionJson.optInt("rpmMax", Action.VALUE_NOT_ASSIGN);
                    action.spdMin = actionJson.optInt("spdMin", Action.VALUE_NOT_ASSIGN);
                    action.spdMax = actionJson.optInt("spdMax", Action.VALUE_NOT_ASSIGN);
                    action.ftpConStart = actionJson.optInt("ftpConStart", Action.VALUE_NOT_ASSIGN);
                    action.ftpConEnd = actionJson.optInt("ftpConEnd", Action.VALUE_NOT_ASSIGN);
                    action.gear = actionJson.optInt("gear", Action.VALUE_NOT_ASSIGN);
                    step.actionList.add(action);
                }
                item.stepList.add(step);
            }
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true, and logs msg, when object is null.
     */
    public static boolean checkNullAndLog(Object object, String tag, String msg) {
        if (object == null) {
            Logger.d(tag, msg);
            return true;
        }
        return false;
    }
}
