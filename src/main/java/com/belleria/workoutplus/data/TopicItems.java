package com.belleria.workoutplus.data;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One workout of a topic (day): its title, description, goal and the steps groups parsed from its
 * JSON. The middle level between Topics and TopicSteps.
 */
public class TopicItems implements Serializable {

    public static final String TAG = TopicItems.class.getSimpleName();

    private static final long serialVersionUID = 3L;
    private long id;
    private String title;
    private String description;
    /**
     * The owning topic's key, "dataId_topicId".
     */
    private String topicsId;
    private String goal;
    private String steps;
    private List<TopicSteps> topicStepsList = new ArrayList<TopicSteps>();

    public TopicItems()
    {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        // An empty title shows the localized Unknown string, as on the other plan levels.
        if (title == null || title.isEmpty())
            return MainApplication.mContext.getString(R.string.Unknown);
        else
            return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTopicsId() {
        return topicsId;
    }

    public void setTopicsId(String topicsId) {
        this.topicsId = topicsId;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    /**
     * Appends the parsed steps groups to the current list without clearing it. Each group gets its
     * position in the array as id and "topicsId_id" of this item as its item key, so set topicsId
     * and id before calling this. On a JSON error, parsing stops at the bad element and the groups
     * added before it stay.
     */
    public void setSteps(String steps) {
        this.steps = steps;

        try {
            JSONArray stepsJSON = new JSONArray(steps);
            for (int i = 0, size = stepsJSON.length(); i < size; i++)
            {
                JSONObject jsonObjectSteps = stepsJSON.getJSONObject(i);
                TopicSteps topicSteps = new TopicSteps();
                topicSteps.setId(i);
                topicSteps.setTopicItemId(topicsId + "_" + String.valueOf(this.id));
                topicSteps.setTitle(jsonObjectSteps.optString("title", ""));
                topicSteps.setLoop(jsonObjectSteps.optInt("loop", 1));
                topicSteps.setStepsBreak(jsonObjectSteps.isNull("break") ? null : jsonObjectSteps.getString("break"));
                // "mode" is the step type written by AddTrainingV2Activity; other sources leave it 0.
                topicSteps.setStepType(jsonObjectSteps.optInt("mode", 0));
                // Needs topicItemId and id set above.
                topicSteps.setStep(jsonObjectSteps.getString("step"));
                topicStepsList.add(topicSteps);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<TopicSteps> getTopicStepsList() {
        return topicStepsList;
    }

    public void setTopicStepsList(List<TopicSteps> topicStepsList) {
        // Reverses the caller's own list in place before storing it (the database returns the
        // groups newest first).
        Collections.reverse(topicStepsList);
        this.topicStepsList = topicStepsList;
    }

    public void setTopicStepsList_WithoutReverse(List<TopicSteps> topicStepsList)
    {
        this.topicStepsList = topicStepsList;
    }
}
