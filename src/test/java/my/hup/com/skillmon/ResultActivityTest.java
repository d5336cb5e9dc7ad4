/*
 * Checks how ResultActivity turns the saved "record" preferences into text. show writes a record
 * shaped like the one MainActivity saves, varying only time and insert, and then builds the
 * activity, so the rating, time and calorie lines can be read. Robolectric gives each test a fresh
 * application, so the first test sees no record.
 */
package my.hup.com.skillmon;

import static my.hup.com.skillmon.MainActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /** Saves a record as MainActivity does and opens the result screen on it. */
    static ResultActivity show(int time, int insert) {
        // commit writes synchronously, so the record is in place before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("record", Context.MODE_PRIVATE).edit()
                .putString("result", "0001n").putString("time", "" + time).putString("sound", "80")
                .putString("vibe", "50").putString("insert", "" + insert).putString("avgVibe", "50")
                .commit();
        return Robolectric.buildActivity(ResultActivity.class).setup().get();
    }

    @Test
    public void withoutARecordShowsNoRecord() {
        // No record has been written, so the activity takes its no-record path.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
        assertEquals("No record", text(result, R.id.resultEvo));
        assertEquals("", text(result, R.id.resultTime));
        assertEquals("", text(result, R.id.resultKcal));
    }

    @Test
    public void ratingFollowsTheDurationBands() {
        // Each boundary is tested on both sides (300/301, 600/601, 1200/1201), showing that each
        // band includes its upper value.
        String[][] bands = {
                {"300", "▷ Probably premature ejaculation"}, {"301", "▷ Your potency is strong"},
                {"600", "▷ Your potency is strong"}, {"601", "▷ Your potency is very strong"},
                {"1200", "▷ Your potency is very strong"}, {"1201", "▷ You are the king of sex"}};
        for (String[] band : bands) {
            assertEquals(band[1], text(show(Integer.parseInt(band[0]), 1), R.id.resultEvo));
        }
    }

    @Test
    public void timeShowsMinutesAndSecondsUnderAnHour() {
        assertEquals("▷ Total Sex Time : 45 sec", text(show(45, 1), R.id.resultTime));
        assertEquals("▷ Total Sex Time : 2 min", text(show(120, 1), R.id.resultTime));
        // At 3600 seconds the time line is left empty.
        assertEquals("", text(show(3600, 1), R.id.resultTime));
    }

    @Test
    public void kcalIsTruncatedAtPointZeroSevenFiveAMovement() {
        // 99 × 0.075 = 7.425, truncated to 7; 0 movements give 0.
        assertEquals("▷ Total calorie consumption : 7Kcal", text(show(60, 99), R.id.resultKcal));
        assertEquals("▷ Total calorie consumption : 0Kcal", text(show(60, 0), R.id.resultKcal));
    }
}
