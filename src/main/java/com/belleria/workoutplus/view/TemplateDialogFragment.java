/*
 * Shows a workout-template dialog in one of six modes picked by the constructor: a chooser with
 * four tappable rows that reports an index, or an editor for interval, ramp-up, continuous,
 * customized or warm-up values. Each editing constructor stores one callback and the starting
 * values in fields. onCreateDialog inflates the matching layout, hides the other sections and
 * wires minus/plus buttons, whose listeners step those fields within fixed bounds and refresh the
 * shown text. However the dialog closes, onDismiss hands the current field values to whichever
 * callback was set. The customized mode keeps each value in a one-element array so shared listener
 * classes can change it in place.
 */
package com.belleria.workoutplus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

/**
 * Dialog state lives in plain fields set by the constructors. The same fields are the initial
 * display values and the results passed back in onDismiss.
 */
public class TemplateDialogFragment extends DialogFragment {

	/**
	 * At most one of these six callbacks is set, by the constructor that matches the dialog type.
	 * The rest stay null and are skipped by the null checks in onDismiss and in the chooser's row
	 * listeners.
	 */
	private TemplateIntervalDialogCallback mTemplateIntervalDialogCallback = null;
	private TemplateRampUpDialogCallback mTemplateRampUpDialogCallback = null;
	private TemplateContinuousDialogCallback mTemplateContinuousDialogCallback = null;
	private TemplateCustomizedDialogCallback mTemplateCustomizedDialogCallback = null;
	private TemplateWarmUpDialogCallback mTemplateWarmUpDialogCallback = null;
	private TemplateChooseDialogCallback mTemplateChooseDialogCallback = null;

	/**
	 * Leaves mDialogType at -1 and every callback null. setTemplateDialog then inflates the value
	 * layout without taking any branch, no buttons are wired, and onDismiss reports nothing.
	 */
	public TemplateDialogFragment() {
		super();
	}

	/**
	 * Receives the interval values at dismissal: repeat count, activity and recovery intensities
	 * shown as percent, and activity and recovery times in the units Utils.getDuration formats.
	 */
	public interface TemplateIntervalDialogCallback {
		public void set(int loop, int ftpActivity, int timeActivity, int ftpRecovery, int timeRecovery);
	}

	/**
	 * Receives the ramp-up values at dismissal. loop comes back exactly as passed in, because the
	 * ramp-up section has no control for it, while reps has its own buttons.
	 */
	public interface TemplateRampUpDialogCallback {
		public void set(int loop, int startFTP, int increase, int intervalTime, int reps);
	}

	/**
	 * Receives the continuous values at dismissal. As with ramp-up, loop is returned unchanged
	 * because no control in this section edits it.
	 */
	public interface TemplateContinuousDialogCallback {
		public void set(int loop, int startFTP, int endFTP, int time);
	}

	/**
	 * Receives the customized task count and all five intensity/time pairs. Pairs beyond the count
	 * are still sent, holding either the field defaults or whatever was set before the count was
	 * lowered.
	 */
	public interface TemplateCustomizedDialogCallback {
		public void set(int task, int ftp1, int time1, int ftp2, int time2, int ftp3, int time3, int ftp4, int time4, int ftp5, int time5);
	}

	/**
	 * Receives the warm-up intensity and time at dismissal.
	 */
	public interface TemplateWarmUpDialogCallback {
		public void set(int ftp, int time);
	}

	/**
	 * Receives the index of the tapped chooser row: 3 interval, 4 ramp-up, 5 continuous, 6
	 * customized, as wired in setTemplateDialog.
	 */
	public interface TemplateChooseDialogCallback {
		public void chooseTemplate(int index);
	}

	/**
	 * Interval editor: stores the callback and five starting values, which the plus/minus
	 * listeners then mutate and onDismiss passes back. Starting values are not checked against the
	 * button bounds, so an intensity starting at 3 stays there until a step lands inside the
	 * range: minus gives -2 and is refused, plus gives 8 and is accepted.
	 */
	public TemplateDialogFragment(TemplateIntervalDialogCallback templateIntervalDialogCallback, int loop, int ftpActivity, int timeActivity, int ftpRecovery, int timeRecovery) {
		super();
		this.mTemplateIntervalDialogCallback = templateIntervalDialogCallback;
		mDialogType = TemplateInterval_DIALOG;
		this.loop = loop;
		this.ftpActivity = ftpActivity;
		this.timeActivity = timeActivity;
		this.ftpRecovery = ftpRecovery;
		this.timeRecovery = timeRecovery;
	}

	/**
	 * Ramp-up editor: besides its own four values it keeps loop only to hand it back untouched in
	 * onDismiss.
	 */
	public TemplateDialogFragment(TemplateRampUpDialogCallback templateRampUpDialogCallback, int loop, int startFTP, int increase, int intervalTime, int reps) {
		super();
		this.mTemplateRampUpDialogCallback = templateRampUpDialogCallback;
		mDialogType = TemplateRampUp_DIALOG;
		this.loop = loop;
		this.startFTP = startFTP;
		this.increase = increase;
		this.intervalTime = intervalTime;
		this.reps = reps;
	}

	/**
	 * Continuous editor: startFTP and endFTP are edited by separate listeners. The time field is
	 * the same one warm-up mode uses.
	 */
	public TemplateDialogFragment(TemplateContinuousDialogCallback templateContinuousDialogCallback, int loop, int startFTP, int endFTP, int time) {
		super();
		this.mTemplateContinuousDialogCallback = templateContinuousDialogCallback;
		mDialogType = TemplateContinuous_DIALOG;
		this.loop = loop;
		this.startFTP = startFTP;
		this.endFTP = endFTP;
		this.time = time;
	}

	/**
	 * Customized editor: only the first task slots are overwritten, so slots above the count keep
	 * the array defaults. For task = 2, ftp1/time1 and ftp2/time2 come from the arguments, while
	 * ftp3..ftp5 stay 80, 100, 80 and time3..time5 stay 600. A task of 0 or less overwrites no
	 * slot.
	 */
	public TemplateDialogFragment(TemplateCustomizedDialogCallback templateCustomizedDialogCallback, int task, int ftp1, int time1, int ftp2, int time2, int ftp3, int time3, int ftp4, int time4, int ftp5, int time5) {
		super();
		this.mTemplateCustomizedDialogCallback = templateCustomizedDialogCallback;
		mDialogType = TemplateCustomized_DIALOG;
		this.task[0] = task;
		if (task >= 1) {
			this.ftp1[0] = ftp1;
			this.time1[0] = time1;
		}
		if (task >= 2) {
			this.ftp2[0] = ftp2;
			this.time2[0] = time2;
		}
		if (task >= 3) {
			this.ftp3[0] = ftp3;
			this.time3[0] = time3;
		}
		if (task >= 4) {
			this.ftp4[0] = ftp4;
			this.time4[0] = time4;
		}
		if (task >= 5) {
			this.ftp5[0] = ftp5;
			this.time5[0] = time5;
		}
	}

	/**
	 * Warm-up editor: only ftp and time are used, both stepped by the shared FTP and Time
	 * listeners.
	 */
	public TemplateDialogFragment(TemplateWarmUpDialogCallback templateWarmUpDialogCallback, int ftp, int time) {
		super();
		this.mTemplateWarmUpDialogCallback = templateWarmUpDialogCallback;
		mDialogType = TemplateWarmUp_DIALOG;
		this.ftp = ftp;
		this.time = time;
	}

	/**
	 * Chooser: no values are stored; the only output is the index sent from a row tap.
	 */
	public TemplateDialogFragment(TemplateChooseDialogCallback templateChooseDialogCallback) {
		super();
		this.mTemplateChooseDialogCallback = templateChooseDialogCallback;
		mDialogType = TemplateChoose_DIALOG;
	}

	/**
	 * Dialog-type codes compared in setTemplateDialog. Warm-up uses 0, so the -1 default in
	 * mDialogType matches none of them.
	 */
	private static final int TemplateInterval_DIALOG = 1;
	private static final int TemplateRampUp_DIALOG = 2;
	private static final int TemplateContinuous_DIALOG = 3;
	private static final int TemplateCustomized_DIALOG = 4;
	private static final int TemplateWarmUp_DIALOG = 0;
	private static final int TemplateChoose_DIALOG = 5;

	/**
	 * Text views for the value shown between each pair of buttons. Only those of the active
	 * section are assigned. mtvStartFTP is reused by ramp-up and continuous, and mtvTime by
	 * continuous and warm-up, since only one section is built per instance.
	 */
	private AutoSizeTextView mtvLoop, mtvFTPActivity, mtvTimeActivity, mtvFTPRecovery, mtvTimeRecovery,
			mtvFTP, mtvTime,
			mtvStartFTP, mtvReps, mtvIncrease, mtvIntervalTime,
			mtvEndFTP,
			mtvTask,
			mtvFTP1, mtvTime1, mtvFTP2, mtvTime2, mtvFTP3, mtvTime3, mtvFTP4, mtvTime4, mtvFTP5, mtvTime5;

	/**
	 * Current editable values, seeded by the constructor, changed by the listeners below and read
	 * in onDismiss. A field not used by the active mode stays 0.
	 */
	int loop, startFTP, endFTP, time, ftpActivity, timeActivity, ftpRecovery, timeRecovery, increase, intervalTime, reps, ftp;

	/**
	 * One-element arrays let MyFTPClickListener and MyTimeClickListener write the value in place,
	 * and onDismiss sees the change through the same array. These literals are the starting values
	 * for slots the constructor does not fill.
	 */
	int[] ftp1 = {70};
	int[] ftp2 = {90};
	int[] ftp3 = {80};
	int[] ftp4 = {100};
	int[] ftp5 = {80};
	int[] time1 = {600};
	int[] time2 = {600};
	int[] time3 = {600};
	int[] time4 = {600};
	int[] time5 = {600};
	/**
	 * Task count for the customized mode, also held in an array so the two MyTaskClickListener
	 * instances and onDismiss share one value.
	 */
	int[] task = {0};
	
	/**
	 * Set by each non-default constructor to one of the codes above; -1 means none.
	 */
	private int mDialogType = -1;
	
	/**
	 * Builds an AlertDialog with an empty title and a custom view. setTemplateDialog must run
	 * before create so the view is already on the builder when the dialog is made.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle).setTitle("");

		setTemplateDialog(builder);
		
		return builder.create();
	}

	/**
	 * Inflates either the chooser or the value layout and binds it to the fields for mDialogType.
	 * The value layout holds every editor section; the matching one is made visible, the other
	 * four are set GONE, and only its controls are wired. Needs an attached activity for
	 * getLayoutInflater and getString.
	 */
	private void setTemplateDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view;
		if(mDialogType == TemplateChoose_DIALOG) {
			// Chooser layout: each of the four rows reports a fixed index and then closes the
			// dialog.
			view = inflater.inflate(R.layout.dialog_template_choose, null);
			LinearLayout mLayoutinterval = (LinearLayout)view.findViewById(R.id.layoutInterval);
			LinearLayout mLayoutRampUp = (LinearLayout)view.findViewById(R.id.layoutRampUp);
			LinearLayout mLayoutContinuous = (LinearLayout)view.findViewById(R.id.layoutContinuous);
			LinearLayout mLayoutCustomized = (LinearLayout)view.findViewById(R.id.layoutCustomized);
			
			mLayoutinterval.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mTemplateChooseDialogCallback != null) {
						// With no callback set the tap still dismisses; it then just closes the
						// dialog.
						mTemplateChooseDialogCallback.chooseTemplate(3);
					}
					// dismissAllowingStateLoss lets the close go through even if the host's state
					// has already been saved, where plain dismiss would throw.
					TemplateDialogFragment.this.dismissAllowingStateLoss();
				}});
			
			mLayoutRampUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mTemplateChooseDialogCallback != null) {
						// Ramp-up row reports 4, then dismisses the same way.
						mTemplateChooseDialogCallback.chooseTemplate(4);
					}
					TemplateDialogFragment.this.dismissAllowingStateLoss();
				}});
			
			mLayoutContinuous.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mTemplateChooseDialogCallback != null) {
						// Continuous row reports 5.
						mTemplateChooseDialogCallback.chooseTemplate(5);
					}
					TemplateDialogFragment.this.dismissAllowingStateLoss();
				}});
			
			mLayoutCustomized.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mTemplateChooseDialogCallback != null) {
						// Customized row reports 6.
						mTemplateChooseDialogCallback.chooseTemplate(6);
					}
					TemplateDialogFragment.this.dismissAllowingStateLoss();
				}});
			
		}
		else {
			// Value layout: all five editor sections live in it. Each row item holds a title, a
			// value text and decrease/increase buttons, found by the same ids inside the item.
			view = inflater.inflate(R.layout.dialog_template_value, null);
			LinearLayout mLayoutinterval = (LinearLayout)view.findViewById(R.id.layout_Interval);
			LinearLayout mLayoutRampUp = (LinearLayout)view.findViewById(R.id.layout_RampUp);
			LinearLayout mLayoutContinuous = (LinearLayout)view.findViewById(R.id.layout_Continuous);
			LinearLayout mLayoutCustomized = (LinearLayout)view.findViewById(R.id.layout_Customized);
			LinearLayout mLayoutWarmUp = (LinearLayout)view.findViewById(R.id.layout_WarmUp);
			
			View item_Interval_loop, item_Interval_FTPActivity, item_Interval_FTPRecovery,
			item_Interval_timeActivity, item_Interval_timeRecovery,
			item_WarmUp_ftp, item_WarmUp_time,
			item_Continuous_startFTP, item_Continuous_endFTP, item_Continuous_time,
			item_RampUp_startFTP, item_RampUp_increase, item_RampUp_intervalTime, item_RampUp_reps,
			item_Customized_task, item_Customized_task2, item_Customized_task3, item_Customized_task4, item_Customized_task5,
			item_Customized_ftp1, item_Customized_time1, item_Customized_ftp2, item_Customized_time2,
			item_Customized_ftp3, item_Customized_time3, item_Customized_ftp4, item_Customized_time4, item_Customized_ftp5, item_Customized_time5;
	
			// Interval: the section shows loop, then an activity group and a recovery group, each
			// with an intensity row and a time row.
			if(mDialogType == TemplateInterval_DIALOG) {
				mLayoutinterval.setVisibility(View.VISIBLE);
				mLayoutRampUp.setVisibility(View.GONE);
				mLayoutContinuous.setVisibility(View.GONE);
				mLayoutCustomized.setVisibility(View.GONE);
				mLayoutWarmUp.setVisibility(View.GONE);
				
				// The loop row reuses the reps string as its title, but its buttons change loop.
				item_Interval_loop = view.findViewById(R.id.item_Interval_loop);
				((AutoSizeTextView)item_Interval_loop.findViewById(R.id.title)).setText(getString(R.string.reps));
				mtvLoop = (AutoSizeTextView)item_Interval_loop.findViewById(R.id.text);
				ImageButton ibIntervalLoopDecrease = (ImageButton)item_Interval_loop.findViewById(R.id.btnDecrease);
				ImageButton ibIntervalLoopIncrease = (ImageButton)item_Interval_loop.findViewById(R.id.btnIncrease);
				
				((TextView)view.findViewById(R.id.item_Interval_Activity).findViewById(R.id.title)).setText(getString(R.string.Workout_Activity));
				
				// The leading space on the title indents the row under its group header.
				item_Interval_FTPActivity = view.findViewById(R.id.item_Interval_ftpActivity);
				((AutoSizeTextView)item_Interval_FTPActivity.findViewById(R.id.title)).setText(" " + getString(R.string.Workout_Intensity));
				mtvFTPActivity = (AutoSizeTextView)item_Interval_FTPActivity.findViewById(R.id.text);
				
				ImageButton ibIntervalFTPActivityDecrease = (ImageButton)item_Interval_FTPActivity.findViewById(R.id.btnDecrease);
				ImageButton ibIntervalFTPActivityIncrease = (ImageButton)item_Interval_FTPActivity.findViewById(R.id.btnIncrease);
				
				item_Interval_timeActivity = view.findViewById(R.id.item_Interval_timeActivity);
				((AutoSizeTextView)item_Interval_timeActivity.findViewById(R.id.title)).setText(" " + getString(R.string.Workout_Time));
				mtvTimeActivity = (AutoSizeTextView)item_Interval_timeActivity.findViewById(R.id.text);
				
				ImageButton ibIntervalTimeActivityDecrease = (ImageButton)item_Interval_timeActivity.findViewById(R.id.btnDecrease);
				ImageButton ibIntervalTimeActivityIncrease = (ImageButton)item_Interval_timeActivity.findViewById(R.id.btnIncrease);
				
				((TextView)view.findViewById(R.id.item_Interval_Recovery).findViewById(R.id.title)).setText(getString(R.string.Workout_Recovery));
				
				item_Interval_FTPRecovery = view.findViewById(R.id.item_Interval_ftpRecovery);
				((AutoSizeTextView)item_Interval_FTPRecovery.findViewById(R.id.title)).setText(" " + getString(R.string.Workout_Intensity));
				mtvFTPRecovery = (AutoSizeTextView)item_Interval_FTPRecovery.findViewById(R.id.text);
				
				ImageButton ibIntervalFTPRecoveryDecrease = (ImageButton)item_Interval_FTPRecovery.findViewById(R.id.btnDecrease);
				ImageButton ibIntervalFTPRecoveryIncrease = (ImageButton)item_Interval_FTPRecovery.findViewById(R.id.btnIncrease);
				
				item_Interval_timeRecovery = view.findViewById(R.id.item_Interval_timeRecovery);
				((AutoSizeTextView)item_Interval_timeRecovery.findViewById(R.id.title)).setText(" " + getString(R.string.Workout_Time));
				mtvTimeRecovery = (AutoSizeTextView)item_Interval_timeRecovery.findViewById(R.id.text);
				
				ImageButton ibIntervalTimeRecoveryDecrease = (ImageButton)item_Interval_timeRecovery.findViewById(R.id.btnDecrease);
				ImageButton ibIntervalTimeRecoveryIncrease = (ImageButton)item_Interval_timeRecovery.findViewById(R.id.btnIncrease);

				// Initial text comes from the constructor values. Intensities get a % suffix and
				// times go through Utils.getDuration, the same formatting the listeners use after
				// each step.
				mtvLoop.setText(loop + "");
				// Loop is stepped by 1 and kept within 1..10 by the loop listeners.
				ibIntervalLoopDecrease.setOnClickListener(mDecreaseLoopListener);
				ibIntervalLoopIncrease.setOnClickListener(mIncreaseLoopListener);
				
				mtvFTPActivity.setText(ftpActivity + "%");
				ibIntervalFTPActivityDecrease.setOnClickListener(mDecreaseFTPActivityListener);
				ibIntervalFTPActivityIncrease.setOnClickListener(mIncreaseFTPActivityListener);
				
				mtvFTPRecovery.setText(ftpRecovery + "%");
				ibIntervalFTPRecoveryDecrease.setOnClickListener(mDecreaseFTPRecoveryListener);
				ibIntervalFTPRecoveryIncrease.setOnClickListener(mIncreaseFTPRecoveryListener);
				
				mtvTimeActivity.setText(Utils.getDuration(timeActivity));
				ibIntervalTimeActivityDecrease.setOnClickListener(mDecreaseTimeActivityListener);
				ibIntervalTimeActivityIncrease.setOnClickListener(mIncreaseTimeActivityListener);
				
				mtvTimeRecovery.setText(Utils.getDuration(timeRecovery));
				ibIntervalTimeRecoveryDecrease.setOnClickListener(mDecreaseTimeRecoveryListener);
				ibIntervalTimeRecoveryIncrease.setOnClickListener(mIncreaseTimeRecoveryListener);
				
			} else if(mDialogType == TemplateRampUp_DIALOG) {
				// Ramp-up section: reps, a start intensity, and a target group whose intensity and
				// time rows are indented.
				mLayoutinterval.setVisibility(View.GONE);
				mLayoutRampUp.setVisibility(View.VISIBLE);
				mLayoutContinuous.setVisibility(View.GONE);
				mLayoutCustomized.setVisibility(View.GONE);
				mLayoutWarmUp.setVisibility(View.GONE);
				
				// Reps row: its buttons change reps, not loop, even though the title matches the
				// interval loop row.
				item_RampUp_reps = view.findViewById(R.id.item_RampUp_reps);
				((AutoSizeTextView)item_RampUp_reps.findViewById(R.id.title)).setText(getString(R.string.reps));
				mtvReps = (AutoSizeTextView)item_RampUp_reps.findViewById(R.id.text);
				ImageButton ibRampUpRepsDecrease = (ImageButton)item_RampUp_reps.findViewById(R.id.btnDecrease);
				ImageButton ibRampUpRepsIncrease = (ImageButton)item_RampUp_reps.findViewById(R.id.btnIncrease);
				
				item_RampUp_startFTP = view.findViewById(R.id.item_RampUp_startFTP);
				((AutoSizeTextView)item_RampUp_startFTP.findViewById(R.id.title)).setText(getString(R.string.Workout_Intensity));
				mtvStartFTP = (AutoSizeTextView)item_RampUp_startFTP.findViewById(R.id.text);
				ImageButton ibRampUpStartFTPDecrease = (ImageButton)item_RampUp_startFTP.findViewById(R.id.btnDecrease);
				ImageButton ibRampUpStartFTPIncrease = (ImageButton)item_RampUp_startFTP.findViewById(R.id.btnIncrease);

				((TextView)view.findViewById(R.id.item_RampUp_unit).findViewById(R.id.title)).setText(getString(R.string.Workout_Target));
				
				// &emsp; indents the row under the target header. fromHtml returns a Spanned,
				// hence BufferType.SPANNABLE.
				item_RampUp_increase = view.findViewById(R.id.item_RampUp_increase);
				((AutoSizeTextView)item_RampUp_increase.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Intensity)), TextView.BufferType.SPANNABLE);
				mtvIncrease = (AutoSizeTextView)item_RampUp_increase.findViewById(R.id.text);
				ImageButton ibRampUpIncreaseDecrease = (ImageButton)item_RampUp_increase.findViewById(R.id.btnDecrease);
				ImageButton ibRampUpIncreaseIncrease = (ImageButton)item_RampUp_increase.findViewById(R.id.btnIncrease);
				
				item_RampUp_intervalTime = view.findViewById(R.id.item_RampUp_intervalTime);
				((AutoSizeTextView)item_RampUp_intervalTime.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Time)), TextView.BufferType.SPANNABLE);
				mtvIntervalTime = (AutoSizeTextView)item_RampUp_intervalTime.findViewById(R.id.text);
				ImageButton ibRampUpIntervalTimeDecrease = (ImageButton)item_RampUp_intervalTime.findViewById(R.id.btnDecrease);
				ImageButton ibRampUpIntervalTimeIncrease = (ImageButton)item_RampUp_intervalTime.findViewById(R.id.btnIncrease);
				
				// startFTP steps by 5 within 5..200. increase steps by 5 within -50..50. reps
				// steps by 1 within 2..10. intervalTime steps by 30, staying above 0 and at most
				// 10800.
				mtvStartFTP.setText(startFTP + "%");
				ibRampUpStartFTPDecrease.setOnClickListener(mDecreaseStartFTPListener);
				ibRampUpStartFTPIncrease.setOnClickListener(mIncreaseStartFTPListener);
				
				mtvIncrease.setText(increase + "%");
				ibRampUpIncreaseDecrease.setOnClickListener(mDecreaseIncreaseListener);
				ibRampUpIncreaseIncrease.setOnClickListener(mIncreaseIncreaseListener);
				
				mtvReps.setText(reps + "");
				ibRampUpRepsDecrease.setOnClickListener(mDecreaseRepsListener);
				ibRampUpRepsIncrease.setOnClickListener(mIncreaseRepsListener);
				
				mtvIntervalTime.setText(Utils.getDuration(intervalTime));
				ibRampUpIntervalTimeDecrease.setOnClickListener(mDecreaseIntervalTimeListener);
				ibRampUpIntervalTimeIncrease.setOnClickListener(mIncreaseIntervalTimeListener);

			} else if(mDialogType == TemplateContinuous_DIALOG) {
				// Continuous section: start and end intensity plus one time row.
				mLayoutinterval.setVisibility(View.GONE);
				mLayoutRampUp.setVisibility(View.GONE);
				mLayoutContinuous.setVisibility(View.VISIBLE);
				mLayoutCustomized.setVisibility(View.GONE);
				mLayoutWarmUp.setVisibility(View.GONE);
				
				item_Continuous_startFTP = view.findViewById(R.id.item_Continuous_startFTP);
				((AutoSizeTextView)item_Continuous_startFTP.findViewById(R.id.title)).setText(getString(R.string.Wokrout_Start));
				mtvStartFTP = (AutoSizeTextView)item_Continuous_startFTP.findViewById(R.id.text);
				ImageButton ibContinuousStartFTPDecrease = (ImageButton)item_Continuous_startFTP.findViewById(R.id.btnDecrease);
				ImageButton ibContinuousStartFTPIncrease = (ImageButton)item_Continuous_startFTP.findViewById(R.id.btnIncrease);
				
				item_Continuous_endFTP = view.findViewById(R.id.item_Continuous_endFTP);
				((AutoSizeTextView)item_Continuous_endFTP.findViewById(R.id.title)).setText(getString(R.string.Workout_End));
				mtvEndFTP = (AutoSizeTextView)item_Continuous_endFTP.findViewById(R.id.text);
				ImageButton ibContinuousEndFTPDecrease = (ImageButton)item_Continuous_endFTP.findViewById(R.id.btnDecrease);
				ImageButton ibContinuousEndFTPIncrease = (ImageButton)item_Continuous_endFTP.findViewById(R.id.btnIncrease);
				
				item_Continuous_time = view.findViewById(R.id.item_Continuous_time);
				((AutoSizeTextView)item_Continuous_time.findViewById(R.id.title)).setText(getString(R.string.Workout_Time));
				mtvTime = (AutoSizeTextView)item_Continuous_time.findViewById(R.id.text);
				ImageButton ibContinuousTimeDecrease = (ImageButton)item_Continuous_time.findViewById(R.id.btnDecrease);
				ImageButton ibContinuousTimeIncrease = (ImageButton)item_Continuous_time.findViewById(R.id.btnIncrease);
				
				// The start-intensity listeners are the same objects ramp-up uses; they write
				// startFTP and mtvStartFTP, which in this mode refers to this section's text.
				mtvStartFTP.setText(startFTP + "%");
				ibContinuousStartFTPDecrease.setOnClickListener(mDecreaseStartFTPListener);
				ibContinuousStartFTPIncrease.setOnClickListener(mIncreaseStartFTPListener);
				
				mtvEndFTP.setText(endFTP + "%");
				ibContinuousEndFTPDecrease.setOnClickListener(mDecreaseEndFTPListener);
				ibContinuousEndFTPIncrease.setOnClickListener(mIncreaseEndFTPListener);
				
				// time and mtvTime are shared with warm-up; only one of the two sections is built
				// per instance.
				mtvTime.setText(Utils.getDuration(time));
				ibContinuousTimeDecrease.setOnClickListener(mDecreaseTimeListener);
				ibContinuousTimeIncrease.setOnClickListener(mIncreaseTimeListener);

				
			} else if(mDialogType == TemplateCustomized_DIALOG) {
				// Customized section: a task-count row, then five task groups of intensity and
				// time. Groups above the count are hidden further down.
				mLayoutinterval.setVisibility(View.GONE);
				mLayoutRampUp.setVisibility(View.GONE);
				mLayoutContinuous.setVisibility(View.GONE);
				mLayoutCustomized.setVisibility(View.VISIBLE);
				mLayoutWarmUp.setVisibility(View.GONE);
				
				// mtvTask shows task[0]; the count row's buttons are wired after the visibility
				// pass.
				item_Customized_task = view.findViewById(R.id.item_Customized_task);
				((AutoSizeTextView)item_Customized_task.findViewById(R.id.title)).setText(getString(R.string.task));
				mtvTask = (AutoSizeTextView)item_Customized_task.findViewById(R.id.text);
				ImageButton ibCustomizedTaskDecrease = (ImageButton)item_Customized_task.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedTaskIncrease = (ImageButton)item_Customized_task.findViewById(R.id.btnIncrease);
				
				((TextView)view.findViewById(R.id.item_Customized_task1).findViewById(R.id.title)).setText(getString(R.string.task) + "1");
				
				item_Customized_ftp1 = view.findViewById(R.id.item_Customized_ftp1);
				((AutoSizeTextView)item_Customized_ftp1.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Intensity)), TextView.BufferType.SPANNABLE);
				mtvFTP1 = (AutoSizeTextView)item_Customized_ftp1.findViewById(R.id.text);
				ImageButton ibCustomizedFTP1Decrease = (ImageButton)item_Customized_ftp1.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedFTP1Increase = (ImageButton)item_Customized_ftp1.findViewById(R.id.btnIncrease);
				
				item_Customized_time1 = view.findViewById(R.id.item_Customized_time1);
				((AutoSizeTextView)item_Customized_time1.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Time)), TextView.BufferType.SPANNABLE);
				mtvTime1 = (AutoSizeTextView)item_Customized_time1.findViewById(R.id.text);
				ImageButton ibCustomizedTime1Decrease = (ImageButton)item_Customized_time1.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedTime1Increase = (ImageButton)item_Customized_time1.findViewById(R.id.btnIncrease);
				
				// Title rows for tasks 2..5 are kept as views so their visibility can follow the
				// count.
				item_Customized_task2 = view.findViewById(R.id.item_Customized_task2);
				((TextView)item_Customized_task2.findViewById(R.id.title)).setText(getString(R.string.task) + "2");
				
				item_Customized_ftp2 = view.findViewById(R.id.item_Customized_ftp2);
				((AutoSizeTextView)item_Customized_ftp2.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Intensity)), TextView.BufferType.SPANNABLE);
				mtvFTP2 = (AutoSizeTextView)item_Customized_ftp2.findViewById(R.id.text);
				ImageButton ibCustomizedFTP2Decrease = (ImageButton)item_Customized_ftp2.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedFTP2Increase = (ImageButton)item_Customized_ftp2.findViewById(R.id.btnIncrease);
				
				item_Customized_time2 = view.findViewById(R.id.item_Customized_time2);
				((AutoSizeTextView)item_Customized_time2.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Time)), TextView.BufferType.SPANNABLE);
				mtvTime2 = (AutoSizeTextView)item_Customized_time2.findViewById(R.id.text);
				ImageButton ibCustomizedTime2Decrease = (ImageButton)item_Customized_time2.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedTime2Increase = (ImageButton)item_Customized_time2.findViewById(R.id.btnIncrease);
				
				item_Customized_task3 = view.findViewById(R.id.item_Customized_task3);
				((TextView)item_Customized_task3.findViewById(R.id.title)).setText(getString(R.string.task) + "3");
				
				item_Customized_ftp3 = view.findViewById(R.id.item_Customized_ftp3);
				((AutoSizeTextView)item_Customized_ftp3.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Intensity)), TextView.BufferType.SPANNABLE);
				mtvFTP3 = (AutoSizeTextView)item_Customized_ftp3.findViewById(R.id.text);
				ImageButton ibCustomizedFTP3Decrease = (ImageButton)item_Customized_ftp3.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedFTP3Increase = (ImageButton)item_Customized_ftp3.findViewById(R.id.btnIncrease);
				
				item_Customized_time3 = view.findViewById(R.id.item_Customized_time3);
				((AutoSizeTextView)item_Customized_time3.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Time)), TextView.BufferType.SPANNABLE);
				mtvTime3 = (AutoSizeTextView)item_Customized_time3.findViewById(R.id.text);
				ImageButton ibCustomizedTime3Decrease = (ImageButton)item_Customized_time3.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedTime3Increase = (ImageButton)item_Customized_time3.findViewById(R.id.btnIncrease);
				
				item_Customized_task4 = view.findViewById(R.id.item_Customized_task4);
				((TextView)item_Customized_task4.findViewById(R.id.title)).setText(getString(R.string.task) + "4");
				
				item_Customized_ftp4 = view.findViewById(R.id.item_Customized_ftp4);
				((AutoSizeTextView)item_Customized_ftp4.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Intensity)), TextView.BufferType.SPANNABLE);
				mtvFTP4 = (AutoSizeTextView)item_Customized_ftp4.findViewById(R.id.text);
				ImageButton ibCustomizedFTP4Decrease = (ImageButton)item_Customized_ftp4.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedFTP4Increase = (ImageButton)item_Customized_ftp4.findViewById(R.id.btnIncrease);
				
				item_Customized_time4 = view.findViewById(R.id.item_Customized_time4);
				((AutoSizeTextView)item_Customized_time4.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Time)), TextView.BufferType.SPANNABLE);
				mtvTime4 = (AutoSizeTextView)item_Customized_time4.findViewById(R.id.text);
				ImageButton ibCustomizedTime4Decrease = (ImageButton)item_Customized_time4.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedTime4Increase = (ImageButton)item_Customized_time4.findViewById(R.id.btnIncrease);
				
				item_Customized_task5 = view.findViewById(R.id.item_Customized_task5);
				((TextView)item_Customized_task5.findViewById(R.id.title)).setText(getString(R.string.task) + "5");
				
				item_Customized_ftp5 = view.findViewById(R.id.item_Customized_ftp5);
				((AutoSizeTextView)item_Customized_ftp5.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Intensity)), TextView.BufferType.SPANNABLE);
				mtvFTP5 = (AutoSizeTextView)item_Customized_ftp5.findViewById(R.id.text);
				ImageButton ibCustomizedFTP5Decrease = (ImageButton)item_Customized_ftp5.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedFTP5Increase = (ImageButton)item_Customized_ftp5.findViewById(R.id.btnIncrease);
				
				item_Customized_time5 = view.findViewById(R.id.item_Customized_time5);
				((AutoSizeTextView)item_Customized_time5.findViewById(R.id.title)).setText(Html.fromHtml("&emsp;" + getString(R.string.Workout_Time)), TextView.BufferType.SPANNABLE);
				mtvTime5 = (AutoSizeTextView)item_Customized_time5.findViewById(R.id.text);
				ImageButton ibCustomizedTime5Decrease = (ImageButton)item_Customized_time5.findViewById(R.id.btnDecrease);
				ImageButton ibCustomizedTime5Increase = (ImageButton)item_Customized_time5.findViewById(R.id.btnIncrease);
				
				// Hides groups above the current count, checked from 5 down; with task[0] = 2,
				// groups 5, 4 and 3 go GONE. Group 1 is never hidden, even when the count is 0.
				if(task[0] < 5) {
					item_Customized_task5.setVisibility(View.GONE);
					item_Customized_ftp5.setVisibility(View.GONE);
					item_Customized_time5.setVisibility(View.GONE);
				}
				
				if(task[0] < 4) {
					item_Customized_task4.setVisibility(View.GONE);
					item_Customized_ftp4.setVisibility(View.GONE);
					item_Customized_time4.setVisibility(View.GONE);
				}
				
				if(task[0] < 3) {
					item_Customized_task3.setVisibility(View.GONE);
					item_Customized_ftp3.setVisibility(View.GONE);
					item_Customized_time3.setVisibility(View.GONE);
				}
				
				if(task[0] < 2) {
					item_Customized_task2.setVisibility(View.GONE);
					item_Customized_ftp2.setVisibility(View.GONE);
					item_Customized_time2.setVisibility(View.GONE);
				}

				// Each task button gets its own MyTaskClickListener over the same task array, so
				// each sees the other's changes. The rows passed in are the ones it will show or
				// hide.
				mtvTask.setText(task[0] + "");
				ibCustomizedTaskDecrease.setOnClickListener(new MyTaskClickListener(task, mtvTask, ClickType.Decrease,
						item_Customized_ftp2, item_Customized_time2, item_Customized_ftp3, item_Customized_time3, item_Customized_ftp4, item_Customized_time4,
						item_Customized_ftp5, item_Customized_time5, mLayoutCustomized));
				
				ibCustomizedTaskIncrease.setOnClickListener(new MyTaskClickListener(task, mtvTask, ClickType.Increase,
						item_Customized_ftp2, item_Customized_time2, item_Customized_ftp3, item_Customized_time3, item_Customized_ftp4, item_Customized_time4,
						item_Customized_ftp5, item_Customized_time5, mLayoutCustomized));
				
				// Each slot's listeners write into that slot's array, for example ftp1. onDismiss
				// reads those arrays directly, so no copy back is needed.
				mtvFTP1.setText(ftp1[0] + "%");				
				ibCustomizedFTP1Decrease.setOnClickListener(new MyFTPClickListener(ftp1, mtvFTP1, ClickType.Decrease));
				ibCustomizedFTP1Increase.setOnClickListener(new MyFTPClickListener(ftp1, mtvFTP1, ClickType.Increase));
				
				mtvTime1.setText(Utils.getDuration(time1[0]));
				ibCustomizedTime1Decrease.setOnClickListener(new MyTimeClickListener(time1, mtvTime1, ClickType.Decrease));
				ibCustomizedTime1Increase.setOnClickListener(new MyTimeClickListener(time1, mtvTime1, ClickType.Increase));
				
				mtvFTP2.setText(ftp2[0] + "%");				
				ibCustomizedFTP2Decrease.setOnClickListener(new MyFTPClickListener(ftp2, mtvFTP2, ClickType.Decrease));
				ibCustomizedFTP2Increase.setOnClickListener(new MyFTPClickListener(ftp2, mtvFTP2, ClickType.Increase));
				
				mtvTime2.setText(Utils.getDuration(time2[0]));
				ibCustomizedTime2Decrease.setOnClickListener(new MyTimeClickListener(time2, mtvTime2, ClickType.Decrease));
				ibCustomizedTime2Increase.setOnClickListener(new MyTimeClickListener(time2, mtvTime2, ClickType.Increase));
				
				mtvFTP3.setText(ftp3[0] + "%");				
				ibCustomizedFTP3Decrease.setOnClickListener(new MyFTPClickListener(ftp3, mtvFTP3, ClickType.Decrease));
				ibCustomizedFTP3Increase.setOnClickListener(new MyFTPClickListener(ftp3, mtvFTP3, ClickType.Increase));
				
				mtvTime3.setText(Utils.getDuration(time3[0]));
				ibCustomizedTime3Decrease.setOnClickListener(new MyTimeClickListener(time3, mtvTime3, ClickType.Decrease));
				ibCustomizedTime3Increase.setOnClickListener(new MyTimeClickListener(time3, mtvTime3, ClickType.Increase));
				
				mtvFTP4.setText(ftp4[0] + "%");				
				ibCustomizedFTP4Decrease.setOnClickListener(new MyFTPClickListener(ftp4, mtvFTP4, ClickType.Decrease));
				ibCustomizedFTP4Increase.setOnClickListener(new MyFTPClickListener(ftp4, mtvFTP4, ClickType.Increase));
				
				mtvTime4.setText(Utils.getDuration(time4[0]));
				ibCustomizedTime4Decrease.setOnClickListener(new MyTimeClickListener(time4, mtvTime4, ClickType.Decrease));
				ibCustomizedTime4Increase.setOnClickListener(new MyTimeClickListener(time4, mtvTime4, ClickType.Increase));
				
				mtvFTP5.setText(ftp5[0] + "%");				
				ibCustomizedFTP5Decrease.setOnClickListener(new MyFTPClickListener(ftp5, mtvFTP5, ClickType.Decrease));
				ibCustomizedFTP5Increase.setOnClickListener(new MyFTPClickListener(ftp5, mtvFTP5, ClickType.Increase));
				
				mtvTime5.setText(Utils.getDuration(time5[0]));
				ibCustomizedTime5Decrease.setOnClickListener(new MyTimeClickListener(time5, mtvTime5, ClickType.Decrease));
				ibCustomizedTime5Increase.setOnClickListener(new MyTimeClickListener(time5, mtvTime5, ClickType.Increase));
			} else if(mDialogType == TemplateWarmUp_DIALOG) {
				// Warm-up: a single intensity row and a single time row.
				mLayoutinterval.setVisibility(View.GONE);
				mLayoutRampUp.setVisibility(View.GONE);
				mLayoutContinuous.setVisibility(View.GONE);
				mLayoutCustomized.setVisibility(View.GONE);
				mLayoutWarmUp.setVisibility(View.VISIBLE);
				
				item_WarmUp_ftp = view.findViewById(R.id.item_WarmUp_ftp);
				((AutoSizeTextView)item_WarmUp_ftp.findViewById(R.id.title)).setText(getString(R.string.Workout_Intensity));
				mtvFTP = (AutoSizeTextView)item_WarmUp_ftp.findViewById(R.id.text);
				ImageButton ibWarmupFTPDecrease = (ImageButton)item_WarmUp_ftp.findViewById(R.id.btnDecrease);
				ImageButton ibWarmupFTPIncrease = (ImageButton)item_WarmUp_ftp.findViewById(R.id.btnIncrease);
				
				item_WarmUp_time = view.findViewById(R.id.item_WarmUp_time);
				((AutoSizeTextView)item_WarmUp_time.findViewById(R.id.title)).setText(getString(R.string.Workout_Time));
				mtvTime = (AutoSizeTextView)item_WarmUp_time.findViewById(R.id.text);
				ImageButton ibWarmupTimeDecrease = (ImageButton)item_WarmUp_time.findViewById(R.id.btnDecrease);
				ImageButton ibWarmupTimeIncrease = (ImageButton)item_WarmUp_time.findViewById(R.id.btnIncrease);
				
				// Bound to the shared FTP and Time listeners: intensity 5..200 in steps of 5, time
				// in steps of 30, above 0 and at most 10800.
				mtvFTP.setText(ftp + "%");
				ibWarmupFTPDecrease.setOnClickListener(mDecreaseFTPListener);
				ibWarmupFTPIncrease.setOnClickListener(mIncreaseFTPListener);
				
				mtvTime.setText(Utils.getDuration(time));
				ibWarmupTimeDecrease.setOnClickListener(mDecreaseTimeListener);
				ibWarmupTimeIncrease.setOnClickListener(mIncreaseTimeListener);
			}
		}
		// The chosen layout becomes the dialog's content. When no branch matched, the view is
		// still set, keeping the layout's own visibility and with no listeners.
		builder.setView(view);
	}

	// loop
	private View.OnClickListener mDecreaseLoopListener = new View.OnClickListener() {
		// Loop floor is 1: from 1 the result 0 fails tmp > 0 and nothing changes. The text is only
		// rewritten when the value actually moves.
		public void onClick(View v) {
			int tmp = loop - 1;
			if(tmp > 0) {
				loop = tmp;
				mtvLoop.setText(loop + "");
			}
		}
	};

	/**
	 * Loop ceiling is 10; at 10 a tap computes 11 and is ignored.
	 */
	private View.OnClickListener mIncreaseLoopListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = loop + 1;
			if(tmp <= 10) {
				loop = tmp;
				mtvLoop.setText(loop + "");
			}
		}
	};

	/**
	 * Direction flag for MyTaskClickListener, MyFTPClickListener and MyTimeClickListener, fixed
	 * when each listener is constructed.
	 */
	enum ClickType {
		Decrease,
		Increase
	}

	// FTP Activity
	private View.OnClickListener mDecreaseFTPActivityListener = new View.OnClickListener() {
		// Activity intensity steps down by 5 but not below 5: 10 becomes 5, while 5 would give 0
		// and is refused. A value of 7 also stays, since 2 is below 5.
		public void onClick(View v) {
			int tmp = ftpActivity - 5;
			if(tmp >= 5) {
				ftpActivity = tmp;
				mtvFTPActivity.setText(ftpActivity + "%");
			}
		}
	};

	/**
	 * Steps up by 5 to at most 200. From 198 the result 203 is refused, so off-grid values stop
	 * short of the cap.
	 */
	private View.OnClickListener mIncreaseFTPActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = ftpActivity + 5;
			if(tmp <= 200) {
				ftpActivity = tmp;
				mtvFTPActivity.setText(ftpActivity + "%");
			}
		}
	};

	// FTP Recovery
	private View.OnClickListener mDecreaseFTPRecoveryListener = new View.OnClickListener() {
		// Recovery intensity uses the same 5..200 bounds and step of 5 as activity intensity.
		public void onClick(View v) {
			int tmp = ftpRecovery - 5;
			if(tmp >= 5) {
				ftpRecovery = tmp;
				mtvFTPRecovery.setText(ftpRecovery + "%");
			}
		}
	};

	/**
	 * Upper bound 200, like every intensity control except increase.
	 */
	private View.OnClickListener mIncreaseFTPRecoveryListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = ftpRecovery + 5;
			if(tmp <= 200) {
				ftpRecovery = tmp;
				mtvFTPRecovery.setText(ftpRecovery + "%");
			}
		}
	};

	// Time Activity
	private View.OnClickListener mDecreaseTimeActivityListener = new View.OnClickListener() {
		// Activity time steps down by 30 but must stay above 0: 60 becomes 30, and from 30 the
		// result 0 is refused.
		public void onClick(View v) {
			int tmp = timeActivity - 30;
			if(tmp > 0) {
				timeActivity = tmp;
				mtvTimeActivity.setText(Utils.getDuration(timeActivity));
			}
		}
	};

	/**
	 * Ceiling 10800: 10770 becomes 10800, and any further step is ignored.
	 */
	private View.OnClickListener mIncreaseTimeActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = timeActivity + 30;
			if(tmp <= 10800) {
				timeActivity = tmp;
				mtvTimeActivity.setText(Utils.getDuration(timeActivity));
			}
		}
	};

	// Time Recovery
	private View.OnClickListener mDecreaseTimeRecoveryListener = new View.OnClickListener() {
		// Same rules as activity time: step 30, result must stay above 0.
		public void onClick(View v) {
			int tmp = timeRecovery - 30;
			if(tmp > 0) {
				timeRecovery = tmp;
				mtvTimeRecovery.setText(Utils.getDuration(timeRecovery));
			}
		}
	};

	/**
	 * Capped at 10800 like the other time controls.
	 */
	private View.OnClickListener mIncreaseTimeRecoveryListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = timeRecovery + 30;
			if(tmp <= 10800) {
				timeRecovery = tmp;
				mtvTimeRecovery.setText(Utils.getDuration(timeRecovery));
			}
		}
	};

	// FTP
	private View.OnClickListener mDecreaseFTPListener = new View.OnClickListener() {
		// Used only by warm-up. It writes ftp and refreshes mtvFTP, which only warm-up assigns.
		public void onClick(View v) {
			int tmp = ftp - 5;
			if(tmp >= 5) {
				ftp = tmp;
				mtvFTP.setText(ftp + "%");
			}
		}
	};

	/**
	 * Warm-up intensity ceiling of 200.
	 */
	private View.OnClickListener mIncreaseFTPListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = ftp + 5;
			if(tmp <= 200) {
				ftp = tmp;
				mtvFTP.setText(ftp + "%");
			}
		}
	};

	// Time
	private View.OnClickListener mDecreaseTimeListener = new View.OnClickListener() {
		// Shared by continuous and warm-up through the time field and mtvTime, whichever section
		// was built.
		public void onClick(View v) {
			int tmp = time - 30;
			if(tmp > 0) {
				time = tmp;
				mtvTime.setText(Utils.getDuration(time));
			}
		}
	};

	/**
	 * Time ceiling 10800 for both sections that use it.
	 */
	private View.OnClickListener mIncreaseTimeListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = time + 30;
			if(tmp <= 10800) {
				time = tmp;
				mtvTime.setText(Utils.getDuration(time));
			}
		}
	};

	// Start FTP
	private View.OnClickListener mDecreaseStartFTPListener = new View.OnClickListener() {
		// Used by both the ramp-up and continuous start rows; minimum 5.
		public void onClick(View v) {
			int tmp = startFTP - 5;
			if(tmp >= 5) {
				startFTP = tmp;
				mtvStartFTP.setText(startFTP + "%");
			}
		}
	};

	/**
	 * Start intensity capped at 200.
	 */
	private View.OnClickListener mIncreaseStartFTPListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = startFTP + 5;
			if(tmp <= 200) {
				startFTP = tmp;
				mtvStartFTP.setText(startFTP + "%");
			}
		}
	};

	// End FTP
	private View.OnClickListener mDecreaseEndFTPListener = new View.OnClickListener() {
		// End intensity for continuous mode, minimum 5.
		public void onClick(View v) {
			int tmp = endFTP - 5;
			if(tmp >= 5) {
				endFTP = tmp;
				mtvEndFTP.setText(endFTP + "%");
			}
		}
	};

	/**
	 * End intensity capped at 200.
	 */
	private View.OnClickListener mIncreaseEndFTPListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = endFTP + 5;
			if(tmp <= 200) {
				endFTP = tmp;
				mtvEndFTP.setText(endFTP + "%");
			}
		}
	};

	// reps
	private View.OnClickListener mDecreaseRepsListener = new View.OnClickListener() {
		// Reps floor is 2, not 1: from 2 the result 1 fails tmp > 1. A start value of 1 can only
		// go up.
		public void onClick(View v) {
			int tmp = reps - 1;
			if(tmp > 1) {
				reps = tmp;
				mtvReps.setText(reps + "");
			}
		}
	};

	/**
	 * Reps ceiling of 10, matching loop.
	 */
	private View.OnClickListener mIncreaseRepsListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = reps + 1;
			if(tmp <= 10) {
				reps = tmp;
				mtvReps.setText(reps + "");
			}
		}
	};

	// interval time
	private View.OnClickListener mDecreaseIntervalTimeListener = new View.OnClickListener() {
		// Ramp-up interval time: step 30, result must stay above 0.
		public void onClick(View v) {
			int tmp = intervalTime - 30;
			if(tmp > 0) {
				intervalTime = tmp;
				mtvIntervalTime.setText(Utils.getDuration(intervalTime));
			}
		}
	};

	/**
	 * Interval time capped at 10800.
	 */
	private View.OnClickListener mIncreaseIntervalTimeListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = intervalTime + 30;
			if(tmp <= 10800) {
				intervalTime = tmp;
				mtvIntervalTime.setText(Utils.getDuration(intervalTime));
			}
		}
	};

	// increase
	private View.OnClickListener mDecreaseIncreaseListener = new View.OnClickListener() {
		// Unlike the intensity fields, increase may go negative, down to -50. From -50 a tap gives
		// -55 and is refused.
		public void onClick(View v) {
			int tmp = increase - 5;
			if(tmp >= -50) {
				increase = tmp;
				mtvIncrease.setText(increase + "%");
			}
		}
	};

	/**
	 * Ceiling +50, symmetric to the floor.
	 */
	private View.OnClickListener mIncreaseIncreaseListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = increase + 5;
			if(tmp <= 50) {
				increase = tmp;
				mtvIncrease.setText(increase + "%");
			}
		}
	};

	// Task
	private View.OnClickListener mDecreaseTaskListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = task[0] - 1;
			if(tmp >= 3) {
				task[0] = tmp;
				mtvTask.setText(task[0] + "");
			}
		}
	};

	private View.OnClickListener mIncreaseTaskListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tmp = task[0] + 1;
			if(tmp <= 5) {
				task[0] = tmp;
				mtvTask.setText(task[0] + "");
			}
		}
	};

	/**
	 * Plain delegation to DialogFragment.show.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	/**
	 * Runs however the dialog closes, including a chooser row tap, and reports the current values.
	 * Callbacks fire before super.onDismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("TemplateDialogFragment", "onDismiss");
		// Each callback is checked on its own. Since a constructor sets at most one, at most one
		// fires. The chooser sets none of these, so its dismissal reports nothing here.
		if(mTemplateIntervalDialogCallback != null) {
			mTemplateIntervalDialogCallback.set(loop, ftpActivity, timeActivity, ftpRecovery, timeRecovery);
		}
		if(mTemplateContinuousDialogCallback != null) {
			mTemplateContinuousDialogCallback.set(loop, startFTP, endFTP, time);
		}
		if(mTemplateRampUpDialogCallback != null) {
			mTemplateRampUpDialogCallback.set(loop, startFTP, increase, intervalTime, reps);
		}
		// Reads the arrays the MyFTP, MyTime and MyTask listeners wrote. Slots above task[0] are
		// sent too.
		if(mTemplateCustomizedDialogCallback != null) {
			mTemplateCustomizedDialogCallback.set(task[0], ftp1[0], time1[0], ftp2[0], time2[0], ftp3[0], time3[0],
					ftp4[0], time4[0], ftp5[0], time5[0]);
		}
		if(mTemplateWarmUpDialogCallback != null) {
			mTemplateWarmUpDialogCallback.set(ftp, time);
		}
		// super.onDismiss runs after the callbacks so DialogFragment finishes its own dismissal
		// handling last.
		super.onDismiss(dialog);
	}

	/**
	 * Changes the customized task count by one and shows or hides the task groups to match. It
	 * mutates the shared task array, so the count read in onDismiss is the one on screen.
	 */
	private class MyTaskClickListener implements View.OnClickListener {

		/**
		 * The same array object as the fragment's task field, passed in from setTemplateDialog.
		 */
		private int[] task_temp;
		private AutoSizeTextView textView;
		private ClickType clickType;
		private View item_ftp2,item_time2,
		item_ftp3,item_time3,
		item_ftp4,item_time4,
		item_ftp5,item_time5;
		private View item_task2, item_task3, item_task4, item_task5;
		/**
		 * Takes the intensity/time rows for tasks 2..5 and the customized section. The title rows
		 * are looked up inside that section instead of being passed in.
		 */
		public MyTaskClickListener(int[] task_temp, AutoSizeTextView textView, ClickType clickType,
				View item_ftp2,View item_time2,
				View item_ftp3,View item_time3,
				View item_ftp4,View item_time4,
				View item_ftp5,View item_time5,
				LinearLayout mLayoutCustomized) {
			this.task_temp = task_temp;
			this.textView = textView;
			this.clickType = clickType;
			this.item_ftp2 = item_ftp2;
			this.item_time2 = item_time2;
			this.item_ftp3 = item_ftp3;
			this.item_time3 = item_time3;
			this.item_ftp4 = item_ftp4;
			this.item_time4 = item_time4;
			this.item_ftp5 = item_ftp5;
			this.item_time5 = item_time5;
			// These lookups are scoped to mLayoutCustomized, so the task title ids must be
			// children of that section.
			this.item_task2 = mLayoutCustomized.findViewById(R.id.item_Customized_task2);
			this.item_task3 = mLayoutCustomized.findViewById(R.id.item_Customized_task3);
			this.item_task4 = mLayoutCustomized.findViewById(R.id.item_Customized_task4);
			this.item_task5 = mLayoutCustomized.findViewById(R.id.item_Customized_task5);
		}


		@Override
		public void onClick(View v) {
			// Decrease has a floor of 1, so from 1 nothing happens. From 3 the count becomes 2,
			// and the cascade below hides groups 5, 4 and 3.
			if(clickType == ClickType.Decrease) {
				int tmp = task_temp[0] - 1;
				if(tmp >= 1) {
					task_temp[0] = tmp;
					textView.setText(task_temp[0] + "");
					// Hiding is cumulative from the top: every group above the new count is set
					// GONE, including groups already hidden.
					if(task_temp[0] < 5) {
						item_ftp5.setVisibility(View.GONE);
						item_time5.setVisibility(View.GONE);
						item_task5.setVisibility(View.GONE);
					}
					
					if(task_temp[0] < 4) {
						item_ftp4.setVisibility(View.GONE);
						item_time4.setVisibility(View.GONE);
						item_task4.setVisibility(View.GONE);
					}
					
					if(task_temp[0] < 3) {
						item_ftp3.setVisibility(View.GONE);
						item_time3.setVisibility(View.GONE);
						item_task3.setVisibility(View.GONE);
					}
					
					if(task_temp[0] < 2) {
						item_ftp2.setVisibility(View.GONE);
						item_time2.setVisibility(View.GONE);
						item_task2.setVisibility(View.GONE);
					}
				}
			} else if(clickType == ClickType.Increase) {
				// Increase has a ceiling of 5. Going from 2 to 3 passes the >1 and >2 checks, so
				// groups 2 and 3 are set VISIBLE; group 2 was already visible and is simply set
				// again.
				int tmp = task_temp[0] + 1;
				if(tmp <= 5) {
					task_temp[0] = tmp;
					textView.setText(task_temp[0] + "");
					if(task_temp[0] > 1) {
						item_ftp2.setVisibility(View.VISIBLE);
						item_time2.setVisibility(View.VISIBLE);
						item_task2.setVisibility(View.VISIBLE);
					}
					
					if(task_temp[0] > 2) {
						item_ftp3.setVisibility(View.VISIBLE);
						item_time3.setVisibility(View.VISIBLE);
						item_task3.setVisibility(View.VISIBLE);
					}
					
					if(task_temp[0] > 3) {
						item_ftp4.setVisibility(View.VISIBLE);
						item_time4.setVisibility(View.VISIBLE);
						item_task4.setVisibility(View.VISIBLE);
					}
					
					if(task_temp[0] > 4) {
						item_ftp5.setVisibility(View.VISIBLE);
						item_time5.setVisibility(View.VISIBLE);
						item_task5.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Steps one customized intensity slot by 5 within 5..200. It writes into that slot's array, so
	 * the value carries through to onDismiss.
	 */
	private class MyFTPClickListener implements View.OnClickListener {

		private int[] ftp_temp;
		private AutoSizeTextView textView;
		private ClickType clickType;

		public MyFTPClickListener(int[] ftp_temp, AutoSizeTextView textView, ClickType clickType) {
			this.ftp_temp = ftp_temp;
			this.textView = textView;
			this.clickType = clickType;
		}

		@Override
		public void onClick(View v) {
			// Example: 10 becomes 5; from 5 the result 0 is refused and the text keeps 5%.
			if(clickType == ClickType.Decrease) {
				int tmp = ftp_temp[0] - 5;
				if(tmp >= 5) {
					ftp_temp[0] = tmp;
					textView.setText(ftp_temp[0] + "%");
				}
			} else if(clickType == ClickType.Increase) {
				// From 200 the result 205 is refused.
				int tmp = ftp_temp[0] + 5;
				if(tmp <= 200) {
					ftp_temp[0] = tmp;
					textView.setText(ftp_temp[0] + "%");
				}
			}
		}
	}

	/**
	 * Steps one customized time slot by 30 within the same limits as the field-based time
	 * listeners, writing into that slot's array.
	 */
	private class MyTimeClickListener implements View.OnClickListener {

		private int[] time_temp;
		private AutoSizeTextView textView;
		private ClickType clickType;

		public MyTimeClickListener(int[] time_temp, AutoSizeTextView textView, ClickType clickType) {
			this.time_temp = time_temp;
			this.textView = textView;
			this.clickType = clickType;
		}

		@Override
		public void onClick(View v) {
			if(clickType == ClickType.Decrease) {
				// 60 becomes 30; from 30 the result 0 fails tmp > 0, so this button never takes a
				// slot to 0.
				int tmp = time_temp[0] - 30;
				if(tmp > 0) {
					time_temp[0] = tmp;
					textView.setText(Utils.getDuration(time_temp[0]));
				}
			} else if(clickType == ClickType.Increase) {
				int tmp = time_temp[0] + 30;
				// 10800 is the highest reachable value; from 10790 the result 10820 is refused,
				// leaving 10790.
				if(tmp <= 10800) {
					time_temp[0] = tmp;
					textView.setText(Utils.getDuration(time_temp[0]));
				}
			}
		}
	}

}
