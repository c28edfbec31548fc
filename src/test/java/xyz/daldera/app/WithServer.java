/*
 * Gives every test a Robolectric app, a fresh TgAppServer on a random loopback port seeded from
 * STATE with token tk1, and one widget placed on the home screen. The helpers build snapshots,
 * read widget text and notifications, and deliver broadcasts or pending intents, always followed
 * by settle so async receivers finish before asserts. The server's state object is live, so tests
 * edit buyer() or tickets and the next fetch sees the change.
 */
package xyz.daldera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** The app in Robolectric, a widget on the home screen and the stand-in server (stubs/) behind base. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    /**
     * Single quotes parse because org.json accepts them; the journal's entry at 1000 and ticket
     * 7's hello serve as the first poll's baseline.
     */
    static final String STATE = "{'ok':true,"
            + "'buyer':{'account':{'name':'Mira','gems':1234567},'today':1500,'state':'on',"
            + "'field':{'active':2,'max':5,'items':[{'phase':'dig','left':600},{'phase':'go','left':90},"
            + "{'phase':'back'},{'phase':'other'}]},"
            + "'journal':[[1000,'🚨 old attack']],'opts':{'night_quiet':false}},"
            + "'owner':{'tickets':[{'id':7,'st':'open','kind':'bug','label':'Lag','fp':'fp7',"
            + "'m':[[1000,'me','hello']]}]}}";

    Application app;
    TgAppServer server;
    int widget;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server per test, with its own copy of STATE, so no test sees another's changes.
        server = new TgAppServer("tk1", new JSONObject(STATE));
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GemWidget.class, R.layout.gem_widget);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Matches the server's token and base, but its figures (Ann, 42, 1/3) differ from the
     * server's, so a test can tell saved data from fetched data.
     */
    JSONObject snapshot() throws Exception {
        return new JSONObject().put("token", "tk1").put("base", server.base()).put("name", "Ann")
                .put("gems", 42).put("today", 7).put("act", 1).put("max", 3).put("st", "on");
    }

    JSONObject buyer() throws Exception {
        // The live object the server answers from, so changes made through it show in the next
        // fetch.
        return server.state.getJSONObject("buyer");
    }

    String widgetText(int id) {
        // Reads the widget's view as Robolectric applied the app's RemoteViews to it.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id))
                .getText().toString();
    }

    Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The alert posted for the journal entry at this timestamp, by the poll's id rule. */
    Notification journalNote(long at) {
        // For at = 1234567891234, at % 100000 = 91234, giving id 191234.
        return note(100000 + (int) (at % 100000));
    }

    /** Sends a broadcast as the system would and waits for the receivers' worker threads. */
    void broadcast(Intent i) throws Exception {
        app.sendBroadcast(i);
        settle();
    }

    void send(PendingIntent pi, Intent fillIn) throws Exception {
        pi.send(app, 0, fillIn);
        settle();
    }

    void settle() throws Exception {
        // Idling first delivers the queued broadcasts; receivers that went async are then awaited
        // for up to 20 s, and a second idle runs anything their completion posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            ShadowBroadcastReceiver r = shadowOf(w.broadcastReceiver);
            if (r.wentAsync()) shadowOf(r.getOriginalPendingResult()).getFuture().get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    PendingIntent tickAlarm() {
        // The operation of the next scheduled alarm, which the tests use as the poll tick.
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
    }

    void ticketMessage(String sender, String text) throws Exception {
        // Appends [now, sender, text] to ticket 7; the tests send me as the customer and owner as
        // the other side.
        server.state.getJSONObject("owner").getJSONArray("tickets").getJSONObject(0).getJSONArray("m")
                .put(new JSONArray().put(System.currentTimeMillis()).put(sender).put(text));
    }

    void reply(Notification n, String text) throws Exception {
        Notification.Action act = n.actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence("reply", text);
        Intent fill = new Intent();
        // The "reply" key must match the result key of the action's RemoteInput, or the receiver
        // finds no text.
        RemoteInput.addResultsToIntent(act.getRemoteInputs(), fill, typed);
        send(act.actionIntent, fill);
    }
}
