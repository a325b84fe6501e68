package com.tormetra.android.pos.fiscalisation.de;

/** A transaction of the TSE, as it stands after start or finish. Times are epoch seconds. */
public class TSETransaction {

    private final String id;
    private long number;
    private long timeStart;
    private long timeEnd;
    private Long signatureCounter;
    private String signature;
    private String serial;
    private String processType;
    private String processData;

    public TSETransaction(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public long getNumber() { return number; }
    public long getTimeStart() { return timeStart; }
    public long getTimeEnd() { return timeEnd; }
    public Long getSignatureCounter() { return signatureCounter; }
    public String getSignature() { return signature; }
    public String getSerial() { return serial; }
    public String getProcessType() { return processType; }
    public String getProcessData() { return processData; }

    public void set(long number, long timeStart, long timeEnd, Long signatureCounter, String signature, String serial) {
        this.number = number;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.signatureCounter = signatureCounter;
        this.signature = signature;
        this.serial = serial;
    }

    public void setProcess(String processType, String processData) {
        this.processType = processType;
        this.processData = processData;
    }
}
