/*
 * Records one participant's identity plus the result of their activity: a file path, a finish time
 * kept both as text and as milliseconds, and a completion rate. The two numeric results start at
 * -1 so an unset value can be told apart from a real one.
 */
package com.belleria.workoutplus.data;

import com.belleria.workoutplus.common.Utils;

public class Participant {
    private int userId;
    private String nickName;
    private String headURL;
    private String activity_file;//filepath
    private String activity_finishDatetime;//日期
    private long activity_finishDatetimeInMillis = -1;//Unix時間
    private int activity_completionRate = -1;//比例

    private int userIndex;

    public Participant(int userId, String nickName, String headURL) {
        this.userId = userId;
        this.nickName = nickName;
        this.headURL = headURL;
    }

    /**
     * Parses the text as a date, a literal T, a time and a numeric zone offset such as +0800. Set
     * the finish time only through this method so both forms stay in step.
     */
    public void setActivity_finishDatetime(String date) {
        activity_finishDatetime = date;
        activity_finishDatetimeInMillis = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", date);
    }
    public void setActivity_file(String filePath)
    {
        activity_file = filePath;
    }
    public void setActivity_completionRate(int rate)
    {
        activity_completionRate = rate;
    }
    public int getUserId()
    {
        return userId;
    }
    public String getNickName()
    {
        return nickName;
    }
    public String getHeadURL()
    {
        return headURL;
    }
    public String getActivity_finishDatetime()
    {
        return activity_finishDatetime;
    }
    public long getActivity_finishDatetimeInMillis()
    {
        return activity_finishDatetimeInMillis;
    }
    public String getActivity_file()
    {
        return activity_file;
    }
    public int getActivity_completionRate()
    {
        return activity_completionRate;
    }
    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
    public int getUserIndex() {
        return userIndex;
    }
}
