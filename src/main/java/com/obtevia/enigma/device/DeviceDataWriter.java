/*
 * Uploads a DeviceData to a device as a reply-driven exchange of text requests. start sends an
 * initial-buffer request, and onDataArrived checks each reply's letter, length and echoed address,
 * plus the checksum for buffer writes, before it sends the next request. currentIndex walks a byte
 * layout: value elements in 0 to 1343, dwell elements in 1344 to 1535, parameter bytes in 1536 to
 * 2047 and further values in 2048 to 3391, moving 16 bytes per buffer write. Each area is
 * committed by a write-ROM request, and the second area is opened only when the values need it.
 * inRewiting and writenToBom mark which reply is awaited, lastWriten and lastCheckSum hold what
 * that reply must echo, and a failed check restarts from offset 0 until the retries run out.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataWriter extends AbstractDeviceTransmit {

    private static final String LOG_TAG = "DeviceDataWriter";
    /**
     * The dwell data address.
     */
    static final int dwellDataAddress = 1344;
    /**
     * The parameter data address.
     */
    static final int parameterDataAddress = 1536;
    /**
     * The end data address.
     */
    static final int endDataAddress = 2048;
    /**
     * The end2 nd data address.
     */
    static final int end2ndDataAddress = 3392;
    /**
     * The value data address.
     */
    static final int valueDataAddress = 0;

    /**
     * A request is the letter, the socket number, a colon and a 4-hex address; the reply starts
     * with the upper-case letter and must echo that address, which is kept in lastWriten.
     */
    static final String REQUEST_INITIAL_BUFFER = "i";
    static final String REQUEST_WRITE_BUFFER = "b";
    static final String REQUEST_WRITE_ROM = "w";
    static final String RESULT_INITIAL_BUFFER = "I";
    static final String RESULT_WRITE_BUFFER = "B";
    static final String RESULT_WRITE_ROM = "W";
    /**
     * The initial-buffer and ROM replies are the letter plus the 4-character address; the buffer
     * reply adds one character and then a 4-hex checksum at characters 6 to 9.
     */
    static final int RESULT_INITIAL_BUFFER_COUNT = 5;
    static final int RESULT_WRITE_BUFFER_COUNT = 10;
    static final int RESULT_WRITE_ROM_COUNT = 5;

    /**
     * retry is reset only in start, so these three retries are shared by the whole upload rather
     * than granted per request.
     */
    static final int MAX_RETRY = 3;
    /**
     * A buffer write carries 16 device bytes, which is 8 two-byte elements or 16 parameter bytes,
     * and each accepted buffer reply moves currentIndex on by 16.
     */
    static final int MAX_BYTE_IN_BUFFER = 16;
    static final int MAX_ELEMENT_IN_BUFFER = 8;
    /**
     * Sets the device data.
     *
     * @param deviceData the new device data
     */
    protected void setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
    }

    /**
     * Gets the device data.
     *
     * @return the device data
     */
    protected DeviceData getDeviceData() {
        return deviceData;
    }

    /**
     * The device data.
     */
    private DeviceData deviceData;
    /**
     * The last address.
     */
    private int lastAddress;
    /**
     * The last check sum.
     */
    private int lastCheckSum;
    /**
     * The last writen.
     */
    protected String lastWriten;
    /**
     * Byte position of the next buffer write; the range it falls in picks the data source, and it
     * jumps over unused space at the end of each area.
     */
    protected int currentIndex = 0;

    /**
     * Gets the address.
     *
     * @return the address
     */
    protected abstract String getAddress();

    @SuppressWarnings("null")
    protected Integer getByteDataAddress() {
        return null;
    }

    protected boolean mustInitialize() {
        return false;
    }

    /**
     * The current byte offset.
     */
    protected int currentByteOffset = 0;

    /**
     * Instantiates a new device data writer.
     *
     * @param socketStringTransmit the socket transmit
     * @param deviceCallback       the device callback
     * @param socketNo             the socket number
     */
    public DeviceDataWriter(SocketStringTransmit socketStringTransmit, DeviceTransmitCallback deviceCallback, String socketNo) {
        super(socketStringTransmit, deviceCallback, socketNo);
    }


    /**
     * In rewiting.
     */
    private boolean inRewiting = false;
    /**
     * The retry.
     */
    private int retry = 0;

    /**
     * Gets the dadtice data.
     *
     * @return the dadtice data
     */
    public DeviceData getDaticeData() {
        return deviceData;
    }


    /**
     * Returns false without sending anything when no data is set; otherwise it opens the first
     * area and returns whether that request could be written.
     */
    @Override
    public boolean start() {
        if (deviceData == null) {
            return false;
        }
        retry = 0;
        return initialBuffer(0);
    }
    /**
     * The written to bom.
     */
    private boolean writenToBom;

    /**
     * Sends n value elements starting at element offset, with the address relative to its area, so
     * currentIndex 2064 is sent as to4HexString(16); the length field is n*2 bytes, giving "10"
     * for 8 elements; elements past getCount are padded with ffff and null elements are sent as
     * zero.
     */
    private boolean writeToBuffer(int offset, int n) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer b = new StringBuffer();
        lastWriten = to4HexString(currentIndex < endDataAddress ? currentIndex
                : currentIndex - endDataAddress);

        b.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten
                + ":");
        b.append(String.format("%1$02x", n * 2) + ":");
        for (int i = offset; i < offset + n; i++) {
            if (i >= deviceData.getCount()) {
                b.append(to4HexString(0xffff));
            } else if (deviceData.getValueWithIndex(i) != null) {
                b.append(to4HexString(deviceData.getValueWithIndex(i)));
            } else {
                b.append(to4HexString(0));
            }
        }
        // The checksum sums every character of the command, colons and socket number included, and
        // keeps 16 bits, so a total of 70000 is stored as 4464.
        char[] chars = b.toString().toCharArray();
        int sum = 0;
        for (int i = 0; i < b.length(); i++) {
            sum = sum + chars[i];
        }
        lastCheckSum = sum % 0x10000;
        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        return write(b.toString());
    }

    /**
     * Works like writeToBuffer, but reads dwell elements and pads everything past getDwellCount.
     */
    private boolean writeDwellToBuffer(int offset, int n) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer b = new StringBuffer();
        lastWriten = to4HexString(currentIndex < endDataAddress ? currentIndex
                : currentIndex - endDataAddress);

        b.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten
                + ":");
        b.append(String.format("%1$02x", n * 2) + ":");
        for (int i = offset; i < offset + n; i++) {
            if (i >= deviceData.getDwellCount()) {
                b.append(to4HexString(0xffff));
            } else if (deviceData.getDwellValueWithIndex(i) != null) {
                b.append(to4HexString(deviceData.getDwellValueWithIndex(i)));
            } else {
                b.append(to4HexString(0));
            }
        }
        char[] chars = b.toString().toCharArray();
        int sum = 0;
        for (int i = 0; i < b.length(); i++) {
            sum = sum + chars[i];
        }
        lastCheckSum = sum % 0x10000;
        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        Log.v(LOG_TAG, "writeData s=" + b.toString());
        return write(b.toString());
    }

    /**
     * Write byte to buffer.
     *
     * @param offset the offset
     * @param n      the n
     * @return true, if successful
     */
    protected boolean writeByteToBuffer(int offset, int n) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer b = new StringBuffer();
        lastWriten = to4HexString(currentIndex < endDataAddress ? currentIndex
                : currentIndex - endDataAddress);

        b.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten
                + ":");
        // Here the length field is n itself, because each unit is a single byte.
        b.append(String.format("%1$02x", n) + ":");
        try {
            // The bytes are decoded one character per byte and the first 2*n characters are sent,
            // so the array must hold at least 2*n bytes or substring throws.
            byte[] leftBytes = deviceData.getByteValueWithOffset(offset, n);
            String stringValue = new String(leftBytes, "ISO8859_1");
            b.append(stringValue.substring(0, 2 * n));
            char[] chars = b.toString().toCharArray();
            int sum = 0;
            for (int i = 0; i < b.length(); i++) {
                sum = sum + chars[i];
            }
            lastCheckSum = sum % 0x10000;
            callback.onStatus(this, currentIndex * 100 / getTotalCount());
            return write(b.toString());
        } catch (UnsupportedEncodingException e) {
        }

        return false;
    }

    /**
     * Write to rom.
     *
     * @param offset the offset
     * @return true, if successful
     */
    private boolean writeToRom(int offset) {
        // currentIndex is left untouched, so when the W reply arrives, its value (2048, or above
        // 2048) tells which area was committed.
        writenToBom = true;
        // Only offsets above 2048 pick endDataAddress: writeToRom(1344) and writeToRom(2048) both
        // commit the first area, and writeToRom(3392) commits the second.
        lastWriten = deviceData.getEEpromAddress(offset > endDataAddress ? endDataAddress
                : valueDataAddress);
        String command = REQUEST_WRITE_ROM + connectionSocketNo + ":"
                + lastWriten;
        Log.v(LOG_TAG, "write val - " + command);
        return write(command);
    }

    /**
     * Initial buffer.
     *
     * @param offset the offset
     * @return true, if successful
     */
    private boolean initialBuffer(int offset) {
        // Retries call initialBuffer(0), so setting currentIndex here restarts the whole upload
        // from the first area; offsets below 2048 pass valueDataAddress to getEEpromAddress, and
        // all others pass endDataAddress.
        currentIndex = offset;
        inRewiting = true;
        lastWriten = deviceData.getEEpromAddress(offset < endDataAddress ? valueDataAddress
                : endDataAddress);
        return write(REQUEST_INITIAL_BUFFER + connectionSocketNo + ":"
                + lastWriten);
    }

    /**
     * E2 and E1 replies report errors 2 and 4 and send nothing more, replies starting with S are
     * ignored, and any other reply is checked before the position checks below send the next
     * request.
     */
    @Override
    public void onDataArrived(String data) {
        if (data.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
            return;
        } else if (data.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
            return;
        }
        if (data.startsWith("S")) {
            return;
        }

        // inRewiting is tested first because initialBuffer leaves writenToBom set when the second
        // area is opened after a commit; an empty reply makes substring(0, 1) throw.
        if (inRewiting) {
            // reply to the initial buffer request
            if (!RESULT_INITIAL_BUFFER.equals(data.substring(0, 1)))
            {
                // Each failed check retries while retry is below MAX_RETRY, and after that reports
                // its error code unless the callback is null or the transmit is cancelled.
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
                return;
            }
            if (data.length() != RESULT_INITIAL_BUFFER_COUNT) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(8));
                }
                return;
            }
            if (!data.substring(1, 5).equals(lastWriten)) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
                return;
            }
        } else if (writenToBom) { // reply to the write ROM request
            if (!RESULT_WRITE_ROM.equals(data.substring(0, 1))) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
                return;
            }

            if (data.length() != RESULT_WRITE_ROM_COUNT) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(8));
                }
                return;
            }
            if (!data.substring(1, 5).equals(lastWriten)) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
                return;
            }
        } else {
            // reply to the write buffer request
            if (!RESULT_WRITE_BUFFER.equals(data.substring(0, 1))) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
                return;
            }
            if (data.length() != RESULT_WRITE_BUFFER_COUNT) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(8));
                }
                return;
            }
            if (!data.substring(1, 5).equals(lastWriten)) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(7));
                }
                return;
            }
            // checksum
            int checkSum;
            try {
                // Characters 6 to 9 hold the device's checksum; text that is not hex counts as a
                // failed check.
                checkSum = Integer.valueOf(data.substring(6, 10), 16);
            } catch (NumberFormatException e) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
                return;
            }
            if (checkSum != lastCheckSum) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(11));
                }
                return;
            }
            currentIndex += MAX_BYTE_IN_BUFFER;
        }
        // Reaching exactly 2048 after a buffer write commits the first area; after that commit's
        // reply, a second area opens only when the values exceed 1344 bytes, so 700 values (1400
        // bytes) continue while 600 values (1200 bytes) complete here.
        if (currentIndex == endDataAddress && !inRewiting) {
            if (writenToBom) {
                if (deviceData.getCount() * 2 > dwellDataAddress) {
                    initialBuffer(endDataAddress);
                } else {
                    completed();
                }
            } else {
                writeToRom(endDataAddress);
            }
            return;
        }
        // From 3392 on, the second area is full, and the reply to its commit completes the upload.
        if (currentIndex >= end2ndDataAddress) {
            // ghi vao rom
            if (writenToBom) {
                completed();
            } else {
                writeToRom(end2ndDataAddress);
            }
            return;
        }
        // currentIndex counts bytes and each element is two bytes, so currentIndex 32 sends
        // elements 16 to 23; when the elements run out, the position moves to the dwell area
        // within this same call.
        if (currentIndex >= valueDataAddress && currentIndex < dwellDataAddress) {
            // write value data
            // cho nay la const 2, vi currentindex dem theo byte nhung dvi la so
            // nen cu 1 lan chia 2
            if (currentIndex / 2 < deviceData.getCount()) {
                writeToBuffer(currentIndex / 2, MAX_ELEMENT_IN_BUFFER);
                return;
            } else {
                currentIndex = dwellDataAddress;
            }
        }
        if (currentIndex >= dwellDataAddress && currentIndex < parameterDataAddress) {
            // write dwell data
            int offset = (currentIndex - dwellDataAddress) / 2;
            if (offset < deviceData.getDwellCount()) {
                writeDwellToBuffer(offset, MAX_ELEMENT_IN_BUFFER);
            } else {
                currentIndex = parameterDataAddress;
            }
        }
        if (currentIndex >= parameterDataAddress && currentIndex < endDataAddress) {
            // write byte data
            int byteOffset = currentIndex - parameterDataAddress;
            if (byteOffset < deviceData.getByteDataCount()) {
                writeByteToBuffer(byteOffset, MAX_BYTE_IN_BUFFER);
                return;
            } else {
                currentIndex = endDataAddress;
            }
        }
        if (currentIndex >= endDataAddress && currentIndex < end2ndDataAddress) {
            // write the remaining value data into the second area
            int offset = (currentIndex - endDataAddress + dwellDataAddress) / 2;
            if (offset < deviceData.getCount() && (currentIndex > endDataAddress || inRewiting)) {
                writeToBuffer(offset, MAX_ELEMENT_IN_BUFFER);
            } else {
                // While the second area is empty or not yet opened, the first area is committed
                // with dwellDataAddress, which selects it. A partly filled second area commits with
                // end2ndDataAddress, and its commit reply completes the write.
                if (writenToBom) {
                    completed();
                } else if (currentIndex > endDataAddress) {
                    writeToRom(end2ndDataAddress);
                } else {
                    writeToRom(dwellDataAddress);
                }
                return;
            }

        }


    }

    /**
     * Completed.
     */
    private void completed() {
        if (callback != null && !isCanceled()) {
            callback.onCompleted(this);
        }
    }

    /**
     * Gets the total count.
     *
     * @return the total count
     */
    private int getTotalCount() {
        // Counts two bytes per value and dwell element plus one per parameter byte, so 700 values,
        // 96 dwells and 100 parameter bytes give 1692.
        return deviceData.getCount() * 2 + deviceData.getDwellCount() * 2
                + deviceData.getByteDataCount();
    }

}
