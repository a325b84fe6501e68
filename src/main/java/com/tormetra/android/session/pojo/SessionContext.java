/*
 * Mutable record of one session: its id, its user, its start and end in milliseconds, and a type.
 * isExpired compares the end time with the current UTC time.
 */
package com.tormetra.android.session.pojo;

import com.tormetra.android.common.util.DatetimeUtils;

public class SessionContext {

    private long id;
    private long userid;
    private long sessionStart;
    /** 0 means the session does not end. */
    private long sessionEnd;
    /**
     * Boxed, so it may be null.
     */
    private Long sessionType;

    public void setId(long id) {
        this.id = id;
    }

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public long getSessionEnd() {
        return sessionEnd;
    }

    public void setSessionEnd(long sessionEnd) {
        this.sessionEnd = sessionEnd;
    }

    public void setSessionType(Long sessionType) {
        this.sessionType = sessionType;
    }

    public boolean isExpired() {
        // Expired only once the end is strictly before now, e.g. end 1000 with now 1000 is still
        // live and with now 1001 is expired.
        return sessionEnd != 0 && sessionEnd < DatetimeUtils.currentTimeMillisUTC();
    }
}
