/*
 * Shows the Step rows of one group in a list, each with a title, a minimum value field held to
 * 0..1000 and a duration field that opens a time picker when touched. The Step list is shared with
 * the caller: the add and delete buttons only report the row position to an ActionListener, which
 * edits getList() and refreshes. A picked duration is written into the Step, the rows are redrawn
 * and the host activity recomputes its total. A typed minimum is written back when the soft
 * keyboard closes. The context must be an AddWorkoutActivity, because the touch handler casts it
 * to one.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.ride.AddWorkoutActivity;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.SoftKeyboardStateHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddActionAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Kept as the same reference that getList() returns, so a listener's inserts and removals
	 * appear after notifyDataSetChanged.
	 */
	private List<Step> mtopicStepList;
	private ActionListener mActionListener;
	/**
	 * Defaults to false, which hides both buttons on every row; getView reads it, so set it before
	 * the rows are drawn.
	 */
	private boolean bShowActionBtn;

	public AddActionAdapter(Context context, List<Step> topicStepList, ActionListener actionListener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mtopicStepList = topicStepList;
		mActionListener = actionListener;
	}

	public void setShowActionBtn(boolean showActionBtn) {
		bShowActionBtn = showActionBtn;
	}

	@Override
	public int getCount() {
		return mtopicStepList == null ? 0 : mtopicStepList.size();
	}

	public List<Step> getList() {
		return mtopicStepList;
	}

	@Override
	public Step getItem(int position) {
		return mtopicStepList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_addaction, null, false);
			holder = new ViewHolder();
			holder.tvActionTitle = (TextView) view.findViewById(R.id.tvActionTitle);
			holder.etActionMin = (EditText) view.findViewById(R.id.etActionMin);
			// Set on both new and reused views so the keyboard listener can find the Step that
			// this view currently shows.
			holder.etActionMin.setTag(position);
			// Returning null from filter accepts the edit as typed, and returning "" discards it.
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
						// The candidate value is the text the field would hold after this edit.
						// An empty result is kept; anything else that does not parse is rejected
						// by returning "". With "10" present, typing "5" at the end gives 105 and
						// is kept; with "100" present, typing "1" at the end gives 1001 and is
						// dropped.
						String result = dest.subSequence(0, dstart).toString()
								+ source.subSequence(start, end) + dest.subSequence(dend, dest.length());
						if (result.isEmpty()) {
							return null;
						}
						int input = Integer.parseInt(result);
						if (isInRange(min, max, input)) {
							return null;
						}
					} catch (NumberFormatException nfe) { }
					return "";
				}

				private boolean isInRange(int a, int b, int c) {
					// Accepts the bounds in either order and includes both ends, so (0, 1000)
					// allows 0 and 1000.
					return b > a ? c >= a && c <= b : c >= b && c <= a;
				}
			}
			// Attached only when the view is inflated; a reused view keeps the filter it already
			// has.
			holder.etActionMin.setFilters(new InputFilter[]{new InputFilterMinMax("0", "1000")});
			holder.etActionTime = (EditText) view.findViewById(R.id.etActionTime);
			holder.imgbtnAdd = (ImageButton) view.findViewById(R.id.imgbtnAdd);
			holder.imgbtnDelete = (ImageButton) view.findViewById(R.id.imgbtnDelete);
			holder.viewDivider = (View) view.findViewById(R.id.viewDivider);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			holder.etActionMin.setTag(position);
		}

		final Step step = getItem(position);
		if (step != null) {
			// A step whose title equals the Unknown string gets a numbered label instead; row
			// index 2 shows the intervals string followed by 3.
			if (step.getTitle().equals(MainApplication.mContext.getString(R.string.Unknown))) {
				holder.tvActionTitle.setText(MainApplication.mContext.getString(R.string.intervals) + (position + 1));

			} else {
				holder.tvActionTitle.setText(step.getTitle());
			}
			holder.etActionMin.setText("" + step.getFtpMin());
			// Captured at bind time as the picker's default; after a pick, notifyDataSetChanged
			// rebinds the row with the new value.
			final int duration = step.getDuration();
			holder.etActionTime.setText(Utils.getDuration(duration));
			holder.etActionTime.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						// Only ACTION_UP opens the picker and is consumed; other actions return
						// false so the field still handles them itself.
						case MotionEvent.ACTION_UP:
							if (((AddWorkoutActivity) mContext).getSupportFragmentManager()
									.findFragmentByTag("TimePicker") == null) { //prevent show duplicated
								MyDialogFragment.TimePickerDialogCallback timePickerDialogCallback = new MyDialogFragment.TimePickerDialogCallback() {

									@Override
									public void onPickTime(int duration) {
										step.setDuration(duration);
										AddActionAdapter.this.notifyDataSetChanged();
										((AddWorkoutActivity) mContext).setDuration();
									}
								};
								HashMap<String, String> mapPara = new HashMap<>();
								mapPara.put("default_sec", "" + duration);
								mapPara.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
								MyDialogFragment fragment = new MyDialogFragment(timePickerDialogCallback, mapPara);
								fragment.show(((AddWorkoutActivity) mContext).getSupportFragmentManager(), "TimePicker");
							}
							return true;
					}
					return false;
				}
			});
		}

		// First row gets add, last row gets neither, middle rows get delete; with four rows that
		// is add, delete, delete, none, and a single row takes the first branch.
		if (position == 0) {
			holder.imgbtnAdd.setVisibility(View.VISIBLE);
			holder.imgbtnDelete.setVisibility(View.GONE);
		} else if (position == (getCount() - 1)) {
			holder.imgbtnAdd.setVisibility(View.GONE);
			holder.imgbtnDelete.setVisibility(View.GONE);
		} else {
			holder.imgbtnAdd.setVisibility(View.GONE);
			holder.imgbtnDelete.setVisibility(View.VISIBLE);
		}
		holder.imgbtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mActionListener != null) {
					// Passes this adapter so the listener can edit its list and refresh it.
					mActionListener.onAddClick(AddActionAdapter.this, position);
				}
			}
		});
		holder.imgbtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mActionListener != null) {
					mActionListener.onDeleteClick(AddActionAdapter.this, position);
				}
			}
		});

		// Overrides the per-position choice above when buttons are turned off.
		if (!bShowActionBtn) {
			holder.imgbtnAdd.setVisibility(View.GONE);
			holder.imgbtnDelete.setVisibility(View.GONE);
		}

		if (position == getCount() - 1) {
			holder.viewDivider.setVisibility(View.GONE);
		} else {
			holder.viewDivider.setVisibility(View.VISIBLE);
		}

		// store the entered value as both FTP and HRM minimum when the keyboard closes
		new SoftKeyboardStateHelper(holder.etActionMin).addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				Log.d(AddActionAdapter.class.getSimpleName(), "onSoftKeyboardOpened");
			}

			@Override
			public void onSoftKeyboardClosed(View input) {
				Log.d(AddActionAdapter.class.getSimpleName(), "onSoftKeyboardClosed");
				if (input instanceof EditText) {
					EditText et = (EditText) input;
					// The tag gives the row currently bound to this field, which may differ from
					// the position when the view was first created.
					int position = (Integer) et.getTag();
					Step step = getItem(position);
					String sInput = et.getText().toString();
					if (TextUtils.isEmpty(sInput)) {
						// An empty field stores 0 as both minimums.
						step.setFtpMin(0);
						step.setHrmMin(0);
					} else {
						int input2 = Integer.parseInt(sInput);
						step.setFtpMin(input2);
						step.setHrmMin(input2);
					}
				}
			}
		});
		return view;
	}

	/**
	 * Caches the row's child views in the row's tag so reused rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView tvActionTitle ;
		EditText etActionMin;
		EditText etActionTime;
		ImageButton imgbtnAdd;
		ImageButton imgbtnDelete;
		View viewDivider;
	}

	/**
	 * Callers receive the adapter and the row position and are expected to change the list
	 * themselves.
	 */
	interface ActionListener {
		void onAddClick(AddActionAdapter aaa, int pos);

		void onDeleteClick(AddActionAdapter aaa, int pos);
	}
}
