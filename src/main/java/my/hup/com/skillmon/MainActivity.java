/*
 * Measures a timed session from microphone loudness and gyroscope motion, then stores a summary in
 * the "record" shared preferences for ResultActivity. Start builds the sensor listeners and
 * recorder, resets the counters and posts a Handler tick that reposts itself every 200 ms; each
 * tick reads the peak amplitude and the gyroscope rates that gyroListener keeps in fields. Every
 * fifth tick folds these into a per-second sound level, a power level and a state letter among n,
 * g, v and u, whose changes are appended to resultString. Stop, onDestroy or reaching 3600 seconds
 * calls finishMeasure, which needs the manager and handler set by a successful measureStart.
 */
package my.hup.com.skillmon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Starts true, so Start is allowed when the permission was already granted and no request is
     * made; only the permission callback changes it.
     */
    boolean isMicOn = true;

    // permission request code
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    private AdView adView;


    private static final String LOG_TAG = "AudioRecordTest"; // log tag
    Runnable mRunnable;
    Handler mHandler;

    /**
     * Within one second, holds the largest scaled X or Y rotation rate; on the fifth tick it is
     * mapped to a power level and reset to 0.
     */
    int averagePower;
    /**
     * Ticks since the last one-second fold, from 0 to 5.
     */
    int count = 0;
    /**
     * Sum of five tick sound levels, divided by 5 when a second closes.
     */
    int soundAverage = 0;
    /**
     * Whole seconds measured, also the four-digit timestamp written into resultString.
     */
    int secCount;
    /**
     * Motion events counted by gyroListener over the whole session; the state checks compare this
     * running total with 120, 300 and 600.
     */
    int pistonNum;
    boolean isPlaying;

    /**
     * Consecutive seconds that met each state's condition; a second that meets a different
     * condition resets most of them.
     */
    int nTime, gTime, vTime, uTime;
    /**
     * Number and sum of the seconds whose shown power was 30 or more, saved as their integer mean.
     */
    int countVibe;
    int resultVibe;

    /**
     * Current state letter, one of n, g, v or u, set to n at start.
     */
    String type;
    /**
     * Each state change appends the four-digit second plus the letter of the state being left,
     * e.g. "0012n" when n turns to g at second 12.
     */
    String resultString;
    /**
     * Two digits per second for the sound level; tmpVibeLevel below holds two digits per second
     * for the power level.
     */
    String tmpLevel;
    String tmpVibeLevel;

    Button startBtn, stopBtn, configBtn, resultBtn;
    TextView textView, statusTextView, powerTextView, gyroTextView;

    private MediaRecorder recorder = null; // audio recorder
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    SensorEventListener accEvent; // Accelerometer listener
    SensorEventListener gyroEvent; // Gyroscope listener

    SensorManager manager = null;
    List<Sensor> sensors = null;

    float accX, accY, accZ; // 가속도 센서 값
    float gyroX, gyroY, gyroZ; // 자이로스코프 센서 값

    /**
     * Per-axis rates, in the gyroscope's rad/s, above which gyroListener counts a motion event;
     * onCreate replaces these and the two scales below on API 22 and lower.
     */
    float baseX = 0.004f;
    float baseY = 0.004f;
    float baseZ = 0.075f;
    int basePower = 1000; //Scale for gyroscope readings
    float baseMul = 2.5f; //Multiplier for the power level

    //check permission for MIC
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }

        //if user select 'X' to permission, this code works
        if (!permissionToRecordAccepted) {
            Toast.makeText(this, getString(R.string.You_have_to_permit_to_use_MIC), Toast.LENGTH_SHORT).show();
            isMicOn = false;
        } else {
            isMicOn = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // API 22 and lower use larger X and Y thresholds, a smaller Z threshold, a scale of 100
        // and a multiplier of 3.3.
        if (Build.VERSION.SDK_INT <= 22) {
            baseX = 0.025f;
            baseY = 0.025f;
            baseZ = 0.010f;
            basePower = 100;
            baseMul = 3.3f;
        }

        //CHECK MIC STATUS
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; its answer arrives in onRequestPermissionsResult, which
            // sets isMicOn.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
        }


        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        //Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Not measuring until started
        isPlaying = false;

        resultString = "";
        tmpLevel = "";
        tmpVibeLevel = "";

        //Set views
        startBtn = findViewById(R.id.startBtn);
        stopBtn = findViewById(R.id.stopBtn);
        configBtn = findViewById(R.id.configBtn);
        resultBtn = findViewById(R.id.resultBtn);

        statusTextView = findViewById(R.id.statusTextView);
        powerTextView = findViewById(R.id.powerTextView);
        gyroTextView = findViewById(R.id.gyroTextView);

        textView = findViewById(R.id.textView);

        //Set everything invisible before measuring
        stopBtn.setEnabled(false);
        // Stop is hidden and disabled until measureStart shows it.
        stopBtn.setVisibility(View.INVISIBLE);
        //The power level will be shown when measuring
        powerTextView.setVisibility(View.INVISIBLE);


        // Start only measures while isMicOn is true; otherwise the permission message is shown
        // again.
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check Mic Permission
                if (!isMicOn) {
                    Toast.makeText(MainActivity.this, getString(R.string.You_have_to_permit_to_use_MIC), Toast.LENGTH_SHORT).show();
                } else {
                    measureStart();
                }
            }
        });

        stopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishMeasure();
            }
        });

        configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens an external web page through ACTION_VIEW, handled by whatever app claims
                // the link.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://skillguide.example/4"));

                //set the intent and move to webpage
                startActivity(i);
            }
        });

        resultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ResultActivity reads back what savePreferences stored from the last finished
                // session.
                Intent intent = new Intent(MainActivity.this, ResultActivity.class);
                startActivity(intent);
            }
        });
    } // onCreate()

    // Closing the screen, or rotating it, ends a running session as Stop does, so the microphone,
    // sensors and ticks are released and the record so far is saved.
    @Override
    protected void onDestroy() {
        // isPlaying is true only after measureStart got past the recorder start, which is when
        // manager and mHandler exist.
        if (isPlaying) {
            finishMeasure();
        }
        super.onDestroy();
    }


    private void finishMeasure() {
        // The queued tick is removed, so a Start right after this can't run it in the new session.
        isPlaying = false;
        mHandler.removeCallbacks(mRunnable);
        mRunnable = null;
        mHandler = null;
        manager.unregisterListener(accEvent);
        manager.unregisterListener(gyroEvent);

        //Set views after measuring
        stopBtn.setEnabled(false);
        startBtn.setEnabled(true);
        configBtn.setEnabled(true);
        resultBtn.setEnabled(true);
        stopBtn.setVisibility(View.INVISIBLE);
        startBtn.setVisibility(View.VISIBLE);
        configBtn.setVisibility(View.VISIBLE);
        resultBtn.setVisibility(View.VISIBLE);
        //Set invisible after measuring
        powerTextView.setVisibility(View.INVISIBLE);

        //Show Toast msg
        Toast.makeText(MainActivity.this, getString(R.string.Measurement_Finished), Toast.LENGTH_SHORT).show();

        //Print text msg Ready at first screen
        statusTextView.setText(getString(R.string.Ready));

        // The recorder is only non-null here if it was started, so stop is called on a running
        // recorder.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        // Closes the last segment with the current state, e.g. stopping at second 55 in state g
        // appends "0055g", so "0012n" becomes "0012n0055g".
        resultString = resultString + String.format("%04d", secCount) + type;
        savePreferences();
    }


    void measureStart() {


        //send request for sensor service at first
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors = manager.getSensorList(Sensor.TYPE_ALL);
        Sensor accelerometer = null;
        Sensor gyro = null;

        for (int idx = 0, size = sensors.size(); idx < size; idx++) {
            int sensorType = sensors.get(idx).getType();

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                accelerometer = sensors.get(idx);
                accEvent = new accListener();
            }

            if (sensorType == Sensor.TYPE_GYROSCOPE) {
                gyro = sensors.get(idx);
                gyroEvent = new gyroListener();
            }
        }
        // check if accelerometer exist or not
        if (accelerometer == null) {
            // Without an accelerometer nothing starts: no recorder, no tick, and isPlaying stays
            // false.
            Toast.makeText(this, "Not supported", Toast.LENGTH_SHORT).show();
        } else {
            manager.registerListener(accEvent, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // the gyroscope is optional
            if (gyro != null) {
                // With no gyroscope, gyroX, gyroY and gyroZ keep their last values and pistonNum
                // stays 0, so the state cannot leave n.
                manager.registerListener(gyroEvent, gyro, SensorManager.SENSOR_DELAY_NORMAL);
            }

            //0.250 sec
            Vibrator vibrator;
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 250 ms vibration marks the start.
            vibrator.vibrate(250);

            // finishMeasure and the failure path below set the recorder to null, so a new one is
            // built after each session.
            if (recorder == null) {
                recorder = new MediaRecorder();
            }

            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start; a call out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            //Discard the audio, only the amplitude is used
            recorder.setOutputFile("/dev/null");

            try {
                recorder.prepare();
                recorder.start();   // Recording is now started
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                // Without a working microphone nothing is measured, so the session does not start.
                recorder.release();
                recorder = null;
                manager.unregisterListener(accEvent);
                manager.unregisterListener(gyroEvent);
                Toast.makeText(this, getString(R.string.You_have_to_permit_to_use_MIC), Toast.LENGTH_SHORT).show();
                return;
            }

            // Per-session strings are cleared only now, after the recorder has started, so a
            // failed start leaves the previous record untouched.
            if (resultString != "") {
                resultString = "";
            }

            if (tmpLevel != "") {
                tmpLevel = "";
            }

            if (tmpVibeLevel != "") {
                tmpVibeLevel = "";
            }

            //Start measurement
            isPlaying = true;

            //Set the initial type
            type = "n";
            secCount = 0;
            pistonNum = 0;
            averagePower = 0;
            count = 0;
            soundAverage = 0;

            nTime = 0;
            gTime = 0;
            vTime = 0;
            uTime = 0;

            countVibe = 0;
            resultVibe = 0;

            stopBtn.setEnabled(true);
            startBtn.setEnabled(false);
            configBtn.setEnabled(false);
            resultBtn.setEnabled(false);
            stopBtn.setVisibility(View.VISIBLE);
            startBtn.setVisibility(View.INVISIBLE);
            configBtn.setVisibility(View.INVISIBLE);
            resultBtn.setVisibility(View.INVISIBLE);
            //Set visible when measuring
            powerTextView.setVisibility(View.VISIBLE);
            //send msg measurement start
            Toast.makeText(MainActivity.this, getString(R.string.Measurement_Started), Toast.LENGTH_SHORT).show();

            //measuring mode
            statusTextView.setText(getString(R.string.Measuring____));

            //Initialize handler and call every x msec all the time

            mHandler = new Handler();

            mRunnable = new Runnable() {
                public void run() {
                    timeFiredSoundVibe();
                }
            };

            // The first tick runs right away; each tick then reposts itself 200 ms later.
            mHandler.postDelayed(mRunnable, 0);
        }//else
    } // measureStart()

    void timeFiredSoundVibe() {
        // After finishMeasure clears isPlaying, a tick that still runs does nothing and does not
        // repost.
        if (isPlaying) {
            int soundLevel;
            int tmpX;
            int tmpY;
            String tmp;
            int tmpSound;
            int powerTemp;
            // The cast truncates toward zero, e.g. -20.77 becomes -20.
            soundLevel = (int) PowerDb();
            count++;

            // PowerDb is 0 at full-scale amplitude, negative below it and -100 for silence, so adding
            // 100 puts full scale at 100 and silence at 0. An amplitude of 3000 gives -20.77 dB,
            // truncated to -20, and a level of 80.
            soundLevel += 100;

            soundAverage += soundLevel; //sum to send as average value after repeat 5 times
            // 5 ticks of 200 msec make one second

            if (gyroX < 0)
                tmpX = (int) (-gyroX * basePower);
            else
                tmpX = (int) (gyroX * basePower);
            // Absolute values of the X and Y rates times basePower, e.g. gyroY -0.03 with
            // basePower 1000 gives 30.
            if (gyroY < 0)
                tmpY = (int) (-gyroY * basePower);
            else
                tmpY = (int) (gyroY * basePower);

            // Only the larger axis can raise the running maximum for this second.
            if (tmpX > tmpY) {
                if (averagePower < tmpX) averagePower = tmpX;
            } else {
                if (averagePower < tmpY) averagePower = tmpY;
            }

            // The fifth tick closes one second of 5 × 200 ms.
            if (count == 5) {
                secCount++;
                statusTextView.setText(getString(R.string.Measuring____) + "\n" + RecordTime(secCount));

                tmp = String.format("%04d", secCount);

                // Integer mean, e.g. levels 80, 82, 78, 81 and 79 sum to 400 and give 80.
                soundAverage /= 5;
                // Multiplying an int by a float truncates, e.g. 30 × 2.5 gives 75; values of 3 or
                // less stay as they are.
                if (averagePower > 3)
                    averagePower *= baseMul;


                // Maps to a two-digit level: 350 and up becomes 0 (shown later as 100); 90 to 349
                // becomes 80 plus (p − 90) × 0.076 truncated, so 200 gives 88 and 349 gives 99; 79
                // to 89 becomes 79; 0 becomes 1; 1 to 78 stays.
                if (averagePower >= 350) {
                    averagePower = 0;
                } else if (averagePower < 350 && averagePower >= 90) {
                    int temp = (int) ((averagePower - 90) * 0.076);
                    averagePower = temp + 80;
                } else if (averagePower < 900 && averagePower >= 79) {
                    averagePower = 79;
                } else if (averagePower <= 0) {
                    averagePower = 1;
                }


                // These use the latest gyroscope reading at this tick, not the second's maximum;
                // any rate past ±0.10 on Z or ±0.20 on X or Y forces the level to 1.
                if (gyroZ >= 0.10 || gyroZ <= -0.10)
                    averagePower = 1;
                if (gyroX >= 0.20 || gyroX <= -0.20)
                    averagePower = 1;
                if (gyroY >= 0.20 || gyroY <= -0.20)
                    averagePower = 1;
                // The level is always 0 to 99 here, so it fits two digits.
                tmpVibeLevel += String.format("%02d", averagePower);
                // The displayed power turns level 0 into 100 and 1 to 5 into 0; the forced 1 above
                // therefore shows as 0.
                if (averagePower == 0) {
                    powerTemp = 100;
                } else if (averagePower <= 5) {
                    powerTemp = 0;
                } else {
                    powerTemp = averagePower;
                }

                // Only seconds showing 30 or more count toward the saved average power.
                if (powerTemp >= 30) {
                    resultVibe += powerTemp;
                    countVibe++;
                }

                // A second at 100 is stored as 00 to keep two digits, and 0 or below as 01.
                if (soundAverage >= 100) {
                    tmpSound = 0;
                } else if (soundAverage <= 0) {
                    tmpSound = 1;
                } else {
                    tmpSound = soundAverage;
                }
                tmpLevel += String.format("%02d", tmpSound);
                powerTextView.setText(getString(R.string.POWER) + "\n" + powerTemp);

                //Normal sex mode condition check
                if (type == "n") {
                    // n turns to g after three consecutive seconds with sound 80 or more while the
                    // session total of pistonNum is at least 120; any other second resets gTime.
                    if (soundAverage >= 80 && pistonNum >= 120) {
                        nTime = 0;
                        gTime++;
                        if (gTime >= 3) {
                            type = "g";

                            resultString += tmp + "n";
                        }
                    } else {
                        nTime++;
                        gTime = 0;
                    }
                }
                //Good mode condition check
                else if (type == "g") {
                    // g turns to v on the first second with sound 90 or more and pistonNum at
                    // least 300; 80 to 89 holds g, and ten consecutive seconds below 80 drop back
                    // to n.
                    if (soundAverage >= 90 && pistonNum >= 300) {
                        nTime = 0;
                        gTime = 0;
                        vTime++;
                        if (vTime >= 1) {
                            type = "v";

                            resultString += tmp + "g";
                        }
                    } else if (soundAverage >= 80) {
                        nTime = 0;
                        vTime = 0;
                        gTime++;
                    } else {
                        nTime++;
                        gTime = 0;
                        vTime = 0;
                        if (nTime >= 10) {
                            type = "n";

                            resultString += tmp + "g";
                        }
                    }
                }
                //Very good mode condition check
                else if (type == "v") {
                    // v turns to u on the first second with sound 95 or more and pistonNum at
                    // least 600; 90 to 94 holds v, and two consecutive seconds below 90 drop back
                    // to g.
                    if (soundAverage >= 95 && pistonNum >= 600) {
                        nTime = 0;
                        gTime = 0;
                        vTime = 0;
                        uTime++;
                        if (uTime >= 1) {
                            type = "u";

                            resultString += tmp + "v";
                        }
                    } else if (soundAverage >= 90) {
                        nTime = 0;
                        gTime = 0;
                        uTime = 0;
                        vTime++;
                    } else {
                        nTime = 0;
                        vTime = 0;
                        uTime = 0;
                        gTime++;
                        if (gTime >= 2) {
                            type = "g";

                            resultString += tmp + "v";
                        }
                    }
                }
                //Ultra good mode condition check
                else if (type == "u") {
                    // u holds while sound stays at 95 or more; two consecutive seconds below 95
                    // drop back to v.
                    if (soundAverage >= 95) {
                        nTime = 0;
                        gTime = 0;
                        vTime = 0;
                        uTime++;
                    } else {
                        nTime = 0;
                        gTime = 0;
                        vTime++;
                        uTime = 0;
                        if (vTime >= 2) {
                            type = "v";

                            resultString += tmp + "u";
                        }
                    }
                }
                // Per-second accumulators restart for the next five ticks.
                soundAverage = 0;
                averagePower = 0;
                count = 0;
            } // end if (count == 5)
            // Sessions end on their own at 3600 seconds; return skips the repost because
            // finishMeasure has set mHandler to null.
            if (secCount >= 3600) {
                finishMeasure();
                return;
            }
            // Reposts itself, keeping one pending tick at a time.
            mHandler.postDelayed(mRunnable, 200);
        }
    } // timeFiredSoundVibe


    private void savePreferences() {
        // Every value is saved as a string under keys that ResultActivity reads; commit writes
        // synchronously before returning.
        SharedPreferences pref = getSharedPreferences("record", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("result", resultString);
        editor.putString("time", "" + secCount);
        editor.putString("sound", tmpLevel);
        editor.putString("vibe", tmpVibeLevel);
        editor.putString("insert", "" + pistonNum);
        int tmp = 0;
        // Avoids dividing by zero when no second reached 30; otherwise integer mean, e.g. 250 over
        // 3 seconds gives 83.
        if (countVibe != 0) {
            tmp = resultVibe / countVibe;
        }
        editor.putString("avgVibe", "" + tmp);
        editor.commit();
    }
    // Convert seconds to hh : mm : ss
    public String RecordTime(int num) {
        // Hours are not wrapped, e.g. 3725 gives 01 : 02 : 05.
        int secs, min, hour;
        secs = num % 60;
        min = (num % (60 * 60)) / 60;
        hour = num / (60 * 60);

        //Always zero-padded, e.g. 00 : 00 : 00
        String temp = String.format("%02d", hour) + " : " + String.format("%02d", min) + " : " + String.format("%02d", secs);
        return temp;
    }
    // Convert max amplitude to decibel format
    public double PowerDb() {
        // getMaxAmplitude returns the peak since the previous call, up to 32767, so each tick
        // measures the roughly 200 ms since the last one. An amplitude of 0 (silence, or the first
        // read) would give negative infinity, so the result is kept at -100 or above.
        return Math.max(-100.0, 20.0 * Math.log10(recorder.getMaxAmplitude() / 32767.0));
    }




    /**
     * Stores the latest rotation rates for the tick and, when Z lies within ±0.1, adds one to
     * pistonNum if any axis exceeds its threshold; one event adds at most one, so the count
     * follows the SENSOR_DELAY_NORMAL event rate.
     */
    private class gyroListener implements SensorEventListener {


        @Override
        public void onSensorChanged(SensorEvent event) {
            gyroX = event.values[0];
            gyroY = event.values[1];
            gyroZ = event.values[2];

            if (gyroZ <= 0.1 && gyroZ >= -0.1) {
                if ((gyroZ > baseZ) || (gyroZ < -baseZ))
                    pistonNum++;
                else if ((gyroY > baseY) || (gyroY < -baseY))
                    pistonNum++;
                else if ((gyroX > baseX) || (gyroX < -baseX))
                    pistonNum++;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

    /**
     * Receives accelerometer events without reading them; measureStart still requires an
     * accelerometer to exist before a session starts.
     */
    private class accListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

}
