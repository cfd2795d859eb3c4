/*
 * Tests the daily reminder alarm by moving the JVM's default time zone so that the current moment
 * falls at half past a chosen local hour. remindBothRowsAndFireAlarm caches two menu rows (a past
 * day and today), adds both to the reminder list through each row's menu, and checks that exactly
 * one daily repeating alarm is scheduled. It then fires that alarm's PendingIntent directly. The
 * tests check the notification with id 1 and what liste.dat still holds. A start at 15:30 must
 * schedule the alarm for ten o'clock, later than now.
 */
package com.belravia.deniz.belravia;

import static com.belravia.deniz.belravia.MainActivityTest.OLD_DAY;
import static com.belravia.deniz.belravia.MainActivityTest.chooseRowMenuItem;
import static com.belravia.deniz.belravia.MainActivityTest.readRecords;
import static com.belravia.deniz.belravia.MainActivityTest.start;
import static com.belravia.deniz.belravia.MainActivityTest.today;
import static com.belravia.deniz.belravia.MainActivityTest.writeRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Captured when the test instance is built, before clockAt changes the global default, so
     * restoreZone can put the JVM's zone back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Picks a default time zone in which it is now half past the given hour. */
    private static void clockAt(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset is the wanted local time minus the current UTC time, in minutes: at 14:05 UTC
        // with hour 10, this gives 630 - 845 = -215.
        int minutes = hour * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        // Wraps the offset into -720 to 719 minutes. At 01:00 UTC with hour 15, 930 - 60 = 870
        // becomes floorMod(1590, 1440) - 720 = -570. That is GMT-09:30, where it is 15:30 on the
        // previous day.
        minutes = Math.floorMod(minutes + 12 * 60, 24 * 60) - 12 * 60;
        // The sign and the absolute value are formatted separately. For example, -215 becomes
        // "GMT-03:35" (215 / 60 = 3, 215 % 60 = 35).
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    /** Stores both rows' dates through the row menu, then fires the daily alarm MainActivity set. */
    private static void remindBothRowsAndFireAlarm() throws Exception {
        // Row 0 is OLD_DAY with date 06.01.2020; row 1 carries today's date, so both dates end up
        // in liste.dat.
        writeRecords("test.dat", OLD_DAY, "Cuma (Öğle Yemeği) " + today() + "\nPilav");
        MainActivity activity = start();
        // Item 1 of a row's menu is the reminder action, which rowReminderStoresDateOnce shows
        // stores the row's date.
        chooseRowMenuItem(MainActivityTest.rows(activity), 0, 1);
        chooseRowMenuItem(MainActivityTest.rows(activity), 1, 1);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        // Only one alarm may exist after the start and both reminders, and it must repeat once a
        // day.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        // Sends the alarm's PendingIntent by hand instead of advancing the clock; idle then runs
        // the delivered broadcast on the main looper.
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void atTenTodaysReminderIsPostedAndLeavesTheList() throws Exception {
        clockAt(10);
        remindBothRowsAndFireAlarm();

        Notification notification = shadowOf(notifications()).getNotification(1);
        assertNotNull(notification);
        assertEquals("Yemek Hatırlatması", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_timesheet_not_up_to_date),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the past day's entry stays, so the entry for today was removed when its reminder
        // was posted.
        List<String> left = readRecords("liste.dat");
        assertEquals(1, left.size());
        assertTrue(left.get(0).contains("06.01.2020"));
    }

    @Test
    public void openedAfterTenTheAlarmIsSetForTenTomorrow() throws Exception {
        clockAt(15);
        writeRecords("test.dat", OLD_DAY);
        start();

        // At 15:30 ten o'clock has already passed, so the trigger must fall after now, on the next
        // day, at hour 10 local time.
        long trigger = alarmManager().getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(trigger);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void atAnotherHourNothingHappens() throws Exception {
        clockAt(9);
        remindBothRowsAndFireAlarm();

        assertNull(shadowOf(notifications()).getNotification(1));
        // At 9:30 the firing changes nothing: no notification and both stored dates remain.
        assertEquals(2, readRecords("liste.dat").size());
    }
}
