/*
 * Records one activity on a resistance trainer, running as a bound Android service. start or
 * startForRestore opens a database track, registers a BLE listener that writes raw readings into
 * the shared SensorData, and schedules ActivityRecordRunnable once per second on a single-thread
 * executor. Each tick maps distance onto an optional route to get position and slope, folds the
 * readings into whole-activity and lap statistics in TrackData, stores a log row and the track
 * row, advances an optional TrainingExecutor, and hands a FieldData snapshot to a Handler.
 * Training, alert, route and field-data listeners are all reached through that Handler, so they
 * run on its looper thread. pause, resume, lap and both stop methods share the service monitor
 * with the tick.
 */
package com.belleria.sportmanager.datamanager;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteComputeData;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteData;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeTrainingComputeData;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeTrainingData;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.datamodel.SensorData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;
import com.belleria.sportmanager.datamanager.datamodel.TrainerMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainerResistanceData;
import com.belleria.sportmanager.datamanager.datamodel.TrainingCheckMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.sportmanager.datamanager.datamodel.UserData;
import com.belleria.sportmanager.datamanager.math.CalculateNewSlope;
import com.belleria.sportmanager.datamanager.math.FitnessMath;
import com.belleria.sportmanager.datamanager.math.PhysicalMath;
import com.belleria.sportmanager.training.Action;
import com.belleria.sportmanager.training.AlertCallback;
import com.belleria.sportmanager.training.AlertNotReachData;
import com.belleria.sportmanager.training.AlertValueType;
import com.belleria.sportmanager.training.Item;
import com.belleria.sportmanager.training.StateCallback;
import com.belleria.sportmanager.training.TrainDataChangeCallback;
import com.belleria.sportmanager.training.TrainingExecutor;
import com.belleria.sportmanager.training.TrainingPreference;
import com.belleria.sportmanager.training.TrainingSensorData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses can override the event hooks, storeLocation, updateTrackDataToDatabase and
 * algorithmPerSecFinish to change what is stored or computed each second.
 */
public class ActivityRecordService extends Service {
	/**
	 * When true, every tick replaces the sensor readings with random values before using them:
	 * speed 5 to 7 m/s, power and heart rate 100 to 149, cadence 90 to 99.
	 */
	public static boolean DEBUG = false;
	/**
	 * Both stop methods pass this value to setNozaResistanceByPower, so the trainer is left at
	 * this power setting when recording ends.
	 */
	public static final int STOP_ACTIVITY_POWER_DEAFAULT_VALUE = 30;
	/**
	 * Sentinel meaning no altitude has been seen yet; the first route point in a tick replaces it.
	 */
	private static float ALT_NULL_VALUE = -9999;
	/**
	 * The trainer slope is sent only on ticks whose whole-second timer value is a multiple of
	 * this, for example at 3 s, 6 s and 9 s.
	 */
	private static final int DELAY_SEND_SLOPE_SECONDS = 3;
	
	//training
	protected TrainingExecutor m_TrainingExecutor;
	
	private MyBinder m_MyBinder = new MyBinder();
	private DatabaseHelper m_DatabaseHelper = null;
	/**
	 * Holds the latest raw readings. The BLE listener writes it and each tick reads it; one
	 * instance serves the whole service lifetime.
	 */
	private SensorData m_SensorData = new SensorData();
	/**
	 * Created in start or handed to startForRestore; the tick, lap handling, stop methods and the
	 * data provider all dereference it, so one of those two calls must come first.
	 */
	protected TrackData m_TrackData = null;
	protected UserData m_UserData = new UserData();
	/**
	 * Runs the per-second tick while recording. pause and the stop methods shut it down, and
	 * resume replaces it with a new executor.
	 */
	protected ScheduledExecutorService m_ScheduledExecutorService = null;
	/**
	 * Runs the pause runnable between pause and resume; resume and the stop methods shut it down.
	 */
	protected ScheduledExecutorService m_ScheduledExecutorServicePause = null;
	private ActivityRecordRunnable m_ActivityRecordRunnable = null;
	private ActivityPauseRunnable m_ActivityPauseRunnable = null;
	/**
	 * Zero means not paused. resume and stopSaveActivity use a nonzero value to add the paused
	 * interval to mPauseTime.
	 */
	private long m_LastPauseTimeStamp = 0;
	/**
	 * Stays -1 until start stores the row ID from the database or startForRestore takes it from
	 * the restored track.
	 */
	private long m_TrackID = -1;
	/**
	 * Built with the service object, so the no-argument Handler constructor binds it to that
	 * thread's looper; every listener fan-out in this class runs there.
	 */
	protected HandlerMsg m_HandlerMsg = new HandlerMsg();
	private TrainerResistanceData m_TrainerResistanceData = new TrainerResistanceData();
	/**
	 * Target for the current action, rebuilt by calculateTargetData on action or step changes, FTP
	 * changes and training preparation.
	 */
	private TrainingTargetData m_TrainingTargetData = null;
	/**
	 * Target for the following action, or null when findNext returns none.
	 */
	private TrainingTargetData m_NextTrainingTargetData = null;
	protected RouteData m_RouteData = null;


	
	/**
	 * Stores the last slope sent to the trainer, which is half of the computed slope.
	 */
	private float m_NowSlope = -9999;
	/**
	 * Altitude at which rise or drop was last counted. It moves only when a change passes the
	 * threshold in the tick.
	 */
	private float m_PrevAlt = ALT_NULL_VALUE;
	
	//training register
	private ArrayList<StateCallback> m_TrainRegStateCallbackList = new ArrayList<StateCallback>();
	private ArrayList<AlertCallback> m_TrainRegAlertCallbackList = new ArrayList<AlertCallback>();
	private ArrayList<FieldDataListener> m_FieldDataListenerList = new ArrayList<FieldDataListener>();
	private ArrayList<RouteListener> m_RouteListenerList = new ArrayList<RouteListener>();
	
	private ChallengeRouteComputeData m_ChallengeRouteComputeData = null;
	private ChallengeRouteData m_ChallengeRouteData = null;
	
	private ChallengeTrainingComputeData m_ChallengeTrainingComputeData = null;
	private ChallengeTrainingData m_ChallengeTrainingData = null;
	
	/**
	 * Stays -1 until finishPlan stores the plan's completion rate; every track update writes it.
	 */
	private float m_TrainingChallengeRate = -1f;
	
	
	/**
	 * Receives progress from the training executor. A step or action change closes the current
	 * lap, clears the trainer's training slope, rebuilds the current and next targets, then posts
	 * a runnable that forwards the event to the registered state callbacks on the handler thread.
	 */
	private StateCallback m_TrainingStateCallback = new StateCallback() {
		/**
		 * 當一個動作結束後，會提示執行者，一個動作的資訊。
		 * @param stepIndex 目前步驟index
		 * @param actionIndex 目前動作index
		 * */
		@Override
		public void changeAction(int stepIndex, int actionIndex) {
			lap();
			m_TrainerResistanceData.resetTrainSlopeValue();
			// Looks up the new action by the given indexes; indexes outside the item's lists throw
			// here.
			Action curAction = m_TrainingExecutor.getItem().stepList.get(stepIndex).actionList.get(actionIndex);
			
			// Current target goes first because calculateTargetData also sets the trainer
			// resistance for the new action.
			calculateTargetData(curAction);
			calculateNextTargetData(m_TrainingExecutor.findNext());
			m_HandlerMsg.post(new ChangeActionRunnable(stepIndex, actionIndex));
		}
		
		/**
		 * 當一個步驟結束後，會提示執行者，一個Step的資訊。
		 * @param stepIndex 目前步驟index
		 * @param actionIndex 目前動作index
		 * */
		@Override
		public void changeStep(int stepIndex, int actionIndex) {
			//發送結束時的資訊
			lap();
			m_TrainerResistanceData.resetTrainSlopeValue();
			Action curAction = m_TrainingExecutor.getItem().stepList.get(stepIndex).actionList.get(actionIndex);
			
			//設定新目標資訊
			calculateTargetData(curAction);
			calculateNextTargetData(m_TrainingExecutor.findNext());
			m_HandlerMsg.post(new ChangeStepRunnable(stepIndex, actionIndex));
		}
		
		/**
		 * 完成訓練計畫
		 * @param comeplteRate 完成率
		 * */
		@Override
		public void finishPlan(float comeplteRate) {
			m_TrainingChallengeRate = comeplteRate;
			
			// The remaining values are copied while the executor still exists. After it is
			// dropped, the tick writes zeros instead.
			m_TrainingTargetData.remainDistanceM = m_TrainingExecutor.getRemainDistanceM();
			m_TrainingTargetData.remainSec = m_TrainingExecutor.getRemainDurationS();
			// With no executor, the tick skips its training block, gotoNextTrainig returns at once
			// and both index getters return -1.
			m_TrainingExecutor = null;
			
			m_HandlerMsg.post(new FinishPlanRunnable(comeplteRate));
		}
		
		// Carries the indexes to the handler thread. The callback list is read when the runnable
		// runs, so callbacks registered after posting are also called.
		class ChangeActionRunnable implements Runnable{
			private int stepIndex;
			private int actionIndex;
			
			public ChangeActionRunnable(int stepIndex, int actionIndex){
				this.stepIndex = stepIndex;
				this.actionIndex = actionIndex;
			}
			
			@Override
			public void run() {
				StateCallback stateCallback;
				Iterator<StateCallback> stateCallbackIter = m_TrainRegStateCallbackList.iterator();
				while(stateCallbackIter.hasNext()){
					stateCallback = stateCallbackIter.next();
					stateCallback.changeAction(stepIndex, actionIndex);
				}
			}
		}
		
		// Same relay as ChangeActionRunnable, but calls changeStep on each registered state
		// callback.
		class ChangeStepRunnable implements Runnable{
			private int stepIndex;
			private int actionIndex;
			
			public ChangeStepRunnable(int stepIndex, int actionIndex){
				this.stepIndex = stepIndex;
				this.actionIndex = actionIndex;
			}
			
			@Override
			public void run() {
				StateCallback stateCallback;
				Iterator<StateCallback> stateCallbackIter = m_TrainRegStateCallbackList.iterator();
				while(stateCallbackIter.hasNext()){
					stateCallback = stateCallbackIter.next();
					stateCallback.changeStep(stepIndex, actionIndex);
				}
			}
		}
		
		
		// Passes the completion rate given to finishPlan to every registered state callback.
		class FinishPlanRunnable implements Runnable{
			private float completeRate;
			
			public FinishPlanRunnable(float completeRate){
				this.completeRate = completeRate;
			}
			
			@Override
			public void run() {
				StateCallback stateCallback;
				Iterator<StateCallback> stateCallbackIter = m_TrainRegStateCallbackList.iterator();
				while(stateCallbackIter.hasNext()){
					stateCallback = stateCallbackIter.next();
					stateCallback.finishPlan(completeRate);
				}
			}
		}
		
	};
	
	/**
	 * Relays each alert from the training executor unchanged to every registered alert callback.
	 * It posts to the handler so those callbacks run on its thread, and it passes the data lists
	 * on by reference.
	 */
	private AlertCallback m_TrainingAlertCallback = new AlertCallback() {
		
		/**
		 * 當警告未達標後，會提示執行者，未達標資訊。
		 * @param dataList 返回未達目標的資料列表
		 * */
		@Override
		public void notReachValue(ArrayList<AlertNotReachData> dataList) {
			m_HandlerMsg.post(new NotReachValueRunnable(dataList));
		}
		
		/**
		 * 當超過設定的時間或是距離達標後，會提示執行者，達標資訊。
		 * @param dataList 返回達標的資料列表
		 * */
		@Override
		public void reachValue(ArrayList<AlertValueType> dataList) {
			m_HandlerMsg.post(new ReachValueRunnable(dataList));
		}
		
		/**
		 * 當剩餘10秒前會變更到下一個動作，會提示執行者，要變動的資訊。
		 * @param nextStepIndex 	變動後的step index
		 * @param nextActionIndex 	變動後的action index
		 * */
		@Override
		public void changeNextAfterTenSec(int nextStepIndex, int nextActionIndex) {
			m_HandlerMsg.post(new ChangeNextAfterTenSecRunnable(nextStepIndex, nextActionIndex));
		}
		
		/**
		 * 當剩餘距離快到時會變更到下一個動作，會提示執行者，要變動的資訊。
		 * @param nextStepIndex 	變動後的step index
		 * @param nextActionIndex 	變動後的action index
		 * */
		@Override
		public void changeNextAfterDistanceM(int nextStepIndex, int nextActionIndex) {
			m_HandlerMsg.post(new ChangeNextAfterDistanceMRunnable(nextStepIndex, nextActionIndex));
		}
		
		// Delivers the reached-value list on the handler thread; the other three runnables below
		// follow the same pattern for their own callback method.
		class ReachValueRunnable implements Runnable{
			private ArrayList<AlertValueType> reachDataList;
			
			public ReachValueRunnable(ArrayList<AlertValueType> reachDataList){
				this.reachDataList = reachDataList;
			}
			
			@Override
			public void run() {
				AlertCallback alertCallback;
				Iterator<AlertCallback> alertCallbackIter = m_TrainRegAlertCallbackList.iterator();
				while(alertCallbackIter.hasNext()){
					alertCallback = alertCallbackIter.next();
					alertCallback.reachValue(reachDataList);
				}
			}
		}
		
		class NotReachValueRunnable implements Runnable{
			private ArrayList<AlertNotReachData> notReachDataList;
			
			public NotReachValueRunnable(ArrayList<AlertNotReachData> notReachDataList){
				this.notReachDataList = notReachDataList;
			}
			
			@Override
			public void run() {
				AlertCallback alertCallback;
				Iterator<AlertCallback> alertCallbackIter = m_TrainRegAlertCallbackList.iterator();
				while(alertCallbackIter.hasNext()){
					alertCallback = alertCallbackIter.next();
					alertCallback.notReachValue(notReachDataList);
				}
			}
		}
		
		class ChangeNextAfterTenSecRunnable implements Runnable{
			private int nextStepIndex;
			private int nextActionIndex;
			
			public ChangeNextAfterTenSecRunnable(int nextStepIndex, int nextActionIndex){
				this.nextStepIndex = nextStepIndex;
				this.nextActionIndex = nextActionIndex;
			}
			
			@Override
			public void run() {
				AlertCallback alertCallback;
				Iterator<AlertCallback> alertCallbackIter = m_TrainRegAlertCallbackList.iterator();
				while(alertCallbackIter.hasNext()){
					alertCallback = alertCallbackIter.next();
					alertCallback.changeNextAfterTenSec(nextStepIndex, nextActionIndex);
				}
			}
		}
		
		class ChangeNextAfterDistanceMRunnable implements Runnable{
			private int nextStepIndex;
			private int nextActionIndex;
			
			public ChangeNextAfterDistanceMRunnable(int nextStepIndex, int nextActionIndex){
				this.nextStepIndex = nextStepIndex;
				this.nextActionIndex = nextActionIndex;
			}
			
			@Override
			public void run() {
				AlertCallback alertCallback;
				Iterator<AlertCallback> alertCallbackIter = m_TrainRegAlertCallbackList.iterator();
				while(alertCallbackIter.hasNext()){
					alertCallback = alertCallbackIter.next();
					alertCallback.changeNextAfterDistanceM(nextStepIndex, nextActionIndex);
				}
			}
		}
		
		
	};
	
	/**
	 * Each power the executor suggests goes straight to the trainer as a resistance-by-power
	 * setting, replacing whatever setting was there.
	 */
	private TrainDataChangeCallback m_TrainDataChangeCallback = new TrainDataChangeCallback() {
		/**
		 * powerStart功率值變換,與簡易功率調整
		 * @param power 建議調整的功率
		 * */
		@Override
		public void powerChange(int power) {
			setNozaResistanceByPower(power);
		}
	};
	
	public float m_TotalDebugDistM = 0;
	/**
	 * Gives the training executor the current lap's averages as TrackData computes them from the
	 * lap counters. It reads m_TrackData, so it only works after start or startForRestore.
	 */
	private TrainingExecutor.DataProvider m_DataProvider = new TrainingExecutor.DataProvider() {
		@Override
		public TrainingExecutor.LapData getLapData() {
			TrainingExecutor.LapData data = new TrainingExecutor.LapData();
			data.avgHeartRate = m_TrackData.getLapAvgHeartRate();
			data.avgSpeed = m_TrackData.getLapAvgSpeedByLapDistanceTime();
			data.avgCadence = m_TrackData.getLapAvgCandence();
			data.avgPower = m_TrackData.getLapAvgPower();
			return data;
		};
	};
	
	/**
	 * Reads the array by position: distance, cadence, power, speed in m/s and heart rate. The
	 * values are only stored; the next tick picks them up.
	 */
	protected BLEGateway.Listener m_BLEGatewayListener =  new BLEGateway.Listener() {
		public void onValueChanged(double[] values) {
			m_SensorData.setDistM((float)values[0]);
			m_SensorData.setCadence((int)values[1]);
			m_SensorData.setPower((int)values[2]);
			m_SensorData.setSpeedMS((float)values[3]);
			m_SensorData.setHeartRate((int)values[4]);
		} ;
	};
	
	//start activity
	public long start(ProductInfo productInfo){
		//取得目前的計畫的訓練
		long trainingID = prepareTrainingExecutor();
		
		//create db and track activity
		String routeID = null;
		// A route ID goes into the track only when setRouteData was called before start.
		if(m_RouteData != null){
			routeID = m_RouteData.id;
		}
		m_DatabaseHelper = new DatabaseHelper(getApplicationContext());
		m_ActivityRecordRunnable = new ActivityRecordRunnable();
		// Training preparation runs first so the training ID exists when the track row is created.
		// The four event hooks give null or -1 unless a subclass overrides them.
		m_TrackID = m_DatabaseHelper.startNewTrack(null, trainingID, productInfo, routeID, m_UserData, getRouteEventID(), getRouteEventStartTime(), getEventTrainID(), getEventTrainStartTimeMS());
		// Clears readings left from an earlier activity so the first tick does not use them.
		m_SensorData.resetValue();
		m_TrackData = new TrackData();
		m_TrackData.fitSerialNumber = productInfo.sn;
		m_ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first tick comes one second after start and then one per second; each tick writes
		// one log row.
		m_ScheduledExecutorService.scheduleAtFixedRate(m_ActivityRecordRunnable, 1, 1, TimeUnit.SECONDS);
		// The listener is registered only after TrackData and the schedule exist, so incoming
		// readings always have somewhere to go.
		BLEGateway.registerListener(m_BLEGatewayListener);
		return m_TrackID;
	}
	
	//restore activity
	protected long startForRestore(TrackData trackData){
		//取得目前的計畫的訓練
		prepareTrainingExecutor();
		
		//create db and track activity
		m_TrackData = trackData;
		m_TrackID = m_TrackData.mId;
		m_DatabaseHelper = new DatabaseHelper(getApplicationContext());
		m_ActivityRecordRunnable = new ActivityRecordRunnable();
		m_SensorData.resetValue();
		
		// Needs at least one stored log entry; the last one marks when recording stopped.
		int size = m_TrackData.mLogData.size();
		long clearingTime = m_TrackData.mLogData.get(size - 1).mTime;
		// Counts the time since the last log as paused. Example: last log at 1,000,000 ms and now
		// 1,060,000 ms adds 60,000 ms, so the timer resumes where it stopped instead of jumping a
		// minute.
		m_TrackData.mPauseTime += ActivityTime.currentTime() - clearingTime;
		m_TrackData.mLapEndTime = ActivityTime.currentTime();
		// Moves the lap's start timer time back so the restored lap keeps its elapsed time. A
		// total timer of 600,000 ms and a lap timer of 120,000 ms give 480,000 ms.
		m_TrackData.mLapStartTimerTime = m_TrackData.getTotalTimerTime() - m_TrackData.mLapTimerTime;
		
		// The sensor's total distance resumes from the last logged distance rather than starting
		// again at zero.
		m_SensorData.restoreDistM((float)m_TrackData.mLogData.get(size - 1).mDistance);
		
		m_ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		m_ScheduledExecutorService.scheduleAtFixedRate(m_ActivityRecordRunnable, 1, 1, TimeUnit.SECONDS);
		BLEGateway.registerListener(m_BLEGatewayListener);
		return m_TrackID;
	}
	//準備訓練
	protected long prepareTrainingExecutor(){
		// Stays -1 when no training item was set with setTrainingItem.
		long trainingID = -1;
		if(m_TrainingExecutor != null && m_TrainingExecutor.getItem() != null){
			trainingID = m_TrainingExecutor.getItem().id;
			//完成訓練的item寫入
			TrainingPreference preferences = TrainingPreference.getInstance(getApplicationContext());
			// The item ID is saved to training preferences as a string when recording starts.
			preferences.saveCompleteTrainingItem(trainingID+"");
			
			try {
				// Uses step 0, action 0 as the opening target. Any exception, such as an empty
				// step or action list, falls back to zero resistance-by-power.
				Action defaultAction = m_TrainingExecutor.getItem().stepList.get(0).actionList.get(0);
				calculateTargetData(defaultAction);
				calculateNextTargetData(m_TrainingExecutor.findNext());
			} catch (Exception e) {
				//初始target data
				setNozaResistanceByPower(0);
				e.printStackTrace();
			}
		}else{
			// With no training plan, the trainer starts at the default power set by
			// sendDefaultPower.
			sendDefaultPower();
		}
		return trainingID;
	}
	
	/**
	 * resume activity recording
	 */
	public synchronized void resume(){
		int timeDelay = 0;
		// Runs only after a pause. It adds the paused interval, then chooses a first-tick delay
		// that keeps ticks on whole-second offsets from mStartTime. Example: start at 0 and pause
		// at 12,300 ms leave a remainder of 300, so the delay is 700 ms. A remainder of 0 gives a
		// full 1000 ms. With no pause, the delay is 0.
		if(m_LastPauseTimeStamp != 0){
			m_TrackData.mPauseTime += ActivityTime.currentTime() - m_LastPauseTimeStamp;
			timeDelay = (int) (1000 - ((m_LastPauseTimeStamp-m_TrackData.mStartTime)%1000));//一秒做刷新
			MyLog.v("debug m_TrackData.mPauseTime="+m_TrackData.mPauseTime);
			MyLog.v("debug initialDelay="+timeDelay);
			// Saves the new pause time at once instead of waiting for the next tick.
			updateTrackDataToDatabase(m_TrackID, m_RouteData, m_TrainingChallengeRate);
		}
		m_LastPauseTimeStamp = 0;
		if(m_ScheduledExecutorServicePause != null){
			m_ScheduledExecutorServicePause.shutdown();
		}
		// A shut-down executor cannot be restarted, so each resume creates one. The same runnable
		// is reused, which keeps its prevDistM.
		m_ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		m_ScheduledExecutorService.scheduleAtFixedRate(m_ActivityRecordRunnable, timeDelay, 1000,  TimeUnit.MILLISECONDS);	
	}
	public synchronized void pause(){
		LogData logData = new LogData();
		logData.mTime = ActivityTime.currentTime();

		// Stops further ticks. A tick already waiting on the monitor sees the shutdown and returns
		// without recording.
		m_ScheduledExecutorService.shutdown();
		
		m_ActivityPauseRunnable = new ActivityPauseRunnable();
		m_ScheduledExecutorServicePause = Executors.newSingleThreadScheduledExecutor();
		m_ScheduledExecutorServicePause.scheduleAtFixedRate(m_ActivityPauseRunnable, 0, 1, TimeUnit.SECONDS);
		// resume and stopSaveActivity read this timestamp to measure the pause.
		m_LastPauseTimeStamp = ActivityTime.currentTime();
	}
	
	
	/**
	 * Closes the current lap: copies its statistics into the previous-lap fields, inserts a lap
	 * row, then resets the lap counters.
	 */
	public synchronized void lap(){
		resetLapDataAndSaveLapDataToDatabase();
	}
	public long getTotalTimerTimeMS(){
		return m_TrackData.getTotalTimerTime();
	}
	
	
	public double getTotalDistM(){
		// Returns the trip distance, which the tick caps at the route's last vertex distance.
		return m_TrackData.mTripDist ;
	}
	
	
	public ChallengeRouteData getChallengeRouteData(){
		return m_ChallengeRouteData;
	}
	
	public ChallengeTrainingData getChallengeTrainingData(){
		return m_ChallengeTrainingData;
	}
	public RouteData getRouteData(){
		return m_RouteData;
	}
	
	/**
	 * Order matters. The trainer is set and listeners and executors stopped first so no tick runs
	 * during shutdown. Then the open pause is closed before the end time is taken, and the final
	 * lap and track row are written last.
	 */
	public synchronized void stopSaveActivity(){
		
		//設定結束時的功率
		setNozaResistanceByPower(STOP_ACTIVITY_POWER_DEAFAULT_VALUE);
		
		//停止ble資訊與計算
		BLEGateway.unregisterListener(m_BLEGatewayListener);
		

		// Shuts down only executors that are still running, since stop can come while paused or
		// while recording.
		if(m_ScheduledExecutorService != null && m_ScheduledExecutorService.isShutdown()==false ){
			m_ScheduledExecutorService.shutdown();
		}
		if(m_ScheduledExecutorServicePause != null && m_ScheduledExecutorServicePause.isShutdown()==false ){
			m_ScheduledExecutorServicePause.shutdown();
		}
		
		if(m_LastPauseTimeStamp != 0){
			// When stopped during a pause, the last paused interval is added before mEndTime is
			// set, so the total timer time leaves it out.
			m_TrackData.mPauseTime += ActivityTime.currentTime() - m_LastPauseTimeStamp;//暫停累計
			m_LastPauseTimeStamp=ActivityTime.currentTime();
		}
		
		if(m_RouteData != null){
			// Route completion uses the sensor's total distance, which is not capped at the route
			// end.
			m_RouteData.calculateCompletionRate(m_SensorData.getTotalDistM());
		}
		
		
		
		m_TrackData.mEndTime = ActivityTime.currentTime();
		
		MyLog.v("debug getTotalTimerTime=" + m_TrackData.getTotalTimerTime());
		
		// A finish time is stored only if a tick has already marked the route finished.
		if(m_RouteData != null && m_RouteData.isRouteFinish() == true){
			m_RouteData.setCompleteRouteTime(m_TrackData.mEndTime);
		}
		
		// The final lap row goes in before the track update, so the track row then holds the reset
		// lap counters together with the previous-lap values.
		resetLapDataAndSaveLapDataToDatabase();

		updateTrackDataToDatabase(m_TrackID, m_RouteData, m_TrainingChallengeRate);
		
		// The slope smoother is a shared singleton, so its state is cleared here rather than
		// carried into the next activity.
		CalculateNewSlope.getInstance().resetValue();//清空smooth的slope
		
		ActivityTime.resetDiffTime();//清空時間差異
	}
	public synchronized void stopDiscardActivity(){
		//設定結束時的功率
		setNozaResistanceByPower(STOP_ACTIVITY_POWER_DEAFAULT_VALUE);
		
		//停止ble資訊與計算
		BLEGateway.unregisterListener(m_BLEGatewayListener);
		if(m_ScheduledExecutorService != null && m_ScheduledExecutorService.isShutdown()==false ){
			m_ScheduledExecutorService.shutdown();
		}
		if(m_ScheduledExecutorServicePause != null && m_ScheduledExecutorServicePause.isShutdown()==false ){
			m_ScheduledExecutorServicePause.shutdown();
		}
		// The final lap is still inserted before the whole track is deleted. This needs the
		// database helper created by start or startForRestore.
		resetLapDataAndSaveLapDataToDatabase();
		m_DatabaseHelper.deleteTrack(m_TrackID);
		CalculateNewSlope.getInstance().resetValue();//清空smooth的slope
		ActivityTime.resetDiffTime();//清空時間差異
	}
	
	public long getTrackID(){
		return m_TrackID;
	}
	
	/**
	 * 設定user的資料
	 * @param user
	 */
	public void setUserData(UserData user){
		m_UserData = user;
	}
	
	public void setRouteData(RouteData routeData){
		m_RouteData = routeData;
	}
	/**
	 * 設定挑戰的紀錄
	 * @param recordData
	 */
	public void setChallengeRouteRecord(RecordData recordData){
		// Builds the comparison data from a past record. The ChallengeRouteData made here is
		// replaced with a fresh object on every tick.
		m_ChallengeRouteComputeData = new ChallengeRouteComputeData();
		m_ChallengeRouteComputeData.setData(recordData);
		m_ChallengeRouteData = new ChallengeRouteData();
	}
	public void setChallengeRouteRecord(ChallengeRouteComputeData challengeRouteComputeData){
		m_ChallengeRouteComputeData = challengeRouteComputeData;
		m_ChallengeRouteData = new ChallengeRouteData();
	}
	
	/**
	 * 設定訓練的紀錄
	 * @param recordData
	 */
	public void setChallengeTrainingRecord(RecordData recordData){
		// The tick checks m_ChallengeTrainingData for null, so this call is what turns on
		// per-second training comparison.
		m_ChallengeTrainingComputeData = new ChallengeTrainingComputeData();
		m_ChallengeTrainingComputeData.setData(recordData);
		m_ChallengeTrainingData = new ChallengeTrainingData();
	}
	
	
	
	public void setNozaResistanceByPower(int power){
		m_TrainerResistanceData.setResistanceByPower(power);
	}
	
	public int getNozaResistanceByPower()
	{
		return m_TrainerResistanceData.getResistanceByPower();
	}
	
	public void setTrainSlope(float slope){
		m_TrainerResistanceData.setTrainSlope(slope);
	}
	public float getTrainSlope()
	{
		return m_TrainerResistanceData.getTrainSlope();
	}
	
	protected void sendDefaultPower(){
		// Uses 40 percent of the user's FTP, cut to an int: FTP 250 gives 100, and FTP 249 gives
		// 99.6, which becomes 99.
		setNozaResistanceByPower((int)(m_UserData.userFTP*0.4f));
	}
	
	public void setNozaFreeRideSlope(int slope)
	{
		m_TrainerResistanceData.setFreeRideSlope(slope);
	}
	
	public void setNozaFreeRideSlope(float slope)
	{
		m_TrainerResistanceData.setFreeRideSlope(slope);
	}
	
	public float getNozaFreeRideSlope()
	{
		return m_TrainerResistanceData.getFreeRideSlope();
	}
	
	public int addResistance(){
		return m_TrainerResistanceData.addResistance();
	}
	public int reduceResistance(){
		return m_TrainerResistanceData.reduceResistance();
	}
	
	public int setResistance(int resistance){
		return m_TrainerResistanceData.setResistance(resistance);
	}
	
	public int getResistanceValue(){
		return m_TrainerResistanceData.getResistance();
	}
	public TrainerMode switchTrainerMode(TrainerMode trainerMode){
		return m_TrainerResistanceData.switchMode(trainerMode);
	}
	public TrainerMode getTrainerMode(){
		return m_TrainerResistanceData.getTrainerMode();
	}
	
	public void setTrainingItem(Item item){
		// Each call builds a new executor and connects the data provider and all three callbacks.
		// Call it before start so prepareTrainingExecutor sees the item.
		m_TrainingExecutor = new TrainingExecutor();
		m_TrainingExecutor.setItem(item);
		m_TrainingExecutor.setDataProvider(m_DataProvider);
		m_TrainingExecutor.setAlertCallback(m_TrainingAlertCallback);
		m_TrainingExecutor.setCallback(m_TrainingStateCallback);
		m_TrainingExecutor.setTrainingDataChangeCallback(m_TrainDataChangeCallback);
	}
	
	/**
	 * 設定訓練檢查模式
	 * @param checkMode {@link TrainingCheckMode}
	 * */
	public void setTrainingCheckMode(TrainingCheckMode checkMode){
		// Needs setTrainingItem to have run first; otherwise m_TrainingExecutor is null.
		m_TrainingExecutor.setCheckMode(checkMode);
	}
	
	public TrainingTargetData getTrainingTargetData(){
		return m_TrainingTargetData;
	}
	public TrainingTargetData getNextTrainingTargetData(){
		return m_NextTrainingTargetData;
	}
	
	public void registerFieldDataListener(FieldDataListener listener){
		// The listener lists are plain ArrayLists; the handler thread iterates them when it
		// delivers events.
		m_FieldDataListenerList.add(listener);
	}
	
	public void unregisterFieldDataListener(FieldDataListener listener){
		m_FieldDataListenerList.remove(listener);
	}
	
	public void registerTrainingStateCallback(StateCallback stateCallback){
		m_TrainRegStateCallbackList.add(stateCallback);
	}
	
	
	public void unregisterTrianingStateCallback(StateCallback stateCallback){
		m_TrainRegStateCallbackList.remove(stateCallback);
	}
	
	public void registerTrainingAlertCallback(AlertCallback alertCallback){
		m_TrainRegAlertCallbackList.add(alertCallback);
	}
	
	
	public void unregisterTrainingAlertCallback(AlertCallback alertCallback){
		m_TrainRegAlertCallbackList.remove(alertCallback);
	}
	
	public void registerRouteListener(RouteListener listener){
		m_RouteListenerList.add(listener);
	}
	
	public void unregisterRouteListener(RouteListener listener){
		m_RouteListenerList.remove(listener);
	}
	
	public synchronized void gotoNextTrainig(){
		// Holds the service monitor so skipping ahead cannot overlap with a tick's
		// triggerTimeTick.
		if(m_TrainingExecutor == null) return ;
		m_TrainingExecutor.changeNext();
	}
	
	public synchronized int addFTP(){
		int ftp = m_UserData.addFTP();
		// Targets are rebuilt because TrainingTargetData is built from m_UserData, so power
		// targets follow the new FTP.
		if(m_TrainingExecutor != null){
			calculateTargetData(m_TrainingExecutor.getCurAction());
			calculateNextTargetData(m_TrainingExecutor.findNext());
		}
		return ftp;
	}
	
	public synchronized int reduceFTP(){
		int ftp =  m_UserData.reduceFTP();
		if(m_TrainingExecutor != null){
			calculateTargetData(m_TrainingExecutor.getCurAction());
			calculateNextTargetData(m_TrainingExecutor.findNext());
		}
		return ftp;
	}
	
	public int getCalculatorFTP(){
		return m_UserData.getCalculatorFTP();
	}
	
	public int getNowStepIndex(){
		if(m_TrainingExecutor == null) return -1;
		return m_TrainingExecutor.getNowStepIndex();
	}
	public int getNowActionIndex(){
		if(m_TrainingExecutor == null) return -1;
		return m_TrainingExecutor.getNowActionIndex();
	}
	
	protected void calculateTargetData(Action curAction){
		// Builds the target from the action, user data, the executor's current expanded index and
		// total action count, then copies the remaining distance and time. It needs a non-null
		// executor.
		m_TrainingTargetData = new TrainingTargetData(curAction, m_UserData, m_TrainingExecutor.getCurExpandIndex(), m_TrainingExecutor.getTotalActionCount());
		m_TrainingTargetData.remainDistanceM = m_TrainingExecutor.getRemainDistanceM();
		m_TrainingTargetData.remainSec = m_TrainingExecutor.getRemainDurationS();
		//設定初始powor
		if(m_TrainingTargetData.hasPowerConStart() ==true){
			setNozaResistanceByPower(m_TrainingTargetData.powerConStart);
		}else if(m_TrainingTargetData.hasPowerMin() == true ){
			setNozaResistanceByPower(m_TrainingTargetData.powerMin);
		}else{
			setNozaResistanceByPower(0);
		}
	}
	
	protected void calculateNextTargetData(Action nextAction){
		if(nextAction != null) {
			// The next target's index is the current expanded index plus one.
			m_NextTrainingTargetData = new TrainingTargetData(nextAction, m_UserData, m_TrainingExecutor.getCurExpandIndex() + 1, m_TrainingExecutor.getTotalActionCount());
		}else{
			m_NextTrainingTargetData = null;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		
		return m_MyBinder;
	}
	/**
	 * Lets a client bound in the same process get this service instance directly.
	 */
	public class MyBinder extends Binder{
		public ActivityRecordService getService(){
			return ActivityRecordService.this;
		}
	}
	/**
	 * Treats every message as FieldData whatever its what value; the tick is the only sender in
	 * this class.
	 */
	public class HandlerMsg extends Handler{
		public static final int MSG_FIELD_DATA_CALLBACK = 0;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FieldDataListener listener;
			Iterator<FieldDataListener> iterator = m_FieldDataListenerList.iterator();
			while(iterator.hasNext()){
				listener = iterator.next();
				listener.onDataChange((FieldData)msg.obj);
			}
		}
	}
	
	protected ArrayList<LatLong> getPassedLatLongList(float passedDist){
		// Asks the route for the points passed up to the given trip distance; callers check
		// m_RouteData for null first.
		return m_RouteData.calculateMockPosOnRouteByTripDist(passedDist);
	}
	/**
	 * One run of this runnable is one recorded second. It reads sensors and derives route position
	 * and slope, updates TrackData, persists, drives training, and dispatches FieldData.
	 */
	private class ActivityRecordRunnable implements Runnable{
		/**
		 * Sensor total from the previous tick; each new runnable starts it at 0.
		 */
		private float prevDistM = 0;
    	/**
    	 * Start time of the latest tick; resetLapDataAndSaveLapDataToDatabase uses it to set the
    	 * lap's start timer time.
    	 */
    	public long runStartTime = ActivityTime.currentTime();
		@Override
		public void run() {
			// The whole tick runs under the service monitor, so pause, resume, lap, stop and FTP
			// changes never run halfway through it.
			synchronized(ActivityRecordService.this){
			// Checks the current executor field, which resume replaces, so a stale tick after
			// pause or stop ends here.
			if(m_ScheduledExecutorService.isShutdown()) return;
			try {
				
				//讓activity記錄運算變精確 一秒一記錄
				runStartTime = ActivityTime.currentTime();
				
				if(DEBUG == true){
					Random random = new Random();
					float simuMeterSecond = 5 + random.nextInt(3);
					int simuPower = 100 + random.nextInt(50);
					int simuHeartRate = 100 + random.nextInt(50);
					int simuCadence = 90 + random.nextInt(10);
					m_SensorData.setHeartRate(simuHeartRate);
					m_SensorData.setPower(simuPower);
					m_SensorData.setSpeedMS(simuMeterSecond);
					m_SensorData.setDistM(simuMeterSecond);
					m_SensorData.setCadence(simuCadence);
				}
				
				
				float speedMS = m_SensorData.getSpeedMS();
				// A negative speed means no reading. speedKMH keeps -1 for the log, field data and
				// maxima, while the normalized values below count it as 0 in sums. Example: 5 m/s
				// gives 18 km/h.
				float speedKMH = speedMS < 0 ? -1 : speedMS*3.6f;
				int power = m_SensorData.getPower();
				int heartRate = m_SensorData.getHeartRate();
				int cadence = m_SensorData.getCadence();
				
				float totalDistM = m_SensorData.getTotalDistM();
				

				float normalizedSpeedMS = speedMS < 0 ? 0 : speedMS;//mapping speed數值
				float normalizedSpeedKMH = normalizedSpeedMS*3.6f;//mapping speed數值
				int normalizedPower = power < 0 ? 0 : power;//mapping power數值
				int normalizedHeartRate = heartRate < 0 ? 0 : heartRate;//mapping HR數值
				int normalizedCadence = cadence < 0 ? 0 : cadence;//mapping Cadence數值

				
				
				// This is the distance covered since the previous tick. It is taken before the
				// end-of-route clamp, and prevDistM keeps the unclamped total.
				float measuredDist = totalDistM - prevDistM;
				prevDistM = totalDistM;
				
				ArrayList<LatLong> passedLatLongList = null;
				LatLong passedLatLong = null;
				Double slope = null;
				if(m_RouteData != null){
					passedLatLongList = getPassedLatLongList(totalDistM);
					
					if(passedLatLongList != null && passedLatLongList.size() > 0){
						
						// The last point passed is taken as the current position on the route.
						passedLatLong = passedLatLongList.get(passedLatLongList.size()-1);
						
						//傳送資訊到smart trainer
						long tempTotalTimerTime = m_TrackData.getTotalTimerTime();
						long timer = tempTotalTimerTime/1000;
						// Slope comes from the smoother using current speed, distance since the
						// last tick and the route altitude.
						slope =  CalculateNewSlope.getInstance().calculateSlope(normalizedSpeedKMH, measuredDist, passedLatLong.altitude, m_RouteData);
						float slopeValue = slope.floatValue();
						// Sends half the computed slope, only on qualifying seconds. Example: a
						// slope of 6 sends 3, and 3 is stored in m_NowSlope.
						if(timer%DELAY_SEND_SLOPE_SECONDS==0 && m_NowSlope != slopeValue){
							BLEGateway.setTrainerResistanceBySlope(slopeValue/2f);
							m_NowSlope = slopeValue/2f;	
						}
					}
					
					//設置如果route超過終點的情況時 使用終點距離
					if(m_RouteData.isLastMockIndex() == true && m_RouteData.getVertexDistM().size() > 0){
						int index = m_RouteData.getVertexDistM().size()-1;
						totalDistM = m_RouteData.getVertexDistM().get(index);
					}
					
				}
				

				// One log row per tick; position and altitude are filled only when the route gave
				// a point.
				LogData logData = new LogData();
				
				if(passedLatLong != null){
					logData.mLatLong = passedLatLong;
					logData.mAltitude = passedLatLong.altitude;
				}
				
				logData.mTime = ActivityTime.currentTime();
				logData.mSpeed = speedKMH;
				
				
				//區間資訊
				if(m_TrackData.mLapTimerTime > 1000)
				{
					// Lap distance grows only after the lap timer passes 1000 ms, so the first
					// tick after a lap reset adds nothing to the new lap.
					m_TrackData.mLapDistance += measuredDist;
				}
				
				m_TrackData.mTripDist = totalDistM;
				// Calories are added each tick from the normalized power, so a missing reading
				// counts as 0 W.
				m_TrackData.mCalories += PhysicalMath.calculateCalories(normalizedPower);
				logData.mPower = power;
				logData.mHeartRate = heartRate;
				logData.mCadence = cadence;
				logData.mDistance = m_TrackData.mTripDist;
				
				//INFO 資訊統計
				m_TrackData.mLogCount++;
				m_TrackData.mTotalSpeed += normalizedSpeedKMH;
				m_TrackData.mTotalHeartRate += normalizedHeartRate;
				m_TrackData.mTotalPower += normalizedPower;
				m_TrackData.mTotalCandence += normalizedCadence;
				// Maxima use the raw values; a -1 "no reading" never beats an existing maximum.
				m_TrackData.mMaxSpeed = speedKMH > m_TrackData.mMaxSpeed? speedKMH : m_TrackData.mMaxSpeed;
				m_TrackData.mMaxCandence = cadence > m_TrackData.mMaxCandence? cadence : m_TrackData.mMaxCandence;
				m_TrackData.mMaxPower = power > m_TrackData.mMaxPower? power : m_TrackData.mMaxPower;
				m_TrackData.mMaxHeartRate = heartRate > m_TrackData.mMaxHeartRate? heartRate : m_TrackData.mMaxHeartRate;
				// Each tick adds one power sample, so 1200 samples cover twenty minutes.
				m_TrackData.addPower20Min(normalizedPower);
				
				
				//check sensor data
				if(m_SensorData.hasHeartRate() == true){
					// Per-sensor counts rise only on ticks where that sensor reports, separate
					// from mLogCount and mLapCount.
					m_TrackData.mLogHeartRateCount++;
					m_TrackData.mLapHeartRateCount++;
				}
				if(m_SensorData.hasSpeed() == true){
					m_TrackData.mLogSpeedCount++;
					m_TrackData.mLapSpeedCount++;
				}
				if(m_SensorData.hasPower() == true){
					m_TrackData.mLogPowerCount++;
					m_TrackData.mLapPowerCount++;
				}
				if(m_SensorData.hasCadence() == true){
					m_TrackData.mLogCandenceCount++;
					m_TrackData.mLapCandenceCount++;
				}
				
				//區間統計
				m_TrackData.mLapCount++;
				// Lap sums use normalized values, matching the whole-activity sums above.
				m_TrackData.mLapTotalSpeed += normalizedSpeedKMH;
				m_TrackData.mLapTotalHeartRate += normalizedHeartRate;
				m_TrackData.mLapTotalPower += normalizedPower;
				m_TrackData.mLapTotalCandence += normalizedCadence;
				
				if(speedKMH > m_TrackData.mLapMaxSpeed)
					m_TrackData.mLapMaxSpeed = speedKMH;
				
				if(cadence > m_TrackData.mLapMaxCadence)
					m_TrackData.mLapMaxCadence = cadence;
				
				if(power > m_TrackData.mLapMaxPower)
					m_TrackData.mLapMaxPower = power;
				
				if(heartRate > m_TrackData.mLapMaxHeartRate)
					m_TrackData.mLapMaxHeartRate = heartRate;
				
				// The lap end time moves forward every tick, so a lap closed later ends at the
				// last recorded second.
				m_TrackData.mLapEndTime = ActivityTime.currentTime();
				m_TrackData.mLapElapsedTime = m_TrackData.getLapTotalElapsedTime();

				//INFO NP IF FTP
				if(m_TrackData.mLogPowerCount > 30){
					if(power >= 0){
						double NP = FitnessMath.calculateNormalPower(false, m_TrackData);
						MyLog.v("normal: " + NP);
						m_TrackData.mNP = NP;
						double IF = NP/m_UserData.userFTP;
						m_TrackData.mIF = IF;
						MyLog.v("intensityFactor: " + IF);
						double TSS = FitnessMath.calculateTSS(m_UserData.userFTP, m_TrackData);
						m_TrackData.mTSS = TSS;
						MyLog.v("tss: " + TSS);
					}
				}
				int currentAverage20PowerMins = FitnessMath.getRecentAvgPower(1200, m_TrackData);
				// The 20-minute best updates only when at least 1200 samples exist, so a shorter
				// ride keeps the old value.
				if(m_TrackData.m_ListPower20Min.size() >= 1200){
					if(currentAverage20PowerMins > m_TrackData.mMaxPower20Min){
						m_TrackData.mMaxPower20Min = currentAverage20PowerMins;
					}
				}
				
				
				//INFO 計算上升下降
				if(passedLatLong != null){
					// The first point sets the reference, so the first tick never counts any rise.
					if(m_PrevAlt == ALT_NULL_VALUE){//初始這一次的高度為前一次高度
						m_PrevAlt = passedLatLong.altitude;
					}
					
					
					double diffAltM = passedLatLong.altitude-m_PrevAlt;//算出前一次跟這次的高度差異
					// Changes of 3.5 m or less are ignored and the reference stays put, so slow
					// drift builds up. Example: reference 100 m, then 102 m is ignored, then 104 m
					// adds 4 m of rise and moves the reference to 104.
					if(Math.abs(diffAltM) > 3.5){
						if(diffAltM > 0){
							m_TrackData.mRiseHeight += diffAltM;
						}else{
							m_TrackData.mDropHeight += Math.abs(diffAltM);
						}
						m_PrevAlt = passedLatLong.altitude;
					}
					
					
					
				}
				
				//INFO STORE
				storeLocation(logData);
				

				// The track row is rewritten every second with the current totals.
				updateTrackDataToDatabase(m_TrackID, m_RouteData, m_TrainingChallengeRate);
				

				//INFO TRAINING STEP
				if(m_TrainingExecutor != null){
					TrainingSensorData data = new TrainingSensorData();
					data.speedMeterSecond = normalizedSpeedMS;
					data.power = normalizedPower;
					data.RPM = normalizedCadence;
					data.heartRate = normalizedHeartRate;
					// Training gets the distance covered this tick, not the total.
					data.userDistanceM = measuredDist;
					
					// This call can end the plan through finishPlan, which sets the executor to
					// null; that is why it is checked again. Both branches need a target set
					// earlier by calculateTargetData.
					m_TrainingExecutor.triggerTimeTick(data, m_UserData);
					MyLog.v("m_TrainingExecutor="+m_TrainingExecutor);
					if(m_TrainingExecutor != null){
						m_TrainingTargetData.remainDistanceM = m_TrainingExecutor.getRemainDistanceM();
						m_TrainingTargetData.remainSec = m_TrainingExecutor.getRemainDurationS();
					}else{
						m_TrainingTargetData.remainDistanceM = 0f;
						m_TrainingTargetData.remainSec = 0;
					}
				}
				

				long tempTotalTimerTime = m_TrackData.getTotalTimerTime();

				//send field data call back
				FieldData fieldData = new FieldData();
				fieldData.timerTimeMS = tempTotalTimerTime;
				fieldData.cadence = cadence;
				fieldData.speedMS = speedMS;
				fieldData.speedKMH = speedKMH;
				fieldData.power = power;
				fieldData.heartRate = heartRate;
				fieldData.totalDistM = totalDistM;
				fieldData.totalKilocalorie = m_TrackData.mCalories;

				// The recent power averages stay 0 unless a power sensor reported this tick.
				int recent3sPower = 0; //if power sensor is connect, it will be set
				int recent30sPower = 0; //if power sensor is connect, it will be set
				int recent3minPower = 0; //if power sensor is connect, it will be set
				int recent20minPower = 0; //if power sensor is connect, it will be set
				if (m_SensorData.hasPower() == true) {
					recent3sPower = FitnessMath.getRecentAvgPower(3, m_TrackData);
					recent30sPower = FitnessMath.getRecentAvgPower(30, m_TrackData);
					recent3minPower = FitnessMath.getRecentAvgPower(180, m_TrackData);
					recent20minPower = currentAverage20PowerMins;
					fieldData.recent3sPower = recent3sPower;
					fieldData.recent30sPower = recent30sPower;
					fieldData.recent3MinsPower = recent3minPower;
					fieldData.recent20MinsPower = recent20minPower;								
				}
				
				if(m_RouteData != null){
					fieldData.routeGUID = m_RouteData.id;
					fieldData.distMOnRoute = m_RouteData.calculateDistOnRoute(totalDistM);
					fieldData.completeTimeMS = m_RouteData.getCompleteTimeMS();
					// Example: route total 10,000 m and distance 7,500 m leave 2,500 m; at or past
					// the total, 0.
					fieldData.remainDistOnRoute = (totalDistM >= m_RouteData.getTotalDisM()) ? 0 : (m_RouteData.getTotalDisM() - totalDistM);
					fieldData.latLongList = passedLatLongList;
					fieldData.slope = slope;
				}
				
				if(m_ChallengeTrainingData != null){
					// Moves the recorded challenge to the current timer time; getNowIndex then
					// picks the matching entry in each parallel list.
					m_ChallengeTrainingComputeData.setCurrentTargetTimerTime(tempTotalTimerTime);
					int index = m_ChallengeTrainingComputeData.getNowIndex();
					m_ChallengeTrainingData = new ChallengeTrainingData();
					m_ChallengeTrainingData.speedMS = m_ChallengeTrainingComputeData.m_SpeedList.get(index).floatValue();
					m_ChallengeTrainingData.speedKMH = m_ChallengeTrainingData.speedMS*3.6f;
					m_ChallengeTrainingData.distM = m_ChallengeTrainingComputeData.m_DistanceList.get(index).floatValue();
					m_ChallengeTrainingData.heartRate = m_ChallengeTrainingComputeData.m_HeartRateList.get(index).intValue();
					m_ChallengeTrainingData.power = m_ChallengeTrainingComputeData.m_PowerList.get(index).intValue();
					m_ChallengeTrainingData.completionRate = m_ChallengeTrainingComputeData.completionRate;
					MyLog.v("Challenge","index="+index);
					MyLog.v("Challenge","ChallengeRouteComputeData.Second="+String.valueOf(m_ChallengeTrainingComputeData.m_SecondList.get(index)));
					MyLog.v("Challenge","ChallengeRouteComputeData.speedKMH="+m_ChallengeTrainingData.speedKMH);
					MyLog.v("Challenge","ChallengeRouteComputeData.distM="+m_ChallengeTrainingData.distM);
					MyLog.v("Challenge","ChallengeRouteComputeData.power="+m_ChallengeTrainingData.power);
					MyLog.v("Challenge","ChallengeRouteComputeData.completionRate="+m_ChallengeTrainingData.completionRate);
					
					fieldData.challengeTrainingData = m_ChallengeTrainingData;
				}
				if(m_ChallengeRouteComputeData != null){
					m_ChallengeRouteComputeData.setCurrentTargetTimerTime(tempTotalTimerTime);
					int index = m_ChallengeRouteComputeData.getNowIndex();
					m_ChallengeRouteData = new ChallengeRouteData();
					m_ChallengeRouteData.timertTimeMS = m_ChallengeRouteComputeData.getTotalTimerTimes();
					m_ChallengeRouteData.latLong = m_ChallengeRouteComputeData.m_LatLongList.get(index);
					// The altitude is written onto the LatLong object taken from the recorded
					// list.
					m_ChallengeRouteData.latLong.altitude = m_ChallengeRouteComputeData.m_AltitudeList.get(index).floatValue();
					m_ChallengeRouteData.speedMS = m_ChallengeRouteComputeData.m_SpeedList.get(index).floatValue();
					m_ChallengeRouteData.speedKMH = m_ChallengeRouteData.speedMS*3.6f;
					m_ChallengeRouteData.distM = m_ChallengeRouteComputeData.m_DistanceList.get(index).floatValue();
					m_ChallengeRouteData.heartRate = m_ChallengeRouteComputeData.m_HeartRateList.get(index).intValue();
					m_ChallengeRouteData.power = m_ChallengeRouteComputeData.m_PowerList.get(index).intValue();
					MyLog.v("Challenge","index="+index);
					MyLog.v("Challenge","fieldData.challengeRouteData.Second="+String.valueOf(m_ChallengeRouteComputeData.m_SecondList.get(index)));
					MyLog.v("Challenge","fieldData.challengeRouteData.speedKMH="+m_ChallengeRouteData.speedKMH);
					MyLog.v("Challenge","fieldData.challengeRouteData.distM="+m_ChallengeRouteData.distM);
					MyLog.v("Challenge","fieldData.challengeRouteData.power="+m_ChallengeRouteData.power);
					fieldData.challengeRouteData = m_ChallengeRouteData;
				}
				// The hook runs after FieldData is built and before the route-finish check and
				// dispatch, so an override can add to the same object the listeners receive.
				algorithmPerSecFinish(fieldData);
				
				if(m_RouteData != null && m_RouteData.isRouteFinish() == false){//尚未結束才做判斷
					// The route finishes only when the current point equals the route's last point
					// exactly in latitude and longitude.
					if(passedLatLong != null && 
							(m_RouteData.getLastLatLong().latitude == passedLatLong.getLatitude() &&
							 m_RouteData.getLastLatLong().longitude == passedLatLong.getLongitude())){
						//完成
						m_RouteData.setRouteStatus(true);
						m_HandlerMsg.post(m_FinishRouteRunnable);
					}
				}
				
				
				
				// Field data goes to the handler's looper thread; HandlerMsg passes it to every
				// field data listener.
				Message message = Message.obtain();
				message.what = HandlerMsg.MSG_FIELD_DATA_CALLBACK;
				message.obj = fieldData;
				m_HandlerMsg.sendMessage(message);
			} catch(Exception e) {
				// Catching here ends only this tick. An exception escaping run would stop
				// scheduleAtFixedRate from running the task again.
				e.printStackTrace();
			}
			}
		}
	}
	/**
	 * Scheduled every second during a pause; its body does nothing.
	 */
	private class ActivityPauseRunnable implements Runnable{

		@Override
		public void run() {
		}
		
	}
	/**
	 * Posted once when the tick marks the route finished; it calls finishRoute on each route
	 * listener on the handler thread.
	 */
	private Runnable m_FinishRouteRunnable = new Runnable() {
		@Override
		public void run() {
			RouteListener routeListener;
			Iterator<RouteListener> routeListenerIter = m_RouteListenerList.iterator();
			while(routeListenerIter.hasNext()){
				routeListener = routeListenerIter.next();
				routeListener.finishRoute();
			}
		}
	};
	
	/**
	 * start passes these four hook values to startNewTrack; the defaults are null and -1.
	 */
	public String getRouteEventID(){ return null;};//override to provide the event ID
	
	public long getRouteEventStartTime(){ return -1;};//override to provide the event start time
	
	public String getEventTrainID(){ return null;};//override to provide the event ID
	
	public long getEventTrainStartTimeMS(){ return -1;};//override to provide the event start time
	
	/**
	 * Called once per tick with the finished FieldData; the default does nothing.
	 */
	public void algorithmPerSecFinish(FieldData fieldData){};//override to provide other calculation
	
	/**
	 * Inserts one log row under the current track ID.
	 */
	protected void storeLocation(LogData logData){
		m_DatabaseHelper.storeLocation(m_TrackID, logData);
	}
	
	/**
	 * Rewrites the full track summary from TrackData. The route completion rate is -1 when there
	 * is no route, and the lap columns are added before calibration_alt_diff.
	 */
	protected void updateTrackDataToDatabase(long trackID, RouteData routeData, float trainingCompletionRate){
		ContentValues contentValues = new ContentValues();
		contentValues.put("creationtime", m_TrackData.mStartTime);
		contentValues.put("pausetime", m_TrackData.mPauseTime);
		contentValues.put("endtime", m_TrackData.mEndTime);
		contentValues.put("distance", m_TrackData.mTripDist);
		contentValues.put("calories", m_TrackData.mCalories);
		contentValues.put("avgspeed", m_TrackData.getAvgSpeed());
		contentValues.put("avgcadence", m_TrackData.getAvgCandence());
		contentValues.put("avgpower", m_TrackData.getAvgPower());
		contentValues.put("avgheartrate", m_TrackData.getAvgHeartRate());
		contentValues.put("maxspeed", m_TrackData.mMaxSpeed);
		contentValues.put("maxcadence", m_TrackData.mMaxCandence);
		contentValues.put("maxpower", m_TrackData.mMaxPower);
		contentValues.put("maxheartrate", m_TrackData.mMaxHeartRate);
		contentValues.put("riseheight", m_TrackData.mRiseHeight);
		contentValues.put("dropheight", m_TrackData.mDropHeight);
		contentValues.put("maxaltitude", m_TrackData.mMaxAltitude);
		contentValues.put("minaltitude", m_TrackData.mMinAltitude);
		contentValues.put("normalized_power", m_TrackData.mNP);
		contentValues.put("training_stress_score", m_TrackData.mTSS);
		contentValues.put("intensity_facor", m_TrackData.mIF);
		contentValues.put("avg_right_ppp", m_TrackData.mAvgRightPedalPowerPercentage);
		contentValues.put("max_power20min", m_TrackData.mMaxPower20Min);
		contentValues.put("maxtemperature", m_TrackData.mMaxTemperature);
		contentValues.put("avgtemperature", m_TrackData.getAvgTemperature());
		contentValues.put("routeCompletionRate", routeData == null ? -1 : routeData.getCompletionRate());
		contentValues.put("trainingCompletionRate",trainingCompletionRate);
		updateTrackLapData(contentValues);
		contentValues.put("calibration_alt_diff", m_TrackData.mCalibrationAltDiff);
		m_DatabaseHelper.updateTrack(trackID, contentValues);
	}
	
	/**
	 * The lap_avg_speed, lap_avg_hr and lap_cadence columns receive the running lap sums; the
	 * previous-lap columns hold values copied when the last lap closed.
	 */
	private void updateTrackLapData(ContentValues contentValues){
		contentValues.put("lap_num", m_TrackData.mLapNum);
		contentValues.put("lap_time", m_TrackData.getLapTimerTime());
		contentValues.put("lap_pre_time", m_TrackData.mLapPreTime);						
		contentValues.put("lap_avg_time", m_TrackData.mLapAvgTime);							
		contentValues.put("lap_avg_speed", m_TrackData.mLapTotalSpeed);
		contentValues.put("lap_avg_pre_speed", m_TrackData.mLapAvgPreSpeed);
		contentValues.put("lap_max_speed", m_TrackData.mLapMaxSpeed);						
		contentValues.put("lap_pre_max_speed", m_TrackData.mLapPreMaxSpeed);													
		contentValues.put("lap_avg_hr", m_TrackData.mLapTotalHeartRate);						
		contentValues.put("lap_pre_avg_hr", m_TrackData.mLapAvgPreHeartRate);
		contentValues.put("lap_max_hr", m_TrackData.mLapMaxHeartRate);						
		contentValues.put("lap_pre_max_hr", m_TrackData.mLapPreMaxHeartRate);										
		contentValues.put("lap_cadence", m_TrackData.mLapTotalCandence);						
		contentValues.put("lap_pre_cadence", m_TrackData.mLapAvgPreCandence);
		contentValues.put("lap_distance", m_TrackData.mLapDistance);						
		contentValues.put("lap_pre_distance", m_TrackData.mLapPreDistance);
		contentValues.put("lap_count", m_TrackData.mLapCount);
		contentValues.put("lap_cadence_count", m_TrackData.mLapCandenceCount);
	}
	/**
	 * 計算下列資訊到變數裡面後，會將上一次狀態值都存取近去，然後reset目前狀態值
	 * 1. AvgSpeed
	 * 2. AvgHeartRate
	 * 3. AvgPower
	 * 4. AvgCandence
	 * 5. MaxSpeed
	 * 6. MaxHeartRate
	 * */
	private void resetLapDataAndSaveLapDataToDatabase(){
		//主要是為了存好一些lap上一次的資訊
		//區段資訊;
		
		m_TrackData.mLapAvgPreSpeed = m_TrackData.getLapAvgSpeedByLapDistanceTime();
		m_TrackData.mLapAvgPreCandence = m_TrackData.getLapAvgCandence();
		m_TrackData.mLapAvgPrePower = m_TrackData.getLapAvgPower();
		m_TrackData.mLapAvgPreHeartRate = m_TrackData.getLapAvgHeartRate();
		m_TrackData.mLapPreDistance = m_TrackData.mLapDistance;
		m_TrackData.mLapPreMaxHeartRate = m_TrackData.mLapMaxHeartRate;
		m_TrackData.mLapPreMaxSpeed = m_TrackData.mLapMaxSpeed;
		m_TrackData.mLapPreTime = m_TrackData.getLapTimerTime();
		
		// Example: 600 ticks logged with mLapNum at 3 gives 200. The value is read before mLapNum
		// is incremented.
		m_TrackData.mLapAvgTime = m_TrackData.mLogCount/ m_TrackData.mLapNum; //calculate lap avg time
		
		//存到db
		saveLapDataToDatabase(m_TrackID);
		//reset LapEndTime
		m_TrackData.mLapStartTime = m_TrackData.mLapEndTime;
		//重新計數
		m_TrackData.mLapNum++;
		m_TrackData.mLapCount = 0;
		m_TrackData.mLapSpeedCount = 0;
		m_TrackData.mLapHeartRateCount = 0;
		m_TrackData.mLapPowerCount = 0;
		m_TrackData.mLapCandenceCount = 0;
		
		m_TrackData.mLapDistance = 0;
		m_TrackData.mLapTotalSpeed = 0;
		m_TrackData.mLapTotalCandence = 0;
		m_TrackData.mLapTotalPower = 0;
		m_TrackData.mLapTotalHeartRate = 0;
		
		// Maxima reset to -1 so any real reading, even 0, replaces them.
		m_TrackData.mLapMaxSpeed = -1;
		m_TrackData.mLapMaxHeartRate = -1;
		m_TrackData.mLapMaxCadence = -1;
		m_TrackData.mLapMaxPower = -1;
		// for NP计算
		m_TrackData.lapElementCount = 0;
		// Clears the lap's fourth-power sum and element count kept for normalized power.
		m_TrackData.lapTheFourthPowerSum = 0;
		
		// The new lap starts at the timer time of the latest tick: tick start minus mStartTime
		// minus paused time. This needs the runnable created by start or startForRestore.
		m_TrackData.mLapStartTimerTime = m_ActivityRecordRunnable.runStartTime - m_TrackData.mStartTime - m_TrackData.mPauseTime;
		m_TrackData.mLapTimerTime = 0;
	}
	 
	/**
	 * Inserts one lap row from the current lap values; callers must run it before the lap counters
	 * are reset.
	 */
	protected void saveLapDataToDatabase(long mTrackID){
		ContentValues content = new ContentValues();
		content.put("tracksegment", mTrackID);
		content.put("endtime", ActivityTime.currentTime());
		content.put("elapsedtime", m_TrackData.getLapTotalElapsedTime());
		content.put("distance", m_TrackData.mLapDistance);
		content.put("calories", m_TrackData.mCalories);
		content.put("avgspeed", m_TrackData.getLapAvgSpeedByLapDistanceTime());
		content.put("maxspeed", m_TrackData.mLapMaxSpeed);
		content.put("avgheartrate", m_TrackData.getLapAvgHeartRate());
		content.put("maxheartrate", m_TrackData.mLapMaxHeartRate);
		content.put("avgcadence", m_TrackData.getLapAvgCandence());
		content.put("maxcadence", m_TrackData.mLapMaxCadence);
		content.put("avgpower", m_TrackData.getLapAvgPower());
		content.put("maxpower", m_TrackData.mLapMaxPower);
		// Ascent, descent and altitude columns are always written as 0 for laps.
		content.put("totalascent", 0);
		content.put("totaldescent", 0);
		content.put("maxaltitude", 0);
		content.put("minaltitude", 0);
		content.put("starttime", m_TrackData.mLapStartTime);
		content.put("timertime", m_TrackData.getLapTimerTime());
		m_DatabaseHelper.insertLap(mTrackID, content);
	}
	
}
