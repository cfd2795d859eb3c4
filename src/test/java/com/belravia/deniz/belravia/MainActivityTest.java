/*
 * Tests MainActivity's lunch menu list and holds the shared helpers that the other test classes
 * import statically. Cached data lives in the app's private files as DataOutputStream UTF records:
 * test.dat holds menu rows, liste.dat holds reminder entries and kahvalti.dat holds the breakfast
 * text. Fetches reach either CafeteriaSite or, through siteDown, a closed loopback port, both
 * chosen through the JVM's http proxy properties. waitUntil idles the main looper while the fetch
 * works on its own thread. The tests cover marking and selecting today's row, first-start and
 * refresh fetches, a failed fetch, rotation mid-fetch, the popup when no row is today, the
 * floating action menu, and each row's share and reminder items.
 */
package com.belravia.deniz.belravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import cafeteria.CafeteriaSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A past day, so it never matches today(): a cache holding only this row brings up the
     * no-today popup. Its date, 06.01.2020, is the one the reminder tests expect stored.
     */
    static final String OLD_DAY = "Pazartesi (Öğle Yemeği) 06.01.2020\nMercimek Çorbası";

    static String today() {
        // Uses the same dd.MM.yyyy form that cached rows and CafeteriaSite's cards carry after
        // "(Öğle Yemeği)", so a row built with it counts as today.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    }

    static void writeRecords(String file, String... records) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // MODE_PRIVATE replaces any earlier file. writeUTF prefixes each record with its two-byte
        // length, so each record must encode to at most 65535 bytes or the write throws.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            for (String record : records) {
                out.writeUTF(record);
            }
        }
    }

    static List<String> readRecords(String file) throws IOException {
        List<String> records = new ArrayList<>();
        // A missing file makes openFileInput throw FileNotFoundException, which this method passes
        // on as an IOException.
        try (DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput(file))) {
            // The loop has no other exit: records are added until readUTF hits the end of the
            // stream and throws EOFException, which returns the list.
            while (true) {
                records.add(in.readUTF());
            }
        } catch (EOFException end) {
            return records;
        }
    }

    /** Idles the main looper until done holds, while an AsyncTask works on its own thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives the background work 30 seconds. Past that, the assert fails the test with "timed
        // out" instead of letting it hang.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep leaves the fetch thread time to work; each idle then runs whatever it has
            // posted to the main looper, such as its result.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Points the app's fetches, until closed, at a loopback port that nothing listens on. */
    static AutoCloseable siteDown() throws IOException {
        // Binding port 0 asks the system for a free port; the try closes the socket at once, so
        // nothing listens there and connections through the proxy are refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", free.getInetAddress().getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        }
        // The returned closer clears both properties, so fetches after the block no longer go to
        // the dead port.
        return () -> {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        };
    }

    static List<String> menu(int days) {
        // Every day gets the same four dishes, which CafeteriaSite splits on commas into list
        // items; tests only use the count to set how many rows come back.
        return Collections.nCopies(days, "Mercimek Çorbası, Tavuk Sote, Pirinç Pilavı, Ayran");
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what the start posted, such as the list selection or the no-today popup,
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the row's menu (Adapterim's satirFab) and chooses the item at that position. */
    static void chooseRowMenuItem(ListView list, int row, int item) {
        // getChildAt counts only the rows currently laid out, so the row must be on screen; its
        // index is relative to the first visible row.
        list.getChildAt(row).findViewById(R.id.satirFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's menu is a popup, and the application shadow returns the most recently shown
        // one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findListView(popup.getContentView());
        // Clicking through the list with the child view, position and id runs the same item-click
        // listener a tap would.
        menu.performItemClick(menu.getChildAt(item), item, menu.getItemIdAtPosition(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView rows(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.asd);
    }

    /**
     * Searches depth-first and returns the first ListView in child order, or null if the tree has
     * none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = findListView(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void cachedMenuShowsWithTodayMarkedAndSelected() throws IOException {
        // Twenty rows, so today's row at index 15 lies beyond the first screen and must be chosen
        // by the app, not by position alone.
        String[] records = new String[20];
        for (int i = 0; i < records.length; i++) {
            records[i] = OLD_DAY;
        }
        records[15] = "Cuma (Öğle Yemeği) " + today() + "\nPilav";
        writeRecords("test.dat", records);

        ListView list = rows(start());

        assertEquals(20, list.getAdapter().getCount());
        assertEquals(OLD_DAY, list.getAdapter().getItem(0).toString());
        // Today's row is expected to gain a "Günün Yemegi" line in front of its cached text; other
        // rows show unchanged.
        assertEquals("Günün Yemegi\n" + records[15], list.getAdapter().getItem(15).toString());
        assertEquals(15, list.getSelectedItemPosition());
        // No popup may appear, because the cache holds a row for today.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void firstStartAndRefreshFabFetchTheMenu() throws Exception {
        MainActivity activity;
        // The site's first day is six days back, so of its ten days index 6 is today.
        try (CafeteriaSite site = new CafeteriaSite(LocalDate.now().minusDays(6), menu(10), "")) {
            activity = start();
            waitUntil(() -> rows(activity).getAdapter().getCount() == 10);
        }
        // The list must select today's row, index 6, once the fetched menu is shown.
        assertEquals(6, rows(activity).getSelectedItemPosition());
        String todays = rows(activity).getAdapter().getItem(6).toString();
        assertTrue(todays.startsWith("Günün Yemegi\n"));
        assertTrue(todays.contains("(Öğle Yemeği) " + today() + "\n"));
        assertTrue(todays.contains("Tavuk Sote"));

        // The second site starts two days back with five days, so today moves to index 2.
        try (CafeteriaSite site = new CafeteriaSite(LocalDate.now().minusDays(2), menu(5), "")) {
            // myFAB opens the floating menu and myFAB3 in it starts the refresh.
            activity.findViewById(R.id.myFAB).performClick();
            activity.findViewById(R.id.myFAB3).performClick();
            waitUntil(() -> rows(activity).getAdapter().getCount() == 5);
        }
        // The refresh replaces the cache: test.dat now holds exactly the five fetched days instead
        // of the earlier ten.
        assertEquals(5, readRecords("test.dat").size());
        assertEquals(2, rows(activity).getSelectedItemPosition());
        assertTrue(rows(activity).getAdapter().getItem(2).toString().startsWith("Günün Yemegi\n"));
    }

    @Test
    public void refreshWhileTheSiteIsDownKeepsTheCachedList() throws Exception {
        String todays = "Cuma (Öğle Yemeği) " + today() + "\nPilav";
        writeRecords("test.dat", OLD_DAY, todays);
        MainActivity activity = start();

        try (AutoCloseable down = siteDown()) {
            activity.findViewById(R.id.myFAB).performClick();
            activity.findViewById(R.id.myFAB3).performClick();
            // The fetch shows a dialog; its closing marks that the failed attempt has finished.
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // The failed fetch leaves both records in place, in their order.
        assertEquals(Arrays.asList(OLD_DAY, todays), readRecords("test.dat"));
        assertEquals(2, rows(activity).getAdapter().getCount());
    }

    @Test
    public void rotationDuringRefreshShowsTheFetchedMenu() throws Exception {
        writeRecords("test.dat", "Cuma (Öğle Yemeği) " + today() + "\nPilav");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Runnable> fetches = new ArrayList<>();
        // Each AsyncTask's work is collected instead of run, so the fetch can be started by hand
        // after the rotation.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);

        try (CafeteriaSite site = new CafeteriaSite(LocalDate.now(), menu(3), "")) {
            controller.get().findViewById(R.id.myFAB).performClick();
            controller.get().findViewById(R.id.myFAB3).performClick();
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            // Runs the fetch on the test thread while the site is up; the idle that follows
            // delivers its result to the main looper.
            fetches.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The new activity must show the three fetched rows and have no dialog still showing.
        assertEquals(3, rows(controller.get()).getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutTodayPopupCancels() throws IOException {
        writeRecords("test.dat", OLD_DAY);
        start();
        // Only OLD_DAY is cached, so the no-today popup is expected right after the start.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        // button3 dismisses the popup and fetches nothing, so the cache keeps its one record.
        popup.getContentView().findViewById(R.id.button3).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, readRecords("test.dat").size());
    }

    @Test
    public void withoutTodayPopupFetchesAgain() throws Exception {
        writeRecords("test.dat", OLD_DAY);
        MainActivity activity = start();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        try (CafeteriaSite site = new CafeteriaSite(LocalDate.now(), menu(3), "")) {
            // button2 closes the popup and fetches again; the site's first day is today, so row 0
            // must be marked.
            popup.getContentView().findViewById(R.id.button2).performClick();
            assertFalse(popup.isShowing());
            waitUntil(() -> rows(activity).getAdapter().getCount() == 3);
        }
        assertTrue(rows(activity).getAdapter().getItem(0).toString().startsWith("Günün Yemegi\n"));
    }

    @Test
    public void fabMenuTogglesAndOpensBothScreens() throws IOException {
        writeRecords("test.dat", "Cuma (Öğle Yemeği) " + today() + "\nPilav");
        MainActivity activity = start();
        View floatmenu = activity.findViewById(R.id.floatmenu);
        // The floating menu starts hidden, and each click on myFAB toggles it.
        assertEquals(View.GONE, floatmenu.getVisibility());

        activity.findViewById(R.id.myFAB).performClick();
        assertEquals(View.VISIBLE, floatmenu.getVisibility());
        activity.findViewById(R.id.myFAB).performClick();
        assertEquals(View.GONE, floatmenu.getVisibility());

        activity.findViewById(R.id.myFAB).performClick();
        // Choosing myFAB2 hides the menu again and starts Kahvalti.
        activity.findViewById(R.id.myFAB2).performClick();
        assertEquals(View.GONE, floatmenu.getVisibility());
        Intent kahvalti = shadowOf(activity).getNextStartedActivity();
        assertEquals(Kahvalti.class.getName(), kahvalti.getComponent().getClassName());
        // Reset as in KahvaltiTest, so the Kahvalti built here starts without a list.
        Kahvalti.listeVarmi = false;
        assertTrue(Robolectric.buildActivity(Kahvalti.class, kahvalti).setup().get().findViewById(R.id.container).isShown());

        activity.findViewById(R.id.myFAB).performClick();
        // myFAB1 starts hacettepeDuvari; the test only checks that it sets up without finishing.
        activity.findViewById(R.id.myFAB1).performClick();
        Intent duvar = shadowOf(activity).getNextStartedActivity();
        assertEquals(hacettepeDuvari.class.getName(), duvar.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(hacettepeDuvari.class, duvar).setup().get().isFinishing());
    }

    @Test
    public void rowShareStartsChooserWithRowText() throws IOException {
        writeRecords("test.dat", OLD_DAY, "Cuma (Öğle Yemeği) " + today() + "\nPilav");
        MainActivity activity = start();

        // Item 0 of row 0's menu shares the row.
        chooseRowMenuItem(rows(activity), 0, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is exactly the cached row. Row 0 is not today, so it has no "Günün
        // Yemegi" line.
        assertEquals(OLD_DAY, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowReminderStoresDateOnce() throws IOException {
        writeRecords("test.dat", OLD_DAY, "Cuma (Öğle Yemeği) " + today() + "\nPilav");
        MainActivity activity = start();

        chooseRowMenuItem(rows(activity), 0, 1);
        // The first reminder confirms the date it stored; the second finds that date already
        // listed and stores nothing.
        assertEquals("Listeye Eklediniz :  06.01.2020\n", ShadowToast.getTextOfLatestToast());
        chooseRowMenuItem(rows(activity), 0, 1);
        assertEquals("Bu gün daha önce eklenmiş :  06.01.2020\n", ShadowToast.getTextOfLatestToast());

        // liste.dat keeps a single entry, with the row's date in it.
        List<String> stored = readRecords("liste.dat");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).contains("06.01.2020"));
    }
}
