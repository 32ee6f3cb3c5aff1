/*
 * Binds a list of maps, each holding a Plan under the key "Plan", to template rows that reuse
 * CategoryAdapter.PlanHolder. The static setTemplatePlanUI does the binding, so other code can
 * fill a PlanHolder the same way: title, a duration and distance line, a TSS/IF line and a path
 * chart from TrainPaintView.getPathValues.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.view.TrainPaintView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainingTemplateAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;

    private List<Map<String, Object>> mlist;

    public TrainingTemplateAdapter(Context context, List<Map<String, Object>> list) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mlist = list;
    }

    @Override
    public int getCount() {

        return mlist == null ? 0 : mlist.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {

        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        CategoryAdapter.PlanHolder holder;

        if (view == null) {

            // Inflated against the parent without attaching, so the row keeps the layout
            // parameters from its XML.
            view = mInflater.inflate(R.layout.item_training_template, parent, false);

            holder = new CategoryAdapter.PlanHolder(view);
            view.setTag(holder);
        } else {

            holder = (CategoryAdapter.PlanHolder) view.getTag();
        }

        Map<String, Object> data = getItem(position);

        // setTemplatePlanUI binds nothing when this entry yields a null plan.
        Plan plan = (Plan) data.get("Plan");

        setTemplatePlanUI(mContext, plan, holder);

        return view;
    }

    public static void setTemplatePlanUI(Context context, Plan plan, CategoryAdapter.PlanHolder holder) {

        if (plan != null) {

            holder.tvTitle.setText(plan.getTitle());

            double distance = plan.getDistance();
            int duration_sec = plan.getDuration_sec();

            String duration = "";
            if (duration_sec > 0) {

                duration = Utils.getDuration(duration_sec);
            }

            // Duration and distance are joined with " / " only when both are positive, giving
            // "<duration> / <distance>"; with neither, the line is hidden.
            if (distance > 0) {

                if (!TextUtils.isEmpty(duration)) {

                    duration += " / ";
                }

                duration += Utils.getDistance(distance);
            }

            if (!TextUtils.isEmpty(duration)) {

                holder.tvContext1.setText(duration);
                holder.tvContext1.setVisibility(View.VISIBLE);
            } else {

                holder.tvContext1.setVisibility(View.GONE);
            }

            // -1 in either TSS or IF hides this line.
            if (plan.getTSS() != -1 &&
                    plan.getIF() != -1) {

                float tss = plan.getTSS();
                float atp = plan.getIF();

                // 小數點第一位四捨五入
                tss = (float) ((float) Math.round(tss * 10) / 10.0);
                // 小數點第二位四捨五入
                atp = (float) ((float) Math.round(atp * 100) / 100.0);

                // Rounded for display: TSS 52.46 becomes round(524.6)/10 = 52.5 and IF 0.876
                // becomes round(87.6)/100 = 0.88, giving "52.5/0.88".
                String text = tss + "/" + atp;

                holder.tvContext2.setText(text);
                holder.tvContext2.setVisibility(View.VISIBLE);
            } else {

                holder.tvContext2.setVisibility(View.GONE);
            }

            // The chart is first reset with setData(0, null), so when this plan yields no points
            // or getPathValues throws, it holds that empty data rather than the previous plan's;
            // the finally block redraws it in every case.
            holder.trainPaintView.setData(0, null);
            List<Map<String, Float>> values = new ArrayList<Map<String, Float>>();
            try {
                values = TrainPaintView.getPathValues(plan);
                if (!values.isEmpty()) {

                    holder.trainPaintView.setData(
                            plan.getDuration_sec(), values);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("CategoryAdapter", "trainPaintView err:" + plan.getTitle());
            } finally {

                holder.trainPaintView.invalidate();
            }
        }
    }
}
