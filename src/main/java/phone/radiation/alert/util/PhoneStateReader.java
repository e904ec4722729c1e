/*
 * Samples once per second during a call whether signal or battery is below its limit while neither
 * a wired headset nor the speaker is on. It keeps three parallel static lists of 0/1 flags indexed
 * by second. startService resets the lists and starts a thread that adds a slot each second and
 * registers a battery receiver and a signal listener, whose callbacks set the flag at
 * currentSecond. stopService clears isRun, so the loop ends after its current pass and releases
 * both. After the call, the count methods sum the flags in the newest slots, using the call-log
 * duration from getLastCallDetails.
 */
package phone.radiation.alert.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phone.radiation.alert.model.Call;

public class PhoneStateReader {
    /**
     * Threshold in dBm; only readings strictly below it count as low signal.
     */
    private static final int SIGNAL_LIMIT = -100;
    /**
     * Battery level below which a second counts as low battery.
     */
    private static final int BATTERY_LIMIT = 10;
    /**
     * Set by startService and cleared by stopService; the sampling loop tests it once per pass.
     */
    private static boolean isRun = false;

    private static int mSignalStrength;
    private static int batteryStrength;
    /**
     * Slot i is 1 if low signal or low battery was seen in second i without headset or speaker;
     * the two lists below record which cause.
     */
    private static ArrayList<Integer> exposeTimeSeconds = new ArrayList<>();
    private static ArrayList<Integer> lowSignalSeconds = new ArrayList<>();
    private static ArrayList<Integer> lowBatterySeconds = new ArrayList<>();

    /**
     * Slot that the battery and signal callbacks mark; only the sampling thread advances it.
     */
    private static int currentSecond = 0;

    public static boolean isRunning(){
        return isRun;
    }

    public static void stopService(){
        isRun = false;
    }

    private static TelephonyManager mTelephonyManager;
    private static MyPhoneStateListener mPhoneStatelistener;
    /**
     * The sampling thread of the latest start. An older thread that wakes after a restart sees it
     * is no longer this one and ends.
     */
    private static volatile Thread receiveThread;

    private static Context mainContext;

    private static BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(android.content.Context ctxt, Intent intent) {

            // A missing level extra yields 0, which counts as low battery.
            batteryStrength = intent.getIntExtra("level", 0);
            if (batteryStrength < BATTERY_LIMIT && !PhoneStateReader.canIgnoreExpose(ctxt)) {
                // set, not add: the slot at currentSecond already exists because the sampling loop
                // creates it before moving the index.
                exposeTimeSeconds.set(currentSecond, 1);
                lowBatterySeconds.set(currentSecond, 1);
            }
        }
    };

    public static void startService(final Context context)
    {
        mainContext = context;
        currentSecond = 0;
        // New lists drop the previous call's flags, so the counts cover only this call.
        lowSignalSeconds = new ArrayList<>();
        lowBatterySeconds = new ArrayList<>();
        exposeTimeSeconds = new ArrayList<>();

        mPhoneStatelistener = new MyPhoneStateListener();

        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Set before the thread starts so its loop condition holds on the first check.
        isRun = true;
        //Start a new thread that records signal and battery state each second.
        receiveThread = new Thread(){
            @Override
            public void run() {
                // Slot 0 exists before the first pass, so a callback arriving before currentSecond
                // first advances still has a slot to write.
                exposeTimeSeconds.add(0, 0);
                lowSignalSeconds.add(0, 0);
                lowBatterySeconds.add(0, 0);
                while(isRun && receiveThread == this){
                    Log.i("exposeTimeSeconds", exposeTimeSeconds.toString());

                    //initialize the variables at the beginning of each second
                    // The slot is added first, then the index moves to it, so a listener that
                    // marks currentSecond in between still finds its slot. Adding at index == size
                    // appends, which keeps index and size in step.
                    exposeTimeSeconds.add(currentSecond + 1, 0);
                    lowSignalSeconds.add(currentSecond + 1, 0);
                    lowBatterySeconds.add(currentSecond + 1, 0);
                    currentSecond++;

                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                    // current battery state to the receiver.
                    context.getApplicationContext().registerReceiver(mBatInfoReceiver,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                    mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    Log.i("run", currentSecond+"");
                    isSpeakerOn(context);
                }
                // After the call, the battery receiver and signal listener are released, unless a
                // newer start has taken them over.
                if (receiveThread == this) {
                    context.getApplicationContext().unregisterReceiver(mBatInfoReceiver);
                    mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_NONE);
                }
            }
        };
        receiveThread.start();
    }

    private static class MyPhoneStateListener extends PhoneStateListener {
        /* Get the Signal strength from the provider, each time there is an update */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            // Converts the GSM ASU value (0 to 31) to dBm: ASU 6 gives -101 dBm, which is low; ASU
            // 7 gives -99 dBm, which is not. The unknown value 99 gives 85 dBm and never counts as
            // low.
            mSignalStrength = (2 * gsmSignalStrength - 113); // -> dBm

            // mainContext is the context given to the latest startService, used here for the
            // headset and speaker check.
            if (mSignalStrength < SIGNAL_LIMIT && !canIgnoreExpose(mainContext)) {
                exposeTimeSeconds.set(currentSecond, 1);
                lowSignalSeconds.set(currentSecond, 1);
            }
        }
    }

    public static int getSignalStrength() {
        return mSignalStrength;
    }

    public static int getBatteryStrength() {
        return batteryStrength;
    }

    /**
     * Sums the flags in the newest duration slots, e.g. 10 slots and a 4 s call sum slots 6 to 9;
     * the other count methods work the same way.
     */
    public static int getLowSignalSeconds(int duration){
        int startPos = getStartPos(duration, lowSignalSeconds);
        int lowSignalSecondsCount = 0;
        for (int i = startPos; i < lowSignalSeconds.size(); i ++){
            lowSignalSecondsCount = lowSignalSecondsCount + lowSignalSeconds.get(i);
        }
        return lowSignalSecondsCount;
    }

    public static int getLowBatterySeconds(int duration){
        int startPos = getStartPos(duration, lowBatterySeconds);

        int lowBatterySecondsCount = 0;
        for (int i = startPos; i < lowBatterySeconds.size(); i ++){
            lowBatterySecondsCount = lowBatterySecondsCount + lowBatterySeconds.get(i);
        }
        return lowBatterySecondsCount;
    }

    public static int getExposeTimeSeconds(int duration){
        int startPos = getStartPos(duration, exposeTimeSeconds);

        int exposeTimeSecondsCount = 0;
        for (int i = startPos; i < exposeTimeSeconds.size(); i ++){
            exposeTimeSecondsCount = exposeTimeSecondsCount + exposeTimeSeconds.get(i);
        }
        return exposeTimeSecondsCount;
    }

    /**
     * Index of the first of the newest dur entries, clamped to 0 when dur exceeds the list size; a
     * dur of 0 gives the size, so the sum is 0.
     */
    private static int getStartPos(int dur, List<Integer> integers){
        int startPos = integers.size()-dur;
        if (startPos < 0){
            startPos = 0;
        }
        return startPos;
    }

    @Nullable
    public static Call getLastCallDetails(Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i("No Permission", "Call log");
            return null;
        }
        Call callDetails = null;

        // "limit 1" is appended to the sort order, so only the newest entry is returned and the
        // loop runs at most once.
        Cursor managedCursor = context.getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, null, null,null, CallLog.Calls.DATE + " DESC limit 1");
        if (managedCursor == null) {
            return null;
        }

        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex( CallLog.Calls.DATE);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

        while (managedCursor.moveToNext()) {
            String phNumber = managedCursor.getString(number);
            int callType = Integer.parseInt( managedCursor.getString( type ) );
            Date callDayTime = new Date(Long.valueOf(managedCursor.getString(date)));
            int callDuration = Integer.parseInt(managedCursor.getString(duration) );
            // A zero-length entry, such as an unanswered call, leaves the result null.
            if (callDuration > 0){
                callDetails = new Call(callDuration, callType, phNumber, callDayTime);
            }
        }
        managedCursor.close();
        return callDetails;

    }

    public static boolean canIgnoreExpose(Context context){
        // Only a wired headset or the speakerphone counts; any other audio route does not excuse
        // exposure.
        return isHeadsetPlugged(context) || isSpeakerOn(context);
    }

    public static boolean isHeadsetPlugged(Context context){
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.isWiredHeadsetOn();
    }

    public static boolean isSpeakerOn(Context context){
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Log.i("speaker on", audio.isSpeakerphoneOn()+"");
        return audio.isSpeakerphoneOn();
    }

    public static boolean isValidState(){
        // Uses the last readings only; before any battery broadcast batteryStrength is 0, so this
        // returns false.
        return (mSignalStrength >= SIGNAL_LIMIT) && (batteryStrength >= BATTERY_LIMIT);
    }


}
