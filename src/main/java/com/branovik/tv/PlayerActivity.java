/*
 * Plays a queue of streams handed over as JSON in a static string, using a Media3 ExoPlayer inside
 * a full-screen layout built in code. onCreate parses the queue, builds the overlay views and the
 * player, then either loads only the current channel (live) or gives the whole list to the player
 * at a start position (VOD). One main-thread Handler schedules hiding the info overlay, delayed
 * reloads after zaps and retries, and committing typed channel numbers; each callback is removed
 * before it is reposted, so at most one of each is pending. Key handling splits into live zapping
 * and number entry versus VOD seeking. Leaving reports position, duration, index and completion
 * back to the caller.
 */
package com.branovik.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player IV — native ExoPlayer (Media3) player.
 *
 * Queue contract (passed via the static "pending" handoff):
 *  - VOD/Series: whole episode/movie queue, opened at the selected item and position.
 *  - Live: full channel list; ▲▼ zap switches to the next/previous channel.
 */
public class PlayerActivity extends Activity {

    // Static handoff of the JSON queue from the caller.
    static String pending;

    /**
     * One queue entry; num is the channel number shown in live mode and matched by digit entry,
     * defaulting to the entry's 1-based position.
     */
    private static class Item {
        String title, sub, url;
        int num;
    }

    /**
     * All delayed work (hiding info, reloads, digit commits) is posted here and dropped in
     * onDestroy.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private PlayerView view;
    private LinearLayout infoBox;
    private TextView infoTitle, infoSub, errorText;

    private ExoPlayer player;
    private boolean live;
    private String lang = "pt";
    private final List<Item> items = new ArrayList<>();
    /**
     * In live mode this alone decides which channel is loaded; in VOD it is synced from the player
     * on each media item transition.
     */
    private int index;
    /**
     * Counts consecutive live reconnects: it scales the retry delay, is reset on STATE_READY and
     * on zapping, and errors stop retrying once it reaches 4.
     */
    private int retries;
    private boolean controllerVisible;
    /**
     * Set by onTracksChanged so that reaching STATE_READY does not hide the no-decoder message.
     */
    private boolean videoUnsupported;
    /**
     * True lets the VOD D-pad seek and toggle playback; UP/DOWN clear it so the D-pad moves
     * through controller buttons, and hiding the controller sets it back.
     */
    private boolean seekMode = true;
    /**
     * Set only when a VOD queue reaches STATE_ENDED and passed to the caller in the result.
     */
    private boolean completed;
    /**
     * Channel number typed so far; emptied when committed.
     */
    private String digits = "";

    /**
     * In VOD the controller listener owns the box's visibility, so it is only hidden here while
     * the controller is not shown.
     */
    private final Runnable hideInfo = () -> { if (live || !controllerVisible) infoBox.setVisibility(View.GONE); };
    private final Runnable loadCurrent = this::loadCurrent;
    private final Runnable commitDigits = this::commitDigits;

    /**
     * Picks Spanish or English by lang and falls back to Portuguese; any key other than the first
     * two returns the zap hint, which is how "zap_hint" is served. Callers replace {codec}
     * themselves.
     */
    private String tr(String k) {
        boolean es = "es".equals(lang), en = "en".equals(lang);
        switch (k) {
            case "no_decoder":
                return es ? "Este dispositivo no decodifica video {codec}.\nElige la versión FHD/HD del canal."
                        : en ? "This device can't decode {codec} video.\nPick the FHD/HD version of the channel."
                        : "Este aparelho não decodifica vídeo {codec}.\nEscolha a versão FHD/HD do canal.";
            case "cant_play":
                return es ? "No se pudo reproducir." : en ? "Couldn't play this." : "Não foi possível reproduzir.";
            default:
                return es ? "▲▼ cambiar canal" : en ? "▲▼ change channel" : "▲▼ trocar canal";
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        long startMs = 0;
        try {
            // A null handoff parses as an empty object, giving no items, so the activity finishes;
            // if parsing fails midway, the entries read before the failure are kept.
            JSONObject j = new JSONObject(pending == null ? "{}" : pending);
            live = "live".equals(j.optString("type"));
            lang = j.optString("lang", "pt");
            // Negative indexes become 0 here, and indexes past the end are reset to 0 once the
            // list size is known.
            index = Math.max(0, j.optInt("index", 0));
            startMs = j.optLong("startMs", 0);
            JSONArray arr = j.optJSONArray("items");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item it = new Item();
                it.title = o.optString("title");
                it.sub = o.optString("sub");
                it.url = o.optString("url");
                // An entry without num gets its position, e.g. the third entry gets 3.
                it.num = o.optInt("num", i + 1);
                items.add(it);
            }
        } catch (Exception ignored) {}
        if (items.isEmpty()) { finish(); return; }
        if (index >= items.size()) index = 0;

        buildUi();
        buildPlayer();

        // Live holds a single media item at a time, so zapping swaps it and startMs is not used;
        // VOD gets the whole queue, with startMs applying to the item at index.
        if (live) {
            loadCurrent();
        } else {
            List<MediaItem> mis = new ArrayList<>();
            for (Item it : items) mis.add(mediaItem(it));
            player.setMediaItems(mis, index, startMs);
            player.prepare();
            player.play();
        }
        showInfo();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        view.setKeepScreenOn(true);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Live shows no controller at all; its keys are handled in dispatchKeyEvent.
        view.setUseController(!live);
        view.setControllerShowTimeoutMs(4000);
        view.setControllerHideOnTouch(true);
        view.setShowNextButton(!live && items.size() > 1);
        view.setShowPreviousButton(!live && items.size() > 1);
        // When the controller hides, seek mode is restored; in VOD the info box appears and
        // disappears with the controller.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            controllerVisible = visibility == View.VISIBLE;
            if (!controllerVisible) seekMode = true;
            if (!live) infoBox.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        });
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        infoBox = new LinearLayout(this);
        infoBox.setOrientation(LinearLayout.VERTICAL);
        // 18dp vertical padding, doubled horizontally.
        int pad = (int) dp(18);
        infoBox.setPadding(pad * 2, pad, pad * 2, pad);
        // Fades from mostly opaque black at the top to transparent so the title stays readable
        // over video.
        infoBox.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE6000000, 0x00000000}));
        infoTitle = new TextView(this);
        infoTitle.setTextColor(Color.WHITE);
        infoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        infoTitle.setTypeface(Typeface.DEFAULT_BOLD);
        infoSub = new TextView(this);
        infoSub.setTextColor(0xFFC5CEDE);
        infoSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoBox.addView(infoTitle);
        infoBox.addView(infoSub);
        root.addView(infoBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable eb = new GradientDrawable();
        eb.setColor(0xD9000000);
        eb.setCornerRadius(dp(12));
        errorText.setBackground(eb);
        errorText.setVisibility(View.GONE);
        root.addView(errorText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);
    }

    private void buildPlayer() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("BranoVik/1.0 (Linux; Android) ExoPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);

        // Lets transport streams start from keyframes that are not IDR frames, and enables
        // approximate seeking in constant-bitrate files without a seek index.
        DefaultExtractorsFactory ext = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
                .setConstantBitrateSeekingEnabled(true);

        // Buffers at least 15s and at most 50s, starts after 1.5s, and resumes after a rebuffer
        // once 3s are buffered.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1500, 3000)
                .build();

        // When a decoder fails to initialise, another available decoder for the format is tried.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);

        // The true flag makes the player manage audio focus; becoming noisy (such as unplugging
        // headphones) pauses playback.
        player = new ExoPlayer.Builder(this, rf)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http, ext))
                .setLoadControl(load)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        view.setPlayer(player);

        player.addListener(new Player.Listener() {
            // Any supported video group clears the flag and ends the scan; if every video group is
            // unsupported, the flag stays set and the mime of the last one is reported. With no
            // video groups at all the flag stays false.
            @Override public void onTracksChanged(Tracks tracks) {
                videoUnsupported = false;
                String mime = null;
                for (Tracks.Group g : tracks.getGroups()) {
                    if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
                    if (g.isSupported()) { videoUnsupported = false; break; }
                    videoUnsupported = true;
                    mime = g.getMediaTrackGroup().getFormat(0).sampleMimeType;
                }
                if (videoUnsupported) {
                    // Only HEVC gets a friendly name; other mimes are shown raw, and a null mime
                    // prints as "null".
                    String codec = MimeTypes.VIDEO_H265.equals(mime) ? "H.265 (HEVC)" : String.valueOf(mime);
                    showError(tr("no_decoder").replace("{codec}", codec));
                }
            }
            @Override public void onPlaybackStateChanged(int s) {
                if (s == Player.STATE_READY) {
                    retries = 0;
                    if (!videoUnsupported) errorText.setVisibility(View.GONE);
                } else if (s == Player.STATE_ENDED) {
                    if (live) {
                        // a live stream that ends is reconnected instead of exiting
                        retry();
                    } else {
                        // the queue has ended: return to the caller
                        completed = true;
                        finishWithResult();
                    }
                }
            }
            @Override public void onMediaItemTransition(MediaItem m, int reason) {
                // Live loads one item at a time, so transitions carry no queue position there.
                if (!live) { index = player.getCurrentMediaItemIndex(); showInfo(); }
            }
            // Falling behind the live window is handled in either mode and does not count as a
            // retry; other live errors retry up to 4 times, e.g. retries 0 to 3 each reconnect,
            // then the error code name is shown.
            @Override public void onPlayerError(PlaybackException e) {
                // Fell behind the live window: jump back to the default position and continue.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition();
                    player.prepare();
                } else if (live && retries < 4) retry();
                else showError(tr("cant_play") + "\n" + e.getErrorCodeName());
            }
        });
    }

    /**
     * HLS is detected by ".m3u8" anywhere in the URL, query string included; other URLs leave the
     * format to the player.
     */
    private MediaItem mediaItem(Item it) {
        MediaItem.Builder b = new MediaItem.Builder()
                .setUri(Uri.parse(it.url))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(it.title).build());
        if (it.url.contains(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        return b.build();
    }

    /**
     * Replaces whole playlist with the current item; used for live start, retries, zaps, digit
     * commits and onRestart.
     */
    private void loadCurrent() {
        errorText.setVisibility(View.GONE);
        player.setMediaItem(mediaItem(items.get(index)));
        player.prepare();
        player.play();
    }

    /**
     * The delay is 1200ms times the new count: 1.2s, 2.4s, 3.6s, 4.8s. Removing first keeps a
     * single pending reload.
     */
    private void retry() {
        retries++;
        player.stop();
        ui.removeCallbacks(loadCurrent);
        // reconnect with a delay that grows with each retry
        ui.postDelayed(loadCurrent, 1200L * retries);
    }

    private void showError(String msg) { errorText.setText(msg); errorText.setVisibility(View.VISIBLE); }

    /**
     * Live titles are prefixed with the channel number, e.g. "12   News"; each call restarts the
     * 4s hide timer.
     */
    private void showInfo() {
        Item it = items.get(index);
        infoTitle.setText(live ? (it.num + "   " + it.title) : it.title);
        infoSub.setText(live ? (it.sub + "      " + tr("zap_hint")) : it.sub);
        infoBox.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideInfo);
        ui.postDelayed(hideInfo, 4000);
    }

    /**
     * Adding the size before the modulo keeps stepping back from 0 in range: index 0, dir -1, size
     * 5 gives 4. Playback stops at once, and each press pushes the reload another 450ms away.
     */
    private void zap(int dir) {
        if (items.size() < 2) return;
        index = (index + dir + items.size()) % items.size();
        retries = 0;
        player.stop();
        showInfo();
        // small settle delay: the stream is only requested once the user stops zapping
        ui.removeCallbacks(loadCurrent);
        ui.postDelayed(loadCurrent, 450);
    }

    /**
     * The hide timer is cancelled so the box stays while typing, and each digit restarts the 1.5s
     * commit timer; pressing 1 then 2 within it shows "12_".
     */
    private void typeDigit(int d) {
        digits += String.valueOf(d);
        infoTitle.setText(digits + "_");
        infoSub.setText("");
        infoBox.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideInfo);
        ui.removeCallbacks(commitDigits);
        ui.postDelayed(commitDigits, 1500);
    }

    /**
     * Matching is an exact string comparison, so "012" does not select 12; the first entry with a
     * matching number wins, and no match or the current channel only redisplays the info.
     */
    private void commitDigits() {
        String d = digits; digits = "";
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).num).equals(d)) {
                if (i != index) { index = i; player.stop(); loadCurrent(); }
                break;
            }
        }
        showInfo();
    }

    /**
     * The target is kept at or above 0 and, when the duration is known, at most 2s before the end;
     * e.g. at 95s of 100s, +10s lands at 98s.
     */
    private void seekBy(long delta) {
        long duration = player.getDuration(), position = player.getCurrentPosition() + delta;
        if (position < 0) position = 0;
        if (duration != C.TIME_UNSET && duration > 0) position = Math.min(position, duration - 2000);
        player.seekTo(position);
        view.showController();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // Each branch below returns true once it handles a key, so the default handling never sees
        // it.
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (down) {
                // With the VOD controls open outside seek mode, BACK only hides them.
                if (!live && controllerVisible && !seekMode) view.hideController();
                else finishWithResult();
            }
            return true;
        }
        if (live) {
            // Live: all keys are consumed; up/down-style keys zap, digits pick a channel number.
            if (!down) return true;
            // UP-style keys move to the previous entry, DOWN-style keys to the next.
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_PAGE_UP
                    || code == KeyEvent.KEYCODE_CHANNEL_UP) zap(-1);
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_PAGE_DOWN
                    || code == KeyEvent.KEYCODE_CHANNEL_DOWN) zap(1);
            else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) typeDigit(code - KeyEvent.KEYCODE_0);
            else if (code == KeyEvent.KEYCODE_MEDIA_STOP) finishWithResult();
            else showInfo();
            return true;
        }
        // VOD/Series: in seek mode the D-pad seeks and toggles playback;
        // UP/DOWN hand the D-pad over to the controller buttons.
        if (seekMode) switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first down event toggles, so holding the button does not flip play and
                // pause repeatedly.
                if (down && e.getRepeatCount()==0) { if (player.isPlaying()) player.pause(); else player.play(); view.showController(); } return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_DPAD_RIGHT:
                // After more than two auto-repeats of a held key the step grows from 10s to 30s.
                if (down) seekBy(e.getRepeatCount() > 2 ? 30000 : 10000); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down) seekBy(e.getRepeatCount() > 2 ? -30000 : -10000); return true;
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                // leaving seek mode lets the D-pad move through the controller buttons
                if (down) { seekMode = false; view.showController(); } return true;
        }
        // In VOD, STOP finishes on key up, whereas live finishes on key down.
        if (code == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (!down) finishWithResult();
            return true;
        }
        // Other keys, and the D-pad outside seek mode, reach the default handling so the
        // controller can navigate.
        return super.dispatchKeyEvent(e);
    }

    /**
     * Finishes with a result carrying the playback position, duration,
     * current item index and whether the queue completed.
     */
    private void finishWithResult() {
        // Prevents a second result when two paths finish, e.g. queue end followed by BACK.
        if (isFinishing()) return;
        Intent result = new Intent();
        if (player != null) {
            // Live streams have no resumable position.
            result.putExtra("positionMs", live ? 0L : player.getCurrentPosition());
            long d = player.getDuration();
            // An unknown duration is reported as 0.
            result.putExtra("durationMs", (d == C.TIME_UNSET) ? 0L : d);
            // Live keeps its own index because the player only ever holds one item.
            result.putExtra("index", live ? index : player.getCurrentMediaItemIndex());
            result.putExtra("completed", completed);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override protected void onStop() {
        super.onStop();
        // Skipped while finishing, since onDestroy releases the player anyway.
        if (player != null && !isFinishing()) {
            // Live is stopped rather than paused, and a pending zap or retry reload is dropped,
            // because it is reloaded in onRestart; VOD pauses and keeps its position.
            if (live) { ui.removeCallbacks(loadCurrent); player.stop(); } else player.pause();
        }
    }
    @Override protected void onRestart() {
        super.onRestart();
        // Live restarts the current channel; VOD stays paused at its position.
        if (live && player != null) loadCurrent();
    }
    @Override protected void onDestroy() {
        // Dropping every pending callback keeps a queued reload from touching the player after
        // release; nulling it makes later checks skip the player.
        ui.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
