/*
 * Shows a ranking list in a RecyclerView where each row is one participant of an event, numbered
 * by its place in the list. The caller supplies the list, then sets the event, the viewer's user
 * id and a PK listener before rows are bound. onBindViewHolder reads the event's joined flag and
 * compares each participant's user id with the viewer's to highlight the viewer's own row. Each
 * holder's PK button passes its current adapter position to the listener.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.Participant;

import java.util.List;

/**
 * Member rank list view
 *
 */
public class MemberRankAdapter extends RecyclerView.Adapter<MemberRankAdapter.MemberHolder> {

    public static final String TAG = MemberRankAdapter.class.getSimpleName();

    /**
     * Callback for the per-row PK button; it receives the adapter position of the row that was
     * tapped.
     */
    public interface MemberPKListener {
        void onMemberPKSelected(int position);
    }

    private Context context;
    /**
     * Items are typed as Object, and only Participant items are bound, so any other entry leaves
     * its recycled row showing whatever it held last.
     */
    private List<Object> mlist;
    private Event mEvent;
    private MemberPKListener mMemberPKListener = null;
    /**
     * Stays -1 until setMyUserId is called, so before then no row is highlighted unless a
     * participant has that id.
     */
    private long mMyUserId = -1;

    public MemberRankAdapter(Context context, List<Object> list) {
        super();
        this.context = context;
        this.mlist = list;

    }

    public void setMyUserId(long userId) { mMyUserId = userId; }

    public void setEvent(Event event) { mEvent = event; }

    public void setMemberPKListener(MemberPKListener memberPKListener) { mMemberPKListener = memberPKListener; }


    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_teammember3, parent, false);
        return new MemberHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, int position) {
        Object object = getItem(position);
        if(object != null && object instanceof Participant) {
            Participant participant = (Participant) object;
            holder.tvTitle.setText(participant.getNickName());

            int completionRate = participant.getActivity_completionRate();
            String finishTimeStr = null;
            // A finish time of -1 marks a participant who has not finished. A failure while
            // formatting is caught and leaves finishTimeStr null, so that row is also shown as
            // unfinished.
            try {
                if (participant.getActivity_finishDatetimeInMillis() != -1)
                    finishTimeStr = Utils.getDateTime("yyyy-MM-dd HH:mm:ss",participant.getActivity_finishDatetimeInMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // mEvent must be set before binding; the PK button appears only when the viewer has
            // joined the event.
            holder.imgbtnPK.setVisibility(mEvent.getIsJoind() ? View.VISIBLE : View.GONE);

            // A finished participant shows the finish time and completion rate, and PK is enabled
            // only at exactly 100; a rate of 99 shows "99%" with a disabled button.
            if (finishTimeStr != null) {
                holder.tvValue1.setText(finishTimeStr);
                holder.tvValue1.setVisibility(View.VISIBLE);
                String valueStr = (String.valueOf(completionRate) + "%" );
                holder.tvValue2.setText(valueStr);
                holder.tvValue2.setVisibility(View.VISIBLE);
                if (completionRate == 100)
                    holder.imgbtnPK.setEnabled(true);
                else
                    holder.imgbtnPK.setEnabled(false);
            }
            else {
                // An unfinished participant shows a dash, and the rate is hidden with INVISIBLE so
                // it keeps its space in the row. PK is disabled.
                holder.tvValue1.setText("-");
                holder.tvValue1.setVisibility(View.VISIBLE);
                holder.tvValue2.setVisibility(View.INVISIBLE);
                holder.imgbtnPK.setEnabled(false);
            }


            // The rank is the position plus one, so the list must already be in ranking order;
            // position 0 shows "1".
            String rankStr = String.valueOf(position+1);

            holder.tvRanks.setText(rankStr);

            // Both branches set every color and the icon because holders are recycled. Without the
            // else, a reused row would stay blue for another participant.
            if (participant.getUserId() == mMyUserId)  {
                holder.ivImg.setImageResource(R.drawable.icon_ranking_01);
                holder.tvRanks.setTextColor(context.getResources().getColor(R.color.colorBlue));
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.colorBlue));
                holder.tvValue1.setTextColor(context.getResources().getColor(R.color.colorBlue));
                holder.tvValue2.setTextColor(context.getResources().getColor(R.color.colorBlue));
            } else {
                holder.ivImg.setImageResource(R.drawable.icon_ranking_02);
                holder.tvRanks.setTextColor(Color.WHITE);
                holder.tvTitle.setTextColor(Color.WHITE);
                holder.tvValue1.setTextColor(Color.WHITE);
                holder.tvValue2.setTextColor(Color.WHITE);
            }

        }
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    public Object getItem(int position) {
        return mlist.get(position);
    }

    /**
     * Looks up the row's views once and wires the PK button to the adapter's listener.
     */
    class MemberHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvRanks, tvValue1, tvValue2, tvValue3;
        ImageView ivImg;
        ImageButton imgbtnPK;

        public MemberHolder(View itemView) {
            super(itemView);
            tvRanks = (TextView) itemView.findViewById(R.id.tvRanks);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvValue1 = (TextView) itemView.findViewById(R.id.tvValue1);
            tvValue2 = (TextView) itemView.findViewById(R.id.tvValue2);
            tvValue3 = (TextView) itemView.findViewById(R.id.tvValue3);
            ivImg = (ImageView) itemView.findViewById(R.id.ivImg);
            imgbtnPK = (ImageButton) itemView.findViewById(R.id.imgbtnPK);

            imgbtnPK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; taps are ignored until one is set.
                    if (mMemberPKListener != null)
                        mMemberPKListener.onMemberPKSelected(getAdapterPosition());
                }
            });
        }
    }

}
