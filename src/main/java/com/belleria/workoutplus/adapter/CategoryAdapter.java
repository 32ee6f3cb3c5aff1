/*
 * Shows a mixed list of plans, routes, prompt items and events in a RecyclerView, choosing one of
 * four card layouts by the runtime class of each element. getItemViewType maps the class to a code
 * from 1 to 4, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder to match and hands it to a static setter that fills it. The plan, route and event setters
 * read chart strings through DataBaseUtils, parse them as "x,y;x,y" pairs, and feed either a
 * TrainPaintView2 or a LineChart. The list passed to the constructor is the one read on every
 * count and bind.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.squareup.picasso.Picasso;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyItem;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.view.TrainPaintView2;
import com.belleria.workoutplus.view.WorkoutChartUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The caller's list, read directly by getItemCount, getItem and getItemViewType; nothing here
     * copies or changes it, so the caller must tell the adapter when the list changes.
     */
    private List<Object> mlist;
    /**
     * Base width for every card: each inflated card is set to (int) (width * 0.8), so a width of
     * 1080 gives cards 864 wide.
     */
    private int width;

    public CategoryAdapter(Context mContext, List<Object> list, int width) {
        this.context = mContext;
        this.mlist = list;
        this.width = width;
    }

    /**
     * The order of the instanceof checks decides the code when one class extends another. An
     * element of any other class gets 0, which no branch in onCreateViewHolder handles, so the
     * list is expected to hold only these four types.
     */
    @Override
    public int getItemViewType(int t) {

        Object item = mlist.get(t);

        if (item instanceof Plan) return 1;
        if (item instanceof MyRoute) return 2;
        if (item instanceof MyItem) return 3;
        if (item instanceof Event) return 4;
        return 0;
    }

    /**
     * Each layout's own root parameters are replaced, so the card width is fixed at 80% of the
     * stored width and the height wraps its content, whatever the layout file says.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        RecyclerView.ViewHolder holder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_workout_training, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (width * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new PlanHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_workout_route, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (width * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new RouteHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_myitem, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (width * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new MyItemHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_event, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (width * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new EventHolder(view);
        }

        return holder;
    }

    /**
     * The casts below depend on getItemViewType having picked the holder class that matches the
     * item at the same position; both read the same list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object item = getItem(position);

        if (item instanceof Plan) {
            Plan plan = (Plan) item;
            setPlanUI(context, plan, (PlanHolder) holder);
        } else if (item instanceof MyRoute) {
            MyRoute route = (MyRoute) item;
            setMyRouteUI(context, route, (RouteHolder) holder);
        } else if (item instanceof MyItem) {
            MyItem myitem = (MyItem) item;

            // Login prompts get their title text here. Two of the three set an empty string, and
            // the Belleria login uses a string resource.
            if (myitem.mType == MyItem.ItemType.Login_TrainingPeaks) {
                ((MyItemHolder) holder).title.setText("");
            } else if (myitem.mType == MyItem.ItemType.Login_Belleria) {
                ((MyItemHolder) holder).title.setText(R.string.hint_login_belleria);
            } else if (myitem.mType == MyItem.ItemType.Login_Strava) {
                ((MyItemHolder) holder).title.setText("");
            }

            // This chain runs after the login chain rather than in its place. A single mType value
            // can match a branch in at most one of the two chains, so only one title is set per
            // bind.
            if (myitem.mType == MyItem.ItemType.Import_Route)
                ((MyItemHolder) holder).title.setText(R.string.hint_import_route);
            else if (myitem.mType == MyItem.ItemType.Import_Training)
                ((MyItemHolder) holder).title.setText(R.string.hint_import_training);
            else if (myitem.mType == MyItem.ItemType.Self_Training)
                ((MyItemHolder) holder).title.setText(R.string.hint_self_training);

        } else if (item instanceof Event) {
            Event event = (Event) item;
            setEventUI(context, event, (EventHolder) holder);
        }

    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    /**
     * Returns the element at the position as a raw Object, so callers must check its class before
     * using it. An out-of-range position throws, as List.get does.
     */
    public Object getItem(int position) {
        return mlist.get(position);
    }

    /**
     * Fills a PlanHolder from a plan: title, a duration and distance line, level symbol, TSS/IF
     * line, workout curve, go-button action and level image. A null plan leaves the holder
     * untouched.
     */
    public static void setPlanUI(final Context context, final Plan plan, PlanHolder mHolder) {
        if (plan != null) {

            mHolder.tvTitle.setText(plan.getTitle());

            double distance = plan.getDistance();
            // The detail line joins duration and distance with " / " when both are positive. Only
            // one of them gives that one alone, and neither leaves the string empty, so tvContext1
            // is hidden.
            String tmp_sDetail = "";

            int duration_sec = plan.getDuration_sec();
            if (duration_sec > 0) {
                tmp_sDetail = Utils.getDuration(duration_sec);
            }

            // A level of -1 is treated as no level: the symbol view is hidden rather than left
            // showing text from a reused card.
            if (plan.getLevel() != -1) {
                mHolder.tvContext3.setText(plan.getLevelSymbolString());
                mHolder.tvContext3.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvContext3.setVisibility(View.GONE);
            }

            if (distance > 0) {
                if (!TextUtils.isEmpty(tmp_sDetail))
                    tmp_sDetail = tmp_sDetail + " / ";
                tmp_sDetail = tmp_sDetail + Utils.getDistance(distance);
            }

            if (!TextUtils.isEmpty(tmp_sDetail)) {
                mHolder.tvContext1.setText(tmp_sDetail);
                mHolder.tvContext1.setVisibility(View.VISIBLE);
            } else
                mHolder.tvContext1.setVisibility(View.GONE);


            // When either value is -1 the line is hidden. Otherwise TSS is rounded to one decimal
            // and IF to two: TSS 85.37 gives round(853.7) = 854, then 85.4; IF 0.876 gives
            // round(87.6) = 88, then 0.88; the text is "85.4/0.88".
            if (plan.getTSS() == -1 || plan.getIF() == -1
                    ) {
                mHolder.tvContext2.setVisibility(View.GONE);
            } else {
                String str = (float) (Math.round(plan.getTSS() * 10f) / 10.0) + "/" + (float) (Math.round(plan.getIF() * 100f) / 100.0);
                mHolder.tvContext2.setText(str);
                mHolder.tvContext2.setVisibility(View.VISIBLE);
            }
            // The curve is cleared first, so a reused view shows no earlier plan's curve if
            // reading or parsing the stored string fails.
            mHolder.trainPaintView.setData(0, null);

            List<Map<String, Float>> tmp_listXY = new ArrayList<>();

            // A null string, a pair without a comma or a non-numeric value throws inside this
            // block. Because setData is called only after the whole loop finishes, a failure shows
            // no points at all rather than a partial curve.
            try {
                // chart data is stored as "x,y;x,y;..."
                String tmp_ss = DataBaseUtils.readDataChartString(context, plan.getId());
                String[] tmp_sl = tmp_ss.split(";");

                for (String tmp_str : tmp_sl) {
                    String[] tmp_sub = tmp_str.split(",");
                    Map<String, Float> map = new HashMap<>();
                    map.put("X", Float.valueOf(tmp_sub[0]));
                    map.put("Y", Float.valueOf(tmp_sub[1]));
                    tmp_listXY.add(map);
                }

                if (!tmp_listXY.isEmpty()) {
                    // Only a non-empty parse reaches the view. The plan's duration is passed along
                    // with the point maps, each holding keys "X" and "Y".
                    mHolder.trainPaintView.setData(plan.getDuration_sec(), tmp_listXY);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("CategoryAdapter", "trainPaintView err:" + plan.getTitle());
            } finally {
                // Invalidating in finally makes the view redraw on success and on failure alike,
                // so the cleared state is drawn when parsing fails.
                mHolder.trainPaintView.invalidate();
            }


            // The listener captures the context and this plan. GoActivity receives the plan id
            // under "Plan_Id" and the accessories type under "Accessories".
            mHolder.imgbtnGo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GoActivity.class);
                    intent.putExtra("Plan_Id", plan.getId());
                    intent.putExtra("Accessories", plan.getAccessoriesType());
                    context.startActivity(intent);
                }
            });

            // Levels -1 and 0 share the same image, and 1 to 5 each have their own. Any other
            // level falls to default and keeps whatever image the view already had.
            switch (plan.getLevel()) {

                case -1:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l0_l);
                    break;
                case 0:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l0_l);
                    break;
                case 1:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l1_l);
                    break;
                case 2:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l2_l);
                    break;
                case 3:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l3_l);
                    break;
                case 4:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l4_l);
                    break;
                case 5:
                    mHolder.ivImg.setImageResource(R.drawable.workout_l5_l);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills a RouteHolder from a route: name, difficulty symbol, distance, ascent, thumbnail, go
     * action and elevation chart. A null route leaves the holder untouched.
     */
    public static void setMyRouteUI(final Context context, final MyRoute route, RouteHolder mHolder) {
        if (route != null) {
            mHolder.tvTitle.setText(route.getName());
            mHolder.tvContext3.setText(route.getDifficultySymbolString());
            double distance = route.getDistance();
            String sDistance = Utils.getDistance(distance);
            mHolder.tvContext1.setText(sDistance);

            double ascent = route.getAscent();

            String text_ascent = "";
            // An ascent of zero or less is shown as "N/A". A positive value is formatted by
            // Utils.getDistance_m.
            if (ascent > 0) text_ascent = text_ascent + Utils.getDistance_m(ascent);
            else text_ascent = text_ascent + "N/A";
            mHolder.tvContext2.setText(text_ascent);

            // The thumbnail is stored as a base64 string. When decoding yields no bitmap, the
            // default route picture is used.
            Bitmap bm = Utils.decodeBase64(route.getThumbnail());
            if (bm != null) mHolder.ivImg.setImageBitmap(bm);
            else mHolder.ivImg.setImageResource(R.drawable.route_l1_l);

            // GoActivity receives the route id under "_id" and its type under "_type", the same
            // pair used to read the chart string below.
            mHolder.imgbtnGo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GoActivity.class);
                    intent.putExtra("_id", route.getId());
                    intent.putExtra("_type", route.getType());
                    context.startActivity(intent);
                }
            });

            // Unlike the plan curve, the chart is updated in finally with whatever was parsed
            // before any failure. For example, "1,2;3" adds the entry (1, 2) and then throws on
            // the missing y, so the chart shows one point.
            WorkoutChartUtils.initChart(mHolder.chart);
            List<Entry> tmp_listXY = new ArrayList<>();

            try {
                String tmp_ss = DataBaseUtils.readRouteChartString(context, route.getId(), route.getType());
                String[] tmp_sl = tmp_ss.split(";");

                for (String tmp_str : tmp_sl) {
                    String[] tmp_sub = tmp_str.split(",");
                    tmp_listXY.add(new Entry(Float.valueOf(tmp_sub[0]), Float.valueOf(tmp_sub[1])));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                WorkoutChartUtils.notifyDataSetChanged(mHolder.chart, tmp_listXY, -1, -1, -1, false);
            }
        }
    }

    /**
     * Fills an EventHolder: name, start time, owner name, owner photo, and then either a route
     * chart or a workout curve, depending on the event type. tvContext3 is always hidden for
     * events.
     */
    public static void setEventUI(final Context context, Event event, EventHolder mHolder) {

        if (event != null) {
            mHolder.tvTitle.setText(event.getName());
            // The start time in milliseconds is formatted with the pattern "yyyy-MM-dd HH:mm:ss".
            mHolder.tvContext1.setText(Utils.getDateTime("yyyy-MM-dd HH:mm:ss", event.getStart_DATETIMEInMillis()));
            mHolder.tvContext2.setText(event.getOwnerName());
            mHolder.tvContext3.setVisibility(View.GONE);

            // The owner photo address is built from the event's owner id.
            String photoUrl = "http://webapi.workout.example/moment/api/member/photo/" + event.getOwnerId();

            if (photoUrl != null && !photoUrl.isEmpty()) {
                // Picasso loads the photo into imgIcon, showing the workout icon while it loads
                // and again if loading fails.
                Picasso.with(context)
                        .load(photoUrl)
                        .placeholder(R.drawable.icn_workout_normal)
                        .error(context.getDrawable(R.drawable.icn_workout_normal)).into(mHolder.imgIcon);
            }


            // A route event shows the LineChart and hides the paint view, and any other type does
            // the reverse. Both views are set on every bind, because the holder may be reused for
            // the other type.
            if (event.getType() == Event.EventType.route) {
                mHolder.chart.setVisibility(View.VISIBLE);
                mHolder.trainPaintView.setVisibility(View.GONE);
                // Event routes are read under the "EVENT" type. If none is stored, the chart is
                // emptied and the default route picture is shown.
                MyRoute myRoute = DataBaseUtils.readMyRoute(context, event.getContent_id(), "EVENT");


                if (myRoute != null) {

                    // Same thumbnail fallback as setMyRouteUI: a bitmap that fails to decode gives
                    // the default route picture.
                    Bitmap bm = Utils.decodeBase64(myRoute.getThumbnail());
                    if (bm != null) mHolder.ivImg.setImageBitmap(bm);
                    else mHolder.ivImg.setImageResource(R.drawable.route_l1_l);

                    WorkoutChartUtils.initChart(mHolder.chart);
                    List<Entry> tmp_listXY = new ArrayList<>();

                    try {
                        // The chart string is looked up with the stored route's own id and type,
                        // not the event's content id. As in setMyRouteUI, pairs parsed before a
                        // failure still reach the chart.
                        String tmp_ss = DataBaseUtils.readRouteChartString(context, myRoute.getId(), myRoute.getType());
                        String[] tmp_sl = tmp_ss.split(";");

                        for (String tmp_str : tmp_sl) {
                            String[] tmp_sub = tmp_str.split(",");
                            tmp_listXY.add(new Entry(Float.valueOf(tmp_sub[0]), Float.valueOf(tmp_sub[1])));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        WorkoutChartUtils.notifyDataSetChanged(mHolder.chart, tmp_listXY, -1, -1, -1, false);
                    }
                } else {
                    // With no stored route, the chart is still initialised and given an empty
                    // entry list, so a reused view shows no earlier data.
                    mHolder.ivImg.setImageResource(R.drawable.route_l1_l);
                    WorkoutChartUtils.initChart(mHolder.chart);
                    WorkoutChartUtils.notifyDataSetChanged(mHolder.chart, new ArrayList<Entry>(), -1, -1, -1, false);
                }
            } else {
                mHolder.chart.setVisibility(View.GONE);

                mHolder.trainPaintView.setVisibility(View.VISIBLE);

                // The content id is parsed as a long and the first query result is cast to Plan. A
                // non-numeric id, an empty result or a result of another class is caught and
                // leaves plan null, which leads to the fallback branch.
                Plan plan = null;
                try {
                    plan = (Plan) DataBaseUtils.queryDataFromId(context, Long.parseLong(event.getContent_id())).get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (plan != null) {

                    // Same curve handling as setPlanUI: clear, parse, set only a complete
                    // non-empty parse, and invalidate in finally.
                    mHolder.trainPaintView.setData(0, null);

                    List<Map<String, Float>> tmp_listXY = new ArrayList<>();

                    try {
                        String tmp_ss = DataBaseUtils.readDataChartString(context, plan.getId());
                        String[] tmp_sl = tmp_ss.split(";");

                        for (String tmp_str : tmp_sl) {
                            String[] tmp_sub = tmp_str.split(",");
                            Map<String, Float> map = new HashMap<>();
                            map.put("X", Float.valueOf(tmp_sub[0]));
                            map.put("Y", Float.valueOf(tmp_sub[1]));
                            tmp_listXY.add(map);
                        }

                        if (!tmp_listXY.isEmpty()) {
                            mHolder.trainPaintView.setData(plan.getDuration_sec(), tmp_listXY);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("CategoryAdapter", "trainPaintView err:" + plan.getTitle());
                    } finally {
                        mHolder.trainPaintView.invalidate();
                    }


                    // Same level-to-image mapping as setPlanUI, so levels outside -1 to 5 keep the
                    // current image.
                    switch (plan.getLevel()) {

                        case -1:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l0_l);
                            break;
                        case 0:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l0_l);
                            break;
                        case 1:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l1_l);
                            break;
                        case 2:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l2_l);
                            break;
                        case 3:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l3_l);
                            break;
                        case 4:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l4_l);
                            break;
                        case 5:
                            mHolder.ivImg.setImageResource(R.drawable.workout_l5_l);
                            break;
                        default:
                            break;
                    }
                } else {
                    // With no plan, the curve is cleared and redrawn empty, and the level 0 image
                    // is shown.
                    mHolder.trainPaintView.setData(0, null);
                    mHolder.trainPaintView.invalidate();
                    mHolder.ivImg.setImageResource(R.drawable.workout_l0_l);
                }
            }


        }

    }

    /**
     * Views for a plan card, looked up once per inflated layout. The go button is hidden when the
     * holder is built.
     */
    static class PlanHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvContext1, tvContext2, tvContext3;
        TrainPaintView2 trainPaintView;
        ImageButton imgbtnGo;
        ImageView ivImg;

        public PlanHolder(View itemView) {
            super(itemView);

            trainPaintView = (TrainPaintView2) itemView.findViewById(R.id.trainPaintView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvContext1 = (TextView) itemView.findViewById(R.id.tv_context1);
            tvContext2 = (TextView) itemView.findViewById(R.id.tv_context2);
            tvContext3 = (TextView) itemView.findViewById(R.id.tv_context3);
            imgbtnGo = (ImageButton) itemView.findViewById(R.id.imgbtnGo);
            ivImg = (ImageView) itemView.findViewById(R.id.ivImg);
            imgbtnGo.setVisibility(View.GONE);
        }
    }

    /**
     * Views for a route card. The go button is hidden here as well.
     */
    static class RouteHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvContext1, tvContext2, tvContext3;
        LineChart chart;
        TrainPaintView2 trainPaintView;
        ImageButton imgbtnGo;
        ImageView ivImg;

        public RouteHolder(View itemView) {
            super(itemView);

            chart = (LineChart) itemView.findViewById(R.id.chart);
            trainPaintView = (TrainPaintView2) itemView.findViewById(R.id.trainPaintView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvContext1 = (TextView) itemView.findViewById(R.id.tv_context1);
            tvContext2 = (TextView) itemView.findViewById(R.id.tv_context2);
            tvContext3 = (TextView) itemView.findViewById(R.id.tv_context3);
            imgbtnGo = (ImageButton) itemView.findViewById(R.id.imgbtnGo);
            ivImg = (ImageView) itemView.findViewById(R.id.ivImg);
            imgbtnGo.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the single title view that onBindViewHolder sets for prompt items.
     */
    static class MyItemHolder extends RecyclerView.ViewHolder {

        TextView title;

        public MyItemHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Views for an event card. imgIcon shows the owner photo, and ivImg shows the route thumbnail
     * or the plan level image. Both the chart and the paint view are looked up, because setEventUI
     * switches between them.
     */
    static class EventHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvContext1, tvContext2, tvContext3;
        TrainPaintView2 trainPaintView;
        LineChart chart;
        ImageView imgIcon, ivImg;

        public EventHolder(View itemView) {
            super(itemView);

            chart = (LineChart) itemView.findViewById(R.id.chart);
            trainPaintView = (TrainPaintView2) itemView.findViewById(R.id.trainPaintView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvContext1 = (TextView) itemView.findViewById(R.id.tv_context1);
            tvContext2 = (TextView) itemView.findViewById(R.id.tv_context2);
            tvContext3 = (TextView) itemView.findViewById(R.id.tv_context3);

            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            ivImg = (ImageView) itemView.findViewById(R.id.ivImg);
        }
    }

}
