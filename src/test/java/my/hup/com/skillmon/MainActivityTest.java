/*
 * Drives MainActivity under Robolectric from launch through whole measuring sessions, then reads
 * its screen, public fields and the "record" preferences. The Microphone shadow supplies the sound
 * level, and gyro pushes gyroscope events through the shadow sensor manager. Microphone's fields
 * are static and shared by every test, so setUp resets them before each one. Most tests call
 * startMeasuring first and then seconds to advance the looper by whole seconds, so inputs set
 * between calls feed only the seconds run afterwards. The last tests check the intents that the
 * guide and result buttons start.
 */
package my.hup.com.skillmon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Registering the shadow here makes every MediaRecorder the activity builds run Microphone's
 * methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Microphone.class)
public class MainActivityTest {

    /** The device's microphone in these tests: Robolectric's recorder, with a level to read. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Level returned by getMaxAmplitude once silentReads is used up; static, so a test can set
         * it without a handle on the recorder instance.
         */
        static int amplitude;
        /**
         * Number of reads still to return 0; each read decrements it.
         */
        static int silentReads;
        /**
         * When true, start throws, which lets a test exercise how the activity handles a recorder
         * that cannot start.
         */
        static boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            // Post-decrement: with silentReads 2, reads return 0, 0, then amplitude, and the
            // counter keeps falling below zero, which still gives amplitude.
            return silentReads-- > 0 ? 0 : amplitude;
        }

        @Implementation
        protected void start() {
            // Thrown before super.start, so the recorder never reaches the recording state.
            if (busy) throw new IllegalStateException("the microphone is in use");
            super.start();
        }
    }

    // Amplitudes giving the levels 100, 90, 80 and 70 (20 * log10(a / 32767), truncated, + 100).
    static final int LEVEL_100 = 32767, LEVEL_90 = 10000, LEVEL_80 = 3000, LEVEL_70 = 1000;

    /**
     * Kept as a field so gyro events and hasListener name this same sensor instance; JUnit builds
     * a new test instance, and so a new sensor, for each test.
     */
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    @Before
    public void setUp() {
        // The static shadow fields would otherwise carry a level, silent reads or a busy flag over
        // from an earlier test.
        Microphone.amplitude = LEVEL_80;
        Microphone.silentReads = 0;
        Microphone.busy = false;
    }

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    static MainActivity launch() {
        // Resolving through the package manager also proves that the manifest's launcher entry
        // exists and points at MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("my.hup.com.skillmon");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the permission request has been made
        // and the views exist when tests read them.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static ShadowSensorManager sensors() {
        // Sensors added to this shadow are the ones the activity finds when it queries
        // SensorManager.
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Launches with an accelerometer and a gyroscope, and clicks Start. */
    MainActivity startMeasuring() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors().addSensor(gyroscope);
        MainActivity activity = launch();
        click(activity, R.id.startBtn);
        return activity;
    }

    /**
     * Runs the looper until n more seconds of 5 ticks are done (or measuring ends), so the inputs
     * set before a call feed exactly the seconds that it runs. Fails, not hangs, if ticks stop.
     */
    static void seconds(MainActivity activity, int n) {
        // end is relative to the current secCount, so calls add up: seconds(a, 1) then seconds(a,
        // 61) stops at second 62, matching the 00 : 01 : 02 display.
        int end = activity.secCount + n;
        // Also stops when isPlaying turns false, as at the automatic end after 3600 seconds.
        for (int task = 0; activity.isPlaying && activity.secCount < end; task++) {
            // Allows ten times the five ticks a second needs; for n = 3600 that is 180000 tasks
            // before the assertion fails.
            assertTrue("the ticks stopped before second " + end, task < 50 * n);
            // runToNextTask moves the fake clock only to the next posted task, so time advances
            // exactly as far as the ticks need.
            shadowOf(getMainLooper()).runToNextTask();
        }
    }

    void gyro(float x, float y, float z) {
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{x, y, z}).build());
    }

    static SharedPreferences record() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("record", Context.MODE_PRIVATE);
    }

    /**
     * start is the visibility expected of Start, Guide and Result; stop is the one expected of
     * Stop and the power text.
     */
    static void assertButtons(MainActivity activity, int start, int stop) {
        assertEquals(start, activity.findViewById(R.id.startBtn).getVisibility());
        assertEquals(start, activity.findViewById(R.id.configBtn).getVisibility());
        assertEquals(start, activity.findViewById(R.id.resultBtn).getVisibility());
        assertEquals(stop, activity.findViewById(R.id.stopBtn).getVisibility());
        assertEquals(stop, activity.findViewById(R.id.powerTextView).getVisibility());
    }

    /** Asserts that Start showed the toast and left the ready screen with nothing measuring. */
    static void assertNothingStarted(MainActivity activity, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", text(activity, R.id.statusTextView));
        assertButtons(activity, View.VISIBLE, View.INVISIBLE);
        // No sensor listeners and a null recorder show that Start undid or never began
        // registration.
        assertTrue(sensors().getListeners().isEmpty());
        assertNull(ReflectionHelpers.getField(activity, "recorder"));
    }

    @Test
    public void launchShowsReadyScreen() {
        MainActivity activity = launch();
        assertEquals("Ready", text(activity, R.id.statusTextView));
        assertEquals("Start", text(activity, R.id.startBtn));
        assertButtons(activity, View.VISIBLE, View.INVISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The keep-screen-on flag must be set on the window from launch.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void micPermissionIsAskedAndADenialBlocksStart() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity activity = launch();
        // Request code 200 must match the one passed back through onRequestPermissionsResult
        // below.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(mic, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Robolectric does not answer the request, so the result is delivered by calling the
        // callback directly.
        activity.onRequestPermissionsResult(200, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You have to permit to use MIC", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next assertion prove that the click itself showed it.
        ShadowToast.reset();
        click(activity, R.id.startBtn);
        assertEquals("You have to permit to use MIC", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", text(activity, R.id.statusTextView));
        assertButtons(activity, View.VISIBLE, View.INVISIBLE);

        // A later grant lets Start work on the same activity, without relaunching.
        activity.onRequestPermissionsResult(200, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        click(activity, R.id.startBtn);
        assertEquals("Measuring....", text(activity, R.id.statusTextView));
    }

    @Test
    public void grantedMicIsNotAskedAgain() {
        // Granted before launch, so the activity's check passes and no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void startWithoutAccelerometerIsNotSupported() {
        // Only a gyroscope is added here, so the accelerometer lookup finds nothing.
        sensors().addSensor(gyroscope);
        MainActivity activity = launch();
        click(activity, R.id.startBtn);
        assertNothingStarted(activity, "Not supported");
    }

    @Test
    public void aMicThatFailsToStartStartsNothing() {
        // Start then throws inside the activity, which must show the mic toast and keep recorder
        // null.
        Microphone.busy = true;
        MainActivity activity = startMeasuring();
        assertNothingStarted(activity, "You have to permit to use MIC");
    }

    @Test
    public void startBeginsMeasuring() {
        MainActivity activity = startMeasuring();
        assertTrue(sensors().hasListener(activity.accEvent));
        assertTrue(sensors().hasListener(activity.gyroEvent, gyroscope));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        // recorder is private, so it is read by reflection.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "recorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals("/dev/null", recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertButtons(activity, View.INVISIBLE, View.VISIBLE);
        assertEquals("Measurement Started", ShadowToast.getTextOfLatestToast());
        assertEquals("Measuring....", text(activity, R.id.statusTextView));
    }

    @Test
    public void eachSecondShowsTimeAndPowerAndRecordsLevels() {
        MainActivity activity = startMeasuring();
        // A peak of 0.1 maps to power 92, as traced in gyroPeakMapsToTwoDigitPowerAndAverage.
        gyro(0.1f, 0, 0.05f);
        seconds(activity, 1);
        assertEquals("Measuring....\n00 : 00 : 01", text(activity, R.id.statusTextView));
        assertEquals("POWER\n92", text(activity, R.id.powerTextView));
        // tmpLevel and tmpVibeLevel gain two digits per second.
        assertEquals("80", activity.tmpLevel);
        assertEquals("92", activity.tmpVibeLevel);

        Microphone.amplitude = LEVEL_90;
        gyro(0, 0, 0);
        seconds(activity, 61);
        assertEquals("Measuring....\n00 : 01 : 02", text(activity, R.id.statusTextView));
        assertEquals("POWER\n0", text(activity, R.id.powerTextView));
        // 62 seconds times two digits gives 124 characters.
        assertEquals(124, activity.tmpLevel.length());
        assertTrue(activity.tmpLevel.endsWith("9090"));
        // A still gyroscope shows power 0 but is stored as 01 for each second.
        assertTrue(activity.tmpVibeLevel.endsWith("0101"));
    }

    @Test
    public void gyroscopeCountsMovements() {
        MainActivity activity = startMeasuring();
        gyro(0, 0, 0.09f);       // z above baseZ
        gyro(0, 0.005f, 0);      // y above baseY
        gyro(-0.005f, 0, 0);     // x below -baseX
        gyro(0.5f, 0.5f, 0.2f);  // |z| above 0.1: not counted
        gyro(0.001f, -0.001f, 0.01f); // all within the bases
        // An event counts when any axis passes its base while |z| stays at or below 0.1, so three
        // of the five count. Listeners run synchronously, so no looper time is needed.
        assertEquals(3, activity.pistonNum);
    }

    @Test
    public void stopEndsTheSessionAndSavesTheRecord() {
        MainActivity activity = startMeasuring();
        // Taken before Stop so its state can be checked afterwards.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "recorder");
        gyro(0.1f, 0, 0.05f);
        seconds(activity, 1);
        click(activity, R.id.stopBtn);

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(sensors().getListeners().isEmpty());
        assertButtons(activity, View.VISIBLE, View.INVISIBLE);
        assertEquals("Measurement Finished", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", text(activity, R.id.statusTextView));
        SharedPreferences record = record();
        // Each entry is a four-digit second followed by the type; Stop appends the final second
        // and the current type, here second 1 and n.
        assertEquals("0001n", record.getString("result", null));
        assertEquals("1", record.getString("time", null));
        assertEquals("80", record.getString("sound", null));
        assertEquals("92", record.getString("vibe", null));
        // One counted gyro event gives insert 1.
        assertEquals("1", record.getString("insert", null));
        assertEquals("92", record.getString("avgVibe", null));
    }

    @Test
    public void closingTheScreenEndsTheSessionAndSavesIt() {
        MainActivity activity = startMeasuring();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "recorder");
        seconds(activity, 1);
        // Recreating destroys this instance, which must end the session as Stop does.
        activity.recreate(); // as a rotation does
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(sensors().getListeners().isEmpty());
        assertEquals("1", record().getString("time", null));
        // Two more seconds of clock add nothing to secCount, so the old instance's ticks have
        // stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, activity.secCount);
    }

    @Test
    public void measuringStopsByItselfAt3600Seconds() {
        MainActivity activity = startMeasuring();
        // seconds returns early once the activity stops itself.
        seconds(activity, 3600);
        assertEquals("Ready", text(activity, R.id.statusTextView));
        assertEquals("Measurement Finished", ShadowToast.getTextOfLatestToast());
        assertButtons(activity, View.VISIBLE, View.INVISIBLE);
        assertEquals("3600", record().getString("time", null));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3600, activity.secCount);
        // 3600 seconds times two digits is 7200 characters, so no tick after the stop added a
        // second.
        assertEquals(7200, activity.tmpLevel.length());
    }

    @Test
    public void typeMovesUpAndDownWithARecordForEachChange() {
        Microphone.amplitude = LEVEL_100;
        MainActivity activity = startMeasuring();
        activity.pistonNum = 600;
        seconds(activity, 2);
        assertEquals("n", activity.type);  // three seconds are needed to leave n
        seconds(activity, 1);
        assertEquals("g", activity.type);
        seconds(activity, 1);
        assertEquals("v", activity.type);
        seconds(activity, 1);
        assertEquals("u", activity.type);
        // Each change appends the second and the type being left: n at 3, g at 4, v at 5.
        assertEquals("0003n0004g0005v", activity.resultString);

        Microphone.amplitude = LEVEL_90; // two seconds below 95 fall back to v
        seconds(activity, 2);
        assertEquals("v", activity.type);
        Microphone.amplitude = LEVEL_80; // two seconds below 90 fall back to g
        seconds(activity, 2);
        assertEquals("g", activity.type);
        Microphone.amplitude = LEVEL_70; // ten seconds below 80 fall back to n
        seconds(activity, 9);
        assertEquals("g", activity.type);
        seconds(activity, 1);
        assertEquals("n", activity.type);

        click(activity, R.id.stopBtn);
        // Falling changes follow the same rule: u left at 7, v at 9, g at 19, then Stop adds
        // 0019n.
        assertEquals("0003n0004g0005v0007u0009v0019g0019n", record().getString("result", null));
    }

    @Test
    public void typeNeedsEnoughMovementsToRise() {
        Microphone.amplitude = LEVEL_100;
        MainActivity activity = startMeasuring();
        // 119 keeps n; below, 299 allows g but not v, and 599 allows v but not u.
        activity.pistonNum = 119;
        seconds(activity, 3);
        assertEquals("n", activity.type);
        activity.pistonNum = 299;
        seconds(activity, 3);
        assertEquals("g", activity.type);
        activity.pistonNum = 599;
        seconds(activity, 1);
        assertEquals("v", activity.type);
        seconds(activity, 1);
        assertEquals("v", activity.type);
        // Entries record leaving n at second 6 and g at second 7.
        assertEquals("0006n0007g", activity.resultString);
    }

    @Test
    public void gyroPeakMapsToTwoDigitPowerAndAverage() {
        MainActivity activity = startMeasuring();
        gyro(0.001f, 0, 0);   // 1, not scaled: kept as 1, shown as 0
        seconds(activity, 1);
        assertEquals("POWER\n0", text(activity, R.id.powerTextView));
        gyro(0, -0.034f, 0);  // 34 * 2.5 = 85: 79 to 89 become 79
        seconds(activity, 1);
        gyro(0.1f, 0, 0);     // 250: 80 + (250 - 90) * 0.076 = 92
        seconds(activity, 1);
        gyro(0.15f, 0, 0);    // 375: 350 and above become 0, shown as 100
        seconds(activity, 1);
        assertEquals("POWER\n100", text(activity, R.id.powerTextView));
        gyro(0.15f, 0, 0.1f); // strong z rotation overrides with 1
        seconds(activity, 1);
        // Two digits per second: 01, 79, 92, 00, 01.
        assertEquals("0179920001", activity.tmpVibeLevel);

        click(activity, R.id.stopBtn);
        // The average divides by three, so the two seconds stored as 01 are left out: (79 + 92 +
        // 100) / 3 = 90.
        assertEquals(String.valueOf((79 + 92 + 100) / 3), record().getString("avgVibe", null));
    }

    @Test
    public void soundLevelIsClampedToTwoDigits() {
        Microphone.amplitude = LEVEL_100; // 100 is stored as 00
        MainActivity activity = startMeasuring();
        seconds(activity, 1);
        Microphone.amplitude = 0;         // silence is 0 or less, stored as 01
        seconds(activity, 1);
        Microphone.amplitude = LEVEL_90;  // two silent reads count as 0: (0 + 0 + 3 * 90) / 5
        Microphone.silentReads = 2;
        seconds(activity, 1);
        // Each second averages five reads, one per tick, which is why two silent reads weigh two
        // fifths.
        assertEquals("000154", activity.tmpLevel);
    }

    @Test
    public void aNewSessionStartsOnAWholeSecond() {
        Microphone.amplitude = LEVEL_100;
        MainActivity activity = startMeasuring();
        // Stop then falls partway through a second that has already read level 100.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); // 3 ticks of a second
        click(activity, R.id.stopBtn);
        // Lets any tick still pending from the stopped session run before restarting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

        Microphone.amplitude = LEVEL_80;
        click(activity, R.id.startBtn);
        seconds(activity, 1);
        // Only 80 is stored, and secCount restarts at 1, so the partial second's reads were
        // dropped.
        assertEquals("80", activity.tmpLevel);
        assertEquals(1, activity.secCount);
    }

    @Test
    public void guideOpensItsWebPage() {
        MainActivity activity = launch();
        click(activity, R.id.configBtn);
        // The guide button must start a view intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://skillguide.example/4"), intent.getData());
    }

    @Test
    public void resultOpensOnTheSavedRecord() {
        MainActivity activity = startMeasuring();
        // Each event passes the x base with |z| under 0.1, so insert becomes 100.
        for (int i = 0; i < 100; i++) {
            gyro(0.1f, 0, 0.05f);
        }
        // 125 seconds shows as 2 min5 sec and falls in the band up to 300 seconds; 100 × 0.075 =
        // 7.5 kcal, truncated to 7.
        seconds(activity, 125);
        click(activity, R.id.stopBtn);
        click(activity, R.id.resultBtn);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // ResultActivity reads the saved preferences, so the intent only selects the screen.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals("▷ Total Sex Time : 2 min5 sec", text(result, R.id.resultTime));
        assertEquals("▷ Probably premature ejaculation", text(result, R.id.resultEvo));
        assertEquals("▷ The number of insertion : 100", text(result, R.id.resultInsertNum));
        assertEquals("▷ How strong is your potency : 92 point", text(result, R.id.resultPower));
        assertEquals("▷ Total calorie consumption : 7Kcal", text(result, R.id.resultKcal));
    }
}
