/*
 * Turns one training Action into absolute targets. Heart-rate, speed and power limits in the
 * action are percentages scaled by the user's threshold values from UserData, while cadence limits
 * are kept as given. Every target uses -1 for "no target", and the has* methods report whether a
 * field holds a real value. The index and count of the expanded action are copied as passed.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import com.belleria.sportmanager.training.Action;

public class TrainingTargetData {
	public int curExpandActionIndex;
	public int expandActionCount;
	public String title;
	public long duration;
	public double distanceM;
	public int heartRateMin;
	public int heartRateMax;
	public int speedMSMin;
	public int speedMSMax;
	public double speedKMHMin;
	public double speedKMHMax;
	public int powerMin;
	public int powerMax;
	public int cadenceMin;
	public int cadenceMax;
	public int powerConStart;
	public int powerConEnd;
	public long remainSec;
	public double remainDistanceM;
	
	public TrainingTargetData(Action curAction, UserData userData, int curExpandActionIndex, int expandActionCount)
	{
		// threshold
		int curCalculatorHR = userData.getCalculatorHR();
		int curCalculatorFTP = userData.getCalculatorFTP();
		
		// init
		this.curExpandActionIndex = -1;
		this.expandActionCount = -1;
		this.heartRateMin = -1;
		this.heartRateMax = -1;
		this.speedMSMin = -1;
		this.speedMSMax = -1;
		this.speedKMHMin = -1;
		this.speedKMHMax = -1;
		this.powerMin = -1;
		this.powerMax = -1;
		this.cadenceMin = -1;
		this.cadenceMax = -1;
		this.powerConStart = -1;
		this.powerConEnd = -1;
		
		this.title = curAction.title;
		
		// Actions without a duration or distance store -1, which hasDuration and hasDistanceM
		// treat as absent.
		if(curAction.hasDuration())
		{
			this.duration = curAction.duration;
		}
		else
		{
			this.duration = -1;
		}
		
		if(curAction.hasDistance())
		{
			this.distanceM = curAction.distance;
		}
		else
		{
			this.distanceM = -1;
		}
		
		this.curExpandActionIndex = curExpandActionIndex;
		this.expandActionCount = expandActionCount;
		
		// hr
		this.heartRateMin = (curCalculatorHR >= 0) ? TrainingTargetData.convertTargetValue(curAction.hrmMin, (double)curCalculatorHR) : -1;
		this.heartRateMax = (curCalculatorHR >= 0) ? TrainingTargetData.convertTargetValue(curAction.hrmMax, (double)curCalculatorHR) : -1;
		
		// speed
		this.speedMSMin = (userData.thresholdSpeedMS >= 0) ? TrainingTargetData.convertTargetValue(curAction.spdMin, userData.thresholdSpeedMS) : -1;
		this.speedMSMax = (userData.thresholdSpeedMS >= 0) ? TrainingTargetData.convertTargetValue(curAction.spdMax, userData.thresholdSpeedMS) : -1;
		
		if(this.speedMSMin >= 0)
		{
			this.speedKMHMin = this.speedMSMin * 3.6;
		}
		
		if(this.speedMSMax >= 0)
		{
			this.speedKMHMax = this.speedMSMax * 3.6;
		}
		
		// Power limits are converted without the non-negative check used for heart rate and speed;
		// with a negative FTP, convertTargetValue returns the percentage itself.
		this.powerMin = TrainingTargetData.convertTargetValue(curAction.getCheckFTPValueMin(), (double)curCalculatorFTP);
		this.powerMax = TrainingTargetData.convertTargetValue(curAction.getCheckFTPValueMax(), (double)curCalculatorFTP);
		// Passing -1 as max makes convertTargetValue return rpm values unchanged, so cadence
		// targets stay absolute.
		this.cadenceMin = TrainingTargetData.convertTargetValue(curAction.rpmMin, (double)-1);
		this.cadenceMax = TrainingTargetData.convertTargetValue(curAction.rpmMax, (double)-1);
		this.powerConStart = TrainingTargetData.convertTargetValue(curAction.ftpConStart, (double)curCalculatorFTP);
		this.powerConEnd = TrainingTargetData.convertTargetValue(curAction.ftpConEnd, (double)curCalculatorFTP);
	}
	
	
	// value = percent
	public static int convertTargetValue(final int value, final double max)
	{	
		// Scales a percentage by max with rounding; for example, 85 of 200 gives round(170.0) =
		// 170. A negative value yields -1, and a non-negative value with a negative max is
		// returned as is.
		int retValue = value;
		
		if((value >= 0) && (max >= 0))
		{
			retValue = Math.round((float)(max * ((double)value / 100.0)));
		}
		else if(value < 0)
		{
			retValue = -1;
		}
		
		return retValue;
	}
	
	/**
	 * Zero counts as no duration here, and hasDistanceM likewise treats 0.0 as no distance,
	 * whereas the target checks below accept 0 as a value.
	 */
	public boolean hasDuration()
	{
		if(this.duration > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasDistanceM()
	{
		if(this.distanceM > 0.0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Targets count as present at 0 or above, matching the -1 sentinel.
	 */
	public boolean hasHeartRateMin()
	{
		if(this.heartRateMin >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasHeartRateMax()
	{
		if(this.heartRateMax >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasSpeedMin()
	{
		if(this.speedMSMin >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasSpeedMax()
	{
		if(speedMSMax >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasPowerMin()
	{
		if(this.powerMin >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasPowerMax()
	{
		if(this.powerMax >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasCadenceMin()
	{
		if(this.cadenceMin >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasCadenceMax()
	{
		if(this.cadenceMax >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean hasPowerConStart()
	{
		if(this.powerConStart >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean haspowerConEnd()
	{
		if(this.powerConEnd >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
