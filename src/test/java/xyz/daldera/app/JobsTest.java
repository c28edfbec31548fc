/*
 * Runs each user-facing job of the app against a live TgAppServer seeded from WithServer.STATE,
 * then asserts on what Robolectric records: the page the WebView loaded, the scheduled alarm, the
 * widget's text, posted notifications and toasts. Jobs are driven the way the system or page would
 * drive them, through the JavaScript bridge, broadcasts and pending intents, and settle waits for
 * async receivers before any assert. Snapshots from GemWidget.save carry the token and base that
 * later fetches use, so the server's figures (Mira, 1 234 567) replace the snapshot's (Ann, 42)
 * only after a fetch.
 */
package xyz.daldera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** One test a job of shared/JOBS.md, each from the job's own start. */
public class JobsTest extends WithServer {

    @Test
    public void startShowsWebAppSchedulesPollAndHandsSnapshotsToWidget() throws Exception {
        // setup() carries the activity through creation and resume, so onCreate has loaded the
        // page, scheduled the poll and requested the permission before any assert.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView made the WebView the only child of the content frame, so it is child 0.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://localhost/", shadowOf(web).getLastLoadedUrl());
        // GemAlerts.schedule(this) in onCreate leaves the tick alarm as the next scheduled one,
        // identified by its ACT_TICK action.
        assertEquals(GemAlerts.ACT_TICK, shadowOf(tickAlarm()).getSavedIntent().getAction());
        // Holds only when Robolectric runs at API 33 or higher, because onCreate requests the
        // permission only from TIRAMISU on.
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("GemWidget")).save(snapshot().toString());
        // The name is the snapshot's Ann, not the server's Mira, so the bridge's save shows
        // snapshot data without waiting for a fetch.
        assertEquals("Ann", widgetText(R.id.w_name));
        // Built from the snapshot's gems 42 and today 7.
        assertEquals("42 💎  ·  +7 in 24 h", note(GemOngoing.ID).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void widgetShowsSignInPromptThenFigures() throws Exception {
        // Before any save, the widget shows its default name and the sign-in prompt.
        assertEquals("SHI SQUAD", widgetText(R.id.w_name));
        assertEquals("Open the app and sign in", widgetText(R.id.w_line));
        GemWidget.save(app, snapshot().put("gems", 1234567).put("today", 1500).put("st", "rest")
                .put("until", "18:00").toString());
        // 1234567 is grouped with no-break spaces, giving 1 234 567.
        assertEquals("1\u00a0234\u00a0567 💎", widgetText(R.id.w_gems));
        // today 1500 becomes +1 500, and the snapshot's act 1 and max 3 give ✈ 1/3.
        assertEquals("24 h +1\u00a0500   ✈ 1/3", widgetText(R.id.w_line));
        // st rest with until 18:00 gives the paused line; the trailing HH:mm varies with the
        // clock, so it is matched by pattern.
        assertTrue(widgetText(R.id.w_state).matches("🕒 paused till 18:00  ·  \\d\\d:\\d\\d"));
        // While resting, the pause button offers ▶.
        assertEquals("▶", widgetText(R.id.w_pause));

        // Clicking the root view fires its click intent, which is expected to open MainActivity.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.w_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void periodicUpdateFetchesStateFromServer() throws Exception {
        // The save supplies the token and base the update needs to fetch.
        GemWidget.save(app, snapshot().toString());
        // A system-style update for this widget's id triggers a fetch, so the asserts see the
        // server's figures.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, GemWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        assertEquals("Mira", widgetText(R.id.w_name));
        assertEquals("1\u00a0234\u00a0567 💎", widgetText(R.id.w_gems));
        // ✈ 2/5 comes from the server's field active 2 and max 5.
        assertEquals("24 h +1\u00a0500   ✈ 2/5", widgetText(R.id.w_line));
    }

    @Test
    public void pauseButtonAndNotificationActionPauseAndResume() throws Exception {
        GemWidget.save(app, snapshot().toString());
        // While the state is on, ACT_PAUSE makes the server's buyer state pause.
        broadcast(new Intent(app, GemWidget.class).setAction(GemWidget.ACT_PAUSE));
        assertEquals("pause", buyer().getString("state"));
        assertEquals("▶", widgetText(R.id.w_pause));
        assertEquals("⏸ Paused", ShadowToast.getTextOfLatestToast());

        // After the pause, the ongoing notification's first action offers Resume.
        Notification.Action resume = note(GemOngoing.ID).actions[0];
        assertEquals("▶ Resume", resume.title.toString());
        // A null fill-in sends the action intent unchanged, and the server state returns to on.
        send(resume.actionIntent, null);
        assertEquals("on", buyer().getString("state"));
        assertEquals("⏸", widgetText(R.id.w_pause));
        assertEquals("▶ Gathering resumed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusNotificationShowsFiguresSquadsAndCountdown() throws Exception {
        GemWidget.save(app, snapshot().toString());
        // ACT_REFRESH fetches the server state, and the ongoing notification is rebuilt from it.
        broadcast(new Intent(app, GemWidget.class).setAction(GemWidget.ACT_REFRESH));
        Notification n = note(GemOngoing.ID);
        assertEquals("1\u00a0234\u00a0567 💎  ·  +1\u00a0500 in 24 h", n.extras.getString(Notification.EXTRA_TITLE));
        // The counts follow the field items' phases, one each of dig, go and back; the item with
        // phase other adds nothing.
        assertEquals("🟢 gathering  ·  ✈ 2/5  ⛏1 🐎1 🏠1", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.extras.getString(Notification.EXTRA_BIG_TEXT).matches("(?s).*\nAs of \\d\\d:\\d\\d"));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // when lies 60 to 90 s ahead, which fits the go item's left of 90 s (the smaller of the
        // two lefts) less the time the refresh took.
        long left = n.when - System.currentTimeMillis();
        assertTrue(left > 60_000 && left <= 90_000);
        assertEquals("⏸ Pause", n.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alertPollPostsNewImportantJournalLinesAndStateNote() throws Exception {
        // This test never calls schedule, so the alarm that tickAlarm reads must come from the
        // boot broadcast.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        GemWidget.save(app, snapshot().toString());
        send(tickAlarm(), null); // first poll: the journal so far is only the baseline
        assertEquals("Mira", widgetText(R.id.w_name));
        // The entry at 1000 is baseline, so no alert is posted yet.
        assertNull(note(1000));

        // t + 1 to t + 3 are newer than the baseline and map to distinct journalNote ids.
        long t = System.currentTimeMillis();
        buyer().put("state", "expired").getJSONArray("journal").put(new JSONArray().put(t + 1).put("🚨 raid"))
                .put(new JSONArray().put(t + 2).put("⚠ low food")).put(new JSONArray().put(t + 3).put("squad back"));
        send(tickAlarm(), null);
        // 🚨 goes to the alarm channel, ⚠ to the main channel, and the plain squad back line gets
        // no alert.
        assertEquals(GemAlerts.CH_ALARM, journalNote(t + 1).getChannelId());
        assertEquals("⚠ low food", journalNote(t + 2).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GemAlerts.CH_MAIN, journalNote(t + 2).getChannelId());
        assertNull(journalNote(t + 3));
        // Setting the state to expired produces the access-ended note.
        assertEquals("⌛ Access ended — the bot has stopped. Renew in the app.",
                note(90001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void customerMessageGetsTicketAlertThatRepliesInline() throws Exception {
        GemWidget.save(app, snapshot().toString());
        GemAlerts.schedule(app);
        send(tickAlarm(), null);
        // The first poll takes ticket 7's existing hello as the baseline, so it raises no alert.
        assertNull(note(70007));
        ticketMessage("me", "where is my order?");
        send(tickAlarm(), null);
        Notification n = note(70007);
        // Shows the ticket's id 7 and label Lag.
        assertEquals("🐞 #7 · Lag", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("where is my order?", n.extras.getString(Notification.EXTRA_TEXT));

        // The padded reply goes through ticket_reply, which matches the ticket by id and fp; the
        // server stores it trimmed, and the alert then shows a confirmation.
        reply(n, " on its way ");
        JSONArray m = server.state.getJSONObject("owner").getJSONArray("tickets").getJSONObject(0).getJSONArray("m");
        assertEquals("on its way", m.getJSONArray(m.length() - 1).getString(2));
        assertEquals("✅ Reply sent: on its way", note(70007).extras.getString(Notification.EXTRA_TEXT));
    }
}
