package com.belleria.sportmanager.ble.fitness;

import android.util.Log;

public class FTMDataHelper {

  private static final String TAG = "Tool_FTMDataHelper";
  private static final boolean PRINT_FLAG = false;

  // Speed in meter per second unit
  // Distance in meter unit
  public static double[] getReadings(byte[] data) {
    if (data.length < 4) {
      Log.e(TAG, "[getReadings]Data size incorrect! Size: " + data.length);
      return null;
    }

    // Field index:
    // 0)More Data
    // 1)Average Speed Present
    // 2)Instantaneous Cadence Present
    // 3)Average Cadence Present
    // 4)Total Distance Present
    // 5)Resistance Level Present
    // 6)Instantaneous Power Present
    // 7)Average Power Present
    // 8)Expended Energy Present
    // 9)Heart Rate Present
    // 10)Metabolic Equivalent Present
    // 11)Elapsed Time Present
    // 12)Remaining Time Present

    boolean[] field = new boolean[13];
    // Reversed: instantaneous speed is present when the More Data bit is 0
    field[0] = ((data[0] & 0x1) == 0);
    field[1] = (data[0] & 0x2) == 0x2;
    field[2] = (data[0] & 0x4) == 0x4;
    field[3] = (data[0] & 0x8) == 0x8;
    field[4] = (data[0] & 0x10) == 0x10;
    field[5] = (data[0] & 0x20) == 0x20;
    field[6] = (data[0] & 0x40) == 0x40;
    field[7] = (data[0] & 0x80) == 0x80;
    field[8] = (data[1] & 0x1) == 0x1;
    field[9] = (data[1] & 0x2) == 0x2;
    field[10] = (data[1] & 0x4) == 0x4;
    field[11] = (data[1] & 0x8) == 0x8;
    field[12] = (data[1] & 0x10) == 0x10;

    double speed = -1;
    double cadence = -1;
    double distance = -1;
    double power = -1;
    double hr = -1;
    try {
      // Fields follow the 2-byte flags in flag order; index also skips present fields that are not
      // read, so a wrong size shifts every later field.
      int index = 2;
      if (field[0]) {
        // Transform to meter-per-second
        speed = ((data[3] & 0xFF) << 8 | (data[2] & 0xFF)) / 100.0 / 3.6;
        index += 2;
      }
      if (field[1]) {
        index += 2;
      }
      if (field[2]) {
        // 0.5 resolution
        cadence = ((data[index + 1] & 0xFF) << 8 | (data[index] & 0xFF)) / 2.0;
        index += 2;
      }
      if (field[3]) {
        index += 2;
      }
      if (field[4]) {
        // 24-bit unsigned little-endian value in meters.
        distance = (data[index + 2] & 0xFF) << 16 | (data[index + 1] & 0xFF) << 8 | (data[index] & 0xFF);
        index += 3;
      }
      if (field[5]) {
        index += 2;
      }
      if (field[6]) {
        power = (short) ((data[index + 1] & 0xFF) << 8 | (data[index] & 0xFF)); // *** Signed data ***
        index += 2;
      }
      if (field[7]) {
        index += 2;
      }
      if (field[9]) {
        // Expended energy takes 5 bytes
        hr = data[field[8] ? (index + 5) : index] & 0xFF;
      }
    } catch (Exception e) {
      Log.e(TAG, "[getReadings]Value parsing error: " + e.toString());
      return null;
    }
    double[] result = new double[5];
    result[0] = distance;
    result[1] = cadence;
    result[2] = speed;
    result[3] = power;
    result[4] = hr;
    return result;
  }

  public static byte[] getRequestControlCommand() {
    byte[] command = new byte[1];
    command[0] = 0x00;
    return command;
  }

  public static byte[] getStartTrainingSessionCommand() {
    byte[] command = new byte[1];
    command[0] = 0x07;
    return command;
  }

  public static byte[] getTargetPowerCommand(int targetPower) {
    byte[] command = new byte[3];
    command[0] = 0x05;
    // Little-endian 16-bit watts; for example, 250 gives 0xFA, 0x00.
    command[1] = (byte) (targetPower & 0xFF);
    command[2] = (byte) ((targetPower >> 8) & 0xFF);
    return command;
  }

  /**
   * Default rolling resistance: 0.0040
   *
   * @param grade  (%); Resolution: 0.01 grade
   * @return Byte array command
   */
  public static byte[] getSlopeCommand(float grade) {
    return getSlopeCommand(grade, 0.0040F);
  }

  /**
   * @param grade             (%); Resolution: 0.01 grade
   * @param rollingResistance Resolution: 0.0001 Rolling Resistance Coefficient
   * @return Byte array command
   */
  public static byte[] getSlopeCommand(float grade, float rollingResistance) {
    byte[] command = new byte[7];
    command[0] = 0x11;
    command[1] = 0x00;
    command[2] = 0x00;
    // The cast truncates toward zero; for example, 2 % gives 200, sent as 0xC8, 0x00.
    int gradeAsInt = (int) (grade / 0.01F);

    command[3] = (byte) (gradeAsInt & 0xFF);
    command[4] = (byte) ((gradeAsInt >> 8) & 0xFF);
    // Sent as a single byte; the default 0.0040 gives 40.
    command[5] = (byte) (rollingResistance / 0.0001F);
    command[6] = 0x33; // Wind resistance coefficient
    return command;
  }

  /**
   * @param inclination Resolution: 0.1
   * @return Byte array command
   */
  public static byte[] getTargetInclinationCommand(float inclination) {
    byte[] command = new byte[3];
    // In 0.1 steps; for example, 5.0 gives 50, sent as 0x32, 0x00.
    int inclinationAsInt = (int) (inclination / 0.1F);
    command[0] = 0x03;
    command[1] = (byte) (inclinationAsInt & 0xFF);
    command[2] = (byte) ((inclinationAsInt >> 8) & 0xFF);
    return command;
  }

  public static byte[] geTargetResistanceLevelCommand(FitnessMachineHelper helper, float targetResistance) {
    byte[] command = new byte[3];
    command[0] = 0x04; // ID: Set Target Resistance Level
    // The percent is turned into a level through the helper and then into 0.1 units; negative
    // results are sent as 0.
    int resAsInt = (int) (helper.resistancePercentToLevel(targetResistance) / 0.1F);
    resAsInt = resAsInt >= 0 ? resAsInt : 0;
    command[1] = (byte) (resAsInt & 0xFF);
    command[2] = (byte) ((resAsInt >> 8) & 0xFF);
    return command;
  }
}
