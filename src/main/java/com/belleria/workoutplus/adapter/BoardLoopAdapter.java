/*
 * Supplies the pages of a looping RollPagerView board from a list of mixed objects, one page per
 * entry. getView picks the layout and binding from the entry's runtime type: a RangeItem period
 * summary, a RecordData activity record, or a Plan or MyRoute workout card. On a workout card, the
 * go button starts GoActivity. getItemTypeName returns a label for the page at a position using
 * the same type checks, so both methods must change together when a type is added. Each page is
 * inflated fresh. The holder classes of RangeItemAdapter and CalendarItemAdapter, and this class's
 * own holder, only hold the looked-up views during binding.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.RangeItem;
import com.belleria.workoutplus.go.GoActivity;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BoardLoopAdapter extends LoopPagerAdapter {
    /**
     * Holds objects of several types; it must not be null, because getRealCount calls size on it.
     */
    private List<Object> mlist;
    private LayoutInflater mInflater;
    private Context mContext;

    public BoardLoopAdapter(RollPagerView viewPager, Context context, List<Object> list) {
        super(viewPager);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mlist = list;
    }

    /**
     * The real number of pages; getView indexes mlist directly with its position, so that position
     * must be in 0..size-1.
     */
    @Override
    public int getRealCount() {
        return mlist.size();
    }

    @Override
    public View getView(ViewGroup container, int position) {
        Object obj = mlist.get(position);
        View v = null;

        if(obj instanceof RangeItem) {
            // Inflating against the container without attaching it gives the page layout params
            // from the container and leaves adding the page to the pager.
            v = mInflater.inflate(R.layout.item_board_range_info, container, false);
            RangeItemAdapter.ViewHolder vh = new RangeItemAdapter.ViewHolder();
            vh.iv_img = (ImageView) v.findViewById(R.id.ivImg);
            vh.tv_title = (TextView) v.findViewById(R.id.tv_title);
            vh.tv_context1 = (TextView) v.findViewById(R.id.tv_context1);
            vh.tv_context2 = (TextView) v.findViewById(R.id.tv_context2);
            vh.tv_context3 = (TextView) v.findViewById(R.id.tv_context3);
            vh.tv_context4 = (TextView) v.findViewById(R.id.tv_context4);

            RangeItem item = (RangeItem)obj;
            if(item != null) {

                // The concatenation with "" turns the numeric count into text for setText.
                vh.tv_context1.setText(item.times + "");
                String duration = Utils.getDuration(item.duration);
                vh.tv_context2.setText(duration);

                String total_distance = Utils.getFormatDistance_Value(item.distance) + Utils.getFormatDistance_Unit(item.distance);
                vh.tv_context3.setText(total_distance);

                String kcal = Utils.getFormatKilocalorie_Value(item.totalKilocalorie) + MainApplication.mContext.getString(R.string.kilocalorie_Unit);
                vh.tv_context4.setText(kcal);

                // A date-only format in the device's default locale; the title shows the range as
                // start, "~", end.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                vh.tv_title.setText(format.format(item.startDate) + "~" + format.format(item.endDate));

            }

        } else if(obj instanceof RecordData) {
            v = mInflater.inflate(R.layout.listview_item_board_record, container, false);
            CalendarItemAdapter.RecordViewHolder vh = new CalendarItemAdapter.RecordViewHolder();
            vh.durationTV = (TextView) v.findViewById(R.id.tv_context1);
            vh.distanceTV = (TextView) v.findViewById(R.id.tv_context2);
            vh.tv_title = (TextView) v.findViewById(R.id.tv_title);

            RecordData item = (RecordData)obj;
            if(item != null) {
                String distance = Utils.getFormatDistance_Value(item.distance) + " " + Utils.getFormatDistance_Unit(item.distance);
                // The record title is its start time formatted as month/day hour:minute.
                String date = Utils.getDateTime("MM/dd HH:mm", item.startTime.getTime());
                vh.tv_title.setText(date);
                long hour = item.totalTime / 3600;
                long min = (item.totalTime % 3600) / 60;
                long sec = (item.totalTime % 3600) % 60;
                String duration = new StringBuilder(date).toString();
                double speed = Math.round((item.avgSpeed*3.6)*100);
                vh.distanceTV.setText(distance);
                // The shown duration is movingTime, not totalTime.
                vh.durationTV.setText(Utils.getDuration(item.movingTime));
            }
        } else if(obj instanceof Plan || obj instanceof MyRoute) {
            v = mInflater.inflate(R.layout.item_board_workout, container, false);
            ViewHolder vh = new ViewHolder();
            vh.ivImg = (ImageView) v.findViewById(R.id.ivImg);
            vh.tvTitle = (TextView) v.findViewById(R.id.tv_title);
            vh.tvContext1 = (TextView) v.findViewById(R.id.tv_context1);
            vh.tvContext2 = (TextView) v.findViewById(R.id.tv_context2);
            vh.tvContext3 = (TextView) v.findViewById(R.id.tv_context3);
            vh.imgbtnGo = (ImageButton) v.findViewById(R.id.imgbtnGo);

            if(obj instanceof Plan) {
                final Plan plan = (Plan) obj;
                if (plan != null) {
                    vh.tvTitle.setText(plan.getTitle());

                    double distance = plan.getDistance();
                    int duration_sec = plan.getDuration_sec();
                    // A zero duration becomes "", and a positive distance is appended after " / "
                    // only when a duration is present. With neither, tvContext1 is hidden.
                    String duration = duration_sec > 0 ? Utils.getDuration(duration_sec) : "";
                    if (plan.getLevel() != -1) {
                        vh.tvContext3.setText(plan.getLevelSymbolString());
                        vh.tvContext3.setVisibility(View.VISIBLE);
                    } else {
                        vh.tvContext3.setVisibility(View.GONE);
                    }
                    if (distance > 0) {
                        duration = (TextUtils.isEmpty(duration) ? "" : duration + " / ") + Utils.getDistance(distance);
                    }
                    if (TextUtils.isEmpty(duration)) {
                        vh.tvContext1.setVisibility(View.GONE);
                    } else {
                        vh.tvContext1.setText(duration);
                        vh.tvContext1.setVisibility(View.VISIBLE);
                        // setCompoundDrawables draws with the drawable's bounds as set, so they
                        // are given the intrinsic size first.
                        Drawable img = mContext.getResources().getDrawable( R.drawable.icon_time );
                        int imgH = img.getIntrinsicHeight();
                        img.setBounds( 0, 0, img.getIntrinsicWidth(), imgH );
                        vh.tvContext1.setCompoundDrawables( img, null, null, null );
                    }

                    // -1 marks an unset TSS or IF, and both must be set. TSS is rounded to one
                    // decimal and IF to two: 45.67 becomes 45.7 and 0.834 becomes 0.83.
                    if (plan.getTSS() != -1 && plan.getIF() != -1) {
                        String value = (float)(Math.round(plan.getTSS() * 10) / 10.0) + "/" + (float)(Math.round(plan.getIF() * 100) / 100.0);
                        vh.tvContext2.setText(value);
                        vh.tvContext2.setVisibility(View.VISIBLE);
                        Drawable img = mContext.getResources().getDrawable( R.drawable.icon_power );
                        int imgH = img.getIntrinsicHeight();
                        img.setBounds( 0, 0, img.getIntrinsicWidth(), imgH );
                        vh.tvContext2.setCompoundDrawables( img, null, null, null );
                    } else {
                        vh.tvContext2.setVisibility(View.GONE);
                    }

                    vh.imgbtnGo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, GoActivity.class);
                            // Plan cards send the "Plan_Id" and "Accessories" extras; route cards
                            // send "_id" and "_type".
                            intent.putExtra("Plan_Id", plan.getId());
                            intent.putExtra("Accessories", plan.getAccessoriesType());
                            mContext.startActivity(intent);
                        }
                    });

                    // Levels -1 and 0 share the l0 image; any level outside -1..5 leaves the image
                    // from the layout.
                    switch (plan.getLevel()) {
                        case -1:
                            vh.ivImg.setImageResource(R.drawable.workout_l0_l);
                            break;
                        case 0:
                            vh.ivImg.setImageResource(R.drawable.workout_l0_l);
                            break;
                        case 1:
                            vh.ivImg.setImageResource(R.drawable.workout_l1_l);
                            break;
                        case 2:
                            vh.ivImg.setImageResource(R.drawable.workout_l2_l);
                            break;
                        case 3:
                            vh.ivImg.setImageResource(R.drawable.workout_l3_l);
                            break;
                        case 4:
                            vh.ivImg.setImageResource(R.drawable.workout_l4_l);
                            break;
                        case 5:
                            vh.ivImg.setImageResource(R.drawable.workout_l5_l);
                            break;
                    }
                }
            } else if(obj instanceof MyRoute) {
                final MyRoute route = (MyRoute)obj;
                if(route != null) {
                    vh.tvTitle.setText(route.getName());

                    // Unlike a plan's level, the route difficulty symbol is shown whatever its
                    // value.
                    vh.tvContext3.setText(route.getDifficultySymbolString());

                    String value = Utils.getDistance(route.getDistance());
                    double ascent = route.getAscent();
                    // The distance comes first; an ascent of zero or below is shown as "N/A".
                    if (ascent > 0) {
                        value += " / " + Utils.getDistance_m(ascent);
                    } else {
                        value += " / N/A";
                    }
                    vh.tvContext2.setText(value);
                    Drawable img = mContext.getResources().getDrawable( R.drawable.icon_distance );
                    int imgH = img.getIntrinsicHeight();
                    img.setBounds( 0, 0, img.getIntrinsicWidth(), imgH );
                    vh.tvContext2.setCompoundDrawables( img, null, null, null );

                    // Routes have no duration line, so tvContext1 is hidden.
                    vh.tvContext1.setVisibility(View.GONE);

                    vh.imgbtnGo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, GoActivity.class);
                            intent.putExtra("_id", route.getId());
                            intent.putExtra("_type", route.getType());
                            mContext.startActivity(intent);
                        }
                    });

                    // The thumbnail is decoded from Base64 each time the page is built. When
                    // decoding yields null, the difficulty image is used as with plans.
                    Bitmap bitmap = Utils.decodeBase64(route.getThumbnail());
                    if (bitmap != null) {
                        vh.ivImg.setImageBitmap(bitmap);
                    } else {
                        switch (route.getDifficulty()) {
                            case -1:
                                vh.ivImg.setImageResource(R.drawable.workout_l0_l);
                                break;
                            case 0:
                                vh.ivImg.setImageResource(R.drawable.workout_l0_l);
                                break;
                            case 1:
                                vh.ivImg.setImageResource(R.drawable.workout_l1_l);
                                break;
                            case 2:
                                vh.ivImg.setImageResource(R.drawable.workout_l2_l);
                                break;
                            case 3:
                                vh.ivImg.setImageResource(R.drawable.workout_l3_l);
                                break;
                            case 4:
                                vh.ivImg.setImageResource(R.drawable.workout_l4_l);
                                break;
                            case 5:
                                vh.ivImg.setImageResource(R.drawable.workout_l5_l);
                                break;
                        }
                    }
                }
            }
        }
        return v;
    }

    /**
     * The type order matches getView. Any other type gets an empty label.
     */
    public String getItemTypeName(int position) {
        Object obj = mlist.get(position);

        if(obj instanceof RangeItem) {
            return mContext.getString(R.string.board_range_record);
        } else if(obj instanceof RecordData) {
            return mContext.getString(R.string.board_new_record);
        } else if(obj instanceof Plan) {
            return mContext.getString(R.string.board_new_training);
        } else if(obj instanceof MyRoute) {
            return mContext.getString(R.string.board_new_route);
        } else {
            return "";
        }
    }

    /**
     * The views of a workout card; a new holder is filled per page and only used while that page
     * is bound.
     */
    public static class ViewHolder {
        ImageView ivImg;
        TextView tvTitle, tvContext1, tvContext2, tvContext3;
        ImageButton imgbtnGo;
    }
}
