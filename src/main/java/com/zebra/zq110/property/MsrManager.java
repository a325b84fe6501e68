/*
 * Keeps the sentinel bytes for each track and the last complete set of track data. A read is
 * scanned track by track, each search starting after the previous end sentinel. Incomplete data
 * leaves the stored tracks untouched and returns false, so a caller can try again with more bytes.
 */
package com.zebra.zq110.property;

import com.zebra.zq110.utility.Utility;

/**
 * Splits a card read into its three tracks. Each track comes framed by its start and end
 * sentinel, track 1 first; a track not read comes as the two sentinels alone.
 */
public class MsrManager {

    /** ISO 7811 sentinels, used by model 220, which reports none. */
    private static final byte[] ISO_START = { '%', ';', ';' };
    private static final byte[] ISO_END = { '?', '?', '?' };

    /**
     * These are copies, so setSentinelCharacter never changes ISO_START or ISO_END.
     */
    private final byte[] mStart = ISO_START.clone();
    private final byte[] mEnd = ISO_END.clone();
    private byte[][] mTrackDatas = new byte[3][];

    public void clearMsrData() {
        mTrackDatas = new byte[3][];
    }

    public byte[][] getTrackDatas() {
        // Returns the stored array itself, not a copy.
        return mTrackDatas;
    }

    /**
     * @param response the printer's reply 37h 81h track start end NUL
     * @param track    1, 2 or 3
     */
    public void setSentinelCharacter(byte[] response, int track) {
        if (response.length >= 6 && track >= 1 && track <= 3) {
            mStart[track - 1] = response[3];
            mEnd[track - 1] = response[4];
        }
    }

    /** Model 220: the tracks framed by the ISO sentinels. */
    public boolean handleMsrData(byte[] data) {
        return parse(data, ISO_START, ISO_END);
    }

    /** Other models: the tracks framed by the sentinels the printer reported. */
    public boolean handleMultiByteSentinelMode(byte[] data) {
        return parse(data, mStart, mEnd);
    }

    /**
     * @return true once all three tracks are complete; their data (null for an empty track) is
     * then kept for getTrackDatas()
     */
    private boolean parse(byte[] data, byte[] start, byte[] end) {
        byte[][] tracks = new byte[3][];
        int pos = 0;
        for (int t = 0; t < 3; t++) {
            int s = indexOf(data, start[t], pos);
            // The end is searched from s + 1, so a track's end byte never matches its own start;
            // with the ISO sentinels, %AB?;12?;? gives AB, 12 and null for track 3.
            int e = s < 0 ? -1 : indexOf(data, end[t], s + 1);
            if (e < 0) {
                return false;
            }
            // e == s + 1 means the two sentinels are adjacent, which is an empty track and is
            // stored as null.
            tracks[t] = e > s + 1 ? Utility.copyOfRange(data, s + 1, e) : null;
            pos = e + 1;
        }
        mTrackDatas = tracks;
        return true;
    }

    private static int indexOf(byte[] data, byte b, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == b) return i;
        }
        return -1;
    }
}
