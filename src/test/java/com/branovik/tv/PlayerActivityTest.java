/*
 * Drives PlayerActivity under Robolectric against a loopback HTTP server, checking queue loading,
 * live zapping and number entry, seek keys, result extras, error text and retries, language and
 * lifecycle. Each test builds a JSON queue with queue(), hands it over through start(), which sets
 * the static pending field before building the activity, then advances the main looper with run()
 * or until() while Media3's threads fetch over HTTP. Views are read by child position under the
 * content root: player view, info box, then error text, so a layout reorder breaks these helpers.
 * The requests list records every served path, so tests can check load order and that a cancelled
 * reload never happened.
 */
package com.branovik.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.TracingConfig;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private HttpServer server;
    private String base;
    /** The paths (with query) that the local server was asked for, in order. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base at the end of
        // startServer; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context answers every path: any path containing ".m3u8" gets a one-segment playlist
        // naming seg.mp4, resolved against the playlist URL; paths starting "/404" get no body;
        // ".m4a" paths get the audio file; everything else, seg.mp4 included, gets the HEVC video.
        server.createContext("/", x -> {
            String path = x.getRequestURI().toString();
            // Recorded before answering, so the list keeps request order even for the 404 paths.
            requests.add(path);
            // hevc.mp4, 20 s of 64x36 black at 1 fps, and audio.m4a, 1 s of AAC silence, made by
            // ffmpeg -f lavfi -i color=c=black:s=64x36:r=1:d=20 -c:v libx265 -preset ultrafast -tag:v hvc1 hevc.mp4
            // ffmpeg -f lavfi -i anullsrc=r=8000:cl=mono -t 1 -c:a aac -b:a 8k audio.m4a
            byte[] body = path.contains(".m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXTINF:20,\nseg.mp4\n".getBytes()
                    : path.startsWith("/404") ? null
                    : getClass().getResourceAsStream(path.endsWith(".m4a") ? "/media/audio.m4a" : "/media/hevc.mp4").readAllBytes();
            // A length of -1 tells HttpExchange that no body follows, which is what the 404 case
            // needs.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The activity is torn down first so its player is released before the server it reads from
     * goes away.
     */
    @After public void stop() {
        close();
        server.stop(0);
    }

    /** A queue: type, lang and index, then title|sub|path[|num] for each item. */
    private String queue(String type, String lang, int index, long startMs, String... items) {
        // Each item is split on "|" and its fields pasted unescaped into JSON, so titles and subs
        // must not hold quotes or bars; the optional fourth field becomes an unquoted numeric num.
        // "B|sb|b.mp4|12" yields {"title":"B","sub":"sb","url":"<base>b.mp4","num":12}.
        List<String> list = new ArrayList<>();
        for (String item : items) {
            String[] f = item.split("\\|");
            list.add(String.format("{\"title\":\"%s\",\"sub\":\"%s\",\"url\":\"%s%s\"%s}",
                    f[0], f[1], base, f[2], f.length > 3 ? ",\"num\":" + f[3] : ""));
        }
        // For example queue("vod","pt",1,5000,...) yields
        // {"type":"vod","lang":"pt","index":1,"startMs":5000,"items":[...]}.
        return String.format("{\"type\":\"%s\",\"lang\":\"%s\",\"index\":%d,\"startMs\":%d,\"items\":[%s]}",
                type, lang, index, startMs, String.join(",", list));
    }

    /**
     * A repeat count above 0 stands for a key held down, which the seek test uses to reach the
     * longer jump.
     */
    private void key(int action, int code, int repeat) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private void press(int code) {
        key(KeyEvent.ACTION_DOWN, code, 0);
        key(KeyEvent.ACTION_UP, code, 0);
    }

    private void close() {
        // The isDestroyed guard keeps a test that destroyed its own activity from being destroyed
        // twice when the next start() or the @After hook runs.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private PlayerActivity start(String json) {
        // Closing the previous activity first means only one player exists at a time, so counts in
        // requests belong to the current activity.
        close();
        // Set before setup(), the same way MainActivity sets it before starting the player, so the
        // queue is in place when the activity is created.
        PlayerActivity.pending = json;
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        return activity = controller.get();
    }

    /** Advances the main looper's clock by ms in small steps, letting Media3's threads catch up. */
    private void run(long ms) {
        // Each 20 ms step sleeps 1 ms of real time for the player's background threads, then
        // advances the looper clock; ms is rounded up to whole steps, so run(30) advances 40 ms.
        for (long t = 0; t < ms; t += 20) {
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs until the condition holds, for 60 s of looper time at most. */
    private void until(BooleanSupplier condition) {
        // 3000 iterations of run(20) give 3000 × 20 = 60000 ms; the condition is checked once more
        // after the loop so a timeout fails with a message.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) run(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The first child of the content frame is the activity's own layout root; the helpers below
     * index into it.
     */
    private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    private PlayerView playerView() { return (PlayerView) root().getChildAt(0); }
    private Player player() { return playerView().getPlayer(); }
    private View infoBox() { return root().getChildAt(1); }
    private String text(int i) { return ((TextView) ((ViewGroup) infoBox()).getChildAt(i)).getText().toString(); }
    private TextView error() { return (TextView) root().getChildAt(2); }

    /**
     * The player is built from the Intent that MainActivity sent, and the queue reaches it through
     * the static pending field set by MainActivity; the player's result code and Intent are then
     * fed back to MainActivity, which must copy them and finish.
     */
    @Test public void startHandsTheQueueToThePlayerAndPassesItsResultBack() {
        Intent launch = new Intent().putExtra("queue", queue("vod", "pt", 1, 0, "A|sa|a.mp4", "B|sb|b.mp4"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(PlayerActivity.class, sent.intent).setup();
        activity = controller.get();
        // A request for b.mp4 shows that index 1 of the queue was the one loaded.
        until(() -> requests.contains("/b.mp4"));
        press(KeyEvent.KEYCODE_BACK);
        shadowOf(main).receiveResult(sent.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(1, shadowOf(main).getResultIntent().getIntExtra("index", -1));
    }

    @Test public void vodLoadsTheWholeQueueAtItsIndexAndPositionAndFollowsItems() {
        start(queue("vod", "pt", 1, 5000, "A|sa|a.mp4", "B|sb|b.mp4", "C|sc|c.m3u8?k=1"));
        until(() -> requests.contains("/b.mp4") && player().getPlaybackState() == Player.STATE_READY);
        // Unlike live, vod puts all three items in the player and starts at index 1, position 5000
        // ms or later.
        assertEquals(3, player().getMediaItemCount());
        assertEquals(1, player().getCurrentMediaItemIndex());
        assertTrue(player().getCurrentPosition() >= 5000);
        assertEquals("B", text(0));
        assertEquals("sb", text(1));
        assertEquals(View.VISIBLE, playerView().findViewById(androidx.media3.ui.R.id.exo_next).getVisibility());
        assertEquals(View.VISIBLE, playerView().findViewById(androidx.media3.ui.R.id.exo_prev).getVisibility());
        player().seekToNextMediaItem();
        // The 100 ms lets the item change reach the info text before it is read.
        run(100);
        assertEquals("C", text(0));
        // HLS: the playlist, then the segment it lists.
        until(() -> requests.contains("/seg.mp4"));
        assertTrue(requests.indexOf("/c.m3u8?k=1") < requests.indexOf("/seg.mp4"));
    }

    /**
     * Live labels prefix the num with three spaces and append the channel hint to the sub, and
     * only the chosen channel becomes a media item.
     */
    @Test public void liveShowsOneChannelAndItsInfoFor4Seconds() {
        start(queue("live", "pt", 1, 0, "A|sa|a.mp4|1", "B|sb|b.m3u8?k=1|12"));
        assertEquals("12   B", text(0));
        assertEquals("sb      ▲▼ trocar canal", text(1));
        assertEquals(View.VISIBLE, infoBox().getVisibility());
        assertEquals(1, player().getMediaItemCount());
        assertEquals(View.GONE, playerView().findViewById(androidx.media3.ui.R.id.exo_next).getVisibility());
        // Visible at 3900 ms and gone by 4100 ms after start, which brackets the hide at 4 s.
        run(3900);
        assertEquals(View.VISIBLE, infoBox().getVisibility());
        run(200);
        assertEquals(View.GONE, infoBox().getVisibility());
        until(() -> requests.contains("/seg.mp4"));
        assertTrue(requests.indexOf("/b.m3u8?k=1") < requests.indexOf("/seg.mp4"));
    }

    @Test public void liveZapsWrapBothWaysAndLoadAfterTheSettleDelay() {
        // Without num, labels use position plus one; UP from the first channel wraps to the last,
        // while the down keys step forward and wrap from C to A.
        start(queue("live", "pt", 0, 0, "A|sa|a.mp4", "B|sb|b.mp4", "C|sc|c.mp4"));
        until(() -> requests.contains("/a.mp4"));
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("3   C", text(0));
        // A zap stops the player at once; the new URL is requested only after a delay longer than
        // 400 ms.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        run(400);
        assertFalse(requests.contains("/c.mp4"));
        until(() -> requests.contains("/c.mp4"));
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("1   A", text(0));
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("2   B", text(0));
        until(() -> requests.contains("/b.mp4"));
    }

    @Test public void liveNumberEntryPicksTheChannelWhoseNumIsTheTypedText() {
        start(queue("live", "pt", 0, 0, "A|sa|a.mp4|1", "B|sb|b.mp4|12", "C|sc|c.mp4|7"));
        // Typed digits show with a trailing underscore; at 1400 ms the entry is still pending and
        // by 1600 ms it has been matched against num and committed.
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_2);
        assertEquals("12_", text(0));
        run(1400);
        assertEquals("12_", text(0));
        run(200);
        assertEquals("12   B", text(0));
        until(() -> requests.contains("/b.mp4"));
        // "07" is not channel 7: no match keeps the channel.
        press(KeyEvent.KEYCODE_0);
        press(KeyEvent.KEYCODE_7);
        run(1600);
        assertEquals("12   B", text(0));
        assertFalse(requests.contains("/c.mp4"));
    }

    @Test public void vodKeysSeekInSeekModeAndHandTheDpadToTheController() {
        start(queue("vod", "pt", 0, 0, "A|sa|a.mp4"));
        until(() -> player().isPlaying());
        // DPAD_CENTER toggles play and pause, and one DPAD_RIGHT press seeks 10000 ms; the
        // position is read before the looper moves, so the match is exact.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player().getPlayWhenReady());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().getPlayWhenReady());
        long at = player().getCurrentPosition();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(at + 10000, player().getCurrentPosition());
        // Held past two repeats: 30 s, kept 2 s before the end of the 20 s file, and not below 0.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 3);
        // From about 10 s, a 30 s jump is clamped to 20000 − 2000 = 18000; the held LEFT then
        // gives 18000 − 30000 = −12000, clamped to 0.
        assertEquals(18000, player().getCurrentPosition());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 3);
        assertEquals(0, player().getCurrentPosition());
        until(() -> player().isPlaying());
        // With the controller shown, the first BACK only hides it; a second BACK finishes the
        // activity.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(playerView().isControllerFullyVisible());
        press(KeyEvent.KEYCODE_BACK);
        run(1000);
        assertFalse(playerView().isControllerFullyVisible());
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test public void exitsWithTheResult() {
        start(queue("vod", "pt", 0, 3000, "A|sa|a.mp4"));
        until(() -> player().getPlaybackState() == Player.STATE_READY);
        // For vod, MEDIA_STOP finishes only on key up, while the live case below finishes on key
        // down alone.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0);
        assertFalse(activity.isFinishing());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP, 0);
        // Position 3000 within 1000 ms, duration 20000 within 100 ms, index 0 and not completed.
        assertResult(3000, 20000, 0, false);

        start(queue("live", "pt", 1, 0, "A|sa|a.mp4", "B|sb|b.mp4"));
        until(() -> player().getPlaybackState() == Player.STATE_READY);
        // Though about 2 s have played, the live result is expected to report a position within
        // 1000 ms of 0.
        run(2000);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0);
        assertResult(0, 20000, 1, false);

        // The end of the queue.
        start(queue("vod", "pt", 1, 15000, "A|sa|a.mp4", "B|sb|b.mp4"));
        until(activity::isFinishing);
        assertResult(20000, 20000, 1, true);
    }

    /**
     * The long extras go through the double overload of assertEquals with a tolerance; the
     * completed default is its opposite, so a missing extra fails.
     */
    private void assertResult(long positionMs, long durationMs, int index, boolean completed) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent r = shadowOf(activity).getResultIntent();
        assertEquals(positionMs, r.getLongExtra("positionMs", -1), 1000);
        assertEquals(durationMs, r.getLongExtra("durationMs", -1), 100);
        assertEquals(index, r.getIntExtra("index", -1));
        assertEquals(completed, r.getBooleanExtra("completed", !completed));
    }

    @Test public void errorsShowTheirMessageAndLiveRetriesWithGrowingDelays() {
        // a.mp4 is expected to fail with the HEVC message, while b.m4a has audio only.
        start(queue("vod", "pt", 0, 0, "A|sa|a.mp4", "B|sb|b.m4a"));
        until(() -> error().getVisibility() == View.VISIBLE);
        assertEquals("Este aparelho não decodifica vídeo H.265 (HEVC).\nEscolha a versão FHD/HD do canal.", error().getText().toString());
        // READY of an item without video clears it.
        player().seekToNextMediaItem();
        until(() -> error().getVisibility() == View.GONE);

        start(queue("live", "pt", 0, 0, "A|sa|404"));
        List<Long> errors = new ArrayList<>();
        // Each player error's looper time is recorded so the gaps between retries can be measured.
        player().addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) { errors.add(SystemClock.uptimeMillis()); }
        });
        until(() -> error().getVisibility() == View.VISIBLE);
        assertEquals("Não foi possível reproduzir.\nERROR_CODE_IO_BAD_HTTP_STATUS", error().getText().toString());
        // Exactly five errors: the message appears on the fifth, with no further retry by then.
        assertEquals(5, errors.size());
        // Each retry waits 1200 ms longer than the one before.
        for (int i = 2; i < 5; i++) assertEquals(1200, errors.get(i) - 2 * errors.get(i - 1) + errors.get(i - 2), 600);

        // A live stream that ends reconnects.
        start(queue("live", "pt", 0, 0, "A|sa|a.mp4"));
        // Past 15 s of the 20 s file, the end is near; a new request followed by READY shows a
        // reconnect instead of the activity finishing.
        until(() -> player().getCurrentPosition() > 15000);
        int before = requests.size();
        until(() -> requests.size() > before && player().getPlaybackState() == Player.STATE_READY);
        assertFalse(activity.isFinishing());
    }

    @Test public void messagesFollowTheLang() {
        start(queue("live", "es", 0, 0, "A|sa|a.mp4"));
        assertEquals("sa      ▲▼ cambiar canal", text(1));
        start(queue("vod", "es", 0, 0, "A|sa|404"));
        until(() -> error().getVisibility() == View.VISIBLE);
        assertEquals("No se pudo reproducir.\nERROR_CODE_IO_BAD_HTTP_STATUS", error().getText().toString());
        start(queue("live", "en", 0, 0, "A|sa|a.mp4"));
        assertEquals("sa      ▲▼ change channel", text(1));
        // Here a.mp4 is expected to raise the HEVC error in English.
        until(() -> error().getVisibility() == View.VISIBLE);
        assertEquals("This device can't decode H.265 (HEVC) video.\nPick the FHD/HD version of the channel.", error().getText().toString());
    }

    @Test public void lifecyclePausesStopsReloadsAndReleases() {
        start(queue("vod", "pt", 0, 0, "A|sa|a.mp4"));
        until(() -> player().isPlaying());
        // Stopping vod pauses but keeps the media loaded in READY, whereas live below drops to
        // IDLE and reloads on restart.
        controller.pause().stop();
        assertFalse(player().getPlayWhenReady());
        assertEquals(Player.STATE_READY, player().getPlaybackState());

        start(queue("live", "pt", 0, 0, "A|sa|a.mp4", "B|sb|b.mp4"));
        until(() -> player().isPlaying());
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        int before = requests.size();
        controller.restart();
        until(() -> requests.size() > before);

        // Leaving right after a zap cancels its pending reload; coming back loads the new channel.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        controller.pause().stop();
        run(1000);
        assertFalse(requests.contains("/b.mp4"));
        controller.restart();
        until(() -> requests.contains("/b.mp4"));

        // A typed number leaves its channel change pending; destroy clears it with the player released.
        press(KeyEvent.KEYCODE_1);
        // After destroy, the a.mp4 load count must not grow, so nothing left pending by the typed
        // "1" reloads the channel.
        int loads = Collections.frequency(requests, "/a.mp4");
        Player released = player();
        controller.pause().stop().destroy();
        // The cast reaches ExoPlayer's isReleased, which the Player interface lacks.
        assertTrue(((ExoPlayer) released).isReleased());
        run(2000);
        assertEquals(loads, Collections.frequency(requests, "/a.mp4"));
    }

    /**
     * A null pending queue and one with an empty items array must both finish the activity during
     * setup.
     */
    @Test public void aMissingOrEmptyQueueClosesThePlayer() {
        assertTrue(start(null).isFinishing());
        assertTrue(start("{\"items\":[]}").isFinishing());
    }

    /**
     * Calls the static m() twice and expects a non-null builder and a different instance each
     * time.
     */
    @Test public void tracingConfigBuilderIsNewOnEachCall() {
        TracingConfig.Builder first = com.google.common.base.Internal$$ExternalSyntheticApiModelOutline0.m();
        assertNotNull(first);
        assertNotSame(first, com.google.common.base.Internal$$ExternalSyntheticApiModelOutline0.m());
    }
}
