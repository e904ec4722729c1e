/*
 * Flat serializable snapshot of one call's measurements, the element type kept in the radiation
 * record list. Field-by-field equality lets list removal find a deserialized copy. Natural
 * ordering follows the time field.
 */
package phone.radiation.alert.model;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

public class RadiationRecord implements Serializable, Comparable<RadiationRecord> {

    private int duration;

    private int lowSignalSeconds;

    private int lowBatterySeconds;

    private int exposeTimeSeconds;

    /**
     * Milliseconds since the epoch when built from a CallStatus.
     */
    private long time;

    private String number;


    public RadiationRecord() {

    }

    /**
     * exposeTimeSeconds stays 0 with this constructor.
     */
    public RadiationRecord(int duration, int lowSignalSeconds, int lowBatterySeconds, long time, String number) {
        this.duration = duration;
        this.lowSignalSeconds = lowSignalSeconds;
        this.lowBatterySeconds = lowBatterySeconds;
        this.time = time;
        this.number = number;
    }

    /**
     * Requires a CallStatus whose call and call date are non-null, else a NullPointerException is
     * thrown. The date becomes epoch milliseconds.
     */
    public RadiationRecord(CallStatus callStatus) {
        this.duration = callStatus.getCall().getDuration();
        this.number = callStatus.getCall().getNumber();
        this.time = callStatus.getCall().getDate().getTime();
        this.lowBatterySeconds = callStatus.getLowBatterySeconds();
        this.lowSignalSeconds = callStatus.getLowSignalSeconds();
        this.exposeTimeSeconds = callStatus.getExposeTimeSeconds();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getLowSignalSeconds() {
        return lowSignalSeconds;
    }

    public void setLowSignalSeconds(int lowSignalSeconds) {
        this.lowSignalSeconds = lowSignalSeconds;
    }

    public int getLowBatterySeconds() {
        return lowBatterySeconds;
    }

    public void setLowBatterySeconds(int lowBatterySeconds) {
        this.lowBatterySeconds = lowBatterySeconds;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getExposeTimeSeconds() {
        return exposeTimeSeconds;
    }

    public void setExposeTimeSeconds(int exposeTimeSeconds) {
        this.exposeTimeSeconds = exposeTimeSeconds;
    }

    @Override
    public String toString() {
        return "RadiationRecord{" +
                "duration=" + duration +
                ", lowSignalSeconds=" + lowSignalSeconds +
                ", lowBatterySeconds=" + lowBatterySeconds +
                ", exposeTimeSeconds=" + exposeTimeSeconds +
                ", time=" + time +
                ", number='" + number + '\'' +
                '}';
    }

    /**
     * Field by field, so a record read back from the store equals the one that was saved.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RadiationRecord that = (RadiationRecord) o;
        // number is compared null-safely; every other field is compared as a primitive.
        return duration == that.duration
                && lowSignalSeconds == that.lowSignalSeconds
                && lowBatterySeconds == that.lowBatterySeconds
                && exposeTimeSeconds == that.exposeTimeSeconds
                && time == that.time
                && (number == null ? that.number == null : number.equals(that.number));
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, keeping equal records on equal
        // hashes. Hash-based collections depend on this, and changing one method without the other
        // breaks them.
        int result = duration;
        result = 31 * result + lowSignalSeconds;
        result = 31 * result + lowBatterySeconds;
        result = 31 * result + exposeTimeSeconds;
        // Folds the high and low 32 bits of the long time into one int.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (number != null ? number.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(@NonNull RadiationRecord radiationRecord) {
        // Orders by time ascending, as comparing the two millisecond values directly would.
        // Records with the same time compare as 0 even when other fields differ, so this ordering
        // is looser than equals.
        return new Date(time).compareTo(new Date(radiationRecord.getTime()));
    }
}
