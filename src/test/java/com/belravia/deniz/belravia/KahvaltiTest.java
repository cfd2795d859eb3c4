/*
 * Tests the Kahvalti screen, which splits a cached breakfast text from kahvalti.dat into two pager
 * pages: the daily breakfast list and the "Kumanya" list. BREAKFAST is the text the tests feed it:
 * a heading, then one "Day: dishes" line a day, with Pazar's dishes on the line after "Pazar", and
 * the same layout again after the Kumanya heading. The tests cover a complete cache, a cache cut
 * before Sunday, no cache, and a refresh through the fab. The refresh runs against CafeteriaSite,
 * against an unreachable proxy, and during a rotation; the back fab is covered too.
 */
package com.belravia.deniz.belravia;

import static com.belravia.deniz.belravia.MainActivityTest.chooseRowMenuItem;
import static com.belravia.deniz.belravia.MainActivityTest.menu;
import static com.belravia.deniz.belravia.MainActivityTest.readRecords;
import static com.belravia.deniz.belravia.MainActivityTest.siteDown;
import static com.belravia.deniz.belravia.MainActivityTest.waitUntil;
import static com.belravia.deniz.belravia.MainActivityTest.writeRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import cafeteria.CafeteriaSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KahvaltiTest {
    /**
     * The tests expect seven rows a page, each keeping its line's trailing newline. Pazar joins
     * the following line, giving "Pazar\nSucuklu yumurta\n", and the last Kumanya row is
     * "Pazar\nDürüm" with no newline because the text ends there.
     */
    static final String BREAKFAST = "Kahvaltı Listesi\nPazartesi: Beyaz peynir, zeytin\nSalı: Kaşar, bal\n"
            + "Çarşamba: Haşlanmış yumurta\nPerşembe: Menemen\nCuma: Simit\nCumartesi: Poğaça\nPazar\n"
            + "Sucuklu yumurta\nKumanya Listesi\nPazartesi: Sandviç\nSalı: Tost\nÇarşamba: Börek\n"
            + "Perşembe: Kek\nCuma: Açma\nCumartesi: Pizza\nPazar\nDürüm";

    @Before
    public void noListLoadedYet() {
        // listeVarmi is a static field of Kahvalti, so each test resets it to false to start from
        // the same state.
        Kahvalti.listeVarmi = false;
    }

    static ListView page(Kahvalti activity, int position) {
        // Idling first lets the pager attach its fragments before the lookup, which would
        // otherwise find no fragment and fail on getView.
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the tag FragmentPagerAdapter gives a page's fragment, "android:switcher:<container
        // id>:<position>"; each page's view is the ListView itself.
        return (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    @Test
    public void cachedListShowsDaysAndKumanyaPages() throws Exception {
        writeRecords("kahvalti.dat", BREAKFAST);
        Kahvalti activity = Robolectric.buildActivity(Kahvalti.class).setup().get();

        ListAdapter daily = page(activity, 0).getAdapter();
        assertEquals(7, daily.getCount());
        assertEquals("Pazartesi: Beyaz peynir, zeytin\n", daily.getItem(0).toString());
        assertEquals("Cumartesi: Poğaça\n", daily.getItem(5).toString());
        // The Sunday row spans two lines of the text: "Pazar" and the dishes below it.
        assertEquals("Pazar\nSucuklu yumurta\n", daily.getItem(6).toString());
        ListAdapter kumanya = page(activity, 1).getAdapter();
        assertEquals(7, kumanya.getCount());
        assertEquals("Pazartesi: Sandviç\n", kumanya.getItem(0).toString());
        assertEquals("Pazar\nDürüm", kumanya.getItem(6).toString());

        // Item 0 of a row's menu shares the row; row 1 is Salı, and its text arrives inside a
        // chooser intent wrapping the send intent.
        chooseRowMenuItem(page(activity, 0), 1, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Salı: Kaşar, bal\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachedListWithoutSundayOrKumanyaAsksForUpdate() throws Exception {
        // indexOf finds the daily "Pazar\n" first ("Pazartesi" does not match), so the cache ends
        // after "Cumartesi: Poğaça\n" and has neither Sunday nor any Kumanya part.
        writeRecords("kahvalti.dat", BREAKFAST.substring(0, BREAKFAST.indexOf("Pazar\n")));
        Kahvalti activity = Robolectric.buildActivity(Kahvalti.class).setup().get();

        ListAdapter daily = page(activity, 0).getAdapter();
        assertEquals("Cumartesi: Poğaça\n", daily.getItem(5).toString());
        // Both the missing seventh day and the missing Kumanya page show the "update" text
        // ("Güncelleyin"). A missing cache shows "Yenileyin" instead.
        assertEquals("Lütfen Listeyi Güncelleyin", daily.getItem(6).toString());
        assertEquals("Lütfen Listeyi Güncelleyin", page(activity, 1).getAdapter().getItem(0).toString());
    }

    @Test
    public void refreshFabFetchesThePostAndRestarts() throws Exception {
        // No kahvalti.dat is written here, so the screen starts without a list.
        Kahvalti activity = Robolectric.buildActivity(Kahvalti.class).setup().get();
        // CafeteriaSite's constructor takes a menu too, but here only its breakfast post matters:
        // BREAKFAST served with one paragraph a line.
        try (CafeteriaSite site = new CafeteriaSite(LocalDate.now(), menu(1), BREAKFAST)) {
            activity.findViewById(R.id.fab).performClick();
            // The fetch runs off the main thread; waitUntil keeps idling the main looper until the
            // activity finishes itself.
            waitUntil(activity::isFinishing);
        }
        List<String> cached = readRecords("kahvalti.dat");
        // The whole fetched text is stored as one record. Only a contains check follows, so the
        // exact spacing of the round trip through the HTML is not pinned.
        assertEquals(1, cached.size());
        assertTrue(cached.get(0).contains("Cumartesi: Poğaça\n"));

        // Before finishing, the activity starts itself again; replaying that intent builds the
        // screen that should now read the fresh cache.
        Intent again = shadowOf(activity).getNextStartedActivity();
        Kahvalti restarted = Robolectric.buildActivity(Kahvalti.class, again).setup().get();
        ListAdapter daily = page(restarted, 0).getAdapter();
        assertEquals(7, daily.getCount());
        assertTrue(daily.getItem(0).toString().startsWith("Pazartesi: Beyaz peynir, zeytin\n"));
        assertTrue(page(restarted, 1).getAdapter().getItem(6).toString().startsWith("Pazar\n"));
    }

    @Test
    public void refreshWhileTheSiteIsDownKeepsTheCache() throws Exception {
        writeRecords("kahvalti.dat", BREAKFAST);
        Kahvalti activity = Robolectric.buildActivity(Kahvalti.class).setup().get();
        // siteDown points the fetch at a port with no listener, so the refresh fails.
        try (AutoCloseable down = siteDown()) {
            activity.findViewById(R.id.fab).performClick();
            waitUntil(activity::isFinishing);
        }
        // After the failed refresh the file must hold exactly the original single record.
        assertEquals(Collections.singletonList(BREAKFAST), readRecords("kahvalti.dat"));
    }

    @Test
    public void rotationDuringRefreshRestartsTheShownScreen() throws Exception {
        ActivityController<Kahvalti> controller = Robolectric.buildActivity(Kahvalti.class).setup();
        try (CafeteriaSite site = new CafeteriaSite(LocalDate.now(), menu(1), BREAKFAST)) {
            controller.get().findViewById(R.id.fab).performClick();
            // Rotating mid-fetch makes configurationChange destroy the activity and build a new
            // one, which controller.get() then returns.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            Kahvalti shown = controller.get();
            // Waiting on the new instance checks that the fetch's result reaches the screen now
            // shown, not the destroyed one.
            waitUntil(shown::isFinishing);
        }
    }

    @Test
    public void withoutCacheOneRowAsksForRefresh() {
        Kahvalti activity = Robolectric.buildActivity(Kahvalti.class).setup().get();

        // Both pages, positions 0 and 1, are checked.
        for (int position = 0; position < 2; position++) {
            assertEquals(1, page(activity, position).getAdapter().getCount());
            assertEquals("Lütfen Listeyi Yenileyin", page(activity, position).getAdapter().getItem(0).toString());
        }
    }

    @Test
    public void backFabClosesTheScreen() {
        Kahvalti activity = Robolectric.buildActivity(Kahvalti.class).setup().get();
        // The back fab, fabgeri, must finish the screen at once, with no looper idling needed.
        activity.findViewById(R.id.fabgeri).performClick();
        assertTrue(activity.isFinishing());
    }
}
