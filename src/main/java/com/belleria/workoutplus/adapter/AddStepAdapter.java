/*
 * Shows a list of TopicSteps groups, each with a title, a loop count held to 1..100, a delete
 * button and a nested list of its Steps drawn by a new AddActionAdapter. The nested adapter shares
 * the group's own Step list, so adding or deleting a step edits the TopicSteps directly. Step
 * edits, loop edits and group deletion each refresh the matching adapter and then ask the
 * AddWorkoutActivity host to recompute the duration. bShowStepInfo controls both the group header
 * and the nested add and delete buttons.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.ride.AddWorkoutActivity;
import com.belleria.workoutplus.view.ExpandableHeightListView;
import com.belleria.workoutplus.view.SoftKeyboardStateHelper;

import java.util.List;

public class AddStepAdapter extends BaseAdapter {
	public static final String TAG = AddStepAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	private List<TopicSteps> mtopicStepsList;
	/**
	 * Also passed to every nested adapter as its button flag, so one setting hides or shows
	 * headers and step buttons together.
	 */
	private boolean bShowStepInfo;

	public AddStepAdapter(Context context, List<TopicSteps> topicStepsList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mtopicStepsList = topicStepsList;
	}
	public void setShowStepInfo(boolean showStepInfo) {
		bShowStepInfo = showStepInfo;
	}

	@Override
	public int getCount() {
		return mtopicStepsList == null ? 0 : mtopicStepsList.size();
	}

	@Override
	public TopicSteps getItem(int position) {
		return mtopicStepsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_addstep, parent, false);
			holder = new ViewHolder();
			holder.tvStepTitle = (TextView) view.findViewById(R.id.tvStepTitle);
			holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
			holder.etStepLoop = (EditText) view.findViewById(R.id.etStepLoop);
			// Updated on reuse too, so the keyboard listener looks up the group this view now
			// shows.
			holder.etStepLoop.setTag(position);

			class InputFilterMinMax implements InputFilter {

				private int min, max;

				public InputFilterMinMax(int min, int max) {
					this.min = min;
					this.max = max;
				}

				public InputFilterMinMax(String min, String max) {
					this.min = Integer.parseInt(min);
					this.max = Integer.parseInt(max);
				}

				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					try {
						// The current text with the edited range replaced by the typed text must
						// parse and fall within range. An empty field cannot take "0" because 0 is
						// below 1. Typing "0" after "10" gives 100 and is kept; typing "1" after
						// "10" gives 101 and is dropped.
						int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
								+ source.subSequence(start, end).toString()
								+ dest.subSequence(dend, dest.length()).toString());
						if (isInRange(min, max, input)) {
							return null;
						}
					} catch (NumberFormatException nfe) { }
					return "";
				}

				private boolean isInRange(int a, int b, int c) {
					return b > a ? c >= a && c <= b : c >= b && c <= a;
				}
			}
			// Attached only when the view is inflated; reused views keep it.
			holder.etStepLoop.setFilters(new InputFilter[]{new InputFilterMinMax("1", "100")});
			holder.listActions = (ExpandableHeightListView) view.findViewById(R.id.list);
			holder.layoutLoop = (LinearLayout) view.findViewById(R.id.layoutLoop);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			holder.etStepLoop.setTag(position);
		}
		TopicSteps topicSteps = getItem(position);
		if (topicSteps != null) {
			if (topicSteps.getTitle().equals(MainApplication.mContext.getString(R.string.Unknown))) {
				// A group titled with the Unknown string is labelled with the step string and its
				// 1-based position, e.g. the step string followed by 1 for the first row.
				holder.tvStepTitle.setText(MainApplication.mContext.getString(R.string.step) + (position + 1));
			} else {
				holder.tvStepTitle.setText(topicSteps.getTitle());
			}
			holder.etStepLoop.setText("" + topicSteps.getLoop());

			List<Step> topicStepList = topicSteps.getTopicStepList();
			// Built again on every bind over the group's own list, so nested changes need no
			// copying back.
			AddActionAdapter adp = new AddActionAdapter(mContext, topicStepList, new AddActionAdapter.ActionListener() {
				@Override
				public void onAddClick(AddActionAdapter addActionAdapter, int position) {
					Log.d("action", "onAddClick---");
					List<Step> topicStepList = addActionAdapter.getList();
					Log.d("action", "  topicStepList size =" + topicStepList.size());
					// Inserts before the last element, so [A, B, C] becomes [A, B, new, C] and the
					// last step stays at the end.
					topicStepList.add(topicStepList.size() - 1, AddWorkoutActivity.getNewStep("", 240, 80));
					addActionAdapter.notifyDataSetChanged();
					((AddWorkoutActivity) mContext).setDuration();
				}

				@Override
				public void onDeleteClick(AddActionAdapter addActionAdapter, int position) {
					Log.d("action", "onDeleteClick---");
					// The nested adapter shows delete only on middle rows, so the first and last
					// steps of a group are kept.
					Step step = addActionAdapter.getList().remove(position);
					addActionAdapter.notifyDataSetChanged();
					((AddWorkoutActivity) mContext).setDuration();
				}
			});
			adp.setShowActionBtn(bShowStepInfo);
			holder.listActions.setAdapter(adp);
		}
		if (bShowStepInfo) {
			holder.tvStepTitle.setVisibility(View.VISIBLE);
			holder.layoutLoop.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the header's space in the layout, unlike GONE.
			holder.tvStepTitle.setVisibility(View.INVISIBLE);
			holder.layoutLoop.setVisibility(View.INVISIBLE);
			holder.listActions.setBackground(null);
		}

		// store the entered loop count when the keyboard closes
		new SoftKeyboardStateHelper(holder.etStepLoop).addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				Log.d(AddActionAdapter.class.getSimpleName(), "onSoftKeyboardOpened");
			}

			@Override
			public void onSoftKeyboardClosed(View input) {
				Log.d(AddActionAdapter.class.getSimpleName(), "onSoftKeyboardClosed");
				if (input instanceof EditText) {
					EditText et = (EditText) input;
					int position = (Integer) et.getTag();
					TopicSteps topicSteps = getItem(position);
					String sInput = et.getText().toString();
					if (TextUtils.isEmpty(sInput)) {
						// An empty field falls back to 1, the lowest loop count the filter allows.
						topicSteps.setLoop(1);
					} else {
						int input2 = Integer.parseInt(sInput);
						topicSteps.setLoop(input2);
					}
					((AddWorkoutActivity) mContext).setDuration();
				}
			}
		});

		// The first group has no delete button, so this button cannot remove every group.
		if (position == 0) {
			holder.btnDelete.setVisibility(View.GONE);
		} else {
			holder.btnDelete.setVisibility(View.VISIBLE);
		}

		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the whole group at the bound position, then refreshes and recomputes the
				// duration.
				TopicSteps step = mtopicStepsList.remove(position);
				AddStepAdapter.this.notifyDataSetChanged();
				((AddWorkoutActivity) mContext).setDuration();
			}
		});
		return view;
	}

	public static class ViewHolder {
		TextView tvStepTitle ;

		ExpandableHeightListView listActions;
		Button btnDelete;
		EditText etStepLoop;
		LinearLayout layoutLoop;
	}

}
