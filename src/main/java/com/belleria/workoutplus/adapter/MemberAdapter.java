/*
 * Feeds a RecyclerView whose items may be MemberData, EventMemberData or Participant objects, and
 * binds each kind differently: a name only, a colored border with an avatar and no text, or a
 * nickname with an avatar. When selection is enabled before holders are created, taps on event
 * members toggle a single selected member ID kept in adapter fields. The listener then receives
 * the new ID and index, both -1 when cleared. On later binds, every event member other than the
 * selected one is dimmed with an overlay.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Participant;
import com.belleria.workoutplus.teamride.MemberData;
import com.belleria.workoutplus.view.ItemClickSupport;

import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberHolder> {

    public static final String TAG = MemberAdapter.class.getSimpleName();

    private Context context;
    private List<Object> mlist;

    private MemberSelectedListener mMemberSelectedListener = null;

    private boolean mbSelectable = false;
    /**
     * -1 means no member is selected. Otherwise this is compared with each
     * EventMemberData.memberID when overlays are bound.
     */
    private long mSelectedMemberID = -1;
    /**
     * Holds the selected member's own index field, not its adapter position.
     */
    private int mSelectedMemberIndex = -1;
    /**
     * The member with this ID can never become selected, and tapping it clears the selection.
     */
    private long mMyUserId = -1;

    public MemberAdapter(Context context,
                         List<Object> mlist) {
        this.context = context;
        this.mlist = mlist;
    }

    public void setMyUserId(long mMyUserId) {
        this.mMyUserId = mMyUserId;
    }

    public void setMemberSelectedListener(MemberSelectedListener listener) {
        this.mMemberSelectedListener = listener;
    }

    /**
     * Read only in onCreateViewHolder, so it must be set before the RecyclerView creates its
     * holders to have any effect.
     */
    public void setSelectable(boolean enable) {
        this.mbSelectable = enable;
    }

    @Override
    public MemberAdapter.MemberHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_member, parent, false);
        final MemberHolder memberHolder = new MemberHolder(view);

        // Click handling is attached to the parent RecyclerView, not to each holder. The position
        // comes from the click, so the item looked up is the one currently at that position.
        if (this.mbSelectable && parent instanceof RecyclerView) {
            ItemClickSupport itemClickSupport = ItemClickSupport.addTo((RecyclerView) parent);
            itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    Object object = getItem(position);
                    long memberID;

                    if(object instanceof MemberData) {
                        MemberData memberData = (MemberData) object;
                    } else if(object instanceof EventMemberData) {
                        EventMemberData eventMemberData = (EventMemberData) object;
                        memberID = eventMemberData.memberID;

                        // Tapping a different member selects it, and tapping the selected member
                        // or the own user clears the selection. For example, with 7 selected,
                        // tapping 7 gives -1 and tapping 9 gives 9 plus that member's index.
                        if(mSelectedMemberID != memberID && mMyUserId != memberID) {
                            mSelectedMemberID = memberID;
                            mSelectedMemberIndex = eventMemberData.index;
                        } else {
                            mSelectedMemberID = -1;
                            mSelectedMemberIndex = -1;
                        }
                        Log.d(TAG, "mSelectedMemberID=" + mSelectedMemberID);

                        // The adapter does not rebind rows here, so overlays on screen change only
                        // when rows are bound again.
                        if(mMemberSelectedListener != null) {
                            mMemberSelectedListener.onMemberSelectedChange(mSelectedMemberID, mSelectedMemberIndex);
                        }
                    }
                }
            });
        }

        return memberHolder;
    }

    @Override
    public void onBindViewHolder(final MemberAdapter.MemberHolder holder,
                                 int position) {
        Object object = getItem(position);
        // A null element leaves the holder with whatever the previous item bound into it.
        if (object == null) {
            return;
        }

        if(object instanceof MemberData) {
            MemberData memberData = (MemberData) object;
            holder.tvTitle.setText(memberData.name);
        } else if(object instanceof EventMemberData) {
            EventMemberData eventMemberData = (EventMemberData) object;

            // Event members show no text. The title is cleared so a recycled holder drops any
            // earlier name.
            holder.tvTitle.setText(null);
            // The border drawable is chosen from the member's index by Utils.getBorderRes.
            holder.layoutBorder.setBackgroundResource(Utils.getBorderRes(eventMemberData.index));

            // With no selection every overlay is cleared. With a selection, only the selected
            // member stays undimmed and all other event members get the overlay.
            if(mSelectedMemberID != -1) {
                if(mSelectedMemberID == eventMemberData.memberID) {
                    holder.layoutOverlay.setBackground(null);
                } else {
                    holder.layoutOverlay.setBackgroundResource(R.drawable.card_view_overlay);
                }
            } else {
                holder.layoutOverlay.setBackground(null);
            }

            String url = eventMemberData.headURL;
            if(url != null && !url.isEmpty()) {
                Picasso.with(this.context).load(url).
                        placeholder(R.drawable.icn_workout_normal).
                        error(context.getDrawable(R.drawable.icn_workout_normal)).
                        into(holder.imgIcon);
            } else {
                // Cancels any pending Picasso load into this view, so an image still loading for
                // the holder's previous item cannot replace the default icon set next.
                Picasso.with(this.context).cancelRequest(holder.imgIcon);
                holder.imgIcon.setImageResource(R.drawable.icn_workout_normal);
            }
        } else if(object instanceof Participant) {
            Participant participant = (Participant) object;
            holder.tvTitle.setText(participant.getNickName());

            String url = participant.getHeadURL();
            if(url != null && !url.isEmpty()) {
                Picasso.with(this.context).load(url).
                        placeholder(R.drawable.icn_workout_normal).
                        error(context.getDrawable(R.drawable.icn_workout_normal)).
                        into(holder.imgIcon);
            } else {
                holder.imgIcon.setImageResource(R.drawable.icn_workout_normal);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.mlist.size();
    }

    public Object getItem(int position) {
        return this.mlist.get(position);
    }

    /**
     * Looks up the four child views once for each inflated item_member layout, so binding needs no
     * view searches.
     */
    static class MemberHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ImageView imgIcon;
        FrameLayout layoutBorder;
        FrameLayout layoutOverlay;

        public MemberHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            layoutBorder = (FrameLayout) itemView.findViewById(R.id.layoutBorder);
            layoutOverlay = (FrameLayout) itemView.findViewById(R.id.layoutOverlay);
        }
    }

    /**
     * Called after each tap on an event member with the new selected ID and index, both -1 when
     * the selection is cleared.
     */
    public interface MemberSelectedListener {
        void onMemberSelectedChange(long memberID, int index);
    }
}
