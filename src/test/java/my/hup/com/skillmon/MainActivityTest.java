package my.hup.com.skillmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("my.hup.com.skillmon");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsReadyScreen() {
        MainActivity activity = launch();
        assertEquals("Ready", text(activity, R.id.statusTextView));
        assertEquals("Start", text(activity, R.id.startBtn));
        for (int id : new int[]{R.id.startBtn, R.id.configBtn, R.id.resultBtn, R.id.adView}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stopBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.powerTextView).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
