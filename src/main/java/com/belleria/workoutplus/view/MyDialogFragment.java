/*
 * Builds sixteen kinds of Android alert dialog from a string property map and reports the user's
 * choice through one callback interface per kind. onCreateDialog reads the title and picks either
 * a plain AlertDialog.Builder or one themed with R.style.AlertDialogStyle. It then passes the
 * builder to a setXxxDialog helper, which adds builder buttons, list items or an inflated layout
 * with its own buttons. Builder buttons close the dialog by themselves, while clicks on views
 * inside the layouts call the callback and then dismissAllowingStateLoss. mListItem, mCheckedItem
 * and mSelectedItems are filled by a constructor or by clicks and read by the list helpers. Two
 * kinds run a main-thread Handler: one counts down once a second before calling back, and the
 * other closes its dialog after five seconds.
 */
package com.belleria.workoutplus.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.go.GoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One fragment that builds any of the dialog kinds listed below. Each constructor stores one
 * callback, the property map and the kind in mDialogType, and onCreateDialog switches on that
 * kind. All of this lives in fields, not in the arguments Bundle. The no-argument constructor
 * leaves mDialogType at -1; the system uses it to recreate a shown dialog, and onCreate closes
 * that copy.
 */
@SuppressLint("ValidFragment")
public class MyDialogFragment extends DialogFragment {
	/**
	 * Keys for mProperties, which callers fill before showing the dialog. A missing key reads as
	 * null, and several helpers swap null for an empty string so the builder gets no null label.
	 */
	public static final String PROPERTY_TITLE_TEXT = "title_text";
	public static final String PROPERTY_MSG_TEXT = "msg_text";
	public static final String PROPERTY_INPUT_DEFAULT_TEXT = "default_text";

	public static final String PROPERTY_POS_BUTTON_TEXT = "pos_btn_text";
	public static final String PROPERTY_NUL_BUTTON_TEXT = "nul_btn_text";
	public static final String PROPERTY_NEG_BUTTON_TEXT = "neg_btn_text";

	public static final String PROPERTY_CONTEXT_TEXT1 = "context_text1";
	public static final String PROPERTY_CONTEXT_TEXT2 = "context_text2";

	/**
	 * Holds a drawable resource id written as a decimal string; setMessage2Dialog turns it back
	 * into an int with Integer.parseInt.
	 */
	public static final String PROPERTY_BUTTON_RES = "btn_res";

	/**
	 * Only these two kind codes are public; every other kind is chosen by calling the constructor
	 * that takes its callback type, since each constructor writes mDialogType itself.
	 */
	public static final int ONE_BUTTON_DIALOG = 1;
	public static final int TWO_BUTTON_DIALOG = 2;

	/**
	 * Private kind codes; each has its own case in onCreateDialog and one constructor that selects
	 * it.
	 */
	private static final int INPUT_DIALOG = 3;
	private static final int MUTICHOICE_LIST_DIALOG = 4;
	private static final int My_WARNING_DIALOG = 5;
	private static final int GO_FUNC_DIALOG = 6;
	private static final int TIMER_COUNTDOWN_DIALOG = 7;
	private static final int COMPLETERATE_DIALOG = 8;
	private static final int GO_ALERT_DIALOG = 9;
	private static final int LOGIN_TP_DIALOG = 10;
	private static final int GO_NODEVICE_DIALOG = 11;
	private static final int TIME_PICKER_DIALOG = 12;
	private static final int SINGLECHOICE_LIST_DIALOG = 13;
	private static final int LIST_DIALOG = 14;
	private static final int MESSAGE_DIALOG = 15;
	private static final int MESSAGE2_DIALOG = 16;

	/**
	 * Each constructor sets at most one of these, and the rest stay null. The one-button,
	 * no-device, message and message2 listeners check for null before calling, while the other
	 * listeners call their callback directly.
	 */
	private OneBtnDialogCallback mOneBtnCallback = null;// one button dialog
	private TwoBtnDialogCallback mTwoBtnCallback = null;// two button dialog
	private InputDialogCallback mInputDialogCallback = null;
	private MutiChoiceListDialogCallback mMutiChoiceListDialogCallback = null;
	private WarningDialogCallback mWarningDialogCallback = null;
	private GoFuncDialogCallback mGoFuncDialogCallback = null;
	private TimerCountdownDialogCallback mTimerCountdownDialogCallback = null;
	private CompleteRateDialogCallback mCompleteRateDialogCallback = null;
	private GoAlertDialogCallback mGoAlertDialogCallback = null;
	private LoginTPDialogCallback mLoginTPDialogCallback = null;
	private GoNoDeviceDialogCallback mGoNoDeviceDialogCallback = null;
	private TimePickerDialogCallback mTimePickerDialogCallback = null;
	private SingleChoiceListDialogCallback mSingleChoiceListDialogCallback = null;
	private ListDialogCallback mListDialogCallback = null;
	private MessageDialogCallback mMessageDialogCallback = null;
	private Message2DialogCallback mMessage2DialogCallback = null;

	public interface OneBtnDialogCallback {
		void clickButton();
	}

	public interface TwoBtnDialogCallback {
		void clickPositiveButton();

		void clickNegativeButton();
	}

	/**
	 * Gets the EditText contents as they are at the moment the positive button is pressed, so any
	 * edits the user makes are included.
	 */
	public interface InputDialogCallback {
		void clickPositiveButton(String text);

		void clickNegativeButton();
	}

	/**
	 * Receives the fragment's own mSelectedItems list, ordered as items were ticked, and is called
	 * only when at least one item is ticked.
	 */
	public interface MutiChoiceListDialogCallback {
		void clickPositiveButton(ArrayList<String> selectedItems);

		void clickNegativeButton();
	}

	public interface WarningDialogCallback {
		/**
		 * The argument is true when the checkbox in dialog_warning is left unchecked and false
		 * when it is ticked.
		 */
		void clickPositiveButton(boolean dontRemindAgain);
	}

	/**
	 * setGoFuncDialog wires onResume, onSave, onCancel and onNext to the four image buttons, and
	 * closes the dialog after each one.
	 */
	public interface GoFuncDialogCallback {
		void onResume();

		void onSave();

		void onCancel();

		void onNext();

		void onIncrease(TextView tv);

		void onDecrease(TextView tv);
	}

	public interface TimerCountdownDialogCallback {
		/**
		 * onTime fires once when the countdown passes zero; onCancel fires when the cancel button
		 * stops the countdown first.
		 */
		void onTime();

		void onCancel();
	}

	/**
	 * onStop is wired to the stop button, and onResume to the resume button, which is shown only
	 * when a ViewerMode property is present.
	 */
	public interface CompleteRateDialogCallback {
		void onResume();

		void onStop();
	}

	/**
	 * Declares no methods; the go alert dialog has no buttons and closes itself after five
	 * seconds.
	 */
	public interface GoAlertDialogCallback {
	}

	public interface LoginTPDialogCallback {
		void onLoginTP();

		void onCancel();
	}

	public interface GoNoDeviceDialogCallback {
		void clickPositiveButton();

		void clickNegativeButton();
	}

	public interface TimePickerDialogCallback {
		/**
		 * second is minutes * 60 + seconds from the two pickers, so it ranges from 0 to 59 * 60 +
		 * 59 = 3599.
		 */
		void onPickTime(int second);
	}

	public interface SingleChoiceListDialogCallback {
		/**
		 * index is the tapped position in mListItem; the dialog closes right after this call.
		 */
		void checkedItem(int index);
	}

	public interface ListDialogCallback {
		/**
		 * checkedItem reports a tapped row; cancel reports the negative button. The dialog is
		 * dismissed after either one.
		 */
		void checkedItem(int index);

		void cancel();
	}

	public interface MessageDialogCallback {
		void clickPositiveButton();
	}

	public interface Message2DialogCallback {
		void clickButton();
	}

	/**
	 * Picks the branch in onCreateDialog. A value that matches no case leaves a builder carrying
	 * only the title.
	 */
	private int mDialogType = -1;
	/**
	 * Each constructor replaces this with the caller's own map object, not a copy. The
	 * timer-countdown constructor keeps this empty default, so that dialog gets an empty title.
	 */
	private HashMap<String, String> mProperties = new HashMap<String, String>();
	private List<Integer> mPics = null;

	public MyDialogFragment() {
	}

	/*
	 * OneBtnDialog with Positive Button
	 */
	public MyDialogFragment(OneBtnDialogCallback callback,
			HashMap properties) {
		mOneBtnCallback = callback;
		mProperties = properties;
		mDialogType = ONE_BUTTON_DIALOG;
	}

	/*
	 * OneBtnDialog without callback
	 */
	public MyDialogFragment(HashMap properties) {
		mProperties = properties;
		mDialogType = ONE_BUTTON_DIALOG;
	}

	/*
	 * TwoBtnDialog with Positive Button and Negative Button
	 */
	public MyDialogFragment(TwoBtnDialogCallback callback,
			HashMap properties) {
		mTwoBtnCallback = callback;
		mProperties = properties;
		mDialogType = TWO_BUTTON_DIALOG;
	}

	/*
	 * InputDialog
	 */
	public MyDialogFragment(InputDialogCallback callback,
			HashMap properties) {
		mInputDialogCallback = callback;
		mProperties = properties;
		mDialogType = INPUT_DIALOG;
	}

	/*
	 * Multi Choice List Dialog
	 */
	public MyDialogFragment(MutiChoiceListDialogCallback callback,
			HashMap properties, CharSequence[] listItem) {
		mMutiChoiceListDialogCallback = callback;
		mProperties = properties;
		mDialogType = MUTICHOICE_LIST_DIALOG;
		// Entries must be Strings at runtime, because the multi-choice listener casts each tapped
		// item to String.
		mListItem = listItem;
	}

	/*
	 * Warning Dialog with Positive Button
	 */
	public MyDialogFragment(WarningDialogCallback callback,
			HashMap properties) {
		mWarningDialogCallback = callback;
		mProperties = properties;
		mDialogType = My_WARNING_DIALOG;
	}

	/*
	 * Go Function Dialog
	 */
	public MyDialogFragment(GoFuncDialogCallback callback,
			HashMap properties) {
		mGoFuncDialogCallback = callback;
		mProperties = properties;
		mDialogType = GO_FUNC_DIALOG;
	}

	/*
	 * Timer Countdown Dialog
	 */
	public MyDialogFragment(TimerCountdownDialogCallback callback, int timerSec) {
		mTimerCountdownDialogCallback = callback;
		// Overrides the field default of 10; this value is shown at once and is the starting point
		// of the countdown.
		mTimerSec = timerSec;
		mDialogType = TIMER_COUNTDOWN_DIALOG;
	}

	/*
	 * Complete Rate Dialog
	 */
	public MyDialogFragment(CompleteRateDialogCallback callback,
			HashMap properties) {
		mCompleteRateDialogCallback = callback;
		mProperties = properties;
		mDialogType = COMPLETERATE_DIALOG;
	}

	/*
	 * Go Alert Dialog
	 */
	public MyDialogFragment(GoAlertDialogCallback callback,
			HashMap properties) {
		mGoAlertDialogCallback = callback;
		mProperties = properties;
		mDialogType = GO_ALERT_DIALOG;
	}

	/*
	 * Login TP Dialog
	 */
	public MyDialogFragment(LoginTPDialogCallback callback,
			HashMap properties) {
		mLoginTPDialogCallback = callback;
		mProperties = properties;
		mDialogType = LOGIN_TP_DIALOG;
	}

	/*
	 * Go No Devive Dialog
	 */
	public MyDialogFragment(GoNoDeviceDialogCallback callback,
			HashMap properties) {
		mGoNoDeviceDialogCallback = callback;
		mProperties = properties;
		mDialogType = GO_NODEVICE_DIALOG;
	}

	/*
	 * TimePicker Dialog with Positive Button
	 */
	public MyDialogFragment(TimePickerDialogCallback callback,
			HashMap properties) {
		mTimePickerDialogCallback = callback;
		mProperties = properties;
		mDialogType = TIME_PICKER_DIALOG;
	}

	/*
	 * Single Choice List Dialog
	 */
	public MyDialogFragment(SingleChoiceListDialogCallback callback,
			HashMap properties, CharSequence[] listItem,
			int checkedItem) {
		mSingleChoiceListDialogCallback = callback;
		mProperties = properties;
		mDialogType = SINGLECHOICE_LIST_DIALOG;
		mListItem = listItem;
		// Index preselected in the single-choice list; each tap overwrites it.
		mCheckedItem = checkedItem;
	}

	/*
	 * List Dialog
	 */
	public MyDialogFragment(ListDialogCallback callback,
			HashMap properties, CharSequence[] listItem) {
		mListDialogCallback = callback;
		mProperties = properties;
		mDialogType = LIST_DIALOG;
		mListItem = listItem;
	}

	/*
	 * Message Dialog
	 */
	public MyDialogFragment(MessageDialogCallback callback,
			HashMap properties) {
		mMessageDialogCallback = callback;
		mProperties = properties;
		mDialogType = MESSAGE_DIALOG;
	}

	/*
	 * Message2 Dialog
	 */
	public MyDialogFragment(Message2DialogCallback callback,
			HashMap properties) {
		mMessage2DialogCallback = callback;
		mProperties = properties;
		mDialogType = MESSAGE2_DIALOG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated copy has neither the kind nor the callback, so it is closed, not shown empty.
		if (mDialogType == -1) {
			// Turning off showsDialog first keeps the fragment from building a dialog for this
			// empty copy. dismissAllowingStateLoss then removes the fragment even after state has
			// been saved.
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		String title = mProperties.get(PROPERTY_TITLE_TEXT);
		// Plain builder used by the one-button, two-button, input, multi-choice, warning,
		// single-choice and list kinds; the other kinds replace it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title == null ? "" : title);

		switch (mDialogType) {
		case ONE_BUTTON_DIALOG:
			String posBtnText = mProperties.get(PROPERTY_POS_BUTTON_TEXT);
			builder.setPositiveButton(posBtnText == null ? "" : posBtnText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mOneBtnCallback != null)
								mOneBtnCallback.clickButton();
						}
					});

			String message = mProperties.get(PROPERTY_MSG_TEXT);
			// An empty or absent message is skipped, so the dialog shows only the title and
			// button.
			if (message != null && !message.equals("")) {
				builder.setMessage(message);
			}
			break;

		case TWO_BUTTON_DIALOG:
			String posBtnText1 = mProperties.get(PROPERTY_POS_BUTTON_TEXT);
			builder.setPositiveButton(posBtnText1 == null ? "" : posBtnText1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							mTwoBtnCallback.clickPositiveButton();
						}
					});

			String negBtnText1 = mProperties.get(PROPERTY_NEG_BUTTON_TEXT);
			builder.setNegativeButton(negBtnText1 == null ? "" : negBtnText1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							mTwoBtnCallback.clickNegativeButton();
						}
					});

			String message1 = mProperties.get(PROPERTY_MSG_TEXT);
			if (message1 != null && !message1.equals("")) {
				builder.setMessage(message1);
			}
			break;

		case INPUT_DIALOG:
			setInputDialog(builder);
			break;

		case MUTICHOICE_LIST_DIALOG:
			setMutiChoiceListDialog(builder);
			break;

		case My_WARNING_DIALOG:
			setMyWarningDialog(builder);
			break;

		case GO_FUNC_DIALOG:
			// The theme can be given only through the Builder constructor, so this kind and the
			// ones below throw away the plain builder and set the title again on the themed one.
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setGoFuncDialog(builder);
			break;

		case TIMER_COUNTDOWN_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setTimerCountdownDialog(builder);
			break;

		case COMPLETERATE_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setCompleteRateDialog(builder);
			break;

		case GO_ALERT_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setGoAlertDialog(builder);
			break;

		case LOGIN_TP_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setLoginTPDialog(builder);
			break;

		case GO_NODEVICE_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setGoNoDeviceDialog(builder);
			break;

		case TIME_PICKER_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setTimePickerDialog(builder);
			break;

		case SINGLECHOICE_LIST_DIALOG:
			setSingleChoiceListDialog(builder);
			break;

		case LIST_DIALOG:
			setListDialog(builder);
			break;

		case MESSAGE_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setMessageDialog(builder);
			break;

		case MESSAGE2_DIALOG:
			builder = new AlertDialog.Builder(getActivity(),
					R.style.AlertDialogStyle).setTitle(title == null ? ""
					: title);
			setMessage2Dialog(builder);
			break;
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}

	private String NullString;

	private void setInputDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_edit, null);
		String posBtnText = mProperties.get(PROPERTY_POS_BUTTON_TEXT);
		String negBtnText = mProperties.get(PROPERTY_NEG_BUTTON_TEXT);
		String defaultText = mProperties.get(PROPERTY_INPUT_DEFAULT_TEXT);

		final EditText edit = (EditText) view.findViewById(R.id.etText);
		edit.setText(defaultText);
		// Moves the cursor to the end of the default text. For example, with "Squat" the cursor
		// sits at 5; with no default it is at 0.
		edit.setSelection(defaultText == null ? 0 : defaultText.length());

		builder.setView(view)
				.setPositiveButton(posBtnText == null ? "" : posBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// The text is read at click time, not when the dialog is built, so
								// the callback gets whatever the user typed.
								mInputDialogCallback.clickPositiveButton(edit
										.getText().toString());
							}
						})
				.setNegativeButton(negBtnText == null ? "" : negBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								mInputDialogCallback.clickNegativeButton();
							}
						});
	}

	/**
	 * Shared by the multi-choice, single-choice and list kinds; the matching constructor sets it
	 * before onCreateDialog runs.
	 */
	private CharSequence[] mListItem = null;
	/**
	 * Text of each ticked item, kept in tick order. It starts empty because no item is pre-ticked.
	 */
	private ArrayList<String> mSelectedItems = new ArrayList<String>();

	private void setMutiChoiceListDialog(AlertDialog.Builder builder) {
		String posBtnText = mProperties.get(PROPERTY_POS_BUTTON_TEXT);
		String negBtnText = mProperties.get(PROPERTY_NEG_BUTTON_TEXT);

		builder.setPositiveButton(posBtnText == null ? "" : posBtnText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// With nothing ticked, the positive button still closes the dialog but
						// makes no callback.
						if (mSelectedItems.size() > 0)
							mMutiChoiceListDialogCallback
									.clickPositiveButton(mSelectedItems);
					}

				});
		builder.setNegativeButton(negBtnText == null ? "" : negBtnText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mMutiChoiceListDialogCallback.clickNegativeButton();
					}

				});
		// A null checked array starts every item unticked, which matches the empty mSelectedItems.
		builder.setMultiChoiceItems(mListItem, null,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Entries are matched by text. If two items share the same text, unticking
						// either one removes the first equal entry.
						if (isChecked) {
							mSelectedItems.add((String) mListItem[which]);
						} else if (mSelectedItems
								.contains((String) mListItem[which])) {
							mSelectedItems.remove((String) mListItem[which]);
						}
					}
				});
	}

	private void setMyWarningDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_warning, null);
		final CheckBox cbRemindAgian = (CheckBox) view
				.findViewById(R.id.cbRemindAgian);
		String posBtnText = mProperties.get(PROPERTY_POS_BUTTON_TEXT);
		builder.setView(view).setPositiveButton(
				posBtnText == null ? "" : posBtnText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Negates the checkbox state before passing it, so a ticked box reports
						// false.
						mWarningDialogCallback
								.clickPositiveButton(!cbRemindAgian.isChecked());
					}
				});
	}

	private void setGoFuncDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_gofunc, null);
		ImageButton imgbtnResume = (ImageButton) view
				.findViewById(R.id.imgbtnResume);
		ImageButton imgbtnSave = (ImageButton) view
				.findViewById(R.id.imgbtnSave);
		ImageButton imgbtnCancel = (ImageButton) view
				.findViewById(R.id.imgbtnCancel);
		ImageButton imgbtnNext = (ImageButton) view
				.findViewById(R.id.imgbtnNextStep);

		// Next is hidden by default and shown only for the Plan go type.
		imgbtnNext.setVisibility(View.GONE);
		if (mProperties.containsKey("GoType")) {
			// Enum.valueOf throws IllegalArgumentException if the GoType value is not the exact
			// name of a GoType constant.
			GoActivity.GoType typ = GoActivity.GoType.valueOf(mProperties
					.get("GoType"));
			if (typ == GoActivity.GoType.Plan) {// show next button for plan
				imgbtnNext.setVisibility(View.VISIBLE);
				// Next starts enabled. Only the exact string "0" under NextTrainingTargetData
				// disables it, so "00", "1" or a missing key leave it enabled.
				imgbtnNext.setEnabled(true);
				// Disable Next button when it is already last target data
				if (mProperties.containsKey("NextTrainingTargetData")
						&& mProperties.get("NextTrainingTargetData")
								.contentEquals("0")) {
					imgbtnNext.setEnabled(false);
				}
			}
		}

		imgbtnResume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Views inside a custom layout do not close the dialog, so each listener calls
				// dismiss after the callback.
				mGoFuncDialogCallback.onResume();
				dismissAllowingStateLoss();
			}
		});
		imgbtnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mGoFuncDialogCallback.onSave();
				dismissAllowingStateLoss();
			}
		});
		imgbtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mGoFuncDialogCallback.onCancel();
				dismissAllowingStateLoss();
			}
		});
		imgbtnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mGoFuncDialogCallback.onNext();
				dismissAllowingStateLoss();
			}
		});

		builder.setView(view);
	}

	private int i = 0;
	/**
	 * Seconds the countdown starts from. This default of 10 is replaced by the timer-countdown
	 * constructor.
	 */
	private int mTimerSec = 10;
	/**
	 * Kept in a field so the cancel listener can clear the pending step message.
	 */
	private Handler mCountdownTimer = null;

	private void setTimerCountdownDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_timer_countdown, null);
		final TextView tvText = (TextView) view.findViewById(R.id.tvText);
		ImageButton imgbtnCancel = (ImageButton) view
				.findViewById(R.id.imgbtnCancel);
		tvText.setText(mTimerSec + "");

		// counts down once per second; arg1 == -1 means time is up
		Handler timer = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				int what = msg.arg1;
				// Worked through for mTimerSec = 3: the text shows 3 at once, then 2, 1 and 0 at
				// seconds 1 to 3, and a message with arg1 = -1 arrives at second 4, which calls
				// onTime. With mTimerSec = 0 the first message already carries -1, so onTime fires
				// after one second.
				if (what == -1) {
					mTimerCountdownDialogCallback.onTime();
					// Any exception thrown while dismissing is printed here, so it does not
					// propagate out of handleMessage.
					try {
						dismissAllowingStateLoss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					tvText.setText(what + "");
					// A new Message is sent for each step, carrying the next value to show, one
					// second later.
					Message msg2 = new Message();
					msg2.arg1 = what - 1;
					sendMessageDelayed(msg2, 1000);
				}

			}
		};

		Message msg = new Message();
		// The first message carries one less than the shown value, because mTimerSec was already
		// written to tvText above.
		msg.arg1 = mTimerSec - 1;
		timer.sendMessageDelayed(msg, 1000);
		mCountdownTimer = timer;

		imgbtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing every pending message stops the countdown, so onTime cannot fire after
				// onCancel.
				mCountdownTimer.removeCallbacksAndMessages(null);
				mTimerCountdownDialogCallback.onCancel();
				dismissAllowingStateLoss();
			}
		});

		builder.setView(view);
	}

	private void setGoAlertDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_go_alert, null);
		TextView tvAlertWord1 = (TextView) view.findViewById(R.id.tvText);
		TextView tvAlertWord2 = (TextView) view.findViewById(R.id.tv_context2);
		TextView tvAlertWord3 = (TextView) view.findViewById(R.id.tv_context3);
		tvAlertWord1.setText(mProperties.get(PROPERTY_MSG_TEXT));
		String curTrgCadence1 = mProperties.get(PROPERTY_CONTEXT_TEXT1);
		String curTrgCadence2 = mProperties.get(PROPERTY_CONTEXT_TEXT2);
		// Each extra text line is hidden unless its property is present; a present but empty
		// string keeps the line visible.
		tvAlertWord2.setVisibility(curTrgCadence1 == null ? View.GONE
				: View.VISIBLE);
		tvAlertWord3.setVisibility(curTrgCadence2 == null ? View.GONE
				: View.VISIBLE);
		tvAlertWord2.setText(curTrgCadence1 == null ? "" : curTrgCadence1);
		tvAlertWord3.setText(curTrgCadence2 == null ? "" : curTrgCadence2);

		// dismiss the alert automatically after 5 seconds
		Handler timer = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				dismissAllowingStateLoss();
			}
		};

		Message msg = new Message();
		timer.sendMessageDelayed(msg, 5000);
		
		builder.setView(view);
	}

	private void setCompleteRateDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_completerate, null);
		AutoSizeTextView tvText = (AutoSizeTextView) view.findViewById(R.id.tvText);
		ImageButton imgbtnStop = (ImageButton) view
				.findViewById(R.id.imgbtnStop);
		ImageButton imgbtnResume = (ImageButton) view
				.findViewById(R.id.imgbtnResume);
		// only show resume button when ViewerMode is set
		if (mProperties.containsKey("ViewerMode")) {
			imgbtnResume.setVisibility(View.VISIBLE);
		} else {
			imgbtnResume.setVisibility(View.GONE);
		}

		tvText.setText(mProperties.get(PROPERTY_MSG_TEXT));

		imgbtnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCompleteRateDialogCallback.onStop();
				dismissAllowingStateLoss();
			}
		});
		imgbtnResume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCompleteRateDialogCallback.onResume();
				dismissAllowingStateLoss();
			}
		});
		builder.setView(view);
	}

	private void setLoginTPDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_login_tp, null);
		TextView tvAlertObject = (TextView) view.findViewById(R.id.tvText);
		ImageButton imgbtnLoginTP = (ImageButton) view
				.findViewById(R.id.imgbtnIcon);
		// The plain Button with id imgbtn is the one wired to onCancel.
		Button btnclean = (Button) view.findViewById(R.id.imgbtn);

		imgbtnLoginTP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginTPDialogCallback.onLoginTP();
				dismissAllowingStateLoss();
			}
		});

		btnclean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginTPDialogCallback.onCancel();
				dismissAllowingStateLoss();
			}
		});
		builder.setView(view);
	}

	private void setGoNoDeviceDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_go_nodevice, null);
		Button btnOK = (Button) view.findViewById(R.id.btnOK);
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null callback is allowed here, and the dialog still closes.
				if (mGoNoDeviceDialogCallback != null)
					mGoNoDeviceDialogCallback.clickPositiveButton();
				dismissAllowingStateLoss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGoNoDeviceDialogCallback != null)
					mGoNoDeviceDialogCallback.clickNegativeButton();
				dismissAllowingStateLoss();
			}
		});

		builder.setView(view);
	}

	private void setTimePickerDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_time_picker, null);
		final NumberPicker min_picker, sec_picker;
		int min, sec;
		String posBtnText = mProperties.get(PROPERTY_POS_BUTTON_TEXT);

		min_picker = (NumberPicker) view.findViewById(R.id.min_picker);
		sec_picker = (NumberPicker) view.findViewById(R.id.sec_picker);

		int default_sec = 0;
		if (mProperties.containsKey("default_sec")) {
			// Integer.valueOf throws NumberFormatException if default_sec is not a decimal
			// integer.
			default_sec = Integer.valueOf(mProperties.get("default_sec"));
		}
		// Splits total seconds into minutes and seconds. For example, 125 gives min 2 and sec 5.
		min = default_sec / 60;
		sec = default_sec % 60;

		// Each picker offers values from 0 to 59, which bounds the total passed to onPickTime.
		min_picker.setMaxValue(59);
		min_picker.setValue(min);

		sec_picker.setMaxValue(59);
		sec_picker.setValue(sec);

		builder.setView(view).setPositiveButton(
				posBtnText == null ? "" : posBtnText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						int min = min_picker.getValue();
						int sec = sec_picker.getValue();
						mTimePickerDialogCallback.onPickTime(min * 60 + sec);
						dismissAllowingStateLoss();
					}
				});
	}

	/**
	 * Shared by the single-choice and list kinds: it seeds the preselection and records the last
	 * tapped index.
	 */
	private int mCheckedItem = 0;

	private void setSingleChoiceListDialog(AlertDialog.Builder builder) {

		builder.setSingleChoiceItems(mListItem, mCheckedItem,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Stored before the callback runs, so mCheckedItem already holds the new
						// index during the call.
						mCheckedItem = i;
						mSingleChoiceListDialogCallback.checkedItem(mCheckedItem);
						dismissAllowingStateLoss();
					}
				});
	}
	
	private void setListDialog(AlertDialog.Builder builder) {
		String negBtnText = mProperties.get(PROPERTY_NEG_BUTTON_TEXT);
		
		// setItems rows have no check state; tapping a row reports its index and closes the
		// dialog.
		builder.setItems(mListItem,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						mCheckedItem = i;
						mListDialogCallback.checkedItem(mCheckedItem);
						dismissAllowingStateLoss();
					}
				})
				.setNegativeButton(negBtnText == null ? "" : negBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								mListDialogCallback.cancel();
								dismissAllowingStateLoss();
							}
						});
	}
	
	private void setMessageDialog(AlertDialog.Builder builder) {
		String message = mProperties.get(PROPERTY_MSG_TEXT);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_message, null);
		TextView tvText = (TextView) view.findViewById(R.id.tvText);
		Button btnOK = (Button) view.findViewById(R.id.btnOK);

		tvText.setText(message);
		// The layout's own button stands in for a builder button, so it dismisses explicitly, with
		// or without a callback.
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMessageDialogCallback != null)
					mMessageDialogCallback.clickPositiveButton();
				dismissAllowingStateLoss();
			}
		});
		
		builder.setView(view);
	}
	private void setMessage2Dialog(AlertDialog.Builder builder) {
		// The title is set on tvTitle here as well as on the builder's title in onCreateDialog.
		String title = mProperties.get(PROPERTY_TITLE_TEXT);
		String message = mProperties.get(PROPERTY_MSG_TEXT);
		String s;
		s = mProperties.get(PROPERTY_BUTTON_RES);
		// Stays -1 when no button resource is given; a present value that is not an integer makes
		// parseInt throw NumberFormatException.
		int res = -1;
		if(s != null){
			res = Integer.parseInt(s);
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_message2, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvText = (TextView) view.findViewById(R.id.tvText);
		ImageButton imgBtn = (ImageButton) view.findViewById(R.id.imgbtn);

		tvTitle.setText(title);
		if(message!= null){
			tvText.setText(message);
		}else{
			// A null message hides the text view completely, so it takes up no space.
			tvText.setVisibility(View.GONE);
		}
		imgBtn.setImageResource(res);
		imgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the callback call depends on the null check; the dismiss on the next line
				// runs on every click.
				if (mMessage2DialogCallback != null)
					mMessage2DialogCallback.clickButton();
					dismissAllowingStateLoss();
			}
		});
		
		builder.setView(view);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Passes straight to DialogFragment.show. onCreateDialog then runs later, using the fields
		// the constructor set.
		super.show(manager, tag);
	}

}
