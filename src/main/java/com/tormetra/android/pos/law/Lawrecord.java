/*
 * Holds one stored export row: its file, its unique key, its time and the finished CSV line, plus
 * whether the wicloud archive has accepted it.
 */
package com.tormetra.android.pos.law;

/** One row of a DSFinV-K file (file, e.g. lines.csv; record, the CSV line), kept until it is exported. */
public class Lawrecord {

    private long id;
    private String recordkey;
    private String file;
    private long recordtime;
    private String record;
    private boolean sent;

    public Lawrecord() {
    }

    public Lawrecord(String file, String recordkey, long recordtime, String record) {
        this.file = file;
        this.recordkey = recordkey;
        this.recordtime = recordtime;
        this.record = record;
    }

    public String getRecordkey() { return recordkey; }
    public String getFile() { return file; }
    public String getRecord() { return record; }
    public void setSent(boolean sent) { this.sent = sent; }
}
