/*
 * Translates a target power, slope or resistance into a trainer command and writes it through the
 * helper for the trainer's brand. Noza and Wahoo commands are built here as an opcode byte
 * followed by a 16-bit value, low byte first. Magene and Tacx commands come from the ANTHelper
 * builders, and fitness-machine commands come from FTMDataHelper. The methods keep no state. If
 * the helper is null, a method sends nothing and returns false; otherwise it returns what the
 * helper's write call returned.
 */
package com.belleria.sportmanager.ble;

import android.util.Log;

import com.belleria.sportmanager.ble.fitness.FTMDataHelper;
import com.belleria.sportmanager.ble.fitness.FitnessMachineHelper;
import com.belleria.sportmanager.ble.magene.MageneHelper;
import com.belleria.sportmanager.ble.noza.NozaHelper;
import com.belleria.sportmanager.ble.tacx.TacxHelper;
import com.belleria.sportmanager.ble.wahoo.WahooHelper;

public class CommandHelper {
    private static final String TAG = "Tool_CommandHelper";

    /**
     * Power is formatted as at least four hex digits and the last four are split into two bytes.
     * For example, 250 gives "00FA", so dat3 = 0xFA and dat2 = 0x00. Values above 0xFFFF keep only
     * their low 16 bits. A negative power formats as eight two's-complement digits, of which only
     * the last four are used.
     */
    public static boolean setNozaResistanceByPower(int power, NozaHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            String hex = String.format("%04X", power);
            int dat3 = Integer.valueOf(hex.substring(hex.length() - 2, hex.length()), 16);
            int dat2 = Integer.valueOf(hex.substring(hex.length() - 4, hex.length() - 2), 16);
            // The low byte goes before the high byte, and the command goes to the helper's own
            // Zwift write characteristic rather than a static one.
            writeCommand = helper.writeCommand(new byte[]{66, (byte) dat3, (byte) dat2},
                    helper.characteristic_write_UUID_Zwift);
            Log.d(TAG, "[setNozaResistanceByPower]Power: " + hex + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    /**
     * The slope is offset from 32768 and scaled by 330 when positive and by 165 when negative. For
     * example, 2.0 gives 33428 = 0x8294, which is sent as 0x94 then 0x82, and -2.0 gives 32438 =
     * 0x7EB6.
     */
    public static boolean setNozaResistanceBySlope(float slope, NozaHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            String hex =""; if(slope>=0) {
                hex = String.format("%04X", (int)(32768 + 330*slope));
            }else{
                hex = String.format("%04X", (int)(32768 + 165*slope));
            }
            int dat3 = Integer.valueOf(hex.substring(hex.length()-2,hex.length()),16);
            int dat2 = Integer.valueOf(hex.substring(hex.length()-4,hex.length()-2),16);
            writeCommand = helper.writeCommand(new byte[]{70,(byte)dat3,(byte)dat2},helper.characteristic_write_UUID_Zwift);
            Log.d(TAG, "[setNozaResistanceBySlope]Slope: " + hex + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    /**
     * Resistance is divided by 4 and sent as a slope, so a resistance of 40 becomes a slope of 10.
     */
    public static boolean setNozaResistance(float resistance, NozaHelper helper){
        return setNozaResistanceBySlope(resistance/4, helper);
    }

    public static boolean setMageneResistanceByPower(int power, MageneHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            writeCommand = helper.writeCommand(ANTHelper.getTargetPowerCommand(power),MageneHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL_MAGENE);
            Log.d(TAG, "[setMageneResistanceByPower]Power: " + power + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setMageneResistanceBySlope(float slope, MageneHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            // The second argument to the slope builder is 0.001f here, while the Tacx and
            // fitness-machine paths pass 0.004f.
            writeCommand = helper.writeCommand(ANTHelper.getSlopeCommand(slope,0.001f),MageneHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL_MAGENE);
            Log.d(TAG, "[setMageneResistanceBySlope]Slope: " + slope + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setMageneResistance(float resistance, MageneHelper helper){
        boolean writeCommand = false;

        if(helper!=null){
            writeCommand = helper.writeCommand(ANTHelper.getBasicResistanceCommand(resistance),MageneHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL_MAGENE);
            Log.d(TAG, "[setMageneResistance]Resistance: " + resistance + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean startMageneSpinDownCalibration(MageneHelper helper) {
        boolean writeCommand = false;

        if(helper!=null){
            // The calibration builder is passed a fixed integer argument, and the command uses the
            // same Magene command characteristic as the resistance commands.
            writeCommand = helper.writeCommand(ANTHelper.getCalibrationCommand(201907162),MageneHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL_MAGENE);
            Log.d(TAG, "[startMageneSpinDownCalibration]writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    /**
     * The value is encoded the same way as in setNozaResistanceByPower, but two extra bytes (100,
     * 0) follow it and it is written to the Wahoo command channel.
     */
    public static boolean setWahooResistanceByPower(int power, WahooHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            String hex = String.format("%04X", power);
            int dat3 = Integer.valueOf(hex.substring(hex.length() - 2, hex.length()), 16);
            int dat2 = Integer.valueOf(hex.substring(hex.length() - 4, hex.length() - 2), 16);
            writeCommand = helper.writeCommand(new byte[]{66, (byte) dat3, (byte) dat2, 100, 0},
                    WahooHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setWahooResistanceByPower]Power: " + hex + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    /**
     * The seven bytes sent do not depend on the slope. The constant 7000 = 0x1B58 encodes as 88,
     * 27, so the array is {67, 88, 27, 40, 0, 88, 2}. The slope is handed to setSimMode as its own
     * argument.
     */
    public static boolean setWahooSimMode(float slope, WahooHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            int power = 7000;
            String hex = String.format("%04X", power);
            int dat3 = Integer.valueOf(hex.substring(hex.length() - 2, hex.length()), 16);
            int dat2 = Integer.valueOf(hex.substring(hex.length() - 4, hex.length() - 2), 16);
            writeCommand = helper.setSimMode(new byte[]{4 * 16+3, (byte) dat3, (byte) dat2,2*16+8,0,88, 2},
                    WahooHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL, slope);
            Log.d(TAG, "[setWahooSimMode]Slope: "  + slope + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setWahooResistanceBySlope(float slope, WahooHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            // Only the upper bound is clamped. A slope below -100 produces a negative int, which
            // is then truncated to its last four hex digits.
            slope = (slope>100)? 100:slope;
            // The offset is 32768, and the int cast truncates. For example, slope 1.0 gives
            // 33095.68, then 33095 = 0x8147, sent as 0x47 then 0x81.
            String hex = String.format("%04X", (int)(32768+327.68f*slope));
            int dat3 = Integer.valueOf(hex.substring(hex.length()-2,hex.length()),16);
            int dat2 = Integer.valueOf(hex.substring(hex.length()-4,hex.length()-2),16);
            writeCommand = helper.writeCommand(new byte[]{70,(byte)dat3,(byte)dat2},WahooHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setWahooResistanceBySlope]Slope: " + hex + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setWahooResistance(float resistance, WahooHelper helper) {
        boolean writeCommand = false;
        if (helper != null) {
            // The resistance is clamped to 0..100 and then inverted, so a higher resistance sends
            // a smaller value. For example, 0 gives 16383 = 0x3FFF, and 50 gives 8191.5, which
            // truncates to 8191 = 0x1FFF.
            resistance = (resistance > 100) ? 100:resistance;
            resistance = (resistance < 0) ? 0:resistance;
            String hex = String.format("%04X", (int) (16383 - resistance * 163.83f));
            int dat3 = Integer.valueOf(hex.substring(hex.length() - 2, hex.length()), 16);
            int dat2 = Integer.valueOf(hex.substring(hex.length() - 4, hex.length() - 2), 16);
            // 4 * 16 is the opcode 64, followed by the low and high bytes of the inverted value.
            writeCommand = helper.writeCommand(new byte[]{4 * 16, (byte) dat3, (byte) dat2}, WahooHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setWahooResistance]Resistance: " + hex + ", writeCommand: " + writeCommand);
        }
        return writeCommand;
    }

    public static boolean setTacxResistanceByPower(int power, TacxHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            // The Tacx power, slope and resistance commands use the same ANTHelper builders as the
            // Magene ones, but go to the Tacx command channel.
            writeCommand = helper.writeCommand(ANTHelper.getTargetPowerCommand(power),TacxHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setTacxResistanceByPower]Power: " + power + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setTacxResistanceBySlope(float slope, TacxHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            writeCommand = helper.writeCommand(ANTHelper.getSlopeCommand(slope,0.004f),TacxHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setTacxResistanceBySlope]Slope: " + slope + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setTacxResistance(float resistance, TacxHelper helper){
        boolean writeCommand = false;

        if(helper!=null){
            writeCommand = helper.writeCommand(ANTHelper.getBasicResistanceCommand(resistance),TacxHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setTacxResistance]Resistance: " + resistance + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setFTMResistanceByPower(int power, FitnessMachineHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            writeCommand = helper.writeCommand(FTMDataHelper.getTargetPowerCommand(power),FitnessMachineHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setFTMResistanceByPower]Power: " + power + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setFTMResistanceBySlope(float slope, FitnessMachineHelper helper){
        boolean writeCommand = false;

        if(helper!=null) {
            writeCommand = helper.writeCommand(FTMDataHelper.getSlopeCommand(slope,0.004f),FitnessMachineHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setFTMResistanceBySlope]Slope: " + slope + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }

    public static boolean setFTMResistance(float resistance, FitnessMachineHelper helper){
        boolean writeCommand = false;

        if(helper!=null){
            // Unlike the power and slope builders, this resistance builder is passed the helper
            // itself as well as the value.
            writeCommand = helper.writeCommand(FTMDataHelper.geTargetResistanceLevelCommand(helper, resistance),FitnessMachineHelper.CHARACTERISTIC_ID_COMMAND_CHANNEL);
            Log.d(TAG, "[setFTMResistance]Resistance: " + resistance + ", writeCommand: " + writeCommand);
        }

        return writeCommand;
    }
}
