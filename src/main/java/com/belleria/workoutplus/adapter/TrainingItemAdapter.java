/*
 * Builds the rows of a training list from TrainingItem entries, each either a TrainingTitle header
 * (view type 0) or a TrainingStep (view type 1). getView inflates or reuses the matching layout
 * through a view holder. A title row gets its loop badge from setLoopTime; a step row gets a
 * duration line and a second line built from the target formatters. The formatters read -1 as no
 * target and -2 on both bounds as MAX, and FTP, FC start/end and heart-rate percentages are
 * converted with the profile loaded in the constructor. The static formatters read strings through
 * MainApplication.mContext, so they can be called without an adapter instance.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.TrainingItem;
import com.belleria.workoutplus.data.TrainingStep;
import com.belleria.workoutplus.data.TrainingTitle;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.view.AutoSizeTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 訓練課程
 **/
public class TrainingItemAdapter extends BaseAdapter {

    private final String TAG = TrainingItemAdapter.class.getSimpleName();

    /**
     * Must cover every value getItemViewType can return (0 for titles, 1 for steps), because
     * ListView keeps one recycling pool per type and expects types below this count.
     */
    private final static int TYPE_COUNT = 2;

    /**
     * May be null, in which case getCount reports zero rows; the caller's list reference is stored
     * as is, not copied.
     */
    private List<TrainingItem> mlist;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * When true, getView highlights the step at mSelectedPosition; when false, step title colour
     * and size are not touched by getView.
     */
    private boolean mShowSelected;
    /**
     * Compared directly with the position passed to getView, so it counts title rows as well as
     * steps.
     */
    private int mSelectedPosition = 0;
    /**
     * Caches, per adapter position, the pixel text size AutoSizeTextView computed for a title's
     * loop count, so the measurement runs once per position and later binds just apply it; because
     * keys are positions, entries match rows only while the list order stays the same.
     */
    private Map<Integer, Float> mFontSizeMap; // 字體大小Map
    private boolean bCanBeAdded = false;

    /**
     * Loaded once at construction; its ftp and hr fields are the bases for converting percentage
     * targets, so later profile changes need a new adapter to show.
     */
    private Profile mProfile;

    public TrainingItemAdapter(Context context, List<TrainingItem> list) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mlist = list;
        mFontSizeMap = new HashMap<Integer, Float>();

        mProfile = ProfileActivity.getProfile(mContext);
    }

    public void setShowSelected(boolean showIndex) {
        mShowSelected = showIndex;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public void setCanBeAdded(boolean bCanBeAdded) {
        this.bCanBeAdded = bCanBeAdded;
    }

    /**
     * Reads the type stored in each item rather than checking its class; getView casts on this
     * value, so an item of type 0 must be a TrainingTitle and type 1 a TrainingStep.
     */
    public int getItemViewType(int position) {
        return mlist.get(position).getItemType();
    }

    @Override
    public int getCount() {
        return mlist == null ? 0 : mlist.size();
    }

    @Override
    public TrainingItem getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        ViewHolder_Title holder_title;
        ViewHolder_Step holder_step;

        // ListView only hands back a convertView from the same type's pool, which is why the tag
        // can be cast to the holder class for this type.
        if (getItemViewType(position) == 0) { // title

            TrainingTitle title = (TrainingTitle) getItem(position);
            int loop = title.getLoop();

            // A new row is inflated without a parent, so the root element's layout_ attributes are
            // not applied; the holder goes into the tag so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.item_training_title, null);

                holder_title = new ViewHolder_Title();
                holder_title.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder_title.tv_loop = (AutoSizeTextView) convertView.findViewById(R.id.tv_loop);
                holder_title.layoutIcon = (RelativeLayout) convertView.findViewById(R.id.layoutIcon);
                holder_title.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                convertView.setTag(holder_title);
            } else {
                holder_title = (ViewHolder_Title) convertView.getTag();
            }

            // 標題
            holder_title.tv_title.setText(title.getTitle());

            // The badge is set on every bind, since a recycled row may still carry the previous
            // title's loop count and circle size.
            setLoopTime(position, holder_title.layoutIcon, holder_title.tv_loop, loop);
        } else if (getItemViewType(position) == 1) { // step

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_training_step, null);

                holder_step = new ViewHolder_Step();
                holder_step.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder_step.tv_context1 = (TextView) convertView.findViewById(R.id.tv_context1);
                holder_step.tv_context2 = (TextView) convertView.findViewById(R.id.tv_context2);
                holder_step.l_indexMiddle = (LinearLayout) convertView.findViewById(R.id.l_indexMiddle);
                holder_step.link1 = convertView.findViewById(R.id.link1);
                holder_step.link2 = convertView.findViewById(R.id.link2);
                holder_step.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                convertView.setTag(holder_step);
            } else {
                holder_step = (ViewHolder_Step) convertView.getTag();
            }
            holder_step.l_indexMiddle.setVisibility(View.VISIBLE);

            TrainingStep step = (TrainingStep) getItem(position);

            // 標題
            holder_step.tv_title.setText(step.getStep().getTitle());

            holder_step.link1.setVisibility(View.VISIBLE);
            holder_step.link2.setVisibility(View.VISIBLE);

            // 第一行(時間)
            String text = getDurationText(step.getStep().getDuration());
            // Empty when the duration is zero or less, which leaves this first line blank but
            // still visible.
            holder_step.tv_context1.setText(text);

            // 第二行(距離/FTP/F.C.Start/F.C.Stop/HR/SPD/RPM/GEAR)
            text = getDistanceText(step.getStep().getDistance());

            // A space is appended whenever text already holds something, before the next part is
            // added; for example a distance part followed by an FTP range reads "<distance>
            // <FTP>". A part that comes back empty adds no characters of its own.
            text += text.isEmpty() ? "" : " ";
            // FTP
            text += getFTPText(step.getStep().getFtpMin(), step.getStep().getFtpMax());

            // The FC start part below and the FC end part after it both go through getConFTPText
            // and differ only in their label.
            text += text.isEmpty() ? "" : " ";
            // FC Start
            text += getConFTPText(MainApplication.mContext.getString(R.string.Wokrout_Start), step.getStep().getFtpConStart());

            text += text.isEmpty() ? "" : " ";
            // FC End
            text += getConFTPText(MainApplication.mContext.getString(R.string.Workout_End), step.getStep().getFtpConEnd());

            text += text.isEmpty() ? "" : " ";
            // HR
            text += getHRMText(step.getStep().getHrmMin(), step.getStep().getHrmMax());

            text += text.isEmpty() ? "" : " ";
            // SPD
            text += getSPDText(step.getStep().getSpdMin(), step.getStep().getSpdMax());

            text += text.isEmpty() ? "" : " ";
            // Cardence
            text += getRPMText(step.getStep().getRpmMin(), step.getStep().getRpmMax());

            text += text.isEmpty() ? "" : " ";
            // Gear Ratio
            text += getGearText(step.getStep().getGearRatioMax());

            // 開啟第二行顯示
            holder_step.tv_context2.setVisibility(View.VISIBLE);
            // Hidden when all parts came back empty, e.g. a step with distance 0, every range at
            // -1 and a gear value other than 1 or 2.
            if (TextUtils.isEmpty(text)) {
                holder_step.tv_context2.setVisibility(View.GONE);
            }
            holder_step.tv_context2.setText(text);

            // The selected step gets a 22sp pink title and the others a 20sp black one; title rows
            // are never highlighted.
            if (mShowSelected) {

                if (position == mSelectedPosition) {

                    holder_step.tv_title.setTextColor(ContextCompat.getColor(mContext, R.color.colorPink));
                    holder_step.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                } else {

                    holder_step.tv_title.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
                    holder_step.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                }
            }
        }

        return convertView;
    }

    // 顯示重複圈與圓形 for title
    private void setLoopTime(final int position, RelativeLayout layout,
                             final AutoSizeTextView asTextView, int loop) {

        // A loop count above 1 gets a 30dp circle with the count inside; 1 or less gets a 25dp
        // circle with the count hidden. Both branches set an explicit size because a recycled
        // title row may still carry the other size.
        if (loop > 1) {

            layout.setBackgroundResource(R.drawable.drawer_circle2);
            // Converted from dp to pixels with the display density, e.g. 30dp at density 2.0 gives
            // 60px; the width copies the height so the circle background stays round.
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            // Height
            layoutParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
            // Width
            layoutParams.width = layoutParams.height;

            // Reassigning the params makes the changed size trigger a new layout pass.
            layout.setLayoutParams(layoutParams);

            // 顯示
            asTextView.setText(String.valueOf(loop));
            asTextView.setVisibility(View.VISIBLE);

            // A position measured before reuses its cached pixel size; otherwise the size is
            // computed just before the next draw, once the view has been laid out and its bounds
            // are known.
            if (mFontSizeMap.containsKey(position)) {

                asTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSizeMap.get(position));
            } else {

                asTextView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {

                                // Stores the size resizeTextSize returns and removes this listener
                                // so it fires only once; returning false cancels the current draw
                                // so the next frame shows the resized text instead of the old
                                // size.
                                mFontSizeMap.put(position, asTextView.resizeTextSize());
                                asTextView.getViewTreeObserver().removeOnPreDrawListener(this);

                                return false;
                            }
                        });
            }
        } else {

            layout.setBackgroundResource(R.drawable.drawer_circle2);
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            // Height
            layoutParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 25, mContext.getResources().getDisplayMetrics());
            // Width
            layoutParams.width = layoutParams.height;

            layout.setLayoutParams(layoutParams);

            // 不顯示
            asTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 目標距離
     **/
    public static String getDistanceText(int distance) {

        String text = "";

        // Zero or negative distances give an empty string so the caller can drop the part;
        // otherwise the step_Distance label is followed by Utils.getDistance's text for the value
        // as a long.
        if (distance > 0) {

            text = MainApplication.mContext.getString(R.string.step_Distance) + Utils.getDistance((long) distance);
        }

        return text;
    }

    /**
     * 目標時間
     **/
    public static String getDurationText(int duration) {

        String text = "";

        // Zero or negative durations give an empty string; positive values are formatted by
        // Utils.getDuration after the step_Duration label.
        if (duration > 0) {

            String duration_s = Utils.getDuration(duration);
            text = MainApplication.mContext.getString(R.string.step_Duration) + duration_s;
        }

        return text;
    }

    /**
     * FTP (%)
     **/
    private String getFTPText(int min, int max) {

        String text = "";

        // Both bounds at -1 means no FTP target and gives an empty string. Otherwise, for example,
        // min -1 and max 80 give "<", the watts for 80% and "(80%)", while min 60 and max 80 give
        // the two watt values joined by ~ and then "(60~80%)".
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                // Watts come from Utils.convertTargetValue applied to the percentage and
                // mProfile.ftp.
                String max_watt = String.valueOf(Utils.convertTargetValue(max, mProfile.ftp));
                context = "<" + max_watt + "(" + max + "%)";
            } else if (min != -1 && max == -1) {

                String min_watt = String.valueOf(Utils.convertTargetValue(min, mProfile.ftp));
                context = ">" + min_watt + "(" + min + "%)";
            } else {

                String min_watt = String.valueOf(Utils.convertTargetValue(min, mProfile.ftp));
                String max_watt = String.valueOf(Utils.convertTargetValue(max, mProfile.ftp));
                context = min_watt + "~" + max_watt + "(" + min + "~" + max + "%)";
            }

            text = MainApplication.mContext.getString(R.string.step_FTP) + context;
        }

        return text;
    }

    /**
     * FTP not (%)
     **/
    public static String getFTPText2(int min, int max) {

        String text = "";

        // Same cases as getFTPText but prints the stored values with no watt conversion and no
        // percent sign, e.g. min 60 and max 80 give the step_FTP label followed by 60~80; being
        // static, it needs no profile.
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                context = "<" + max;
            } else if (min != -1 && max == -1) {

                context = ">" + min;
            } else {

                context = min + "~" + max;
            }

            text = MainApplication.mContext.getString(R.string.step_FTP) + context;
        }

        return text;
    }

    /**
     * F.C Start(%), F.C Stop(%)
     **/
    private String getConFTPText(int value) {

        // Defaults the label to the Wokrout_Start string.
        return getConFTPText(MainApplication.mContext.getString(R.string.Wokrout_Start), value);
    }

    private String getConFTPText(String title, int value) {

        String text = "";

        // -1 means no value and gives an empty string; any other value, 0 included, prints its
        // converted watts and then the percentage, e.g. 50 gives the title, the watts for 50% and
        // "(50%)".
        if (value == -1) {

            // do nothing
        } else {

            String context = "";

            String watt = String.valueOf(Utils.convertTargetValue(value, mProfile.ftp));

            context = watt + "(" + value + "%)";

            text = title + context;
        }

        return text;
    }

    /**
     * HRM (%)
     **/
    private String getHRMText(int min, int max) {

        String text = "";

        // Same -1 and -2 cases as getFTPText, but percentages are converted with mProfile.hr, so
        // the numbers outside the brackets are heart-rate values.
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                String max_hr = String.valueOf(Utils.convertTargetValue(max, mProfile.hr));
                context = "<" + max_hr + "(" + max + "%)";
            } else if (min != -1 && max == -1) {

                String min_hr = String.valueOf(Utils.convertTargetValue(min, mProfile.hr));
                context = ">" + min_hr + "(" + min + "%)";
            } else {

                String min_hr = String.valueOf(Utils.convertTargetValue(min, mProfile.hr));
                String max_hr = String.valueOf(Utils.convertTargetValue(max, mProfile.hr));
                context = min_hr + "~" + max_hr + "(" + min + "~" + max + "%)";
            }

            text = MainApplication.mContext.getString(R.string.step_HRM) + context;
        }

        return text;
    }

    /**
     * HRM not (%)
     **/
    public static String getHRMText2(int min, int max) {

        String text = "";

        // Heart-rate bounds printed raw after the step_HRM label, e.g. min -1 and max 150 give the
        // label followed by <150.
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                context = "<" + max;
            } else if (min != -1 && max == -1) {

                context = ">" + min;
            } else {

                context = min + "~" + max;
            }

            text = MainApplication.mContext.getString(R.string.step_HRM) + context;
        }

        return text;
    }

    /**
     * MinHint getMinHint
     **/
    public static String getMinHintText2(int minFTP, int maxFTP, int minHRM, int maxHRM) {

        String minHintText = "";
        Log.d("getMinHintText2", "minFTP=" + minFTP + "/maxFTP=" + maxFTP);
        Log.d("getMinHintText2", "minHRM=" + minHRM + "/maxHRM=" + maxHRM);
        // Nothing is shown when all four bounds are -1. Heart rate is used only when an HRM bound
        // is set and both FTP bounds are -1; every other case reaches the FTP branch, so when both
        // kinds are set power wins.
        if (minHRM == -1 && maxHRM == -1 && minFTP == -1 && maxFTP == -1) {

            // do nothing
        } else {

            String context;

            if ((minHRM != -1 || maxHRM != -1)
                    && (minFTP == -1 && maxFTP == -1)) {

                String unit = MainApplication.mContext.getString(R.string.heartRate_Unit);
                // Equal bounds cannot both be -1 here, since an HRM bound is set, so they print as
                // unit=value; e.g. 120 and 150 give "120<" + unit + "<150", and min 120 with max
                // -1 gives unit + ">120".
                if (minHRM == maxHRM) {

                    context = "=" + minHRM;
                    minHintText = unit + context;
                } else if (minHRM != -1 && maxHRM != -1) {

                    minHintText = minHRM + "<" + unit + "<" + maxHRM;
                } else if (minHRM != -1) {

                    context = ">" + minHRM;
                    minHintText = unit + context;
                } else if (maxHRM != -1) {

                    context = "<" + maxHRM;
                    minHintText = unit + context;
                }
            } else if ((minHRM == -1 && maxHRM == -1)
                    || (minFTP != -1 || maxFTP != -1)) {

                String unit = MainApplication.mContext.getString(R.string.targetpower_Unit);
                // Same layout with the power unit, e.g. min -1 and max 200 give unit + "<200";
                // equal bounds are real values here too, because the all -1 case was excluded
                // above.
                if (minFTP == maxFTP) {

                    context = "=" + minFTP;
                    minHintText = unit + context;
                } else if (minFTP != -1 && maxFTP != -1) {

                    minHintText = minFTP + "<" + unit + "<" + maxFTP;
                } else if (minFTP != -1) {

                    context = ">" + minFTP;
                    minHintText = unit + context;
                } else if (maxFTP != -1) {

                    context = "<" + maxFTP;
                    minHintText = unit + context;
                }
            }
        }

        return minHintText;
    }

    /**
     * SPD (%)
     **/
    private String getSPDText(int min, int max) {

        String text = "";

        // Unlike FTP and heart rate, speed bounds are printed as stored with a trailing %, e.g.
        // min 90 and max 110 give the record_speed label followed by 90~110%.
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                context = "<" + max + "%";
            } else if (min != -1 && max == -1) {

                context = ">" + min + "%";
            } else {

                context = min + "~" + max + "%";
            }

            text = MainApplication.mContext.getString(R.string.record_speed) + context;
        }

        return text;
    }

    /**
     * SPD not (%)
     **/
    public static String getSPDText2(int min, int max) {

        String text = "";

        // Same cases as getSPDText but without the percent sign.
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                context = "<" + max;
            } else if (min != -1 && max == -1) {

                context = ">" + min;
            } else {

                context = min + "~" + max;
            }

            text = MainApplication.mContext.getString(R.string.record_speed) + context;
        }

        return text;
    }

    /**
     * CAD (%)
     **/
    public static String getRPMText(int min, int max) {

        String text = "";

        // Cadence bounds are printed raw after the step_RPM label; -1 on both gives empty text and
        // -2 on both gives MAX.
        if (min == -1 && max == -1) {

            // do nothing
        } else {

            String context;

            if (min == -2 && max == -2) {

                context = "MAX";
            } else if (min == -1 && max != -1) {

                context = "<" + max;
            } else if (min != -1 && max == -1) {

                context = ">" + min;
            } else {

                context = min + "~" + max;
            }

            text = MainApplication.mContext.getString(R.string.step_RPM) + context;
        }

        return text;
    }

    /**
     * Gear
     **/
    public static String getGearText(int max) {

        String text = "";

        // Only 1 and 2 produce text, the step_Gear_L and step_Gear_H strings; any other value, -1
        // included, gives an empty string, so the gear part adds nothing.
        if (max == 1) {
            text = MainApplication.mContext.getString(R.string.step_Gear_L);
        } else if (max == 2) {

            text = MainApplication.mContext.getString(R.string.step_Gear_H);
        }
        return text;
    }

    /**
     * Child views of a title row, kept in the row's tag.
     */
    private class ViewHolder_Title {
        RelativeLayout layoutIcon;
        AutoSizeTextView tv_loop;
        TextView tv_title;
        LinearLayout layout;
    }

    /**
     * Child views of a step row; link1, link2 and l_indexMiddle are set visible on every bind.
     */
    private class ViewHolder_Step {
        View link1, link2;
        LinearLayout l_indexMiddle;
        TextView tv_title;
        TextView tv_context1;
        TextView tv_context2;
        LinearLayout layout;
    }
}
