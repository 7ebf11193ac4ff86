/*
 * Holds a 512-byte property record as hex text, two ASCII hex characters per byte, and maps it to
 * six public string fields at fixed offsets. Load hex with setBytes and then call fromBytes, or
 * set the fields, call toBytes and read hex back with getBytes. Neither direction runs by itself,
 * so call order decides whether the fields or the buffer are current. Fields are UTF-8,
 * space-padded, with each adjacent byte pair swapped.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DeviceDataProperty {

    private static final int LENGTH = 512;

    private static final int LENGTH_VERSION = 32;

    private static final int LENGTH_MODEL_NAME = 32;

    private static final int LENGTH_SAVED_TIME = 32;

    private static final int LENGTH_DATA_TYPE = 32;

    private static final int LENGTH_TITLE = 128;

    /**
     * What the other fields leave: 512 - (4 * 32 + 128) = 256 bytes, at offsets 256 to 511.
     */
    private static final int LENGTH_COMMENT = LENGTH - (LENGTH_VERSION + LENGTH_MODEL_NAME + LENGTH_SAVED_TIME
            + LENGTH_DATA_TYPE + LENGTH_TITLE);

    private static final int OFFSET_VERSION = 0;

    private static final int OFFSET_MODEL_NAME = OFFSET_VERSION + LENGTH_VERSION;

    private static final int OFFSET_SAVED_TIME = OFFSET_MODEL_NAME + LENGTH_MODEL_NAME;

    private static final int OFFSET_DATA_TYPE = OFFSET_SAVED_TIME + LENGTH_SAVED_TIME;

    private static final int OFFSET_TITLE = OFFSET_DATA_TYPE + LENGTH_DATA_TYPE;

    private static final int OFFSET_COMMENT = OFFSET_TITLE + LENGTH_TITLE;

    /**
     * Byte n of the record is the two hex characters at indexes 2n and 2n+1, hence twice LENGTH.
     */
    private byte[] bytes = new byte[LENGTH * 2];

    public String version;

    public String modelName;

    public String savedTime;

    public String dataType;

    public String title;

    public String comment;

    private byte[] slicedBytes;

    public int length() {
        return LENGTH;
    }

    /**
     * Offset and length count record bytes. The result is the shared slicedBytes array,
     * overwritten by the next call, and only its first length * 2 entries belong to this slice.
     */
    public byte[] getBytes(int offset, int length) {
        Logger.v("DeviceDataProperty", "Start offset= " + offset + " length= " + length);
        if (slicedBytes == null || slicedBytes.length < length * 2) {
            slicedBytes = new byte[length * 2];
        }
        System.arraycopy(bytes, offset * 2, slicedBytes, 0, (offset + length) * 2 > bytes.length ? bytes.length
                - offset * 2 : length * 2);

        // A slice past the end is clipped and padded with "20" pairs, the hex of a space. For
        // example, offset 500 and length 20 copy 1024 - 1000 = 24 characters and fill entries 24
        // to 39.
        if ((offset + length) * 2 > bytes.length) {
            for (int i = (bytes.length - offset * 2); i < length * 2; i = i + 2) {
                slicedBytes[i] = (byte) '2';
                slicedBytes[i + 1] = (byte) '0';
            }
        }

        return slicedBytes;
    }

    public void setBytes(byte[] data, int offset, int length) {
        int cappedLength = length > data.length ? data.length : length;
        System.arraycopy(data, 0, this.bytes, offset * 2, (offset + cappedLength) * 2 > bytes.length ? bytes.length
                - offset * 2 : cappedLength * 2);
    }

    /**
     * On a fresh object the buffer holds zero bytes, which fail to parse, so every field decodes
     * as empty, with one error logged per two record bytes.
     */
    public void fromBytes() {
        this.version = this.getStringFromBytes(OFFSET_VERSION, LENGTH_VERSION);
        this.modelName = this.getStringFromBytes(OFFSET_MODEL_NAME, LENGTH_MODEL_NAME);
        this.savedTime = this.getStringFromBytes(OFFSET_SAVED_TIME, LENGTH_SAVED_TIME);
        this.dataType = this.getStringFromBytes(OFFSET_DATA_TYPE, LENGTH_DATA_TYPE);
        this.title = this.getStringFromBytes(OFFSET_TITLE, LENGTH_TITLE);
        this.comment = this.getStringFromBytes(OFFSET_COMMENT, LENGTH_COMMENT);
    }

    public void toBytes() {
        this.setBytesFromString(this.version, OFFSET_VERSION, LENGTH_VERSION);
        this.setBytesFromString(this.modelName, OFFSET_MODEL_NAME, LENGTH_MODEL_NAME);
        this.setBytesFromString(this.savedTime, OFFSET_SAVED_TIME, LENGTH_SAVED_TIME);
        this.setBytesFromString(this.dataType, OFFSET_DATA_TYPE, LENGTH_DATA_TYPE);
        this.setBytesFromString(this.title, OFFSET_TITLE, LENGTH_TITLE);
        this.setBytesFromString(this.comment, OFFSET_COMMENT, LENGTH_COMMENT);
    }

    private void setBytesFromString(String str, int offset, int length) {
        byte[] encoded = stringToBytes(str == null ? "" : str, length);
        for (int i = 0; i < encoded.length; i++) {
            // toHexString sign-extends negative bytes, so 0xE3 gives "ffffffe3", and gives one
            // digit for small ones, so 0x05 gives "5". The text is therefore padded to two digits
            // and only its last two characters are copied.
            byte[] hexDigits = StringUtils.leftPad(Integer.toHexString(encoded[i]), 2, '0').getBytes();
            if ((offset + i) * 2 > bytes.length - 2)
                break;
            System.arraycopy(hexDigits, hexDigits.length - 2, bytes, (offset + i) * 2, 2);
        }
    }

    private String getStringFromBytes(int offset, int length) {
        byte[] hexText = new byte[length * 2];
        byte[] hexGroup = new byte[4];
        System.arraycopy(bytes, offset * 2, hexText, 0, length * 2);
        byte[] decoded = new byte[length];
        String s = "";
        // i counts record bytes in steps of two, so each step decodes the four hex characters at i
        // * 2 into decoded[i] and decoded[i + 1]. Lengths must be even.
        for (int i = 0; i < length; i = i + 2) {
            hexGroup[0] = hexText[i * 2];
            hexGroup[1] = hexText[i * 2 + 1];
            hexGroup[2] = hexText[i * 2 + 2];
            hexGroup[3] = hexText[i * 2 + 3];
            try {
                s = new String(hexGroup, "UTF-8");
                if ("ffff".equalsIgnoreCase(s))
                    s = "2020";
                decoded[i] = (byte) Integer.parseInt(s.substring(0, 2), 16);
                decoded[i + 1] = (byte) Integer.parseInt(s.substring(2, 4), 16);
            } catch (NumberFormatException e) {
                Logger.e("DeviceDataProperty", "format error - offset/length/s - " + offset + "/" + length + "/" + s);
                // Invalid hex, such as unwritten zero bytes, becomes two spaces.
                decoded[i] = (byte) Integer.parseInt("20", 16);
                decoded[i + 1] = (byte) Integer.parseInt("20", 16);
            } catch (UnsupportedEncodingException e) {

            }
        }

        // Example: "AB" is stored as "4241". Decoding gives 0x42, 0x41, the swap restores 0x41,
        // 0x42, and trimming drops the padding.
        return bytesToString(swapBytes(decoded));
    }

    /**
     * Convert string to byte array, right-padded with spaces to the given length and byte-swapped.
     */
    private byte[] stringToBytes(String str, int length) {
        // Padding is by characters, so a string with multibyte characters can encode to more than
        // length bytes; the encoding stops at the last whole character that fits, and the bytes
        // it leaves stay spaces.
        str = StringUtils.rightPad(str, length, ' ');
        byte[] ret = new byte[length];
        Arrays.fill(ret, (byte) ' ');
        StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(str), ByteBuffer.wrap(ret), true);
        return swapBytes(ret);
    }

    private String bytesToString(byte[] b) {
        String s = "";
        try {
            s = new String(b, "UTF-8");
            return StringUtils.trim(s);
        } catch (UnsupportedEncodingException e) {

        }

        return s;
    }

    /**
     * Swaps each adjacent pair into a new array. For an odd length the last result entry stays 0.
     */
    protected byte[] swapBytes(byte[] bytes) {
        byte[] ans = new byte[bytes.length];
        int i;
        for (i = 0; i < bytes.length - 1; i = i + 2) {
            ans[i] = bytes[i + 1];
            ans[i + 1] = bytes[i];
        }
        return ans;
    }
}
