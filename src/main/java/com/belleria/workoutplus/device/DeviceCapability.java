/*
 * Works out which trainer control modes (ERG, slope, resistance) the saved trainer offers and
 * returns them as a DeviceCapability. The trainer type comes from
 * DeviceSharedPreferences.readTrainer. The fixed types in the switch get a fixed answer.
 * DEVICE_TYPE_FTM instead needs a live connection from BLEGateway and reads the fitness machine
 * feature flags from its FitnessMachineHelper. A type not listed in the switch, including the -1
 * read back when no trainer is saved, leaves all three modes at Default.
 */
package com.belleria.workoutplus.device;

import android.content.Context;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.fitness.FitnessMachineHelper;

public class DeviceCapability {
    private static final String TAG = "Tool_DeviceCapability";

    /**
     * Only Trainer is assigned within this class; Default is the value before any assignment.
     */
    public enum DeviceType {
        Trainer,
        HRM,
        CSC,
        BikeComputer,
        Others,
        Default
    }

    /**
     * Here Default means no answer could be formed (no connection, unlisted type or missing flag
     * arrays), while Checking means the feature flags are still being read.
     */
    public enum Capability {
        Supported,
        NotSupported,
        Checking,
        NotApplicable,
        Default
    }

    /**
     * Public mutable fields filled in by getCurrentTrainerCapability; callers read them directly.
     */
    public DeviceType type = DeviceType.Default;
    public Capability Mode_ERG = Capability.Default;
    public Capability Mode_Slope = Capability.Default;
    public Capability Mode_Resistance = Capability.Default;

    /**
     * The result type is Trainer even when no trainer is saved, so callers must look at the mode
     * fields, not type, to tell whether anything is known.
     */
    static DeviceCapability getCurrentTrainerCapability(Context context) {
        BLEDevice.saved data = DeviceSharedPreferences.readTrainer(context);
        Log.d(TAG, "[getCurrentTrainerCapability]Trainer name: " + data.name + ", address: " + data.address + ", type: " + data.type);
        DeviceCapability result = new DeviceCapability();
        result.type = DeviceType.Trainer;
        // Compared with the int written by DeviceSharedPreferences.saveTrainer. The four
        // fixed-type cases fall through to one shared all-Supported answer.
        switch (data.type) {
            case DeviceConstant.DEVICE_TYPE_WAHOO:   // Wahoo
            case DeviceConstant.DEVICE_TYPE_MAGENE:   // Magene
            case DeviceConstant.DEVICE_TYPE_NOZA:  // Noza
            case DeviceConstant.DEVICE_TYPE_TACX:   // Tacx
                result.Mode_ERG = Capability.Supported;
                result.Mode_Slope = Capability.Supported;
                result.Mode_Resistance = Capability.Supported;
                break;
            case DeviceConstant.DEVICE_TYPE_FTM:  // FTMS compatible
                // Without a live connection the feature flags are never consulted, and all three
                // modes stay Default.
                if (BLEGateway.IsTrainerConnected()) {
                    FitnessMachineHelper.Features fitnessMachineFeatures = BLEGateway.getFitnessMachineHelper(context).getFeatures();
                    // Tested before the null check, so a read still in progress reports Checking
                    // even if the arrays are not yet set.
                    if (fitnessMachineFeatures.isCheckingFeatures) {
                        result.Mode_ERG = Capability.Checking;
                        result.Mode_Slope = Capability.Checking;
                        result.Mode_Resistance = Capability.Checking;
                    } else if (fitnessMachineFeatures.supported == null || fitnessMachineFeatures.controls == null) {
                        result.Mode_ERG = Capability.Default;
                        result.Mode_Slope = Capability.Default;
                        result.Mode_Resistance = Capability.Default;
                    } else {
                        // Reads indexes 0 to 16 of both arrays, so once non-null each must hold at
                        // least 17 flags or this line throws.
                        String featureLog = "*** AverageSpeedSupported: " + fitnessMachineFeatures.supported[0] +
                                ", CadenceSupported: " + fitnessMachineFeatures.supported[1] +
                                ", TotalDistanceSupported: " + fitnessMachineFeatures.supported[2] +
                                ", InclinationSupported: " + fitnessMachineFeatures.supported[3] +
                                ", ElevationGainSupported: " + fitnessMachineFeatures.supported[4] +
                                ", PaceSupported: " + fitnessMachineFeatures.supported[5] +
                                ", StepCountSupported: " + fitnessMachineFeatures.supported[6] +
                                ", ResistanceLevelSupported: " + fitnessMachineFeatures.supported[7] +
                                ", StrideCountSupported: " + fitnessMachineFeatures.supported[8] +
                                ", ExpendedEnergySupported: " + fitnessMachineFeatures.supported[9] +
                                ", HeartRateMeasurementSupported: " + fitnessMachineFeatures.supported[10] +
                                ", MetabolicEquivalentSupported: " + fitnessMachineFeatures.supported[11] +
                                ", ElapsedTimeSupported: " + fitnessMachineFeatures.supported[12] +
                                ", RemainingTimeSupported: " + fitnessMachineFeatures.supported[13] +
                                ", PowerMeasurementSupported: " + fitnessMachineFeatures.supported[14] +
                                ", ForceOnBeltAndPowerOutputSupported: " + fitnessMachineFeatures.supported[15] +
                                ", UserDataRetentionSupported: " + fitnessMachineFeatures.supported[16] +
                                // controls
                                "\n*** SpeedTargetSetting: " + fitnessMachineFeatures.controls[0] +
                                ", InclinationTargetSetting: " + fitnessMachineFeatures.controls[1] +
                                ", ResistanceTargetSetting: " + fitnessMachineFeatures.controls[2] +
                                ", PowerTargetSetting: " + fitnessMachineFeatures.controls[3] +
                                ", HeartRateTargetSetting: " + fitnessMachineFeatures.controls[4] +
                                ", TargetedExpendedEnergyConfiguration: " + fitnessMachineFeatures.controls[5] +
                                ", TargetedStepNumberConfiguration: " + fitnessMachineFeatures.controls[6] +
                                ", TargetedStrideNumberConfiguration: " + fitnessMachineFeatures.controls[7] +
                                ", TargetedDistanceConfiguration: " + fitnessMachineFeatures.controls[8] +
                                ", TargetedTrainingTimeConfiguration: " + fitnessMachineFeatures.controls[9] +
                                ", TargetedTimeInTwoHeartRateZonesConfiguration: " + fitnessMachineFeatures.controls[10] +
                                ", TargetedTimeInThreeHeartRateZonesConfiguration: " + fitnessMachineFeatures.controls[11] +
                                ", TargetedTimeInFiveHeartRateZonesConfiguration: " + fitnessMachineFeatures.controls[12] +
                                ", IndoorBikeSimulationParameters: " + fitnessMachineFeatures.controls[13] +
                                ", WheelCircumferenceConfiguration: " + fitnessMachineFeatures.controls[14] +
                                ", SpinDownControl: " + fitnessMachineFeatures.controls[15] +
                                ", TargetedCadenceConfiguration: " + fitnessMachineFeatures.controls[16];

                        Log.d(TAG, "[getCurrentTrainerCapability]\n" + featureLog);

                        // ERG follows the power target flag and slope follows the indoor bike
                        // simulation flag. Resistance needs both the resistance level feature and
                        // the resistance target control; for example, supported[7] true with
                        // controls[2] false gives NotSupported.
                        result.Mode_ERG = fitnessMachineFeatures.controls[3] ? Capability.Supported : Capability.NotSupported;
                        result.Mode_Slope = fitnessMachineFeatures.controls[13] ? Capability.Supported : Capability.NotSupported;
                        result.Mode_Resistance = (fitnessMachineFeatures.supported[7] && fitnessMachineFeatures.controls[2]) ? Capability.Supported : Capability.NotSupported;
                    }
                } else {
                    result.Mode_ERG = Capability.Default;
                    result.Mode_Slope = Capability.Default;
                    result.Mode_Resistance = Capability.Default;
                }
                break;
            // This type gets an explicit NotSupported for every mode, unlike unlisted types, which
            // stay Default.
            case DeviceConstant.DEVICE_TYPE_NOZA_ONE:
                result.Mode_ERG = Capability.NotSupported;
                result.Mode_Slope = Capability.NotSupported;
                result.Mode_Resistance = Capability.NotSupported;
                break;
        }
        return result;
    }
}
