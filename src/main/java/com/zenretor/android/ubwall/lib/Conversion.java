package com.zenretor.android.ubwall.lib;

/**
 * Byte helpers for the little-endian 16-bit values of the firmware update (OAD) protocol.
 */
public class Conversion {

	/**
	 * Low byte of a 16-bit value, e.g. 0x1234 gives 0x34.
	 */
	public static byte loUint16(short v){
		return (byte) (v & 0xFF);
	}

	/**
	 * High byte of a 16-bit value, e.g. 0x1234 gives 0x12.
	 */
	public static byte hiUint16(short v){
		return (byte) ((v >> 8) & 0xFF);
	}

	/**
	 * Joins two bytes into a 16-bit value, e.g. hi 0x12 and lo 0x34 give 0x1234.
	 */
	public static short buildUint16(byte hi, byte lo){
		return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
	}
}
