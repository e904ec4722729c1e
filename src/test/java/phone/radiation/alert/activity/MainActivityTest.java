/*
 * Drives MainActivity and AboutNewActivity under Robolectric against records stored through
 * RadiationRecordService, which the activity reads back from the same application storage. Each
 * test stores any records first and then launches the screen, either without permissions, so it
 * asks for them, or with both call permissions granted. It then checks text views, pie chart data
 * sets, dialogs, toasts and started intents. Dialog lookups idle the main looper first, so work
 * the activity posted has run. The expected figures come from storeRecords and are traced in the
 * comments below.
 */
package phone.radiation.alert.activity;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import phone.radiation.alert.R;
import phone.radiation.alert.cache.RadiationRecordService;
import phone.radiation.alert.model.Call;
import phone.radiation.alert.model.CallStatus;
import phone.radiation.alert.model.RadiationRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds. A record stamped now minus 2 * DAY lies two calendar days back, and
     * the tests expect a span of 3 days from it, counting that day and today inclusively.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store lives in the application's cache folder, as RadiationRecordServiceTest shows.
     * Robolectric gives each test a fresh application, so records do not carry over between tests.
     */
    private final RadiationRecordService service = new RadiationRecordService();
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Computed once, when the test instance is built, in the yyyy-MM-dd form that the date view
     * and the range dialog's from field show.
     */
    private final String today = dayFormat.format(new Date());

    /** Today: 90 s, 30 of them exposed; two days ago: 60 s, 45 exposed. */
    private void storeRecords() {
        // Derived figures: today's chart gets 30 of 90 exposed seconds, which is 33.3% high and
        // 66.7% safe over 1m 30s. The all-records chart gets 75 of 150, which is 50% over 2m 30s.
        RadiationRecord old = new RadiationRecord(60, 45, 0, System.currentTimeMillis() - 2 * DAY, "111");
        // The exposed seconds are set explicitly, and every percentage the tests expect follows
        // from these values.
        old.setExposeTimeSeconds(45);
        service.add(app, old);
        RadiationRecord recent = new RadiationRecord(90, 30, 0, System.currentTimeMillis(), "222");
        recent.setExposeTimeSeconds(30);
        service.add(app, recent);
    }

    private MainActivity launch(Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so whatever those
        // steps do has happened before the test looks.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launchGranted() {
        // With both permissions granted before launch, the tests below find the charts already
        // filled.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        return launch(null);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PieDataSet slices(MainActivity activity, int id) {
        return ((PieChart) activity.findViewById(id)).getData().getDataSet();
    }

    private static AlertDialog latestAlertDialog() {
        // Runs the tasks posted to the main looper, so a dialog shown from a posted task exists
        // before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog) {
        // Joins the appcompat alert title and the message with a newline, the shape that the
        // startsWith checks below match, e.g. "Warning!\nCall Duration: ...".
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + "\n"
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void launcherOpensMainScreenAndAsksForPermissions() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = launch(launch);

        // assertSame on the class requires exactly the support Toolbar, not a subclass.
        assertSame(activity.findViewById(R.id.toolbar).getClass(), android.support.v7.widget.Toolbar.class);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.pieChartToday));
        assertNotNull(activity.findViewById(R.id.pieChartUpto));
        assertNotNull(activity.findViewById(R.id.tvExposePercentageUpto));
        // Neither permission was granted, so the launch itself asks for both, using request code
        // 222, the code the next test answers with.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(222, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);
    }

    @Test
    public void permissionAnswerFillsChartsOrToasts() {
        storeRecords();
        MainActivity activity = launch(null);
        // Reuses the permission names the activity asked for, so the answer matches its request.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        // A denial shows a toast and leaves the all-records section empty, even though records are
        // stored.
        activity.onRequestPermissionsResult(222, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Required Permissions not Set.!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.tvDurationUpto));

        // Granting afterwards draws both sections. The records span from two days back through
        // today, which gives 3 days.
        activity.onRequestPermissionsResult(222, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Duration: 3 days", text(activity, R.id.tvDurationUpto));
        assertEquals("Date: " + today, text(activity, R.id.tvDateToday));
    }

    @Test
    public void todaysChartCountsTodaysRecordsOnly() {
        storeRecords();
        // Only the record stamped now falls in today's chart: 90 seconds with 30 exposed gives 30
        // / 90 = 33.3% high and 66.7% safe.
        MainActivity activity = launchGranted();

        assertEquals("Date: " + today, text(activity, R.id.tvDateToday));
        assertEquals("Total call duration: 1m 30s", text(activity, R.id.tvTotalDurationToday));
        assertEquals("High radiation calls: 33.3%", text(activity, R.id.tvExposePercentageToday));
        assertEquals("Safe call: 66.7%", text(activity, R.id.tvSafePercentageToday));
        PieDataSet set = slices(activity, R.id.pieChartToday);
        // The safe slice comes first and the high-radiation slice second, each labelled with its
        // percentage.
        assertEquals(2, set.getEntries().size());
        assertEquals("66.7%", set.getEntries().get(0).getLabel());
        assertEquals("33.3%", set.getEntries().get(1).getLabel());
    }

    @Test
    public void todaysChartWithNoCallTodayIsOneSafeSlice() {
        // No setExposeTimeSeconds call here, and no record falls on today.
        service.add(app, new RadiationRecord(60, 0, 0, System.currentTimeMillis() - 2 * DAY, "111"));
        MainActivity activity = launchGranted();

        // With no call today, the total reads 0 mins and the chart holds a single slice, 100%
        // safe.
        assertEquals("Total call duration: 0 mins", text(activity, R.id.tvTotalDurationToday));
        assertEquals("Safe call: 100%", text(activity, R.id.tvSafePercentageToday));
        assertEquals(1, slices(activity, R.id.pieChartToday).getEntries().size());
        // The all-records section still starts from the two-day-old record.
        assertEquals("Duration: 3 days", text(activity, R.id.tvDurationUpto));
    }

    @Test
    public void allRecordsChartCountsEveryRecordSinceTheEarliest() {
        storeRecords();
        MainActivity activity = launchGranted();

        // Both records count: 90 + 60 = 150 seconds, shown as 2m 30s, with 30 + 45 = 75 exposed,
        // and 75 / 150 = 50%.
        assertEquals("Duration: 3 days", text(activity, R.id.tvDurationUpto));
        assertEquals("Total call duration: 2m 30s", text(activity, R.id.tvTotalDurationUpto));
        assertEquals("High radiation calls: 50%", text(activity, R.id.tvExposePercentageUpto));
        assertEquals(2, slices(activity, R.id.pieChartUpto).getEntries().size());
    }

    @Test
    public void dateRangeDrawsTheRangeAndRefusesFromAfterTo() {
        storeRecords();
        MainActivity activity = launchGranted();

        activity.findViewById(R.id.btnDateRange).performClick();
        // The range dialog opens with today in its from field.
        AlertDialog dialog = latestAlertDialog();
        assertEquals(today, ((TextView) dialog.findViewById(R.id.tvFrom)).getText().toString());
        // Confirming with today as the only day closes the dialog and redraws the all-records
        // section over that day, which holds only the 90-second record.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Duration: 1 day", text(activity, R.id.tvDurationUpto));
        assertEquals("Total call duration: 1m 30s", text(activity, R.id.tvTotalDurationUpto));
        assertEquals("High radiation calls: 33.3%", text(activity, R.id.tvExposePercentageUpto));

        activity.findViewById(R.id.btnDateRange).performClick();
        dialog = latestAlertDialog();
        // Tapping the from field opens a DatePickerDialog, which is set here to tomorrow.
        dialog.findViewById(R.id.tvFrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's date callback, so the from field shows the chosen day.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dayFormat.format(tomorrow.getTime()),
                ((TextView) dialog.findViewById(R.id.tvFrom)).getText().toString());

        // A from date after the to date is refused with a toast, and the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("From date should comes before.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dateRangeWithNoStoredRecordsShowsAnEmptyRange() {
        MainActivity activity = launchGranted();

        activity.findViewById(R.id.btnDateRange).performClick();
        // With nothing stored, the range still counts one day and shows 0 mins.
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Total call duration: 0 mins", text(activity, R.id.tvTotalDurationUpto));
        assertEquals("Duration: 1 day", text(activity, R.id.tvDurationUpto));
    }

    @Test
    public void resetAsksThenDeletesEverythingAndReopens() throws InterruptedException {
        storeRecords();
        MainActivity activity = launchGranted();

        activity.findViewById(R.id.btnReset).performClick();
        AlertDialog dialog = latestAlertDialog();
        assertTrue(dialogText(dialog).startsWith("Reset all records"));
        // Cancelling keeps both records.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, service.getAll(app).size());

        activity.findViewById(R.id.btnReset).performClick();
        // The loop waits for the confirmation toast. It runs up to 500 rounds 10 ms apart, about
        // five seconds, and idles the main looper each round so work posted back to it runs.
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("All deleted !", ShadowToast.getTextOfLatestToast());
        // An emptied store reads back null, not an empty list. The screen then finishes and starts
        // MainActivity again.
        assertNull(service.getAll(app));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutButtonOpensAboutScreen() {
        MainActivity activity = launchGranted();

        activity.findViewById(R.id.btnAbout).performClick();
        // The about button starts an activity. Building AboutNewActivity from that intent shows
        // text that mentions weak signal.
        Intent started = shadowOf(app).getNextStartedActivity();
        AboutNewActivity about = Robolectric.buildActivity(AboutNewActivity.class, started).setup().get();
        assertTrue(text(about, R.id.tvAbout).contains("weak signal"));
    }

    @Test
    public void callResultDialogCongratulatesOrWarns() {
        // The call lasts 90 seconds, so the dialog reads 1 min and 30 seconds.
        Call call = new Call(90, android.provider.CallLog.Calls.OUTGOING_TYPE, "333", new Date());
        // The callStatus extra makes the launch show a result dialog. All-zero counts give the
        // congratulation.
        MainActivity activity = launch(new Intent(app, MainActivity.class)
                .putExtra("callStatus", new CallStatus(call, 0, 0, 0)));
        String shown = dialogText(latestAlertDialog());
        assertTrue(shown, shown.startsWith("Congratulation!\nCall Duration: 1 min and 30 seconds\nZERO radiation level."));

        // With counts 30, 15 and 40 on the 90-second call, the warning shows 50.0%, which equals
        // (30 + 15) / 90.
        launch(new Intent(app, MainActivity.class).putExtra("callStatus", new CallStatus(call, 30, 15, 40)));
        shown = dialogText(latestAlertDialog());
        assertTrue(shown, shown.startsWith("Warning!\nCall Duration: 1 min and 30 seconds\nYou expose to 50.0% high radiation"));
        // The first screen, opened with a call result, is finishing by this point.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesMainScreen() {
        MainActivity activity = launchGranted();

        // A full back press is dispatched, key down then key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
