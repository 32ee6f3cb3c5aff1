/*
 * Drives a structured training plan one tick at a time. A caller sets an Item, the callbacks and
 * optionally a DataProvider, then calls triggerTimeTick repeatedly with fresh sensor and user
 * data. Each tick binds the action at the current step and action indices, advances elapsed time
 * and distance, raises a one-time advance alert near the action's end, and lets the Action decide
 * whether it has finished. On finish, lap averages are scored against the action's targets, and
 * changeNext moves to the next action, repeats the step while loops remain, or advances the step,
 * ending the plan with a completion rate.
 */
package com.belleria.sportmanager.training;

import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.TrainingCheckMode;
import com.belleria.sportmanager.datamanager.datamodel.UserData;

import java.util.ArrayList;

public class TrainingExecutor {
	private TrainingCheckMode m_TrainingCheckMode = TrainingCheckMode.all;

	private String TAG = this.getClass().getSimpleName();
	private StateCallback mStateCallback = null;
	private AlertCallback mAlertCallback = null;
	private TrainDataChangeCallback m_TrainDataChangeCallback = null;
	private UserData m_UserData = null;
	private TrainingSensorData m_TrainingSensorData = null;
	private ArrayList<Item> m_ItemList = new ArrayList<>();
	private Item itemData = null;

	private long tripTime = 0;
	private long distance = 0;

	private int stepIndex = 0;
	private int actionIndex = 0;

	private Action curAction = null;

	/**
	 * Counts expanded actions (loop repeats included). It is set to 1 by initData and raised once
	 * per move, so it runs from 1 up to m_TotalActionCount.
	 */
	private int curExpandIndex = -1;

	private int m_SuccessActionCount = 0;
	private int m_TotalActionCount = -1;

	private long passedDuration = 0;
	private double passedDistance = 0;

	/**
	 * A value of -1 means the current action has no duration (or distance) target. The plan-finish
	 * and change prompts keep this convention.
	 */
	private long remainDurationS = -1;
	private double remainDistanceM = -1;

	public static final int HINT_CHANGE_NEXT_SEC = 10;
	public static final int HINT_CHANGE_NEXT_DIS_M = 100;

	private int loop = 1;

	private boolean m_AlreadyCallAlertDist = false;
	private boolean m_AlreadyCallAlertTime = false;

	private DataProvider m_DataProvider = null;

	protected boolean setItem(String itemJsonStr) {
		Item item = Utils.jsonStringToItem(itemJsonStr);
		if (Utils.checkNullAndLog(item, TAG, "setItem() - result of parsing itemJsonStr is null!")) {
			return false;
		}
		if (!setItem(item)) {
			return false;
		}

		initData();
		return true;
	}

	/**
	 * Items with a non-positive id are rejected, and the previous item and indices are left
	 * untouched.
	 */
	public boolean setItem(Item item) {
		if (Utils.checkNullAndLog(item, TAG, "setItem() - item is null!")) {
			return false;
		}

		if (item.id <= 0) {
			return false;
		}

		itemData = item;

		initData();
		return true;
	}

	public Item getItem() {
		return itemData;
	}

	public boolean setCallback(StateCallback callback) {
		if (Utils.checkNullAndLog(callback, TAG, "setCallback() - the callback is null!")) {
			return false;
		}
		mStateCallback = callback;
		return true;
	}

	public boolean setAlertCallback(AlertCallback callback) {
		if (Utils.checkNullAndLog(callback, TAG, "setAlertCallback() - the callback is null!")) {
			return false;
		}
		mAlertCallback = callback;
		return true;
	}

	public boolean setTrainingDataChangeCallback(TrainDataChangeCallback callback) {
		if (Utils.checkNullAndLog(callback, TAG, "setTrainingDataChangeCallback() - the callback is null!")) {
			return false;
		}
		m_TrainDataChangeCallback = callback;
		return true;
	}

	public void setDataProvider(DataProvider dataProvider) {
		m_DataProvider = dataProvider;
	}

	public void setCheckMode(TrainingCheckMode mode) {
		m_TrainingCheckMode = mode;
	}

	/**
	 * Each call advances the elapsed counters by exactly one. Remaining time is compared against a
	 * seconds constant, so one call should be made per second of training.
	 */
	public void triggerTimeTick(TrainingSensorData trainingSensorData, UserData userData) {
		m_UserData = userData;
		m_TrainingSensorData = trainingSensorData;

		setupCurrentAction();

		processTime();
		processData();

		Logger.d("Time", "passedDuration=" + passedDuration);
		processActionChange();
	}

	private void initData() {
		setupCurrentAction();
		curExpandIndex = 1;
		m_TotalActionCount = itemData.getExpandActionCount();

		if (curAction != null && curAction.hasDuration()) {
			remainDurationS = curAction.duration;
		}

		if (curAction != null && curAction.hasDistance()) {
			remainDistanceM = curAction.distance;
		}
	}

	/**
	 * Fast-forwards to an elapsed time by walking the actions' durations and switching silently
	 * with changeNext(false). For example, with durations 60 and 120 and duration 100, the first
	 * end (60) is passed, so it switches and startTime becomes 60. The second end (180) is beyond
	 * 100, so passedDuration becomes 40. Past the last action's end, it stops without setting
	 * passedDuration.
	 */
	public void setCurrentAction(long duration) {
		long startTime = 0;
		while (true) {
			long endTime = startTime + getCurAction().duration;
			if (curExpandIndex != m_TotalActionCount && (duration >= endTime)) {
				changeNext(false);
				startTime = endTime;
			} else {
				if (endTime > duration) { // has not change action yet
					passedDuration = duration - startTime;
					break;
				} else if (curExpandIndex == m_TotalActionCount && duration >= endTime) { // reach last action End position
					break;
				}
			}
		}
	}

	/**
	 * Any exception here, such as a missing step, is only printed, and curAction keeps its
	 * previous value. Callbacks are attached only if the action has none yet, and the action is
	 * told its own indices.
	 */
	private void setupCurrentAction() {
		try {
			curAction = itemData.getStepFor(stepIndex).getActionFor(actionIndex);

			if (curAction.isSetAlertCallback() == false) {
				curAction.setAlertCallback(mAlertCallback);
			}

			if (curAction.isSetTrainDataCallback() == false) {
				curAction.setTrainDataCallback(m_TrainDataChangeCallback);
			}

			curAction.stepIndex = stepIndex;
			curAction.actionIndex = actionIndex;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processTime() {
		tripTime += 1L;
		passedDuration += 1L;
	}

	private void processData() {
		if (Utils.checkNullAndLog(m_UserData, TAG, "processData() - dataProvider is null!")) {
			return;
		}

		if (Utils.checkNullAndLog(m_TrainingSensorData, TAG, "processData() - dataProvider is null!")) {
			return;
		}

		// The value is added on every tick, so the sensor's distance is read as the distance
		// covered since the previous tick.
		double dis_m = m_TrainingSensorData.userDistanceM;
		passedDistance += dis_m;
	}

	private void processActionChange() {

		if (Utils.checkNullAndLog(itemData, TAG, "processActionChange() - itemData is null!")) {
			return;
		}

		Step curStep = itemData.getStepFor(stepIndex);

		if (Utils.checkNullAndLog(curStep, TAG, "processActionChange() - curStep is null!")) {
			return;
		}

		Action curAction = curStep.getActionFor(actionIndex);

		if (Utils.checkNullAndLog(curAction, TAG, "processActionChange() - curAction is null!")) {
			return;
		}

		// The time hint fires only on the tick where exactly 10 units remain. The distance hint
		// fires on every tick from 100 m remaining, but the flags limit each alert to once per
		// action.
		int resTime = 0;
		if (curAction.hasDuration()) {
			remainDurationS = curAction.duration - passedDuration;
			if (remainDurationS == HINT_CHANGE_NEXT_SEC) {
				resTime = 1;
			}
		}

		int resDis = 0;
		if (curAction.hasDistance()) {
			remainDistanceM = curAction.distance - passedDistance;
			if (remainDistanceM <= HINT_CHANGE_NEXT_DIS_M) {
				resDis = 1;
			}
		}

		if (resTime != 0 || resDis != 0) {
			int nextStepIndex;
			int nextActionIndex;
			Step nextStep;
			Action nextAction;

			// The target of the alert is resolved the same way changeNext would move. The order is
			// the next action in the step, then the step's first action if loops remain, then the
			// next step's first action. At plan end nextAction stays null and no alert is sent.
			nextAction = curStep.getActionFor(actionIndex + 1);
			if (nextAction == null) {
				if (curStep.curLoop < curStep.loop) {
					nextActionIndex = 0;
					nextAction = curStep.getActionFor(nextActionIndex);
					nextStepIndex = stepIndex;
					nextStep = curStep;
				} else {
					nextStepIndex = stepIndex + 1;
					nextActionIndex = 0;

					nextStep = itemData.getStepFor(nextStepIndex);
					if (nextStep != null) {
						nextAction = nextStep.getActionFor(nextActionIndex);
					} else {
						nextAction = null;
						nextActionIndex += 1;
					}
				}
			} else {
				nextStepIndex = stepIndex;
				nextActionIndex = actionIndex + 1;
				nextStep = curStep;
			}

			if (nextStep != null && nextAction != null) {
				// The time alert has priority. If both hints trigger on the same tick, the
				// distance alert is sent on a later tick, because its condition persists.
				if (m_AlreadyCallAlertTime == false && resTime != 0) {
					m_AlreadyCallAlertTime = true;
					mAlertCallback.changeNextAfterTenSec(nextStepIndex, nextActionIndex);
				} else if (m_AlreadyCallAlertDist == false && resDis != 0) {
					m_AlreadyCallAlertDist = true;
					mAlertCallback.changeNextAfterDistanceM(nextStepIndex, nextActionIndex);
				}
			}
		}

		// The Action decides completion from the per-action elapsed values. Scoring runs before
		// changeNext so it measures the action that just ended.
		Action.Status status = curAction.processData(passedDuration, passedDistance, m_TrainingSensorData, m_UserData, curStep.curLoop - 1);
		if (status == Action.Status.finishAction) {
			checkSuccessAction();
			changeNext();
		}
	}

	/**
	 * Scoring is skipped entirely without a DataProvider. HRM and SPD pass automatically when
	 * their base value is negative. RPM always uses absolute limits, because its base is -1.
	 */
	private void checkSuccessAction() {
		if (m_DataProvider == null) {
			return;
		}

		LapData lapData = m_DataProvider.getLapData();
		boolean checkFTP = checkValue(lapData.avgPower, curAction.getCheckFTPValueMax(), curAction.getCheckFTPValueMin(), m_UserData.getCalculatorFTP(), "FTP");
		// With no base value a percentage target is no target, as TrainingTargetData shows it.
		boolean checkHRM = m_UserData.getCalculatorHR() < 0 || checkValue(lapData.avgHeartRate, curAction.hrmMax, curAction.hrmMin, m_UserData.getCalculatorHR(), "HRM");
		boolean checkRPM = checkValue(lapData.avgCadence, curAction.rpmMax, curAction.rpmMin, -1, "RPM");
		boolean checkSPD = m_UserData.thresholdSpeedMS < 0 || checkValue(lapData.avgSpeed, curAction.spdMax, curAction.spdMin, m_UserData.thresholdSpeedMS, "SPD");
		if (m_TrainingCheckMode == TrainingCheckMode.all) {
			if (checkFTP && checkHRM && checkRPM && checkSPD) {
				++m_SuccessActionCount;
			}
		} else if (m_TrainingCheckMode == TrainingCheckMode.onlyPower) {
			if (checkFTP) {
				++m_SuccessActionCount;
			}
		} else if (m_TrainingCheckMode == TrainingCheckMode.onlyHeartRate) {
			if (checkHRM) {
				++m_SuccessActionCount;
			}
		} else if (m_TrainingCheckMode == TrainingCheckMode.onlySpeed) {
			if (checkSPD) {
				++m_SuccessActionCount;
			}
		} else if (m_TrainingCheckMode == TrainingCheckMode.onlyCadence) {
			if (checkRPM) {
				++m_SuccessActionCount;
			}
		}
	}

	/**
	 * Limits are percentages of percentBaseValue when both are non-negative, widened by 5%. For
	 * example, max 110 and min 90 with base 200 become 220+11=231 and 180-9=171, so a value must
	 * lie in [171, 231]. -1 marks an unset bound, and -2 for max means no upper bound.
	 */
	private boolean checkValue(double value, int maximum, int minimum, double percentBaseValue, String type) {
		int checkMaxValue = maximum;
		int checkMinValue = minimum;
		if (checkMaxValue >= 0 && percentBaseValue >= 0) {
			checkMaxValue = Math.round((float) (checkMaxValue / 100D * percentBaseValue));
			MyLog.v("type=" + type + " ,checkMaxValue 1 =" + checkMaxValue + " ,value=" + value);
			checkMaxValue = (int) ((float) checkMaxValue + (float) (checkMaxValue * 0.05));
			MyLog.v("type=" + type + " ,checkMaxValue 2 =" + checkMaxValue + " ,value=" + value);
		}

		if (checkMinValue >= 0 && percentBaseValue >= 0) {
			checkMinValue = Math.round((float) (percentBaseValue * (checkMinValue / 100D)));
			MyLog.v("type=" + type + " ,checkMinValue 1 =" + checkMinValue + " ,value=" + value);
			checkMinValue = (int) ((float) checkMinValue - (float) (checkMinValue * 0.05));
			MyLog.v("type=" + type + " ,checkMinValue 2 =" + checkMinValue + " ,value=" + value);
		}

		if (checkMaxValue == -1 && checkMinValue == -1) {
			return true;
		}

		if (checkMaxValue == -2 && checkMinValue == -2) {
			return true;
		}

		// A single-sided bound is exclusive, while the two-sided check below is inclusive. A min
		// of 0 counts as set and goes to the two-sided branch.
		if (checkMinValue == -1 && checkMaxValue > 0) { // only has max value
			return value < checkMaxValue;
		} else if (checkMaxValue == -1 && checkMinValue > 0) { // only has min value
			return value > checkMinValue;
		} else {
			if (checkMaxValue == -2)
				checkMaxValue = Integer.MAX_VALUE;
			return value <= checkMaxValue && value >= checkMinValue;
		}
	}

	/**
	 * Mirrors the move rules of changeNext without changing any state. It returns null when the
	 * plan has no further action.
	 */
	public Action findNext() {
		Step nowStep = itemData.getStepFor(getNowStepIndex());

		int nextActionIndex = actionIndex + 1;
		int nextStepIndex = getNowStepIndex();
		Action nextAction = nowStep.getActionFor(nextActionIndex);

		if (nextAction == null && nowStep.curLoop == nowStep.loop) {
			nextStepIndex += 1;
			if (itemData.getStepFor(nextStepIndex) == null) {
				return null;
			} else {
				nextActionIndex = 0;
			}
		} else if (nextAction == null && nowStep.curLoop < nowStep.loop) {
			nextActionIndex = 0;
		}

		Step nextStep = itemData.getStepFor(nextStepIndex);
		nextAction = nextStep.getActionFor(nextActionIndex);

		return nextAction;
	}

	public void changeNext() {
		changeNext(true);
	}

	/**
	 * This is the only place where step, action, loop and expanded indices advance. When
	 * isCallback is false (as used by setCurrentAction), indices still move but the StateCallback
	 * is not told.
	 */
	public void changeNext(boolean isCallback) {
		Step nowStep = itemData.getStepFor(getNowStepIndex());

		int nextActionIndex = actionIndex + 1;
		Action nextAction = nowStep.getActionFor(nextActionIndex);

		if (nextAction == null && nowStep.curLoop == nowStep.loop) {
			// Finishing the plan does not move the indices, so getCurAction keeps returning the
			// last action.
			if (itemData.getStepFor(stepIndex + 1) == null) { // end of plan
				promptPlanFinish(isCallback);
			} else {
				++curExpandIndex;
				++stepIndex;
				actionIndex = 0;

				clearTempActionInfo();
				promptStepChange(stepIndex, actionIndex, isCallback);
			}
		} else if (nextAction == null && nowStep.curLoop < nowStep.loop) {
			// Repeating a step restarts at its first action and raises the step's curLoop. curLoop
			// reaching loop later lets the step advance.
			++curExpandIndex;
			++nowStep.curLoop;
			actionIndex = 0;

			clearTempActionInfo();
			promptActionChange(stepIndex, actionIndex, isCallback);
		} else {
			++curExpandIndex;
			actionIndex = nextActionIndex;

			clearTempActionInfo();
			promptActionChange(stepIndex, actionIndex, isCallback);
		}
	}

	/**
	 * Per-action progress restarts on every move. tripTime is not reset, so it keeps counting the
	 * whole session.
	 */
	private void clearTempActionInfo() {
		passedDuration = 0;
		passedDistance = 0;
	}

	public Action getCurAction() {
		return itemData.getStepFor(stepIndex).getActionFor(actionIndex);
	}

	public long getRemainDurationS() {
		return remainDurationS;
	}

	public double getRemainDistanceM() {
		return remainDistanceM;
	}

	private void promptPlanFinish(boolean isCallback) {
		if (curAction.hasDuration()) {
			remainDurationS = 0;
		} else {
			remainDurationS = -1;
		}

		if (curAction.hasDistance()) {
			remainDistanceM = 0;
		} else {
			remainDistanceM = -1;
		}

		if (isCallback) {
			mStateCallback.finishPlan(calculateCompleteRateNew());
		}
	}

	/**
	 * Resets both alert flags so the new action can alert once. It preloads the remaining values
	 * from the new action, so readers see full targets before the next tick.
	 */
	private void promptStepChange(int nowStepIndex, int nowActionIndex, boolean isCallback) {
		m_AlreadyCallAlertDist = false;
		m_AlreadyCallAlertTime = false;

		Action nextAction = itemData.getStepFor(nowStepIndex).getActionFor(nowActionIndex);
		if (nextAction.hasDuration()) {
			remainDurationS = nextAction.duration;
		} else {
			remainDurationS = -1;
		}

		if (nextAction.hasDistance()) {
			remainDistanceM = nextAction.distance;
		} else {
			remainDistanceM = -1;
		}

		if (isCallback) {
			mStateCallback.changeStep(nowStepIndex, nowActionIndex);
		}
	}

	private void promptActionChange(int nowStepIndex, int nowActionIndex, boolean isCallback) {
		m_AlreadyCallAlertDist = false;
		m_AlreadyCallAlertTime = false;

		Action nextAction = itemData.getStepFor(nowStepIndex).getActionFor(nowActionIndex);
		if (nextAction.hasDuration()) {
			remainDurationS = nextAction.duration;
		} else {
			remainDurationS = -1;
		}

		if (nextAction.hasDistance()) {
			remainDistanceM = nextAction.distance;
		} else {
			remainDistanceM = -1;
		}

		if (isCallback) {
			mStateCallback.changeAction(nowStepIndex, nowActionIndex);
		}
	}

	private float calculateCompleteRate() {
		return itemData.getCompleteRate();
	}

	public int getTotalActionCount() {
		return m_TotalActionCount;
	}

	public int getCurExpandIndex() {
		return curExpandIndex;
	}

	public int getNowStepIndex() {
		return stepIndex;
	}

	public int getNowActionIndex() {
		return actionIndex;
	}

	/**
	 * Gives the success percentage over all expanded actions. For example, 6 successes out of 8
	 * actions give 75. The count is -1 until an item is set.
	 */
	public float calculateCompleteRateNew() {
		return (float) m_SuccessActionCount / (float) m_TotalActionCount * 100F;
	}

	/**
	 * Supplies lap averages at the moment an action finishes. checkSuccessAction reads them once
	 * per finished action.
	 */
	public interface DataProvider {
		LapData getLapData();
	}

	public static class LapData {
		public double avgPower;
		public double avgHeartRate;
		public double avgCadence;
		public double avgSpeed;
	}
}
