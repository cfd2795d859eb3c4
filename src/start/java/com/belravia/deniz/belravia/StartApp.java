package com.belravia.deniz.belravia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cafeteria.CafeteriaSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;

/**
 * The README's start command, not a test: a user's first start of the app in Robolectric, its
 * host here. The site stand-in serves stubs/site/menu.txt from this week's Monday on; this waits
 * until MainActivity has fetched it, prints the rows and which one is selected, and saves the
 * screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        try (CafeteriaSite site = new CafeteriaSite(monday, Files.readAllLines(Paths.get("stubs/site/menu.txt")), "")) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = MainActivityTest.rows(activity);
            MainActivityTest.waitUntil(() -> list.getAdapter().getCount() > 0);
            // The selection is set once the list has laid out; in touch mode, as on a phone,
            // ListView.setSelection scrolls the row to the top instead of highlighting it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int selected = list.isInTouchMode() ? list.getFirstVisiblePosition() : list.getSelectedItemPosition();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                String row = list.getAdapter().getItem(i).toString().trim().replaceAll("\\s*\n\\s*", " / ");
                System.out.println((i == selected ? "selected > " : "           ") + row);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screen saved to target/start.png");
        }
    }
}
