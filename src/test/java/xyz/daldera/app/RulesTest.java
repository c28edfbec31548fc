/*
 * Covers the edge rules the jobs depend on: credentials kept only for an https base, logout
 * emptying the prefs, fetch failures keeping the old data but marking it offline, pause acting as
 * resume while resting, failed commands leaving the UI alone, the Russian fallback for other
 * locales, the poll's cap and quiet hours, and which ticket messages alert or send. It uses the
 * same WithServer fixture, mutating the server's live state between calls.
 */
package xyz.daldera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends WithServer {

    @Test
    public void snapshotStoresCredentialsOnlyWithHttpsAndLogoutClears() throws Exception {
        // An http base is refused: the widget stays at the sign-in prompt and no ongoing note is
        // posted.
        GemWidget.save(app, snapshot().put("base", "http://localhost:1").toString());
        assertEquals("Open the app and sign in", widgetText(R.id.w_line));
        assertNull(note(GemOngoing.ID));

        GemWidget.save(app, snapshot().toString());
        // With pin false, the ongoing note is expected to disappear even though valid credentials
        // were saved just before.
        GemWidget.save(app, new JSONObject().put("name", "Bo").put("pin", false).toString());
        assertEquals("Bo", widgetText(R.id.w_name));
        assertNull(note(GemOngoing.ID));

        // logout true clears every stored preference, not only the credentials.
        GemWidget.save(app, snapshot().put("logout", true).toString());
        assertEquals("Open the app and sign in", widgetText(R.id.w_line));
        assertTrue(app.getSharedPreferences(GemWidget.PREFS, 0).getAll().isEmpty());
    }

    @Test
    public void failedRefreshKeepsLastDataAndMarksItOffline() throws Exception {
        // A wrong token makes the server answer ok false; the last data (Ann) stays, with the
        // state line marked offline.
        GemWidget.save(app, snapshot().put("token", "other").toString());
        broadcast(new Intent(app, GemWidget.class).setAction(GemWidget.ACT_REFRESH));
        assertEquals("Ann", widgetText(R.id.w_name));
        assertTrue(widgetText(R.id.w_state).endsWith(" · offline"));

        GemWidget.save(app, snapshot().toString());
        // With the server stopped the connection fails, and both the widget and the big
        // notification text get the offline mark.
        server.stop();
        broadcast(new Intent(app, GemWidget.class).setAction(GemWidget.ACT_REFRESH));
        assertTrue(widgetText(R.id.w_state).endsWith(" · offline"));
        assertTrue(note(GemOngoing.ID).extras.getString(Notification.EXTRA_BIG_TEXT).endsWith(" · offline"));
    }

    @Test
    public void pauseFromRestResumesAndAFailedCommandChangesNothing() throws Exception {
        // Server and snapshot both start in rest, so ACT_PAUSE here resumes and the state becomes
        // on.
        buyer().put("state", "rest").put("rest", new JSONObject().put("until", "18:00"));
        GemWidget.save(app, snapshot().put("st", "rest").toString());
        broadcast(new Intent(app, GemWidget.class).setAction(GemWidget.ACT_PAUSE));
        assertEquals("on", buyer().getString("state"));
        assertEquals("⏸", widgetText(R.id.w_pause));

        // The wrong token makes the command fail, so only a toast appears and the button keeps ⏸.
        GemWidget.save(app, snapshot().put("token", "other").toString());
        broadcast(new Intent(app, GemWidget.class).setAction(GemWidget.ACT_PAUSE));
        assertEquals("Failed — open the app", ShadowToast.getTextOfLatestToast());
        assertEquals("⏸", widgetText(R.id.w_pause));
    }

    @Test
    public void otherLanguagesGetRussian() throws Exception {
        // The default locale is global, so the finally block restores US for later tests.
        Locale.setDefault(Locale.GERMAN);
        try {
            GemWidget.save(app, snapshot().put("gems", -1500).toString());
            // Negative figures use a minus sign, not a hyphen, with the same no-break grouping.
            assertEquals("−1\u00a0500 💎", widgetText(R.id.w_gems));
            assertTrue(widgetText(R.id.w_line).startsWith("за 24 ч +7"));
            assertTrue(widgetText(R.id.w_state).startsWith("🟢 собирает"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void pollPostsAtMostThreeAndOnlyAttacksInQuietHours() throws Exception {
        GemWidget.save(app, snapshot().toString());
        GemAlerts.schedule(app);
        send(tickAlarm(), null);
        long t = System.currentTimeMillis();
        JSONArray journal = buyer().getJSONArray("journal");
        for (int i = 1; i <= 5; i++) journal.put(new JSONArray().put(t + i).put("⏳ line " + i));
        send(tickAlarm(), null);
        assertEquals(3 + 1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(journalNote(t + 4));

        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a GMT offset that makes local time 03:xx: at 20 UTC, floorMod(−17, 24) = 7 gives
        // GMT+7; at 10 UTC, 17 exceeds 14 and becomes GMT-7.
        int offset = Math.floorMod(3 - utcHour, 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            // Quiet hours are on, and the state check is expected to raise no state note (90002
            // stays empty).
            buyer().put("opts", new JSONObject().put("night_quiet", true)).put("state", "check");
            journal.put(new JSONArray().put(t + 10).put("⚠ quiet")).put(new JSONArray().put(t + 11).put("🚨 raid"));
            send(tickAlarm(), null);
            // During quiet hours the ⚠ line is held back while the 🚨 raid still alerts.
            assertNull(journalNote(t + 10));
            assertNotNull(journalNote(t + 11));
            assertNull(note(90002));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void ticketsAlertOnlyForCustomersLatestMessageAndBlankRepliesAreDropped() throws Exception {
        GemWidget.save(app, snapshot().toString());
        GemAlerts.schedule(app);
        send(tickAlarm(), null);
        // A message from owner is not the customer's, so it raises no alert.
        ticketMessage("owner", "we are on it");
        send(tickAlarm(), null);
        assertNull(note(70007));

        ticketMessage("me", "thanks");
        send(tickAlarm(), null);
        Notification n = note(70007);
        // A whitespace-only reply leaves the alert showing the customer's text.
        reply(n, "   ");
        assertEquals("thanks", note(70007).extras.getString(Notification.EXTRA_TEXT));

        // With the server stopped, the reply fails and the alert says so.
        server.stop();
        reply(n, "ok");
        assertEquals("⚠ Not sent — reply in the app", note(70007).extras.getString(Notification.EXTRA_TEXT));
    }
}
