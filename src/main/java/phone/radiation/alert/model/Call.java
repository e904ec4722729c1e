/*
 * Serializable description of one phone call: length in seconds, a CallLog.Calls type code, the
 * number and the date. It also formats the duration as long or short text.
 */
package phone.radiation.alert.model;

import android.provider.CallLog;

import java.io.Serializable;
import java.util.Date;

public class Call implements Serializable {
    /**
     * duration in seconds
     */
    private int duration;

    private int type;

    private String number;

    private Date date;

    public Call() {

    }

    public Call(int duration) {
        this.duration = duration;
    }

    /**
     * type is expected to be a CallLog.Calls type code for getTypeStr to name it.
     */
    public Call(int duration, int type, String number, Date date) {
        this.duration = duration;
        this.type = type;
        this.number = number;
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    /**
     * Maps the incoming, outgoing and missed CallLog codes to labels; any other code, including
     * the default 0 from the no-argument constructor, gives "N/A".
     */
    private String getTypeStr() {
        String typeStr = "";
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                typeStr = "Incoming";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                typeStr = "Outgoing";
                break;
            case CallLog.Calls.MISSED_TYPE:
                typeStr = "Missed";
                break;
            default:
                typeStr = "N/A";
                break;
        }
        return typeStr;
    }

    public void setType(int type) {

        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "Call{" +
                "duration=" + duration +
                ", type=" + type +
                ", number='" + number + '\'' +
                ", date=" + date +
                '}';
    }

    public String getDurationStr() {
        return getDurStr(" min", " mins", " second", " seconds", " and ");
    }

    public String getDurationStrShort() {
        return getDurStr("m", "m", "s", "s", " ");
    }

    /**
     * Splits seconds into whole minutes and the remainder, each with a singular or plural unit.
     * For example, 125 gives min 2 and sec 5, so "2 mins and 5 seconds" in the long form and "2m
     * 5s" in the short form, while 60 gives "1 min". When neither part is positive (zero or
     * negative duration), the result is the fixed "0 mins" in both forms.
     */
    private String getDurStr(String minStr, String minsStr, String secStr, String secsStr, String connector) {
        String durStr = "";
        int min = duration / 60;
        int sec = duration % 60;

        String minPart = "";
        if (min > 1) {
            minPart = min + minsStr;
        } else if (min == 1) {
            minPart = min + minStr;
        }

        String secPart = "";
        if (sec > 1) {
            secPart = sec + secsStr;
        } else if (sec == 1) {
            secPart = sec + secStr;
        }

        if (min > 0 && sec > 0) {
            durStr = minPart + connector + secPart;
        } else if (min > 0) {
            durStr = minPart;
        } else if (sec > 0) {
            durStr = secPart;
        } else {
            durStr = "0 mins";
        }
        return durStr;
    }
}
