/*
 * Value holder for one row of RecordingsDatabase, with no setters. The constructor takes the table
 * columns in order, with the row id last. callTime is in epoch milliseconds, as the database sorts
 * it and the adapter formats it. New rows pass id 0 because the database assigns the real id on
 * insert.
 */
package polis.app.callrecorder.pro.data;

/**
 * One recorded call: a row of RecordingsDatabase.
 */
public class Recording {
    private String contactName;
    private String phoneNumber;
    private String callState;
    private Long callTime;
    private int duration;
    private String filePath;
    private int id;


    public Recording(String contactName, String phoneNumber, String callState, Long callTime,
                     int duration, String filePath, int id) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.callTime = callTime;
        this.duration = duration;
        this.filePath = filePath;
        this.id = id;
    }


    public String getContactName() {
        return contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCallState() {
        return callState;
    }

    public Long getCallTime() {
        return callTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getId() {
        return id;
    }
}
