/*
 * Shows the last session saved by MainActivity: getPreferences loads the "record" preferences into
 * string fields, and the show methods and onCreate parse them to fill the views. The preference
 * defaults give 0 seconds when nothing was ever saved, which shows "No record" and leaves the
 * other views as laid out.
 */
package my.hup.com.skillmon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ResultActivity extends AppCompatActivity {

    TextView resultOrga, resultEvo, resultTime, resultInsertNum, resultKcal, resultPower;
    String resultData;
    String time, sound, vibe, insert, avgVibe;

    private AdView adView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);


        adView2 = findViewById(R.id.adView2);

        AdRequest adRequest2 = new AdRequest.Builder().build();
        adView2.loadAd(adRequest2);


        //Set result summary
        resultTime = findViewById(R.id.resultTime);
        resultEvo = findViewById(R.id.resultEvo);
        resultOrga = findViewById(R.id.resultOrga);
        resultInsertNum = findViewById(R.id.resultInsertNum);
        resultPower = findViewById(R.id.resultPower);
        resultKcal = findViewById(R.id.resultKcal);



        // Must run before the parsing below, which reads the fields it sets.
        getPreferences();

        int totalSec = Integer.parseInt(time);

        //if measurement has never been proceeded
        if (totalSec == 0) {
            resultEvo.setText("No record");
        } else {
            //Show total time
            showSextime();

            //Change result screen string
            showPowerman();

            //Show the saved values
            resultInsertNum.setText("▷ " + getString(R.string.The_number_of_insertion) + " : " + insert);
            resultPower.setText("▷ " + getString(R.string.How_strong_is_your_potency) + " : " + avgVibe + " " + getString(R.string.point));

            int ins = Integer.parseInt(insert);
            int kcal = 0;
            if (ins != 0) {
                // The product is truncated, e.g. 250 insertions give 18.75 and show 18.
                kcal = (int) (ins * 0.075f); // 1 insertion is 0.075kcal
            }

            resultKcal.setText("▷ " + getString(R.string.Total_calorie_consumption) + " : " + kcal + getString(R.string.Kcal));
        }
    } // onCreate()

    private void getPreferences() {
        SharedPreferences pref = getSharedPreferences("record", MODE_PRIVATE);
        // Defaults match the formats savePreferences writes, so a first launch parses without
        // error.
        resultData = pref.getString("result", "0000");
        time = pref.getString("time", "0");
        sound = pref.getString("sound", "00");
        vibe = pref.getString("vibe", "00");
        insert = pref.getString("insert", "0");
        avgVibe = pref.getString("avgVibe", "0");
    }

    private void showPowerman() {

        int sexTime = Integer.parseInt(time);
        // Bands: up to 300 seconds, 301 to 600, 601 to 1200, and above 1200.
        if (sexTime <= 300) {
            resultEvo.setText("▷ " + getString(R.string.Probably_premature_ejaculation));
        } else if (sexTime > 300 && sexTime <= 600) {
            resultEvo.setText("▷ " + getString(R.string.Your_potency_is_strong));
        } else if (sexTime > 600 && sexTime <= 1200) {
            resultEvo.setText("▷ " + getString(R.string.Your_potency_is_very_strong));
        } else if (sexTime > 1200) {
            resultEvo.setText("▷ " + getString(R.string.You_are_the_king_of_sex));
        }
    }

    private void showSextime() {
        int sexTime = Integer.parseInt(time);
        int secs, min;
        secs = sexTime % 60;
        min = (sexTime % (60 * 60)) / 60;

        // At 3600 seconds or more, the maximum MainActivity saves, resultTime is not set; below
        // that, 125 shows 2 min and 5 sec, 120 shows only 2 min, and 45 shows 45 sec.
        if (sexTime < 3600) { // if sex time is shorter than an hour then hide hour
            // when min is nothing but second left
            if (min != 0) {
                if (secs == 0) {
                    resultTime.setText("▷ " + getText(R.string.Total_Sex_Time) + " : " + min + " " + getString(R.string.min));
                } else {
                    resultTime.setText("▷ " + getText(R.string.Total_Sex_Time) + " : " + min + " " + getString(R.string.min) + secs + " " + getString(R.string.sec));
                }
            } else {
                resultTime.setText("▷ " + getText(R.string.Total_Sex_Time) + " : " + secs + " " + getString(R.string.sec));
            }
        }
    }
}
