/*
 * Plays whole phone calls through the app under Robolectric, using a fake call log, a sticky
 * battery broadcast, a phone-state broadcast and TelephonyManager call states going from off-hook
 * to idle. The app's work runs on threads of its own, so the test finds them by class name, joins
 * them and then idles the main looper to run what they posted. It then reads the CallStatus sent
 * to MainActivity, the toast and the saved record. It also checks that listening stops once a call
 * ends and that calls following each other share a single sampler.
 */
package phone.radiation.alert.util;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import phone.radiation.alert.activity.MainActivity;
import phone.radiation.alert.cache.RadiationRecordService;
import phone.radiation.alert.model.CallStatus;
import phone.radiation.alert.model.RadiationRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's call log, holding the one call that just ended. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Number, type, date and duration columns. The one row is an outgoing call of 3
            // seconds to 5550123, stamped now.
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION});
            cursor.addRow(new Object[]{"5550123", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 3});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // Registers the fake under the real call log authority, so call log queries reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    /** The app's live worker threads, the anonymous threads of that class. */
    private static List<Thread> workers(Class<?> owner) {
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches nested and anonymous Thread subclasses declared in owner, whose names start
            // with owner$. A plain Thread running a Runnable has class Thread and is not found.
            if (thread.getClass().getName().startsWith(owner.getName() + "$")) {
                workers.add(thread);
            }
        }
        return workers;
    }

    /** Waits, at most a few seconds, for the app's worker threads of that class, then runs what they posted. */
    private static void awaitWorkers(Class<?> owner) throws InterruptedException {
        for (Thread thread : workers(owner)) {
            // Each join waits at most 3 s. A thread still running after that is left behind, and
            // the test carries on.
            thread.join(3000);
        }
        // Runs the toasts, activity starts and other work that the threads posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one call as the phone does, with the given battery level, and gives what was sent to MainActivity. */
    private CallStatus call(int batteryLevel) throws InterruptedException {
        // The broadcast is sticky, so a battery receiver registered later during the call still
        // gets this level at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", batteryLevel));
        // The broadcast reaches CallReceiver, which hands a new listener to TelephonyManager.
        // Idling runs onReceive before any call state changes.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);

        // The shadow passes each call state change to the listeners registered with it.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The hint check, a second after the sampler started; the call ends between two samples.
        awaitWorkers(CustomPhoneStateListener.class);
        Thread.sleep(500);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitWorkers(CustomPhoneStateListener.class);
        // The listener threads are awaited first and the sampler threads second; only then is the
        // started intent read.
        awaitWorkers(PhoneStateReader.class);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The same callStatus extra that MainActivityTest launches with.
        return (CallStatus) started.getSerializableExtra("callStatus");
    }

    @Test
    public void lowBatteryCallIsMeasuredShownAndSaved() throws InterruptedException {
        // Level 5 counts as low battery: the headset hint is shown, and both low-battery and
        // exposed seconds are above zero.
        CallStatus status = call(5);

        assertEquals("Please use headset and speakers to reduce the radiation.", ShadowToast.getTextOfLatestToast());
        assertTrue(status.getLowBatterySeconds() > 0);
        assertTrue(status.getExposeTimeSeconds() > 0);
        List<RadiationRecord> records = new RadiationRecordService().getAll(app);
        assertEquals(1, records.size());
        // The number and duration come from the fake call log row, not from the test's timing.
        assertEquals("5550123", records.get(0).getNumber());
        assertEquals(3, records.get(0).getDuration());

        // The call is over: battery and signal updates no longer reach the sampler.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        int signal = PhoneStateReader.getSignalStrength();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
        assertEquals(signal, PhoneStateReader.getSignalStrength());
    }

    @Test
    public void callStartedRightAfterAnotherEndsHasOneSampler() throws InterruptedException {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(200);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Idle and off-hook arrive back to back, so a second call starts while the first call's
        // threads may still be running.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(2500);

        // Counted while the second call is still on, because ending it lets the workers finish.
        // The assertion then requires exactly one live PhoneStateReader thread.
        int samplers = workers(PhoneStateReader.class).size();
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitWorkers(CustomPhoneStateListener.class);
        awaitWorkers(PhoneStateReader.class);
        assertEquals(1, samplers);
    }

    @Test
    public void goodBatteryOrHeadsetCountsNothing() throws InterruptedException {
        // Level 80 is not low: no hint is shown and no exposed seconds are counted.
        CallStatus status = call(80);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, status.getExposeTimeSeconds());

        // With a wired headset on, even level 5 counts nothing and shows no hint.
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        status = call(5);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, status.getLowBatterySeconds());
        assertEquals(0, status.getExposeTimeSeconds());
    }
}
