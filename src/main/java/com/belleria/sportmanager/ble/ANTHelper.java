package com.belleria.sportmanager.ble;

import android.util.Log;

/**
 * Builds and parses 13-byte ANT messages: sync 0xA4, length 9, message id, 9 payload bytes, then a
 * checksum that is the XOR of every earlier byte.
 */
public class ANTHelper {

	/**
	 * Keep false to silence the per-message verbose logs in getReadings.
	 */
	private static final boolean PRINT_CONTENT = false;

	private static final String TAG = "Tool_ANTHelper";

	// FE-C data type
	public static final int FEC_MESSAGE_DATA_TYPE_CALIBRATION_REQUEST_AND_RESPONSE = 0x01;
	public static final int FEC_MESSAGE_DATA_TYPE_CALIBRATION_IN_PROGRESS = 0x02;
	public static final int FEC_MESSAGE_DATA_TYPE_GENERAL = 0x10;
	public static final int FEC_MESSAGE_DATA_TYPE_TRAINER = 0x19;

	/**
	 * These values are only compared in getCalibrationCommand and are never sent themselves.
	 */
	public static final int CALIBRATION_TYPE_ZERO_OFFSET = 201907161;
	public static final int CALIBRATION_TYPE_SPIN_DOWN = 201907162;

	/**
	 * Expects at least 12 bytes, or the copy below throws. Returns null on a failed check, an
	 * invalid field or an unknown page. Element 0 of the result is always the page number.
	 */
	public static double[] getReadings(byte[] content) {

		// check sync byte
		if (content[0] != (byte) 0xA4) {
			Log.w(TAG, "[getReadings]Sync byte error! Sync Byte: " + String.format("%02x", content[0]));
			return null;
		}

		// check message length
		if (content[1] != 0x09) {
			Log.i(TAG, "[getReadings]Message length is not 9, currently not supported. Message length: " + (content[1] & 0xFF));
			return null;
		}

		// check message id
		if (content[2] != 0x4F && content[2] != 0x4E) {
			Log.i(TAG, "[getReadings]Message ID is not 4e nor 4f, currently not supported. Message ID: " + String.format("%02x", content[2]));
			return null;
		}

		// checksum
		byte cs = 0;
		// The checksum covers the sync byte too; only the last byte is excluded.
		for (int i = 0; i < content.length - 1; i++)
			cs ^= content[i];

		if (content[content.length - 1] != cs) {
			Log.w(TAG, "[getReadings]Checksum error! Checksum: " + String.format("%02x", content[content.length - 1]) + ", computed checksum: " + String.format("%02x", cs));
			return null;
		}

		// data[1] is the FE-C page number (byte 4 of the message), which selects the layout below.
		byte[] data = new byte[9];
		System.arraycopy(content, 3, data, 0, 9);

		// separate raw data for different type of data
		double dt = (double) data[1];

		if (dt == (double) FEC_MESSAGE_DATA_TYPE_GENERAL) {

			// general FEC data type

			// [data type, data[4], speed]

			if (data[5] == (byte) 0xFF && data[6] == (byte) 0xFF) {
				Log.i(TAG, "[getReadings]Speed field invalid!");
				return null;
			}

			// Little-endian, in units of 0.001. For example, bytes 0x10 0x27 give 10000, which is
			// 10.0.
			double speed = ((long) ((data[6] & 0xff) << 8) + (data[5] & 0xff)) / 1000.0;

			if (PRINT_CONTENT) Log.v(TAG, "[getReadings]General FE-C format. " + speed);

			// data[4] is read unsigned, so raw values run from 0 to 255.
			return new double[] {dt, (double) (data[4] & 0xFF), speed};
		} else if (dt == (double) FEC_MESSAGE_DATA_TYPE_TRAINER) {

			// stationary bike data type

			// [data type, power]

			if (data[6] == (byte) 0xFF && (data[7] & 0x0F) == 0x0F) {
				Log.i(TAG, "[getReadings]Power field invalid!");
				return null;
			}

			if (PRINT_CONTENT) Log.v(TAG, "[getReadings]Stationary bike data format");

			// For example, data[6]=0xC8 and data[7]=0x01 give 0x1C8, which is 456.
			return new double[] {dt, (long) ((data[7] & 0x0F) << 8) + (data[6] & 0xFF)};
		} else if (dt == (double) FEC_MESSAGE_DATA_TYPE_CALIBRATION_REQUEST_AND_RESPONSE) {

			// calibration request and response data type

			double d1 = (data[2] & 0x40) >> 6;
			double d2 = (data[2] & 0x80) >> 7;
			// 0.5 per bit, offset -25. For example, raw 80 gives 15.0.
			double d3 = data[4] != (byte) 0xFF ? (data[4] & 0xFF) * 0.5 - 25 : 255; // 255 == invalid value
			// -1 marks a 0xFFFF (invalid) field. The next line tests the same marker the other way
			// round.
			double d4 = (data[5] == (byte) 0xFF && data[6] == (byte) 0xFF) ? -1 : (long) ((data[6] & 0xFF) << 8) + (data[5] & 0xFF);
			double d5 = (data[7] != (byte) 0xFF || data[8] != (byte) 0xFF) ? (long) ((data[8] & 0xFF) << 8) + (data[7] & 0xFF) : -1;

			if (PRINT_CONTENT) Log.v(TAG, "[getReadings]Calibration request and response format");

			return new double[] {dt, d1, d2, d3, d4, d5};
		} else if (dt == (double) FEC_MESSAGE_DATA_TYPE_CALIBRATION_IN_PROGRESS) {

			// calibration is in progress data type

			// [data, requestional calibration, completion of calibration, zero offset passing, spin down passing, temperature, time elapsed, spin down time]

			double d1 = (data[2] & 0x40) >> 6;
			double d2 = (data[2] & 0x80) >> 7;
			// Two-bit status fields from the upper half of data[3].
			double d3 = (data[3] & 0x30) >> 4;
			double d4 = (data[3] & 0xC0) >> 6;
			double d5 = data[4] != (byte) 0xFF ? (data[4] & 0xFF) * 0.5 - 25 : 255; // 255 == invalid value
			// Same 0xFFFF invalid marker as above, but these values are scaled by 1/1000.
			double d6 = (data[5] == (byte) 0xFF && data[6] == (byte) 0xFF) ? -1 : (((long) ((data[6] & 0xFF) << 8) + (data[5] & 0xFF)) / 1000.0);
			double d7 = (data[7] != (byte) 0xFF || data[8] != (byte) 0xFF) ? (((long) ((data[8] & 0xFF) << 8) + (data[7] & 0xFF)) / 1000.0) : -1;

			if (PRINT_CONTENT) Log.v(TAG, "[getReadings]Calibration is in progress data type");

			return new double[] {dt, d1, d2, d3, d4, d5, d6, d7};
		} else return null;
	}

	/**
	 * The checksum must be computed last, after every other byte is set.
	 */
	public static byte[] getBasicResistanceCommand(float amount) {
		byte[] command = new byte[13];
		command[0] = (byte) 0xA4; // sync byte
		command[1] = 0x09; // message length
		command[2] = 0x4F; // message id to be broadcast
		command[3] = 0x05; // Acknowledged Data, ACK
		command[4] = 0x30; // Basic Resistance (FE-C Page)
		command[5] = (byte) 0xFF; // unused
		command[6] = (byte) 0xFF; // unused
		command[7] = (byte) 0xFF; // unused
		command[8] = (byte) 0xFF; // unused
		command[9] = (byte) 0xFF; // unused
		command[10] = (byte) 0xFF; // unused
		// 0.5% per bit, so 50% gives 100. Anything above 127 still sends the right bit pattern.
		command[11] = (byte) (amount / 0.5f); // range: 0% - 100%, 0.5% per bit
		byte cs = 0;
		for (int i = 0; i < command.length - 1; i++)
			cs ^= command[i];
		command[12] = cs;
		return command;
	}

	public static byte[] getTargetPowerCommand(int watts) {
		byte[] command = new byte[13];
		command[0] = (byte) 0xA4; // sync byte
		command[1] = 0x09; // message length
		command[2] = 0x4F; // message id to be broadcast
		command[3] = 0x05; // Acknowledged Data, ACK
		command[4] = 0x31; // Target Power (FE-C Page)
		command[5] = (byte) 0xFF; // unused
		command[6] = (byte) 0xFF; // unused
		command[7] = (byte) 0xFF; // unused
		command[8] = (byte) 0xFF; // unused
		command[9] = (byte) 0xFF; // unused
		// 0.25 W per bit, sent low byte first. For example, 200 W gives 800 = 0x0320, so [10]=0x20
		// and [11]=0x03.
		int val = (int) (watts / 0.25f);
		command[10] = (byte) (val & 0xFF);
		command[11] = (byte) ((val >> 8) & 0xFF);
		byte cs = 0;
		for (int i = 0; i < command.length - 1; i++)
			cs ^= command[i];
		command[12] = cs;
		return command;
	}

	public static byte[] getSlopeCommand(float percent) {
		// Uses a default rolling resistance of 0.004.
		return getSlopeCommand(percent, 0.004f);
	}

	public static byte[] getSlopeCommand(float percent, float rr) {
		byte[] command = new byte[13];
		command[0] = (byte) 0xA4; // sync byte
		command[1] = 0x09; // message length
		command[2] = 0x4F; // message id to be broadcast
		command[3] = 0x05; // Acknowledged Data, ACK
		command[4] = 0x33; // Slope (FE-C Page)
		command[5] = (byte) 0xFF; // unused
		command[6] = (byte) 0xFF; // unused
		command[7] = (byte) 0xFF; // unused
		command[8] = (byte) 0xFF; // unused
		// Out-of-range values and NaN fail this test and are sent as 0xFFFF.
		if (!(percent > -200 && percent < 200)) {
			command[9] = (byte) 0xFF;
			command[10] = (byte) 0xFF;
		} else {
			// Offset +200 in 0.01% steps, truncated. For example, 5% gives (5+200)/0.01 = 20500,
			// sent low byte first.
			int val = (int) ((percent + 200) / 0.01f);
			command[9] = (byte) (val & 0xFF);
			command[10] = (byte) ((val >> 8) & 0xFF);
		}
		// 0.00005 per bit, so 0.004 gives 80.
		command[11] = (byte) (rr / 0.00005f);
		byte cs = 0;
		for (int i = 0; i < command.length - 1; i++)
			cs ^= command[i];
		command[12] = cs;
		return command;
	}

	public static byte[] getCalibrationCommand(int calibrationType) {
		// input desired calibration type
		// helper will transfer it to specific command
		byte[] command = new byte[13];

		command[0] = (byte) 0xA4; // sync byte
		command[1] = 0x09; // message length
		command[2] = 0x4F; // message id to be broadcast
		command[3] = 0x05; // Acknowledged Data, ACK
		command[4] = 0x01; // Calibration Request Message (FE-C Page)

		// Any other type leaves byte 5 at 0, which is a request with no calibration bit set.
		if (calibrationType == CALIBRATION_TYPE_SPIN_DOWN) command[5] = (byte) 0x80;
		else if (calibrationType == CALIBRATION_TYPE_ZERO_OFFSET) command[5] = 0x40;

		command[6] = 0x00;
		command[7] = (byte) 0xFF; // unused
		command[8] = (byte) 0xFF; // unused
		command[9] = (byte) 0xFF; // unused
		command[10] = (byte) 0xFF; // unused
		command[11] = (byte) 0xFF; // unused

		byte cs = 0;
		for (int i = 0; i < command.length - 1; i++)
			cs ^= command[i];
		command[12] = cs;

		return command;
	}
}
