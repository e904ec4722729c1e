/*
 * Watches the phone's call state and drives PhoneStateReader around each call. On off-hook it
 * starts the per-second sampling and, one second later, shows a toast if neither headset nor
 * speaker is in use and signal or battery is below its limit. On the idle state after a call it
 * stops sampling, waits 800 ms, then reads the newest call-log entry. It builds a CallStatus from
 * the exposure counts for that call's duration, opens MainActivity with it and saves a
 * RadiationRecord. The static hadCall flag joins the two states, so an idle state with no off-hook
 * before it does nothing.
 */
package phone.radiation.alert.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import phone.radiation.alert.activity.MainActivity;
import phone.radiation.alert.cache.RadiationRecordService;
import phone.radiation.alert.model.Call;
import phone.radiation.alert.model.CallStatus;
import phone.radiation.alert.model.RadiationRecord;

public class CustomPhoneStateListener extends PhoneStateListener{
    Context context;
    /**
     * Static, so it is shared by every listener instance; it is set at off-hook and cleared by the
     * first idle state after it.
     */
    private static boolean hadCall = false;

    public CustomPhoneStateListener(Context context){
        this.context = context;
    }

    public void onCallStateChanged(int state, String incomingNumber){
        super.onCallStateChanged(state, incomingNumber);
        switch (state){
            case TelephonyManager.CALL_STATE_IDLE:
                if (hadCall) {
                    hadCall = false;
                    PhoneStateReader.stopService();
                    Thread cStatusChecker = new Thread() {
                        public void run() {
                            try {
                                // The pause runs on this worker thread, not the thread delivering
                                // call-state events; an interruption is ignored and the read still
                                // happens.
                                sleep(800);
                            } catch (InterruptedException e) {
                            }
                            // Null when call-log permission is missing, the query returns no
                            // cursor, or the newest entry has duration 0; then nothing is shown or
                            // stored.
                            Call callDetails = PhoneStateReader.getLastCallDetails(context);
                            if (callDetails != null) {
                                int duration = callDetails.getDuration();

                                // The call-log duration in seconds limits each count to the newest
                                // slots, e.g. a 5 s call with 8 recorded slots counts slots 3 to
                                // 7.
                                CallStatus callStatus = new CallStatus(callDetails,
                                        PhoneStateReader.getLowSignalSeconds(duration),
                                        PhoneStateReader.getLowBatterySeconds(duration),
                                        PhoneStateReader.getExposeTimeSeconds(duration));

                                Log.i("callStatus", callStatus.toString());
                                Intent mIntent = new Intent(context, MainActivity.class);
                                mIntent.putExtra("callStatus", callStatus);
                                // Needed because the activity is started from a plain Context on a
                                // background thread, not from an Activity.
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mIntent);

                                RadiationRecord record = new RadiationRecord(callStatus);
                                RadiationRecordService service = new RadiationRecordService();
                                service.add(context, record);
                            }

                        }
                    };
                    cStatusChecker.start();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // A second off-hook event during the same call leaves the running sampler alone
                // instead of resetting its counts.
                if (!PhoneStateReader.isRunning()) {
                    PhoneStateReader.startService(context);
                }
                if (!hadCall) {
                    Thread cStatusChecker = new Thread(){
                        // The field initializer runs while the thread object is built, on the
                        // thread handling the call-state event, so the toast is posted back to
                        // that thread's looper.
                        Handler handler = new Handler();
                        public void run(){
                            try{
                                // The delay lets the signal listener and battery receiver update
                                // the readings that isValidState checks.
                                sleep(1000);
                            }catch (InterruptedException e){}
                            if (!PhoneStateReader.canIgnoreExpose(context) && !PhoneStateReader.isValidState()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Please use headset and speakers to reduce the radiation.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    cStatusChecker.start();
                }
                // Set after the check, so only the first off-hook of a call starts a warning
                // thread.
                hadCall = true;
                break;
        }
    }
}
