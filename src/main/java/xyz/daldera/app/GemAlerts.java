package xyz.daldera.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic poll that posts notifications for important journal events, for state changes (expired / login
 * check) and, for the owner, for new customer ticket messages with an inline reply. The tap opens the app.
 */
public class GemAlerts extends BroadcastReceiver {

    /**
     * All alert state lives in this file, apart from the token and base, which are read from
     * GemWidget.PREFS.
     */
    static final String PREFS = "shi_alerts";
    /**
     * Action of the repeating poll alarm. onReceive ignores any action other than the three
     * handled there.
     */
    static final String ACT_TICK = "xyz.daldera.app.ALERTS_TICK";
    static final String ACT_REPLY = "xyz.daldera.app.TICKET_REPLY";
    static final String CH_MAIN = "gems";
    static final String CH_ALARM = "alarm";
    /**
     * Customer tickets get their own high-importance channel, separate from the bot-event
     * channels.
     */
    static final String CH_TK = "tickets";

    // Journal line prefixes that count as important.
    static final String[] IMPORTANT = {"\uD83D\uDEA8", "\uD83D\uDEA7", "\uD83D\uDD0D", "\uD83D\uDCC9", "\u23F3", "\uD83C\uDFF0 \u0441\u043E\u0432\u0435\u0442", "\u26A0"};

    /**
     * Request code 11 with FLAG_UPDATE_CURRENT targets one PendingIntent, so calling this again
     * replaces the alarm rather than adding another.
     */
    static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, GemAlerts.class).setAction(ACT_TICK);
            // ELAPSED_REALTIME does not wake the device. The first tick comes about 1 min after
            // scheduling and later ticks come about every 15 min, at times the system chooses.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 11, i, flags);
            // Inexact repeating, every 15 min.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 60_000L,
                    15 * 60_000L, pi);
        } catch (Exception ignored) {}
    }

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // The alarm does not survive a reboot or an app update, so it is set again on those
        // broadcasts.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            schedule(context);
            return;
        }
        if (ACT_REPLY.equals(action)) {
            // The owner answered inline from the notification shade.
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence txt = results == null ? null : results.getCharSequence("reply");
            // A blank or whitespace-only reply is dropped without updating the notification.
            if (txt == null || txt.toString().trim().length() == 0) return;
            // goAsync keeps the receiver alive while the network call runs off the main thread.
            // The worker thread must call finish.
            PendingResult pr = goAsync();
            Context app = context.getApplicationContext();
            // A missing tid arrives as 0, and Reply then skips the send and reports it as not
            // sent.
            new Thread(new Reply(app, pr, intent.getStringExtra("fp"), intent.getIntExtra("tid", 0),
                    intent.getIntExtra("nid", 0), intent.getStringExtra("title"), txt.toString().trim())).start();
            return;
        }
        if (!ACT_TICK.equals(action)) return;
        PendingResult pr = goAsync();
        Context app = context.getApplicationContext();
        new Thread(new Tick(app, pr)).start();
    }

    /** Off the main thread, sends the owner's typed reply to the ticket. */
    static final class Reply implements Runnable {
        private final Context ctx; private final BroadcastReceiver.PendingResult pr;
        private final String fp; private final int tid; private final int nid; private final String title; private final String text;
        Reply(Context c, BroadcastReceiver.PendingResult p, String f, int t, int n, String ti, String x) {
            ctx = c; pr = p; fp = f; tid = t; nid = n; title = ti; text = x;
        }
        /**
         * Any missing credential, a non-https base, an exception or a response without ok=true
         * leaves ok false.
         */
        @Override public void run() {
            boolean ok = false;
            try {
                SharedPreferences p = ctx.getSharedPreferences(GemWidget.PREFS, Context.MODE_PRIVATE);
                String token = p.getString("token", "");
                String base = p.getString("base", "");
                if (token.length() > 0 && base.startsWith("https://") && fp != null && tid > 0) {
                    JSONObject args = new JSONObject().put("fp", fp).put("tid", tid)
                            .put("text", text.length() > 1500 ? text.substring(0, 1500) : text);
                    JSONObject body = new JSONObject().put("token", token).put("action", "ticket_reply").put("args", args);
                    JSONObject r = GemWidget.Net.call(base + "/api/tg-app/cmd", body);
                    ok = r != null && r.optBoolean("ok", false);
                }
            } catch (Exception ignored) {}
            // Every locale other than English gets the Russian strings.
            boolean ru = !"en".equals(Locale.getDefault().getLanguage());
            // Update the same notification with the delivery result.
            GemAlerts.post(ctx, nid, false, title == null ? "SHI SQUAD" : title,
                    ok ? (ru ? "\u2705 Ответ отправлен: " : "\u2705 Reply sent: ") + text
                       : (ru ? "\u26A0 Не отправилось — ответьте в приложении" : "\u26A0 Not sent — reply in the app"));
            pr.finish();
        }
    }

    /** Off the main thread: poll the state and post any new alerts. */
    static final class Tick implements Runnable {
        private final Context ctx; private final PendingResult pr;
        Tick(Context c, PendingResult p) { ctx = c; pr = p; }
        @Override public void run() {
            // finish runs in finally, so a failed poll still releases the broadcast.
            try { check(ctx); } catch (Exception ignored) {} finally { pr.finish(); }
        }
    }

    // ── shop: alert the owner when a customer needs a reply ──
    // For each open ticket whose last message is the customer's ('me'), post one notification per message newer
    // than the last one seen.
    static void ownerTickets(Context ctx, JSONObject owner) {
        // tk_seen is a timestamp watermark kept separately from the journal's "seen".
        JSONArray tks = owner.optJSONArray("tickets");
        if (tks == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long seen = p.getLong("tk_seen", 0L), max = seen;
        boolean ru = !"en".equals(Locale.getDefault().getLanguage());
        int posted = 0;
        for (int i = 0; i < tks.length(); i++) {
            JSONObject t = tks.optJSONObject(i);
            if (t == null || !"open".equals(t.optString("st"))) continue;
            JSONArray m = t.optJSONArray("m"); if (m == null || m.length() == 0) continue;
            JSONArray last = m.optJSONArray(m.length() - 1);
            // m entries are arrays of [time, sender, text].
            if (last == null || !"me".equals(last.optString(1))) continue;        // last message isn't the customer's → nothing to do
            long at = last.optLong(0, 0L);
            if (at <= seen) continue;
            max = Math.max(max, at);
            // When nothing has been seen yet, the watermark is only advanced, so existing open
            // tickets are not announced.
            if (seen == 0) continue;                          // first sighting: baseline, don't flood
            // The watermark still advances past messages over the limit of 4, so those messages
            // are never posted later.
            if (posted >= 4) continue;
            String kind = t.optString("kind", "q");
            String icon = "bug".equals(kind) ? "\uD83D\uDC1E " : ("idea".equals(kind) ? "\uD83D\uDCA1 " : "\uD83C\uDFAB ");
            String title = icon + "#" + t.optInt("id") + " \u00B7 " + t.optString("label", "");
            // Notification ids fall in 70000..89999 for non-negative ticket ids, e.g. id 123 →
            // 70123. Ticket 20123 maps to the same id and replaces it. A message without text gets
            // a fixed placeholder body.
            postTicket(ctx, t.optInt("id") % 20000 + 70000, title, last.optString(2, "\uD83D\uDCF7"), t.optString("fp"), t.optInt("id"), ru);
            posted++;
        }
        // A zero baseline is stored as at least 1, so the next poll is not treated as a first
        // sighting even when no tickets existed.
        p.edit().putLong("tk_seen", Math.max(max, seen == 0 ? 1 : seen)).apply();
    }

    static void postTicket(Context ctx, int notifId, String title, String body, String fp, int tid, boolean ru) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance so a customer message makes a sound and peeks.
            nm.createNotificationChannel(new NotificationChannel(CH_TK,
                    ru ? "Обращения покупателей" : "Customer tickets", NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(ctx, CH_TK);
        } else {
            b = new Notification.Builder(ctx);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 12 and the same intent are also used in post, so both kinds of notification
        // share one open-app PendingIntent.
        PendingIntent open = PendingIntent.getActivity(ctx, 12,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
                .setContentText(body).setAutoCancel(true).setContentIntent(open)
                .setStyle(new Notification.BigTextStyle().bigText(body));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Inline reply action; the typed text comes back to this receiver.
            PendingIntent reply = PendingIntent.getBroadcast(ctx, notifId,
                    new Intent(ctx, GemAlerts.class).setAction(ACT_REPLY)
                            .putExtra("fp", fp).putExtra("tid", tid).putExtra("nid", notifId).putExtra("title", title),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            RemoteInput ri = new RemoteInput.Builder("reply")
                    .setLabel(ru ? "Ответ покупателю" : "Reply to the customer").build();
            b.addAction(new Notification.Action.Builder(R.drawable.ic_stat,
                    ru ? "Ответить" : "Reply", reply).addRemoteInput(ri).build());
        }
        try { nm.notify(notifId, b.build()); } catch (SecurityException ignored) {}  // no POST_NOTIFICATIONS
    }

    static void check(Context ctx) throws Exception {
        SharedPreferences w = ctx.getSharedPreferences(GemWidget.PREFS, Context.MODE_PRIVATE);
        String token = w.getString("token", "");
        String base = w.getString("base", "");
        // Without a token or an https base there is no poll and no state is updated.
        if (token.length() == 0 || !base.startsWith("https://")) return;
        // Owner-side alerts ride the same poll (one call covers both roles); a buyer still gets their journal alerts below.
        JSONObject resp = GemWidget.Net.call(base + "/api/tg-app/state", new JSONObject().put("token", token));
        JSONObject owner = (resp != null && resp.optBoolean("ok", false)) ? resp.optJSONObject("owner") : null;
        // Owner tickets are checked before the buyer part, so they are handled even when there is
        // no buyer section.
        if (owner != null) ownerTickets(ctx, owner);
        JSONObject buyer = (resp != null && resp.optBoolean("ok", false))
                ? resp.optJSONObject("buyer") : null;
        if (buyer == null) return;                                // not a buyer (or failed) — owner alerts already handled above

        GemWidget.fromState(ctx, buyer);                          // keep the widget fresh while we're up
        GemWidget.render(ctx);

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long seen = p.getLong("seen", 0L);
        long max = seen;
        JSONArray journal = buyer.optJSONArray("journal");
        boolean ru = !"en".equals(Locale.getDefault().getLanguage());
        // Quiet hours (before 08:00) when night_quiet is set; attacks (🚨) still come through.
        JSONObject opts = buyer.optJSONObject("opts");
        // The hour is local device time, so quiet covers 00:00–07:59.
        boolean quiet = opts != null && opts.optBoolean("night_quiet", false)
                && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 8;
        String acct = buyer.optJSONObject("account") == null ? "" : buyer.optJSONObject("account").optString("name", "");
        int posted = 0;
        for (int i = 0; journal != null && i < journal.length(); i++) {
            JSONArray it = journal.optJSONArray(i); if (it == null) continue;
            long at = it.optLong(0, 0); String msg = it.optString(1, "");
            if (at <= seen) continue;
            max = Math.max(max, at);
            // When nothing has been seen yet, the history is only recorded as seen.
            if (seen == 0) continue;              // first sighting: baseline only, don't spam history
            boolean attack = msg.startsWith("\uD83D\uDEA8");
            boolean imp = attack;
            for (String m : IMPORTANT) if (msg.startsWith(m)) { imp = true; break; }
            if (!imp || (quiet && !attack /* attacks always land loud */)) continue;
            // Entries over the limit of 3 are still marked seen and dropped, not deferred.
            if (posted >= 3) continue; // no notification storms
            // The notification id is 100000 plus the timestamp modulo 100000, e.g. 1700000012345 →
            // 112345, above the pinned note, ticket and state-note ids. Two entries with the same
            // remainder replace each other.
            post(ctx, 100000 + (int) (at % 100000), attack, acct.length() > 0 ? acct : "SHI SQUAD", msg);
            posted++;
        }
        // One calm note if the bot has stopped (expired / needs re-login) — at most once per state change.
        String st = buyer.optString("state", "");
        String last = p.getString("st", "");
        // A state change that happens during quiet hours, or on the first poll, is stored below
        // anyway, so it is never announced later.
        if (seen != 0 && !st.equals(last) && ("expired".equals(st) || "check".equals(st)) && !quiet) {
            post(ctx, "expired".equals(st) ? 90001 : 90002, false,
                    acct.length() > 0 ? acct : "SHI SQUAD",
                    "expired".equals(st)
                            ? (ru ? "⌛ Доступ закончился — бот остановлен. Продлить можно в приложении."
                                  : "⌛ Access ended — the bot has stopped. Renew in the app.")
                            : (ru ? "🔑 Бот не может войти в игру — нужна проверка входа."
                                  : "🔑 The bot can't log in — a login check is needed."));
        }
        // Saving the state on every poll is what limits the state note to one per change.
        p.edit().putLong("seen", Math.max(max, seen == 0 ? 1 : seen)).putString("st", st).apply();
    }

    static void post(Context ctx, int id, boolean high, String title, String msg) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        boolean ru = !"en".equals(Locale.getDefault().getLanguage());
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both channels are created on every post. Creating an existing channel does not
            // change the settings the user has made.
            nm.createNotificationChannel(new NotificationChannel(CH_MAIN,
                    ru ? "События бота" : "Bot events", NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel(CH_ALARM,
                    ru ? "Нападения" : "Attacks", NotificationManager.IMPORTANCE_HIGH));
            // high selects the loud attack channel. Before API 26, DEFAULT_ALL gives every alert
            // sound and vibration.
            b = new Notification.Builder(ctx, high ? CH_ALARM : CH_MAIN);
        } else {
            b = new Notification.Builder(ctx);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(ctx, 12,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
                .setContentText(msg).setAutoCancel(true).setContentIntent(open)
                .setStyle(new Notification.BigTextStyle().bigText(msg));
        try { nm.notify(id, b.build()); } catch (SecurityException ignored) {} // no POST_NOTIFICATIONS
    }
}
