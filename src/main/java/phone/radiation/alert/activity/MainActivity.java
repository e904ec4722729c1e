/*
 * Shows two pie charts of stored call radiation records: one for records whose date is today, one
 * for all records or for a range the user picks. onCreate binds the views, shows a dialog for a
 * CallStatus extra if one was passed, finishes the instance held in the static field and then
 * checks call-log and phone-state permissions. Records load through setData, either at once when
 * nothing is missing or from onRequestPermissionsResult. The range dialog fills dateFrom and
 * dateTo and redraws the second chart from the cached list. Reset deletes every record off the UI
 * thread and then relaunches the activity.
 */
package phone.radiation.alert.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import phone.radiation.alert.R;
import phone.radiation.alert.cache.RadiationRecordService;
import phone.radiation.alert.model.Call;
import phone.radiation.alert.model.CallStatus;
import phone.radiation.alert.model.RadiationRecord;
import phone.radiation.alert.util.Dialog;

public class MainActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * pieChartToday shows today's records; pieChartUpto shows either every record or the chosen
     * date range.
     */
    private PieChart pieChartToday, pieChartUpto;
    private TextView tvDateToday, tvTotalDurationToday, tvExposePercentageToday, tvSafePercentageToday,
            tvDurationUpto, tvTotalDurationUpto, tvExposePercentageUpto;
    private TextView tvFrom, tvTo;
    /**
     * Besides formatting labels, this pattern serves as a day key: two timestamps on the same
     * local day format to the same string, which the today filter and the range check rely on.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * At most one decimal place and no trailing zero, so 33.333 becomes "33.3" and 100.0 becomes
     * "100".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.#");
    private String todayDateStr;
    /**
     * Both ends start at the moment of creation, so the range dialog opens on today for both ends
     * until a picker changes them.
     */
    private Date dateFrom = new Date(), dateTo = new Date();
    private final String DATE = "Date: ";
    private final String DURATION = "Duration: ";
    private final String TOTAL_CALL_DURATION = "Total call duration: ";
    private final String HIGH_EXPOSE = "High radiation calls: ";
    private final String SAFE_CALL = "Safe call: ";
    /**
     * Cache filled by setData; range filtering reads this list rather than the service, so it
     * reflects the records as of the last load.
     */
    private List<RadiationRecord> radiationRecords = new ArrayList<>();
    private RadiationRecordService recordService = new RadiationRecordService();
    /**
     * Holds the most recently created instance; a new onCreate finishes whichever instance is
     * still held before replacing it.
     */
    public static MainActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Fixed once per creation, so if the activity stays open past midnight, the today chart
        // keeps matching the earlier day.
        todayDateStr = simpleDateFormat.format(new Date());

        // This must run before mainActivity is set to this further down, or the activity would
        // finish itself.
        if (mainActivity != null) {
            mainActivity.finish();
        }

        init();
        if (this.getIntent().hasExtra("callStatus")) {
            CallStatus callStatus = (CallStatus) this.getIntent().getSerializableExtra("callStatus");
            Dialog.createSuitableDialog(callStatus, this).show();
        }

        // Runs after init, so the views are bound before setData writes to them.
        checkPermissions();
        mainActivity = this;
    }

    /**
     * Collects only the permissions not yet granted; the request code 222 is the one
     * onRequestPermissionsResult checks.
     */
    public void checkPermissions() {
        boolean shouldAsk = false;
        ArrayList<String> strings = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            shouldAsk = true;
            strings.add(Manifest.permission.READ_CALL_LOG);
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            shouldAsk = true;
            strings.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (shouldAsk) {
            ActivityCompat.requestPermissions(this, strings.toArray(new String[strings.size()]), 222);
        } else {
            setData();
        }
    }

    /**
     * getAll may return null, in which case neither chart is drawn and only the cache is replaced
     * with an empty list.
     */
    private void setData() {
        radiationRecords = recordService.getAll(this);
        if (radiationRecords != null) {
            Log.i("all_list", radiationRecords.toString());
            setDataToChartUpto(radiationRecords);

            List<RadiationRecord> radiationRecordsToday = filterRecords(radiationRecords);
            Log.i("today_list", radiationRecordsToday.toString());
            setDataToChartToday(radiationRecordsToday);
        } else {
            // Nothing stored yet: a date range then shows an empty chart.
            radiationRecords = new ArrayList<>();
        }
    }

    private void init() {
        pieChartToday = findViewById(R.id.pieChartToday);
        pieChartUpto = findViewById(R.id.pieChartUpto);

        tvDateToday = findViewById(R.id.tvDateToday);
        tvTotalDurationToday = findViewById(R.id.tvTotalDurationToday);
        tvExposePercentageToday = findViewById(R.id.tvExposePercentageToday);
        tvSafePercentageToday = findViewById(R.id.tvSafePercentageToday);

        tvDurationUpto = findViewById(R.id.tvDurationUpto);
        tvTotalDurationUpto = findViewById(R.id.tvTotalDurationUpto);
        tvExposePercentageUpto = findViewById(R.id.tvExposePercentageUpto);
    }

    /**
     * A total of 300 with 60 exposed gives 60 / 300 * 100 = 20% exposed and 80% safe. A total of
     * zero skips the division, so exposed stays 0 and the chart shows a single "100%" safe slice.
     */
    private void setDataToChartToday(List<RadiationRecord> radiationRecords) {
        float totalDuration = getTotalCallDuration(radiationRecords);
        float totalExposedDuration = getTotalExposedTime(radiationRecords);
        Log.i("totalExposedDuration", totalExposedDuration + "");
        float exposedPercentage = 0;
        if (totalDuration != 0) {
            exposedPercentage = totalExposedDuration / totalDuration * 100;
        }

        float safePercentage = 100 - exposedPercentage;

        Log.i("exposedPercentage", exposedPercentage + "");
        Log.i("safePercentage", safePercentage + "");

        String exposedLabel = decimalFormat.format(exposedPercentage) + "%";
        String safeLabel = decimalFormat.format(safePercentage) + "%";

        tvDateToday.setText(DATE + todayDateStr);
        // The cast drops any fraction; Call is built here only to format the summed duration.
        tvTotalDurationToday.setText(TOTAL_CALL_DURATION + new Call((int) totalDuration).getDurationStrShort());
        tvExposePercentageToday.setText(HIGH_EXPOSE + exposedLabel);
        tvSafePercentageToday.setText(SAFE_CALL + safeLabel);

        List<PieEntry> entries = new ArrayList<>();
        // A zero-sized slice is left out, so its label is not drawn; the entry order (safe then
        // exposed) has to match the colour order set below.
        if (safePercentage == 100) {
            entries.add(new PieEntry(safePercentage, safeLabel));
        } else if (safePercentage == 0) {
            entries.add(new PieEntry(exposedPercentage, exposedLabel));
        } else {
            entries.add(new PieEntry(safePercentage, safeLabel));
            entries.add(new PieEntry(exposedPercentage, exposedLabel));
        }

        PieDataSet set = new PieDataSet(entries, " ");

        // These branches mirror the entry branches, so each slice gets its colour: blue for safe
        // and red for exposed.
        if (safePercentage == 100) {
            set.setColors(new int[]{Color.BLUE});
        } else if (safePercentage == 0) {
            set.setColors(new int[]{Color.RED});
        } else {
            set.setColors(new int[]{Color.BLUE, Color.RED});
        }

        setDataToPieChart(set, pieChartToday);
    }

    /**
     * Uses the same percentage math as the today chart, but the day count below always comes from
     * the service's first record, whatever list is passed; showPieChartInRange overwrites that
     * count afterwards.
     */
    private void setDataToChartUpto(List<RadiationRecord> radiationRecords) {
        float totalDuration = getTotalCallDuration(radiationRecords);
        float totalExposedDuration = getTotalExposedTime(radiationRecords);
        float exposedPercentage = 0;

        if (totalDuration != 0) {
            exposedPercentage = totalExposedDuration / totalDuration * 100;
        }

        float safePercentage = 100 - exposedPercentage;
        Log.i("exposedPercentage", exposedPercentage + "");
        Log.i("safePercentage", safePercentage + "");

        String exposedLabel = decimalFormat.format(exposedPercentage) + "%";
        String safeLabel = decimalFormat.format(safePercentage) + "%";

        RadiationRecord firstRecord = recordService.getFirst(this);
        long todayMills = System.currentTimeMillis();
        // With no stored record, both ends are now, which gives a count of 1 day.
        if (firstRecord != null) {
            long lastDate = firstRecord.getTime();
            setNumDays(lastDate, todayMills);
        } else {
            setNumDays(todayMills, todayMills);
        }

        tvTotalDurationUpto.setText(TOTAL_CALL_DURATION + new Call((int) totalDuration).getDurationStrShort());
        tvExposePercentageUpto.setText(HIGH_EXPOSE + exposedLabel);

        List<PieEntry> entries = new ArrayList<>();
        if (safePercentage == 100) {
            entries.add(new PieEntry(safePercentage, safeLabel));
        } else if (safePercentage == 0) {
            entries.add(new PieEntry(exposedPercentage, exposedLabel));
        } else {
            entries.add(new PieEntry(safePercentage, safeLabel));
            entries.add(new PieEntry(exposedPercentage, exposedLabel));
        }

        PieDataSet set = new PieDataSet(entries, " ");
        if (safePercentage == 100) {
            set.setColors(new int[]{Color.BLUE});
        } else if (safePercentage == 0) {
            set.setColors(new int[]{Color.RED});
        } else {
            set.setColors(new int[]{Color.BLUE, Color.RED});
        }

        setDataToPieChart(set, pieChartUpto);
    }

    /**
     * The count is inclusive: two timestamps on the same local day give 0 + 1 = 1 "day", and the
     * 1st to the 3rd of a month gives 2 + 1 = 3 "days". Joda's LocalDate uses the default time
     * zone, so only calendar days matter.
     */
    private void setNumDays(long day1, long day2) {
        LocalDate d1 = new LocalDate(day1);
        LocalDate d2 = new LocalDate(day2);
        int days = Days.daysBetween(d1, d2).getDays() + 1;
        String dayStr = " day";
        if (days != 1) {
            dayStr = " days";
        }
        tvDurationUpto.setText(DURATION + days + dayStr);
    }

    /**
     * Slice values, the description, the legend and the centre hole are turned off so only the
     * coloured slices remain; invalidate makes the chart redraw with the new data.
     */
    private void setDataToPieChart(PieDataSet pieDataSet, PieChart pieChart) {
        pieDataSet.setDrawValues(false);
        PieData data = new PieData(pieDataSet);
        pieChart.setData(data);
        pieChart.setDescription(null);
        pieChart.getLegend().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.invalidate();
    }

    /**
     * Sums into an int; callers widen the result to float before dividing.
     */
    private int getTotalCallDuration(List<RadiationRecord> radiationRecords) {
        int count = 0;
        for (int i = 0; i < radiationRecords.size(); i++) {
            count += radiationRecords.get(i).getDuration();
        }
        return count;
    }

    private int getTotalExposedTime(List<RadiationRecord> radiationRecords) {
        int count = 0;
        for (int i = 0; i < radiationRecords.size(); i++) {
            count += radiationRecords.get(i).getExposeTimeSeconds();
        }
        return count;
    }

    /**
     * A record is kept when its formatted day equals todayDateStr; null entries are skipped, and
     * an empty input gives an empty list.
     */
    private List<RadiationRecord> filterRecords(List<RadiationRecord> radiationRecords) {
        List<RadiationRecord> radiationRecordsFiltered = new ArrayList<>();
        Log.i("Today", todayDateStr);
        for (int i = 0; i < radiationRecords.size(); i++) {
            if (radiationRecords.get(i) != null) {
                if (todayDateStr.equals(simpleDateFormat.format(new Date(radiationRecords.get(i).getTime())))) {
                    radiationRecordsFiltered.add(radiationRecords.get(i));
                }
            }
        }

        return radiationRecordsFiltered;
    }

    /**
     * Both ends are inclusive: the range runs from the start of the from day to 23:59:59.999 on the
     * to day, whatever time of day the Dates carry.
     */
    private List<RadiationRecord> filterRecords(List<RadiationRecord> radiationRecords, Date from, Date to) {
        Calendar calFrom = Calendar.getInstance();
        calFrom.setTime(from);
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calFrom.set(Calendar.MILLISECOND, 0);

        Calendar calTo = Calendar.getInstance();
        calTo.setTime(to);
        calTo.set(Calendar.HOUR_OF_DAY, 23);
        calTo.set(Calendar.MINUTE, 59);
        calTo.set(Calendar.SECOND, 59);
        calTo.set(Calendar.MILLISECOND, 999);

        // Taking a record at the end of either day: a record at 23:59:59.999 on the to day is
        // included, and one a millisecond later is not.
        long fromMills = calFrom.getTimeInMillis();
        long toMills = calTo.getTimeInMillis();

        List<RadiationRecord> radiationRecordsFiltered = new ArrayList<>();
        for (int i = 0; i < radiationRecords.size(); i++) {
            RadiationRecord record = radiationRecords.get(i);
            if (record != null) {
                if (record.getTime() >= fromMills && record.getTime() <= toMills) {
                    radiationRecordsFiltered.add(record);
                }
            }
        }

        return radiationRecordsFiltered;
    }

    public void reset(View view) {
        createResetDialog(this).show();
    }

    public void showAbout(View view) {
        startActivity(new Intent(this, AboutNewActivity.class));
    }

    /**
     * Finishes this activity directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The Handler is created in the thread object's field initializer, which runs during onClick
     * on the UI thread, so the posted Runnable runs on the main thread after deleteAll returns.
     * Finishing and restarting the activity reloads the now-empty charts.
     */
    public AlertDialog createResetDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Reset all records")
                .setMessage("Are you sure to delete all saved records?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new Thread() {
                            private Handler handler = new Handler();

                            @Override
                            public void run() {
                                recordService.deleteAll(context);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "All deleted !", Toast.LENGTH_SHORT)
                                                .show();
                                        finish();
                                        startActivity(new Intent(context, MainActivity.class));
                                    }
                                });
                            }
                        }.start();
                    }
                })
                .setNegativeButton("No", null);
        return builder.create();
    }

    /**
     * The tag records which end is being edited, and the picker opens on that end's current value.
     */
    private void createDatePicker(String tag) {
        Calendar calendar = Calendar.getInstance();
        if ("from".equals(tag)) {
            calendar.setTime(dateFrom);
        } else {
            calendar.setTime(dateTo);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setTag(tag);
        datePickerDialog.show();
    }

    /**
     * The tag set in createDatePicker decides which end to update. The hour is set to 1 or 12
     * while the minutes and seconds keep the current time; range filtering later snaps both ends
     * to day bounds, so only the day matters.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        String tag = datePicker.getTag().toString();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        if ("from".equals(tag)) {
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            dateFrom = calendar.getTime();
            tvFrom.setText(simpleDateFormat.format(dateFrom));
        } else if ("to".equals(tag)) {
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            dateTo = calendar.getTime();
            tvTo.setText(simpleDateFormat.format(dateTo));
        }
    }

    /**
     * The positive button gets a null listener here and is rewired in onShow, so a failed check
     * shows a toast while the dialog stays open; it is dismissed only when the range is valid.
     */
    public void showDatePicker(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_date_pick)
                .setTitle("Select Date Range")
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setPositiveButton("Show", null)
                .setNegativeButton("Cancel", null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only the days are compared, as yyyy-MM-dd strings, so the same date on
                        // both ends is allowed whatever time of day each carries.
                        if (simpleDateFormat.format(dateFrom).compareTo(simpleDateFormat.format(dateTo)) > 0) {
                            Toast.makeText(MainActivity.this, "From date should comes before.", Toast.LENGTH_SHORT).show();
                        } else {
                            showPieChartInRange(dateFrom, dateTo);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        alertDialog.show();
        // The custom layout's views can be found only after show, because show is what inflates
        // them.
        View decorView = alertDialog.getWindow().getDecorView();
        tvFrom = decorView.findViewById(R.id.tvFrom);
        tvTo = decorView.findViewById(R.id.tvTo);
        tvFrom.setText(simpleDateFormat.format(dateFrom));
        tvTo.setText(simpleDateFormat.format(dateTo));
        tvFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePicker("from");
            }
        });
        tvTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePicker("to");
            }
        });
    }

    /**
     * setNumDays runs after setDataToChartUpto so that the range's length replaces the count that
     * method took from the first stored record.
     */
    private void showPieChartInRange(Date dateFrom, Date dateTo) {
        List<RadiationRecord> radiationRecords = filterRecords(this.radiationRecords, dateFrom, dateTo);
        setDataToChartUpto(radiationRecords);
        setNumDays(dateFrom.getTime(), dateTo.getTime());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, so setData runs whenever that one permission was
        // granted, even if a second one was refused.
        if (requestCode == 222) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setData();
            } else {
                Toast.makeText(this, "Required Permissions not Set.!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
