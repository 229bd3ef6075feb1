package com.branovik.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        // hevc.mp4: 20 s of 64x36 black at 1 fps, made by
        // ffmpeg -f lavfi -i color=c=black:s=64x36:r=1:d=20 -c:v libx265 -preset ultrafast -tag:v hvc1 hevc.mp4
        byte[] mp4;
        try (InputStream in = getClass().getResourceAsStream("/media/hevc.mp4")) { mp4 = in.readAllBytes(); }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().toString();
            requests.add(path);
            byte[] body = path.contains(".m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXTINF:20,\nseg.mp4\n".getBytes() : mp4;
            x.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, path.startsWith("/404") ? -1 : body.length);
            if (!path.startsWith("/404")) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After public void stop() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        server.stop(0);
    }

    /** A queue: type, lang and index, then title|sub|path[|num] for each item. */
    private String queue(String type, String lang, int index, long startMs, String... items) {
        StringBuilder s = new StringBuilder("{\"type\":\"" + type + "\",\"lang\":\"" + lang + "\",\"index\":" + index
                + ",\"startMs\":" + startMs + ",\"items\":[");
        for (String item : items) {
            String[] f = item.split("\\|");
            s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append("{\"title\":\"").append(f[0])
                    .append("\",\"sub\":\"").append(f[1]).append("\",\"url\":\"").append(base).append(f[2])
                    .append(f.length > 3 ? "\",\"num\":" + f[3] + "}" : "\"}");
        }
        return s.append("]}").toString();
    }

    private PlayerActivity start(String json) {
        PlayerActivity.pending = json;
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        return activity = controller.get();
    }

    /** Advances the main looper's clock by ms in small steps, letting Media3's threads catch up. */
    private void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Runs until the condition holds, for 30 s of looper time at most. */
    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) run(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    private PlayerView playerView() { return (PlayerView) root().getChildAt(0); }
    private Player player() { return playerView().getPlayer(); }
    private View infoBox() { return root().getChildAt(1); }
    private String text(int i) { return ((TextView) ((ViewGroup) infoBox()).getChildAt(i)).getText().toString(); }
    private TextView error() { return (TextView) root().getChildAt(2); }

    @Test public void vodOpensTheQueueAtItsIndexAndPosition() {
        start(queue("vod", "pt", 1, 5000, "A|sa|a.mp4", "B|sb|b.mp4", "C|sc|c.m3u8?k=1"));
        until(() -> requests.contains("/b.mp4"));
        assertEquals(1, player().getCurrentMediaItemIndex());
        assertEquals(3, player().getMediaItemCount());
        assertEquals("B", text(0));
        assertEquals("sb", text(1));
        until(() -> player().getPlaybackState() == Player.STATE_READY);
        assertTrue(player().getCurrentPosition() >= 5000);
    }
}
