/*
 * Builds, or removes, one pinned status notification from values cached in GemWidget.PREFS (token,
 * pin, st, until, squad counts, gems, today, act, max, at, stale, near). The only entry point is
 * show, which reads everything fresh on each call and re-posts under one fixed id, so repeated
 * calls update the same entry rather than stacking. Any exception, including a failed notify, is
 * swallowed, leaving the previous notification as it was.
 */
package xyz.daldera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A silent, ongoing status notification pinned in the shade: gem totals, the bot's state, squads and a
 * pause/resume action. Tap the body → app; tap the action → pause/resume.
 */
final class GemOngoing {

    static final String CH = "status";
    /**
     * Fixed id shared by notify and cancel, so each show replaces the last status entry and the
     * early exits remove it.
     */
    static final int ID = 77;

    private GemOngoing() {}

    static void show(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            SharedPreferences p = ctx.getSharedPreferences(GemWidget.PREFS, Context.MODE_PRIVATE);
            // No token or pinning turned off → remove the status line.
            if (p.getString("token", "").length() == 0) { nm.cancel(ID); return; }

            // Defaults to true, so the status stays pinned until the user explicitly turns pinning
            // off.
            boolean pin = p.getBoolean("pin", true);
            if (!pin) { nm.cancel(ID); return; }

            boolean ru = !"en".equals(Locale.getDefault().getLanguage());
            String st = p.getString("st", "");
            // "rest" counts as paused too, so the action label offers Resume in both pause states.
            boolean paused = "pause".equals(st) || "rest".equals(st);
            // Any state not listed falls through as the raw st string, and an empty st leaves the
            // status part empty.
            String stLine = "on".equals(st) ? (ru ? "🟢 собирает" : "🟢 gathering")
                    : "pause".equals(st) ? (ru ? "⏸ пауза" : "⏸ paused")
                    : "rest".equals(st) ? ((ru ? "🕒 пауза до " : "🕒 paused till ") + p.getString("until", ""))
                    : "check".equals(st) ? (ru ? "🔑 проверка входа" : "🔑 checking login")
                    : "expired".equals(st) ? (ru ? "⌛ срок вышел" : "⌛ expired") : st;

            // Counts of zero are left out; for example dig=3, go=0, back=2 gives "⛏3 🏠2 ", and
            // trim later drops the trailing space.
            int dig = p.getInt("dig", 0), go = p.getInt("go", 0), home = p.getInt("back", 0);
            StringBuilder sq = new StringBuilder();
            if (dig > 0) sq.append("⛏").append(dig).append(' ');
            if (go > 0) sq.append("🐎").append(go).append(' ');
            if (home > 0) sq.append("🏠").append(home).append(' ');

            long near = p.getLong("near", 0L), now = System.currentTimeMillis();
            long taken = p.getLong("at", 0L);
            // Formatted in the device's default time zone; with no timestamp the clock stays empty
            // and the expanded second line is skipped.
            String clock = taken > 0 ? new SimpleDateFormat("HH:mm", Locale.US).format(new Date(taken)) : "";

            String title = GemWidget.num(p.getLong("gems", 0)) + " 💎  ·  +"
                    + GemWidget.num(p.getLong("today", 0)) + (ru ? " за 24 ч" : " in 24 h");
            String body = stLine + "  ·  ✈ " + p.getInt("act", 0) + "/" + p.getInt("max", 0)
                    + (sq.length() > 0 ? "  " + sq.toString().trim() : "");
            // Expanded text adds a second line with the time of the data and an offline mark when stale.
            StringBuilder big = new StringBuilder(body);
            if (clock.length() > 0) {
                big.append("\n").append(ru ? "Данные на " : "As of ").append(clock);
                // The offline mark appears only together with the time, never on its own.
                if (p.getBoolean("stale", false)) big.append(ru ? " · нет связи" : " · offline");
            }

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CH, ru ? "Сводка сбора" : "Gathering status",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);                           // don't put a count on the launcher icon for this
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(ctx, CH);
            } else {
                b = new Notification.Builder(ctx);
                // Before channels existed, priority is the only way to keep this entry low and
                // quiet.
                b.setPriority(Notification.PRIORITY_LOW);
            }

            // Request codes 21 and 22 keep the open and pause intents distinct from each other and
            // from the alert intents.
            int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent open = PendingIntent.getActivity(ctx, 21,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), f);
            // The same pause broadcast is sent whether the label reads Pause or Resume; GemWidget
            // decides the toggle.
            PendingIntent pause = PendingIntent.getBroadcast(ctx, 22,
                    new Intent(ctx, GemWidget.class).setAction(GemWidget.ACT_PAUSE), f);

            b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(big.toString()))
                    .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                    .setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .addAction(0, paused ? (ru ? "▶ Продолжить" : "▶ Resume")
                            : (ru ? "⏸ Пауза" : "⏸ Pause"), pause);
            // Chronometer counting down to the next squad, shown only while gathering with a future arrival time.
            if (near > now && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "on".equals(st)) {
                // Turns the when field back on and counts down to near, so the shade shows time
                // left until the next squad arrives.
                b.setShowWhen(true).setWhen(near).setUsesChronometer(true).setChronometerCountDown(true);
                b.setSubText(ru ? "ближайший отряд" : "next squad");
            }
            nm.notify(ID, b.build());
        } catch (Exception ignored) {}
    }
}
