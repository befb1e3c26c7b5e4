package com.ralneza.voicenote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralneza.voicenote.adapter.RecordPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the phone's part (Phone), then MainActivity through resume. Prints
 * what the screen shows and saves a screenshot to target/main-screen.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.actionBartitle)).getText());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        System.out.println("Timer: " + ReflectionHelpers.getField(
                activity.findViewById(R.id.voiceLine_record), "timeText"));
        System.out.println("Record button enabled: " + activity.findViewById(R.id.recordButton).isEnabled()
                + ", stop button enabled: " + activity.findViewById(R.id.stopButton).isEnabled());

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecordPagerAdapter adapter = (RecordPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        System.out.println("Recordings: " + adapter.getRecordCount());
    }
}
