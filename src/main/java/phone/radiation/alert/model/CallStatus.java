/*
 * Pairs a Call with the seconds spent at low signal and at low battery plus an exposure time, and
 * derives a percentage level from them.
 */
package phone.radiation.alert.model;

import java.io.Serializable;

public class CallStatus implements Serializable{
    private Call call;

    private int lowSignalSeconds;

    private int lowBatterySeconds;

    private int exposeTimeSeconds;

    public CallStatus() {

    }

    public CallStatus(Call call, int lowSignalSeconds, int lowBatterySeconds, int exposeTimeSeconds) {
        this.call = call;
        this.lowSignalSeconds = lowSignalSeconds;
        this.lowBatterySeconds = lowBatterySeconds;
        this.exposeTimeSeconds = exposeTimeSeconds;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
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

    public double getRadiationLevel() {
        // Integer arithmetic runs before widening to double. For example, 30 + 15 = 45 seconds
        // over a 120-second call gives 4500 / 120 = 37, not 37.5. A zero duration throws
        // ArithmeticException, and a null call throws NullPointerException.
        double level = (lowSignalSeconds + lowBatterySeconds) * 100 / call.getDuration();
        // Only the top is capped at 100; negative counts can give a negative level.
        if (level > 100) {
            level = 100;
        }
        return level;
    }

    public int getExposeTimeSeconds() {
        return exposeTimeSeconds;
    }

    public void setExposeTimeSeconds(int exposeTimeSeconds) {
        this.exposeTimeSeconds = exposeTimeSeconds;
    }

    @Override
    public String toString() {
        return "CallStatus{" +
                "call=" + call +
                ", lowSignalSeconds=" + lowSignalSeconds +
                ", lowBatterySeconds=" + lowBatterySeconds +
                ", exposeTimeSeconds=" + exposeTimeSeconds +
                '}';
    }
}
