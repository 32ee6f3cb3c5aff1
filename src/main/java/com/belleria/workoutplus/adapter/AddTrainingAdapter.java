/*
 * Builds one list row per TopicSteps entry of a training being put together. getView reuses or
 * inflates the row, then chooses its look and text from the step type. Type 0 shows a "choose
 * pattern" prompt. Other types show an HTML summary built by the text helpers from the entry's
 * first Step, or from its second or all Steps for some types. Clicks on the title and body go to
 * the TemplateListener given to the constructor, with the 0-based row position as the step index,
 * and do nothing when that listener is null. The adapter keeps the list reference it is given, so
 * each getView reads that list's current contents.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicSteps;

import java.util.List;

public class AddTrainingAdapter extends BaseAdapter {

    /**
     * May be null; getCount then reports no rows, so getItem is not reached through getView.
     */
    private List<TopicSteps> mlist;
    private LayoutInflater mInflater;
    private Context mContext;
    private TemplateListener mTemplateListener;

    public AddTrainingAdapter(Context context, List<TopicSteps> list, TemplateListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mlist = list;
        mTemplateListener = listener;
    }

    public int getCount() {
        return mlist == null ? 0 : mlist.size();
    }

    public TopicSteps getItem(int position) {
        return mlist.get(position);
    }

    /**
     * The position doubles as the id, so ids follow row order rather than the step itself.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh = null;

        // Holder pattern: the child views are looked up once per inflated row and cached in the
        // tag, and later calls read them back from the tag.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.item_addtraining_step, null);
            vh = new ViewHolder();
            vh.btnEdit2 = (Button) v.findViewById(R.id.btnEdit2);
            vh.imgbtnEdit = (ImageButton) v.findViewById(R.id.imgbtnEdit);
            vh.tv_title = (TextView) v.findViewById(R.id.tv_title);
            vh.tv_context = (TextView) v.findViewById(R.id.tv_context);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        final TopicSteps item = getItem(position);
        final int stepType = item.getStepType();

        // Type 0 is a step that has no pattern yet. Visibility, backgrounds and height are set in
        // both branches because a recycled row keeps whatever the previous binding left.
        if(stepType == 0) {
            vh.btnEdit2.setVisibility(View.VISIBLE);
            vh.imgbtnEdit.setVisibility(View.INVISIBLE);
            vh.tv_title.setBackgroundResource(R.drawable.item_border_top_blue);
            vh.tv_context.setBackgroundResource(R.drawable.item_border_bottom_blue);
            ViewGroup.LayoutParams params = vh.tv_context.getLayoutParams();
            // A fixed height of 200 pixels for the empty prompt; the other branch switches back to
            // WRAP_CONTENT so a recycled row does not keep this height.
            params.height = 200;
            vh.tv_context.setLayoutParams(params);
            // Steps are shown counting from 1, so position 0 reads as the step string plus "1: "
            // and then the choose-pattern string.
            vh.tv_title.setText(mContext.getString(R.string.step) + (position+1) + ": " + mContext.getString(R.string.Choose_Pattern));
            vh.tv_context.setText("");
            vh.tv_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mTemplateListener != null) mTemplateListener.onChooseTemplate(position);
                }
            });
            vh.tv_context.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mTemplateListener != null) mTemplateListener.onChooseTemplate(position);
                }
            });
        } else {
            // These are defaults for every non-zero type; types 1 and 2 override the edit icon and
            // title background inside the try block.
            vh.btnEdit2.setVisibility(View.INVISIBLE);
            vh.imgbtnEdit.setVisibility(View.VISIBLE);
            vh.tv_title.setBackgroundResource(R.drawable.item_border_top_blue);
            vh.tv_context.setBackgroundResource(R.drawable.item_border_bottom_gray);
            vh.tv_context.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            vh.tv_context.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            vh.tv_title.setText(mContext.getString(R.string.step) + (position+1) + ": " + item.getTitle());

            // Type 3 reads two steps and every type reads one. If the list is shorter, the
            // exception is only logged, and the text and click listeners below are skipped for
            // this row.
            try {
                String contextText = "";
                Step step = item.getTopicStepList().get(0);
                // Types 1 and 2 show duration and intensity, either of which may be empty. With
                // duration 0, getDurationText returns "", no "<br>" is added, and the text is only
                // the intensity line.
                if(stepType == 1 || stepType == 2) {
                    contextText = getDurationText(step.getDuration());
                    contextText = contextText + (contextText.isEmpty() ? "" : "<br>") + getFTPText(step.getFtpMin(), step.getFtpMax());
                    vh.tv_context.setText(Html.fromHtml(contextText), TextView.BufferType.SPANNABLE);
                    vh.tv_title.setBackgroundResource(R.drawable.item_border_top_gray);
                    vh.imgbtnEdit.setVisibility(View.INVISIBLE);
                    vh.tv_context.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
                } else if(stepType == 3) {
                    // Type 3 is a repeated pair: the first Step is the activity and the second is
                    // the recovery. The repeat count comes from getLoop.
                    Step step2 = item.getTopicStepList().get(1);
                    contextText = getRepsText(item.getLoop());
                    contextText = contextText + (contextText.isEmpty() ? "" : "<br>");
                    contextText = contextText + MainApplication.mContext.getString(R.string.Workout_Activity);
                    contextText += "<br>&emsp;" + getDurationText(step.getDuration());
                    contextText += "&emsp;" + getFTPText(step.getFtpMin(), step.getFtpMax());
                    // contextText already holds the reps line here, so the "<br>" is always added.
                    contextText = contextText + (contextText.isEmpty() ? "" : "<br>");
                    contextText = contextText + MainApplication.mContext.getString(R.string.Workout_Recovery);
                    contextText += "<br>&emsp;" + getDurationText(step2.getDuration());
                    contextText += "&emsp;" + getFTPText(step2.getFtpMin(), step2.getFtpMax());
                    vh.tv_context.setText(Html.fromHtml(contextText), TextView.BufferType.SPANNABLE);
                    vh.tv_context.setBackgroundResource(R.drawable.item_border_bottom_blue2);
                } else if(stepType == 4) {
                    // Type 4 takes its reps from the number of Steps rather than getLoop. The
                    // target line appears only when a second Step exists. It uses the first Step's
                    // duration and the difference in ftpMin, so 60 then 65 gives 5.
                    int size = item.getTopicStepList().size();
                    Step step2 = size > 1 ? item.getTopicStepList().get(1) : null;
                    contextText = getRepsText(size);
                    contextText = contextText + (contextText.isEmpty() ? "" : "<br>");
                    contextText = contextText + getConFTPText(MainApplication.mContext.getString(R.string.Wokrout_Start), step.getFtpMin());
                    if(size > 1) {
                        int increase = step2.getFtpMin() - step.getFtpMin();
                        contextText = contextText + (contextText.isEmpty() ? "" : "<br>");
                        contextText = contextText + MainApplication.mContext.getString(R.string.Workout_Target);
                        contextText +="<br>&emsp;" + getDurationText(step.getDuration());
                        contextText +="&emsp;" + getIncreaseText(increase);
                    }
                    vh.tv_context.setText(Html.fromHtml(contextText), TextView.BufferType.SPANNABLE);
                    vh.tv_context.setBackgroundResource(R.drawable.item_border_bottom_blue2);
                } else if(stepType == 5) {
                    // Type 5 shows duration plus start and end intensities from ftpConStart and
                    // ftpConEnd. A value of -1 makes getConFTPText return "", and that line is
                    // dropped.
                    contextText = getDurationText(step.getDuration());
                    contextText = contextText + (contextText.isEmpty() ? "" : "<br>") + getConFTPText(MainApplication.mContext.getString(R.string.Wokrout_Start), step.getFtpConStart());
                    contextText = contextText + (contextText.isEmpty() ? "" : "<br>") + getConFTPText(MainApplication.mContext.getString(R.string.Workout_End), step.getFtpConEnd());
                    vh.tv_context.setText(Html.fromHtml(contextText), TextView.BufferType.SPANNABLE);
                    vh.tv_context.setBackgroundResource(R.drawable.item_border_bottom_blue2);
                } else if(stepType == 6) {
                    int size = item.getTopicStepList().size();
                    // Type 6 starts with the Step count, then lists each Step as a task numbered
                    // from 1 with its duration and intensity.
                    contextText = MainApplication.mContext.getString(R.string.task) + ": <font color=#0000ff><u>" + size + "</u></font>";
                    for(int i=0; i<size; i++) {
                        Step step2 = item.getTopicStepList().get(i);
                        contextText = contextText + (contextText.isEmpty() ? "" : "<br>") + MainApplication.mContext.getString(R.string.task) + (i+1) + "<br>&emsp;";
                        contextText += getDurationText(step2.getDuration());
                        contextText += "&emsp;" + getFTPText(step2.getFtpMin(), step2.getFtpMax());
                    }
                    vh.tv_context.setText(Html.fromHtml(contextText), TextView.BufferType.SPANNABLE);
                    vh.tv_context.setBackgroundResource(R.drawable.item_border_bottom_blue2);
                }

                // For types 1 and 2 a title click edits values; for the other types it reopens the
                // template chooser. A body click always edits values.
                vh.tv_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(stepType == 1 || stepType == 2) {
                            if(mTemplateListener != null) mTemplateListener.onSetTemplateValue(position);
                        } else {
                            if(mTemplateListener != null) mTemplateListener.onChooseTemplate(position);
                        }
                    }
                });
                vh.tv_context.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mTemplateListener != null) mTemplateListener.onSetTemplateValue(position);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return v;
    }


    /**
     * Caches the row's child views; one instance lives in each inflated row's tag.
     */
    private class ViewHolder {
        CardView cardView;
        Button btnEdit2;
        ImageButton imgbtnEdit;
        TextView tv_title;
        TextView tv_context;
    }

    /**
     * Uses the default time label. An empty result for durations of zero or below lets callers
     * skip the "<br>" with an isEmpty check.
     */
    public static String getDurationText(int duration) {
        return getDurationText(MainApplication.mContext.getString(R.string.Workout_Time), duration);
    }

    public static String getDurationText(String startText, int duration) {
        // The value is wrapped in a blue underlined font tag, which Html.fromHtml in getView
        // renders as styled text.
        return duration > 0 ? startText + ": <font color=#0000ff><u>" + Utils.getDuration(duration) + "</u></font>" : "";
    }

    /**
     * Uses the default intensity label.
     */
    private String getFTPText(int min, int max) {
        return getFTPText(MainApplication.mContext.getString(R.string.Workout_Intensity), min, max);
    }

    // -1 marks an unset bound; -2 on both bounds means maximum effort
    private String getFTPText(String startText, int min, int max) {
        if(min == -1 && max == -1) return "";

        String ftp = "";
        // Traced cases: min -1 and max 80 give "<80%"; min 70 and max -1 give ">70%"; 60 and 75
        // give "60~75%".
        if(min == -2 && max == -2) ftp = "MAX";
        else if(min == -1 && max != -1) ftp = "<" + max + "%";
        else if(min != -1 && max == -1) ftp = ">" + min + "%";
        else ftp = min + "~" + max + "%";

        // The profile_ftp string follows the underlined value, so every intensity reads as a
        // percentage of it.
        return startText + ": <font color=#0000ff><u>" + ftp + "</u></font>" + MainApplication.mContext.getString(R.string.profile_ftp);
    }

    /**
     * Uses the default start label.
     */
    private String getConFTPText(int ftp) {
        return getConFTPText(MainApplication.mContext.getString(R.string.Wokrout_Start), ftp);
    }

    private String getConFTPText(String startText, int ftp) {
        // -1 marks an unset value; the empty result lets the caller drop both the line and its
        // "<br>".
        if(ftp == -1) return "";

        String value = ftp + "%";
        return startText + ": <font color=#0000ff><u>" + value + "</u></font>" + MainApplication.mContext.getString(R.string.profile_ftp);
    }

    /**
     * The count is shown bare, without a unit or percent sign.
     */
    private String getRepsText(int reps) {
        return MainApplication.mContext.getString(R.string.reps) + ": <font color=#0000ff><u>" + reps + "</u></font>";
    }

    /**
     * The increase can be negative; a first ftpMin of 70 and a second of 60 show "-10%".
     */
    private String getIncreaseText(int increase) {
        return MainApplication.mContext.getString(R.string.Workout_Intensity) + ": <font color=#0000ff><u>" + increase + "%</u></font>" + MainApplication.mContext.getString(R.string.profile_ftp);
    }


    /**
     * Receives the 0-based row position of the step that was tapped.
     */
    public interface TemplateListener {
        void onChooseTemplate(int stepIndex);

        void onSetTemplateValue(int stepIndex);
    }

}
