/*
 * Keeps a home-screen widget in sync with a JSON snapshot of an account's gathering state, stored
 * in the private "shi_widget" preferences. Snapshots arrive either through save, from JSON handed
 * in by the app, or from Net, which on a refresh broadcast POSTs the saved token to the state
 * endpoint and passes the buyer object to fromState. Both paths write the same keys through put,
 * and render then reads them back into RemoteViews, also refreshing GemOngoing. The pause button
 * sends ACT_PAUSE, which Net turns into a cmd request chosen from the stored state, then updates
 * st locally and redraws.
 */
package xyz.daldera.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Виджет на домашний экран: имя · алмазы · за 24 ч · занято/всего · состояние ·
 * время последнего обновления. Тап — открыть приложение. Кнопка ⏸/▶ — пауза/возобновление сбора
 * через /api/tg-app/cmd.
 */
public class GemWidget extends AppWidgetProvider {
    /**
     * Preference file shared by save, fromState, render and Net; every key the widget reads lives
     * here.
     */
    static final String PREFS = "shi_widget";
    /**
     * Custom broadcast actions aimed at this receiver by the refresh and pause buttons built in
     * render; onReceive routes both to Net.
     */
    static final String ACT_REFRESH = "xyz.daldera.app.WIDGET_REFRESH";
    static final String ACT_PAUSE = "xyz.daldera.app.WIDGET_PAUSE";

    /** Принимает снимок состояния в JSON и сохраняет его для виджета. */
    static void save(Context ctx, String json) {
        // Any parse or storage failure is swallowed, so malformed JSON leaves the stored snapshot
        // and the widget unchanged.
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            String tk = o.optString("token", "");
            String base = o.optString("base", "");
            // Credentials are replaced only when both look usable, a non-empty token and an https
            // base; a snapshot without them keeps the previous pair, so state-only updates work.
            if (tk.length() > 0 && base.startsWith("https://")) {
                e.putString("token", tk);
                e.putString("base", base);
            }
            // Logout clears through a fresh editor: an editor applies clear() before its own puts,
            // so the staged credentials are dropped with e. The widget then falls back to the
            // sign-in prompt.
            if (o.optBoolean("logout", false)) {
                p.edit().clear().apply();
                render(ctx);
                return;
            }
            // Writes the display fields and stamps at and stale; put never touches token or base.
            put(e, o);
            e.apply();
            render(ctx);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies every display key with a default, so a field missing from the snapshot resets to
     * empty or zero instead of keeping its old value. "pin" is the exception: it is written only
     * when present, otherwise the stored value survives. at records when the snapshot was stored
     * and stale is cleared, which render uses for the time stamp and the offline marker.
     */
    private static void put(SharedPreferences.Editor e, JSONObject o) {
        e.putString("name", o.optString("name", ""));
        e.putLong("gems", o.optLong("gems", 0));
        e.putLong("today", o.optLong("today", 0));
        e.putInt("act", o.optInt("act", 0));
        e.putInt("max", o.optInt("max", 0));
        e.putString("st", o.optString("st", ""));
        e.putString("until", o.optString("until", ""));
        e.putInt("dig", o.optInt("dig", 0));
        e.putInt("go", o.optInt("go", 0));
        e.putInt("back", o.optInt("back", 0));
        e.putLong("near", o.optLong("near", 0));
        if (o.has("pin")) e.putBoolean("pin", o.optBoolean("pin", true));
        e.putLong("at", System.currentTimeMillis());
        e.putBoolean("stale", false);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // System-driven updates only redraw from stored data; the network refresh for the same
        // broadcast is started in onReceive.
        render(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The superclass dispatches standard widget broadcasts to onUpdate, so an APPWIDGET_UPDATE
        // first redraws from cached data and then also triggers the network refresh below.
        super.onReceive(ctx, intent);
        String a = intent.getAction();
        if (a == null) return;
        final boolean pause = ACT_PAUSE.equals(a);
        if (pause || ACT_REFRESH.equals(a) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(a)) {
            // goAsync keeps the broadcast alive after onReceive returns; Net must call finish on
            // it, which its finally block does. The application context is handed over so the
            // thread does not hold the receiver's context.
            final BroadcastReceiver.PendingResult pr = goAsync();
            new Thread(new Net(ctx.getApplicationContext(), pause, pr)).start();
        }
    }

    /** Число с разделителем разрядов (неразрывный пробел) и знаком минус. */
    static String num(long n) {
        // Inserts a no-break space before every digit whose count of remaining digits is a
        // multiple of three: for 1234567 the length is 7, so spaces go before indexes 1 and 4,
        // giving "1 234 567"; -1000 becomes "−1 000" with a true minus sign.
        String s = String.valueOf(Math.abs(n)), out = "";
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) out += '\u00a0';
            out += s.charAt(i);
        }
        return (n < 0 ? "\u2212" : "") + out;
    }

    /** Разбирает ответ tg-app/state в снимок виджета. */
    static void fromState(Context ctx, JSONObject d) throws Exception {
        // shape как у tg-app/state
        JSONObject acc = d.optJSONObject("account");
        JSONObject field = d.optJSONObject("field");
        JSONObject rest = d.optJSONObject("rest");
        // Builds a snapshot in the same shape save receives so put can store it; a missing
        // account, field or rest object yields empty or zero values.
        JSONObject o = new JSONObject()
                .put("name", acc == null ? "" : acc.optString("name", ""))
                .put("gems", acc == null ? 0 : acc.optLong("gems", 0))
                .put("today", d.optLong("today", 0))
                .put("act", field == null ? 0 : field.optInt("active", 0))
                .put("max", field == null ? 0 : field.optInt("max", 0))
                .put("st", d.optString("state", ""))
                .put("until", rest != null ? rest.optString("until", "") : "");
        JSONArray items = field == null ? null : field.optJSONArray("items");
        long now = System.currentTimeMillis(), near = 0;
        int dig = 0, go = 0, back = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // A missing phase counts as "go", and so does any unknown value except "other", which
            // is left out of the counts.
            String ph = it.optString("phase", "go");
            if ("dig".equals(ph)) dig++;
            else if ("back".equals(ph)) back++;
            else if (!"other".equals(ph)) go++;
            long left = it.optLong("left", 0);
            // near keeps the earliest absolute finish time, with left taken as seconds and
            // converted to milliseconds: items with left 90 and 30 give now + 30000. Zero means no
            // item is counting down.
            if (left > 0 && (near == 0 || now + left * 1000 < near)) near = now + left * 1000;
        }
        o.put("dig", dig).put("go", go).put("back", back).put("near", near);
        // Unlike save, this path never writes token or base and does not call render; Net redraws
        // after it returns.
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        put(e, o);
        e.apply();
    }

    static void render(Context ctx) {
        // Заодно обновить GemOngoing
        GemOngoing.show(ctx);
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, GemWidget.class));
        if (ids == null || ids.length == 0) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Any language other than English gets the Russian texts.
        boolean ru = !"en".equals(Locale.getDefault().getLanguage());
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.gem_widget);
        String token = p.getString("token", "");
        String st = p.getString("st", "");
        // Both "pause" and "rest" count as paused, which turns the button into ▶; Net.run uses the
        // same rule to choose its command.
        boolean paused = "pause".equals(st) || "rest".equals(st);
        // Presence of a stored token decides between the sign-in prompt and the full card.
        if (token.length() == 0) {
            // виджет ещё не привязан к аккаунту — короткий промпт
            v.setTextViewText(R.id.w_name, "SHI SQUAD");
            v.setTextViewText(R.id.w_gems, "—");
            v.setTextViewText(R.id.w_line,
                    ru ? "Откройте приложение и войдите" : "Open the app and sign in");
            v.setTextViewText(R.id.w_state, "");
            v.setTextViewText(R.id.w_pause, "⏸");
        } else {
            String name = p.getString("name", "");
            v.setTextViewText(R.id.w_name, name.length() > 0 ? name : "SHI SQUAD");
            v.setTextViewText(R.id.w_gems, num(p.getLong("gems", 0)) + " 💎");
            String line = (ru ? "за 24 ч +" : "24 h +") + num(p.getLong("today", 0))
                    + "   ✈ " + p.getInt("act", 0) + "/" + p.getInt("max", 0);
            v.setTextViewText(R.id.w_line, line);
            String s;
            // Unknown state strings are shown as they are.
            if ("on".equals(st)) s = ru ? "🟢 собирает" : "🟢 gathering";
            else if ("pause".equals(st)) s = ru ? "⏸ пауза" : "⏸ paused";
            else if ("rest".equals(st)) s = (ru ? "🕒 пауза до " : "🕒 paused till ")
                    + p.getString("until", "");
            else if ("check".equals(st)) s = ru ? "🔑 проверка входа" : "🔑 checking login";
            else if ("expired".equals(st)) s = ru ? "⌛ срок вышел" : "⌛ expired";
            else s = st;
            long at = p.getLong("at", 0);
            // Time of the last stored snapshot, formatted in the device time zone; 0 means none
            // yet and drops the time part.
            String hm = at > 0 ? new SimpleDateFormat("HH:mm", Locale.US)
                    .format(new Date(at)) : "";
            String tail = s + (hm.length() > 0 ? "  ·  " + hm : "")
                    + (p.getBoolean("stale", false)
                    ? (ru ? " · нет связи" : " · offline") : "");
            v.setTextViewText(R.id.w_state, tail);
            v.setTextViewText(R.id.w_pause, paused ? "▶" : "⏸");
        }
        // Тап по карточке — открыть приложение
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Distinct request codes 1, 2 and 3 keep the three PendingIntents apart; both broadcasts
        // come back to onReceive of this class.
        v.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(ctx, 2,
                new Intent(ctx, GemWidget.class).setAction(ACT_REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.w_pause, PendingIntent.getBroadcast(ctx, 3,
                new Intent(ctx, GemWidget.class).setAction(ACT_PAUSE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        mgr.updateAppWidget(ids, v);
    }

    /** Сеть не на UI-потоке: вызов тика/пульта + перерисовка виджета. */
    static final class Net implements Runnable {
        private final Context ctx;
        private final boolean pause;
        private final BroadcastReceiver.PendingResult pr;

        Net(Context ctx, boolean pause, BroadcastReceiver.PendingResult pr) {
            this.ctx = ctx;
            this.pause = pause;
            this.pr = pr;
        }

        @Override
        public void run() {
            try {
                SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String tk = p.getString("token", "");
                String base = p.getString("base", "");
                // Same check save applies, so an empty token or a non-https base never reaches the
                // network.
                if (tk.length() == 0 || !base.startsWith("https://")) {
                    // Ничего не умеем без привязки — но всё равно вернём экран к актуалу
                    render(ctx);
                    return;
                }
                if (pause) {
                    String st = p.getString("st", "");
                    boolean paused = "pause".equals(st) || "rest".equals(st);
                    // The command follows the stored state: "rest" sends pause_for with hours 0,
                    // "pause" sends resume, anything else sends pause.
                    JSONObject body = new JSONObject().put("token", tk)
                            .put("action", "rest".equals(st) ? "pause_for" : paused ? "resume" : "pause")
                            .put("args", "rest".equals(st)
                                    ? new JSONObject().put("hours", 0) : new JSONObject());
                    JSONObject r = call(base + "/api/tg-app/cmd", body);
                    boolean ok = r != null && r.optBoolean("ok", false);
                    boolean ru = !"en".equals(Locale.getDefault().getLanguage());
                    // On success the local state flips at once instead of waiting for the next
                    // refresh: a paused or rest state becomes "on", any other becomes "pause". at
                    // is bumped but stale is left as it was.
                    if (ok) p.edit().putString("st", paused ? "on" : "pause")
                            .putLong("at", System.currentTimeMillis()).apply();
                    toast(ok
                            ? (paused ? (ru ? "▶ Сбор продолжается" : "▶ Gathering resumed")
                            : (ru ? "⏸ Пауза — бот не зайдёт в игру" : "⏸ Paused"))
                            : (ru ? "Не получилось — откройте приложение" : "Failed — open the app"));
                    render(ctx);
                    return;
                }
                // Обычное обновление: подтянуть состояние через /api/tg-app/state.
                JSONObject d = call(base + "/api/tg-app/state", new JSONObject().put("token", tk));
                // The reply must have ok true and a buyer object; only the buyer object is handed
                // to fromState. Any other outcome keeps the old snapshot.
                JSONObject buyer = d == null ? null : d.optJSONObject("buyer");
                if (d != null && d.optBoolean("ok", false) && buyer != null) fromState(ctx, buyer);
                else {
                    // Сеть/сессия: не стираем последнее известное — только метим stale
                    p.edit().putBoolean("stale", true).apply();
                }
                render(ctx);
            } catch (Exception e) {
                // Any exception, including a non-JSON reply from call, marks the data stale and
                // redraws; a failure here is ignored so finish still runs.
                try {
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("stale", true).apply();
                    render(ctx);
                } catch (Exception ignore) {
                }
            } finally {
                // Runs on every path, releasing the broadcast held open by goAsync.
                if (pr != null) pr.finish();
            }
        }

        /** Тост из фонового потока — только через главный. */
        private void toast(final String text) {
            // A toast needs a Looper thread, so it is posted to the main one.
            new Handler(Looper.getMainLooper()).post(new ToastTask(ctx, text));
        }

        /** POST JSON → JSON-ответ или null. Тайм-аут короткий: виджет не ждёт вечно. */
        static JSONObject call(String url, JSONObject body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Seven-second connect and read limits bound how long the worker thread, and with
                // it the pending broadcast, can hang.
                c.setConnectTimeout(7000);
                c.setReadTimeout(7000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("content-type", "text/plain;charset=UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                // Error statuses (400 and up) are still read, so a JSON error body reaches the
                // caller, whose ok checks treat it as failure; a null error stream returns null.
                InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                if (is == null) return null;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n, tot = 0;
                // Stops at end of stream or once about 2,000,000 bytes are read; the last chunk
                // can push the total up to 8191 bytes past that limit.
                while ((n = is.read(b)) > 0 && tot < 2000000) {
                    bo.write(b, 0, n);
                    tot += n;
                }
                is.close();
                // A non-JSON body throws here; the finally still disconnects.
                return new JSONObject(bo.toString("UTF-8"));
            } finally {
                c.disconnect();
            }
        }
    }

    /**
     * Carries a text to the main thread for Net.toast, where the toast is shown.
     */
    static final class ToastTask implements Runnable {
        private final Context ctx;
        private final String text;

        ToastTask(Context ctx, String text) {
            this.ctx = ctx;
            this.text = text;
        }

        @Override
        public void run() {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        }
    }
}
