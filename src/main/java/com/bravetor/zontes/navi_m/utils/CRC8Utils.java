package com.bravetor.zontes.navi_m.utils;

public class CRC8Utils {

    /**
     * CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0, no final xor) over
     * data[offset .. offset + length). Every device frame ends with this CRC of the bytes before it.
     */
    public static byte calcCRC8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x01) != 0)
                    crc = (crc >>> 1) ^ 0x8C;
                else
                    crc >>>= 1;
            }
        }
        return (byte) crc;
    }
}
