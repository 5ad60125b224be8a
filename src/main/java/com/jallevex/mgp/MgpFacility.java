/*
 * Connects the MGP engine to Android device services: it answers capability, identity, version and
 * clock queries and saves private data. It also runs the periodic engine timer, opens text input
 * and photo, camera, voice or barcode capture, plays music and frame animations, and launches
 * browser, call, SMS and clipboard actions. It reports position from GPS, the network provider or
 * the serving cell, and keeps a cache directory confined to the app's files area. Everything goes
 * through m_activity, which supplies the engine, its handler and the drawing view. Results flow
 * back to the engine via callbacks such as onUpdate, onPlayFinish, onFile and input.
 */
package com.jallevex.mgp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jallevex.mgp.member.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/*
 * public final class MgpFacility implements MediaPlayer.OnCompletionListener, LocationListener
 * Java implementation of MGP facility
 */
public final class MgpFacility implements MediaPlayer.OnCompletionListener, LocationListener {
    /*
     * Construction
     */
    public MgpFacility(MgpActivity activity) {
        m_activity = activity;

        // Must come after the assignment above, because createCacheDir reads the files directory
        // through m_activity; the cache directory then exists before load, store or check run.
        createCacheDir(); // initialize personal caching directory
    }
    
    /*
     * private MgpAnimation m_animation
     * animation in the playing, it is null if no animation is playing
     */
    public  MgpAnimation m_animation;

    private MgpActivity  m_activity; // the activity for the engine
    /**
     * Filled once by getImsi and reused on every later call.
     */
    private String       m_imsi; // IMSI: International Mobile Subscriber Identity
    /**
     * Set to the open input's text by inputCancel; inputClear, and with it every inputText, resets
     * it to null.
     */
    private String       m_content; // input content
    /**
     * Last cell string built by the cell branch of update, shaped mcc~mnc~lac~cid.
     */
    private String       m_location; // GSM location (MCC, MNC, LAC and CID)
    private MgpInput     m_input; // text input
    /**
     * Engine tick source; non-null only between beginTimer and endTimer.
     */
    private MgpTimer     m_timer; // engine timer
    /**
     * Ticks per second; beginTimer stores it so resumeTimer can restart at the same rate after
     * stopTimer.
     */
    private int          m_timerFactor = 6; // engine timer factor
    /**
     * Overlay view added to the activity on the first successful startMusic, afterwards only shown
     * or hidden.
     */
    private MgpPlayer    m_player = null; // media player
    /**
     * Created by startAnimation with the engine handler and the flag true; cancelled and nulled by
     * deleteAnimation together with m_animation.
     */
    private MgpTimer     m_animationTimer; // animation timer
    /**
     * At most one effect player exists; play releases the previous one before creating the next.
     */
    private MediaPlayer  m_sound; // sound effect player
    /**
     * Released and nulled by stopPlay, onCompletion, and at the start of each startMusic before a
     * new track.
     */
    private MediaPlayer  m_music; // music player

    /*
     * public void updateCid()
     * called from MgpHandler.onUpdate to get cid
     */
    public void updateCid() {
        // Runs the cell-tower branch of update, which builds m_location and passes it to the
        // engine through onUpdate.
        update(MGP_UPDATE_CID);
    }

    /*
     * private void vibrate()
     * vibrate effect of MGP engine
     */
    private static final long[] VIBRATE = {800L, 50L, 400L, 30L};
    
    private void vibrate() {
        // When the service is absent the effect is skipped without error.
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern alternates off/on in ms: wait 800, vibrate 50, wait 400, vibrate 30. Repeat
        // index -1 plays it once.
        if (vibrator != null) vibrator.vibrate(VIBRATE, -1);
    }

    /*
     * private void lighten()
     * lighten effect of MGP engine
     */
    private void lighten() {
        PowerManager power = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
        // Reports user activity at the current uptime so the screen wakes or stays lit; the false
        // flag lets the lights change, which is what produces the lighten effect.
        if (power != null) power.userActivity(SystemClock.uptimeMillis(), false);
    }

    /*
     * public static int support(int support)
     * return capability: 1 support, or 0 unsupported
     */
    public static int support(int support) {
        boolean capability;

        // The argument is an ordinal of Support, so it must be 0 to 12; any other value throws
        // ArrayIndexOutOfBoundsException.
        Support cap = Support.values()[support];

        // Eight of the thirteen capabilities report 1: support(10) is MGP_SUPPORT_FILE_AUDIO and
        // returns 1, while support(3) is MGP_SUPPORT_GRAPHICS_BACKGROUND and returns 0.
        switch (cap) {
        case MGP_SUPPORT_TOUCH_SCREEN:
        case MGP_SUPPORT_GRAPHICS_WAITER:
        case MGP_SUPPORT_GRAPHICS_DIRECT:
        case MGP_SUPPORT_TEXTURE_BACKGROUND:
        case MGP_SUPPORT_TEXTURE_BLOCK:
        case MGP_SUPPORT_FILE_AUDIO:
        case MGP_SUPPORT_FILE_PICTURE:
        case MGP_SUPPORT_FILE_VIDEO:
            capability = true;
            break;
        default:
            capability = false;
            break;
        }

        return capability ? 1 : 0;
    }

    /*
     * enum Support
     * capabilities of the engine
     */
    enum Support {
        /**
         * Order is part of the contract: support indexes values() with the caller's integer, so
         * inserting or reordering constants changes what every code means.
         */
        MGP_SUPPORT_TOUCH_SCREEN, // 0
        MGP_SUPPORT_GRAPHICS_WAITER, // 1
        MGP_SUPPORT_GRAPHICS_DIRECT, // 2
        MGP_SUPPORT_GRAPHICS_BACKGROUND, // 3
        MGP_SUPPORT_GRAPHICS_COPY, // 4
        MGP_SUPPORT_GRAPHICS_PORTION, // 5
        MGP_SUPPORT_TEXTURE_BACKGROUND, // 6
        MGP_SUPPORT_TEXTURE_BLOCK, // 7
        MGP_SUPPORT_DELAY_TOUCH, // 8
        MGP_SUPPORT_DELAY_SCROLL, // 9
        MGP_SUPPORT_FILE_AUDIO, // 10
        MGP_SUPPORT_FILE_PICTURE, // 11
        MGP_SUPPORT_FILE_VIDEO // 12
    }

    /*
     * enum Effect
     * effects supported by the engine
     */
    private static final int MGP_EFFECT_CLICK = 0;
    private static final int MGP_EFFECT_TICK = 1;
    private static final int MGP_EFFECT_ATTENTION = 2;
    private static final int MGP_EFFECT_LIGHTEN = 3;
    private static final int MGP_EFFECT_VIBRATE = 4;

    /*
     * private void play(int id)
     * play sound effect
     */
    private void play(int id) {
        // The earlier effect player is stopped and released first so two players never hold native
        // resources at once.
        if (m_sound != null) {
            m_sound.stop();
            m_sound.release();
            m_sound = null;
        }

        // MediaPlayer.create returns null when the resource cannot be prepared; then nothing plays
        // and m_sound stays null.
        m_sound = MediaPlayer.create(m_activity, id);
        if (m_sound != null) m_sound.start();
    }

    /*
     * private int getPause()
     * return the next pause
     */
    private int getPause() {
        // Always 0.
        return 0;
    }

    /*
     * private int isSupport(int support)
     * return capability
     */
    private int isSupport(int support) {
        // Same answer as the static support, including its range requirement.
        return support(support);
    }

    /*
     * private String getImsi()
     * return IMSI (International Mobile Subscriber Identity)
     */
    private String getImsi() {
        // The lookup runs only while nothing is cached and Build.MANUFACTURER is set.
        if (m_imsi == null && Build.MANUFACTURER != null) {
            TelephonyManager manager = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
            m_imsi = manager.getSubscriberId();
            // A missing subscriber id, or one not exactly 15 characters, is replaced by a fixed
            // 15-digit fallback, so after the lookup m_imsi always has 15 characters.
            if (m_imsi == null || m_imsi.length() != 15) {
                m_imsi = "999000000000000";
            }
        }

        return m_imsi;
    }

    /*
     * private String getVersion()
     * return version string of the engine
     */
    private static final String VERSION = "MGP1.0~AD2.0~JALLEVEX";

    private String getVersion() {
        return VERSION;
    }

    /*
     * private String getAgent()
     * return the agent information of the device (manufacturer and model)
     */
    private static final String AGENT = new StringBuilder().append(Build.MANUFACTURER).append('~').append(Build.MODEL).toString();

    /**
     * AGENT is built once when the class loads, as manufacturer and model joined by '~', e.g.
     * manufacturer X and model Y give "X~Y".
     */
    private String getAgent() {
        return AGENT;
    }

    /*
     * enum Time
     * time sevices supported by the engine
     */
    private static final int MGP_TIME_SECOND = 0;
    private static final int MGP_TIME_MINUTE = 1;
    private static final int MGP_TIME_HOUR = 2;

    /*
     * private int getTime(int time)
     * return current time
     */
    private int getTime(int time) {
        int value = 0;

        // A fixed UTC+8 offset is used instead of the device zone, so at 01:00 UTC MGP_TIME_HOUR
        // returns 9.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));

        // An unknown selector matches no case and returns 0.
        switch (time) {
        case MGP_TIME_SECOND:
            value = calendar.get(Calendar.SECOND);
            break;
        case MGP_TIME_MINUTE:
            value = calendar.get(Calendar.MINUTE);
            break;
        case MGP_TIME_HOUR:
            value = calendar.get(Calendar.HOUR_OF_DAY);
            break;
        }

        return value;
    }

    /*
     * private void savePrivate(byte[] data)
     * save private data
     */
    private void savePrivate(byte[] data) {
        try {
            // MODE_PRIVATE without the append flag replaces any earlier contents of the file.
            FileOutputStream out = m_activity.openFileOutput(MgpEngine.PRIVATE, Context.MODE_PRIVATE); 
            out.write(data); 
            out.close();
        } 
        catch (FileNotFoundException e) {
            // Failures are only logged; the caller gets no indication.
            Log.w("Mgp", "MgpFacility.savePrivate: file not found"); 
        } 
        catch (IOException e) {
            Log.w("Mgp", "MgpFacility.savePrivate: io"); 
        } 
    }

    /*
     * private void beginTimer(int factor)
     * begin a timer based on factor period
     */
    private void beginTimer(int factor) {
        // Stored before restarting so resumeTimer can reuse the same rate.
        m_timerFactor = factor;

        // Any running timer is cancelled first, keeping a single engine tick source.
        endTimer();

        m_timer = new MgpTimer(m_activity.m_engine.m_handler, false);

        // The handler's count starts again from zero for the new timer.
        m_activity.m_engine.m_handler.resetCount();

        // Period is 1000 / factor ms with integer division: factor 6 gives 166 ms and factor 4
        // gives 250 ms; a factor of 0 throws ArithmeticException, and factors above 1000 give a
        // period of 0.
        m_timer.start(1000 / factor);
    }

    /*
     * private void endTimer()
     * end the running timer
     */
    private void endTimer() {
        // With no timer running nothing happens, so the handler count is reset only when a timer
        // is actually cancelled.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;

            m_activity.m_engine.m_handler.resetCount();
        }
    }

    /**
     * Engine string key whose value holds the emoticon text for the input screen.
     */
    private static final String __KEY_EMOTICON = "__key_emoticon";

    /*
     * private void inputText(int digital, int maximum, String title, String content);
     * input text
     * title: first char need match: [], [(0, 9)]
     */
    private void inputText(int digital, int maximum, String title, String content) {

        boolean emotion = false;
        String emotext = null;
        int countPerLine = 5;

        // "[]" at the start enables emoticons with 5 per line; "[n]" with n from 1 to 9 sets n per
        // line. E.g. "[3]Chat" gives countPerLine 3 and title "Chat", while "[0]Chat" leaves
        // emoticons off and the title unchanged.
        if (title != null) {
            if (title.startsWith("[]")) {
                emotion = true;
                title = title.substring(2);
            }
            else if (title.startsWith("[") && title.length() >= 3 && title.charAt(2) == ']') {
                char num = title.charAt(1);
                if (num > '0' && num <= '9') {
                    emotion = true;
                    countPerLine = num - '0';
                    title = title.substring(3);
                }
            }
        }

        if (emotion) {
            emotext = m_activity.m_engine.getString(__KEY_EMOTICON);
            // Without emoticon text from the engine the panel is turned off and no emoticon extras
            // are added to the intent.
            if (emotext == null) emotion = false;
        }

        Intent intent = new Intent(m_activity, MgpInputActivity.class);
        intent.putExtra("digital", digital);
        intent.putExtra("maximum", maximum);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        if (emotion) {
            intent.putExtra("emotext", emotext);
            intent.putExtra("countPerLine", countPerLine);
        }
        // The entered text comes back later through the activity's result handling with request
        // code INPUT_REQUEST.
        m_activity.startActivityForResult(intent, MgpActivity.INPUT_REQUEST);

        // Drops any text left by an earlier inputCancel as soon as the new input screen is
        // requested.
        inputClear();
    }

    /*
     * private void inputCancel()
     * cancel input
     */
    private void inputCancel() {
        // The text is captured before cancel so it is still available afterwards; with no open
        // input m_content keeps its value.
        if (m_input != null) {
            m_content = m_input.getContent();

            m_input.cancel();
            m_input = null;
        }

    }

    /*
     * private void inputClear()
     * clear the input content
     */
    private void inputClear() {
        m_content = null;
    }

    /*
     * private void loadFile(int maximum, String type)
     * load a file
     */
    private void loadFile(int maximum, String type) {
        // type must be non-null; an unrecognised type does nothing and produces no onFile
        // callback.
        if (type.equals("voice")) {
            // Voice capture starts at once, without the storage check the other types perform.
            MgpRecord record = new MgpRecord(m_activity);
            record.start();
        }
        else if (type.equals("photo")) {
            // With no usable SD card the engine is told straight away through onFile(null) instead
            // of opening the picker.
            if (MgpPhoto.checkSDCard(m_activity)) {
                m_activity.openPhoto(maximum);
            }
            else {
                m_activity.m_engine.onFile(null);
            }
        }
        else if (type.equals("camera")) {
            if (MgpPhoto.checkSDCard(m_activity)) {
                m_activity.openCamera(maximum);
            }
            else {
                m_activity.m_engine.onFile(null);
            }
        }
        else if (type.equals("barcode")) {
            if (MgpPhoto.checkSDCard(m_activity)) {
                m_activity.scanBarcode();
            }
            else {
                m_activity.m_engine.onFile(null);
            }
        }
    }

    /*
     * private void loadCancel()
     * cancel file load
     */
    private void loadCancel() {

    }

    /*
     * private void sendSms(String tel, String text)
     * send an short message
     */
    private void sendSms(String tel, String text) {

        // Sends directly through MgpSms rather than opening a compose screen.
        MgpSms.send(tel, text);
    }

    /*
     * play types
     */
    static final int MGP_PLAY_MUSIC = 1;
    private static final int MGP_PLAY_ANIMATION = 2;

    /*
     * private String getPlayFormat(int playType)
     * return the formats supported for the play type
     */
    private String getPlayFormat(int playType) {
        String format;

        switch (playType) {
        case MGP_PLAY_MUSIC:
            // Newline-separated list of three formats, each matching a type that startMusic
            // accepts.
            format = "mid\nmp3\namr";
            break;
        case MGP_PLAY_ANIMATION:
            format = "gif";
            break;
        default:
            // The assert only fires when assertions are enabled; otherwise an unknown type yields
            // null.
            assert(false);
            format = null;
            break;
        }

        return format;
    }

    /**
     * Fixed private file names, so each new track of a format overwrites the previous one.
     */
    public  static final String MUSIC_MID = "mgp_music.mid";
    public  static final String MUSIC_MP3 = "mgp_music.mp3";
    public  static final String MUSIC_AMR = "mgp_music.amr";

    /*
     * private int startMusic(String type, byte[] content)
     * start music
     */
    private int startMusic(String type, byte[] content) {
        int music = 0;

        String filename;

        // Only mid, mp3 and amr are accepted; any other type returns 0 and leaves current music
        // playing.
        if (type.equals("mid")) {
            filename = MUSIC_MID;
        }
        else if (type.equals("mp3")) {
            filename = MUSIC_MP3;
        }
        else if (type.equals("amr")) {
            filename = MUSIC_AMR;
        }
        else {
            return music;
        }

        // The previous track is stopped and released before the file it may be reading is
        // overwritten.
        if (m_music != null) {
            m_music.stop();
            m_music.release();
            m_music = null;
        }

        try {
            // The bytes go to a private file first and are then reopened and handed over by file
            // descriptor, because MediaPlayer takes a source such as a descriptor, not a byte
            // array.
            FileOutputStream out = m_activity.openFileOutput(filename, Context.MODE_PRIVATE); 
            out.write(content); 
            out.close();

            m_music = new MediaPlayer();
            String filepath = m_activity.getFilesDir().getAbsolutePath() + File.separator + filename;
            File file = new File(filepath);
            FileInputStream fis = new FileInputStream(file);

            m_music.setDataSource(fis.getFD());
            // The descriptor can be closed once setDataSource returns; the player keeps its own
            // reference.
            fis.close();

            // prepare is synchronous, so start can follow at once; the completion listener routes
            // the end of the track to onCompletion.
            m_music.prepare();
            m_music.setOnCompletionListener(this);
            m_music.start();

            // The overlay takes the engine view's current width and height.
            if (m_player == null) {
                m_player = new MgpPlayer(m_activity);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 

                params.width = m_activity.m_view.getWidth();
                params.height = m_activity.m_view.getHeight();
                m_activity.addContentView(m_player, params);
            }
            else {
                m_player.setVisibility(View.VISIBLE);
            }
            // 1 is returned only after playback started and the overlay was shown.
            music = 1;
        }
        catch (FileNotFoundException e) {
            // Any write or player failure leaves the result at 0.
            Log.w("Mgp", "MgpFacility.startMusic: file not found"); 
        } 
        catch (IOException e) {
            Log.w("Mgp", "MgpFacility.startMusic: io"); 
        } 

        return music;
    }

    /*
     * private int startAnimation(int x, int y, int type, int interval, byte[] content)
     * start animation
     */
    private int startAnimation(int x, int y, int type, int interval, byte[] content) {
        // y is passed to openAnimation as its adjust value and type as its loop value.
        int animation = 1;

        // Clears any current animation and its timer, which also meets openAnimation's expectation
        // that m_animation is null.
        deleteAnimation();

        if (openAnimation(y, type, content)) {
            // Requests a redraw so the first frame appears before the timer fires.
            m_activity.m_view.invalidate();

            m_animationTimer = new MgpTimer(m_activity.m_engine.m_handler, true);
            // Repeating timer with interval ms between ticks, posting through the engine handler.
            m_animationTimer.start(interval);

        }
        else {
            animation = 0;
        }

        return animation;
    }

    /*
     * public void moveAnimation()
     * move animation
     */
    public void moveAnimation() {
        // Each call advances one frame; at the end the animation and its timer are torn down
        // before onPlayFinish, so the engine sees no animation left when notified.
        if (m_animation != null) {
            if (m_animation.move()) {
                m_activity.m_view.invalidate();
            }
            else {
                deleteAnimation();

                m_activity.m_engine.onPlayFinish(MGP_PLAY_ANIMATION);
            }
        }
    }

    /*
     * public void stopPlay()
     * stop playing
     */
    public void stopPlay(int playType) {
        // Stopping here never calls onPlayFinish; only natural completion or the end of an
        // animation does.
        switch (playType) {
            case MGP_PLAY_MUSIC:
                if (m_music != null) {
                    m_music.stop();
                    m_music.release();
                    m_music = null;

                    if (m_player != null) m_player.setVisibility(View.GONE);
                }
                break;
            case MGP_PLAY_ANIMATION:
                deleteAnimation();
                break;
            default:
                assert(false);
                break;
        }
    }

    /*
     * private String launchName()
     * return supported launch names
     */
    private String launchName() {
        // Newline-separated; launch also handles further names not listed here, such as copy, tidy
        // and addressbook.
        return "web\nwap\ncall\nsms";
    }

    /*
     * private void launch(String name, String content)
     * launch name
     */
    private void launch(String name, String content) {
        // A null name means content is a cache file name; its bytes go to engine.input, and a
        // missing file or a name outside the cache gives null and nothing happens.
        if (name == null) {
            assert(content != null);
            byte[] data = load(content);
            if (data != null) m_activity.m_engine.input(data);
        }
        else if (name.equals("save_photo")) {
            assert(content != null);
            Integer length = 0;
            // Fetches the engine data named by content and writes it to external storage as a
            // JPEG.
            byte[] data = m_activity.m_engine.getData(content, length);
            savePhoto(data);
        }
        else if (name.equals("web") || name.equals("wap")) {
            // Opens the address in whatever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse(content);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            m_activity.startActivity(intent);
        }
        else if (name.equals("webe")) {
            m_activity.startEmbeddedWeb(content);
        }
        else if (name.equals("call")) {
            Uri uri = Uri.parse("tel:" + content);
            // ACTION_CALL places the call without a dial screen; content "123" becomes "tel:123".
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            m_activity.startActivity(intent);
        }
        else if (name.equals("sms")) {
            // Opens the messaging composer with only the body filled in; no recipient is set.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", content);
            intent.setType("vnd.android-dir/mms-sms");
            m_activity.startActivity(intent);
        }
        else if (name.equals("copy")) {
            // Shows a copy dialog holding the text with control markers removed.
            MgpCopy copy = new MgpCopy(m_activity, trimControl(content));
            copy.show();
        }
        else if (name.equals("copyx")) {
            ClipboardManager clipboard = (ClipboardManager)m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Puts the marker-free text straight on the clipboard with no dialog.
            clipboard.setText(trimControl(content));
        }
        else if (name.equals("clear_cache")) {
            clearCache();
        }
        else if (name.equals("addressbook")) {
            m_activity.openAddressbook();
        }
        else if (name.equals("tidy")) {
            m_activity.m_engine.m_graphics.m_canvas.cleanupImage();
        }
    }

    // remove 4-char controls starting with "[[["
    private String trimControl(String content) {
        // Each "[[[" is dropped with the character after it, but only when four characters remain.
        // E.g. "ab[[[xcd" becomes "abcd", while in "ab[[[" only three remain from the first '[',
        // so it is kept whole.
        StringBuilder sb = new StringBuilder();
        int length = content.length();
        for (int i = 0; i < length;) {
            if (length - i >= 4 && content.charAt(i) == '[' && content.charAt(i + 1) == '[' && content.charAt(i + 2) == '[') {
                i += 4;
                continue;
            }
            sb.append(content.charAt(i++));
        }

        return sb.toString();
    }

    /*
     * private void effect(int effect)
     */
    private void effect(int effect) {
        // Click, tick and attention do nothing; only lighten and vibrate have an effect.
        switch (effect) {
            case MGP_EFFECT_CLICK:
            case MGP_EFFECT_TICK:
            case MGP_EFFECT_ATTENTION:
                // no sound effect is played
                break;
            case MGP_EFFECT_LIGHTEN:
                lighten();
                break;
            case MGP_EFFECT_VIBRATE:
                vibrate();
                break;
            default:
                assert(false);
                break;
        }
    }
            
    /*
     * update types
     */
    private static final int MGP_UPDATE_GPS = 0;
    private static final int MGP_UPDATE_CID = 1;
    private static final int MGP_UPDATE_MAC = 2;

    /*
     * private void update(int type)
     * update location information of the engine
     * Workflow: use gps if enabled; otherwise use network location
     * with a 5s timeout falling back to CID; if neither is enabled,
     * get the location by CID directly
     */
    private TimerTask m_timeoutTask = null;
    /**
     * Used only on the network-provider path; onLocationChanged cancels both when a fix arrives
     * first.
     */
    private Timer     m_timeoutTimer = null;

    private void update(int type) {
        if (type == MGP_UPDATE_GPS) {
            LocationManager manager = (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // GPS is preferred: the last known fix is reported at once, then updates are
                // requested every 4000 ms or 1 m of movement, delivered to onLocationChanged.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        // Latitude and longitude with five decimals, e.g. 31.2304 and 121.4737
                        // give "31.23040 121.47370".
                        String value = String.format("%.5f %.5f", location.getLatitude(), location.getLongitude());
                        m_activity.m_engine.onUpdate(MGP_UPDATE_GPS, value);
                    }
                    // No timeout is armed on this path, so without a new fix nothing further is
                    // reported.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000L, 1, this);
                }
                else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        String value = String.format("%.5f %.5f", location.getLatitude(), location.getLongitude());
                        m_activity.m_engine.onUpdate(MGP_UPDATE_GPS, value);
                    }

                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000L, 1, this);

                    // If no network fix arrives within 5000 ms the task, on the Timer's own
                    // thread, unregisters the engine's facility as listener and asks the handler
                    // to run the cell lookup.
                    m_timeoutTask = new TimerTask() {
                        public void run() {
                            LocationManager manager = (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
                            if (manager != null) manager.removeUpdates(m_activity.m_engine.m_facility);
                            m_activity.m_engine.m_handler.onUpdateCid();
                        }
                    };
                    m_timeoutTimer = new Timer();
                    m_timeoutTimer.schedule(m_timeoutTask, 5000);
                }
                else {
                    // With neither provider enabled the cell lookup runs immediately; if the
                    // location service is absent nothing is reported.
                    update(MGP_UPDATE_CID);
                }
            }
        }
        else if (type == MGP_UPDATE_CID) {
            int mcc = 0;
            int mnc = 0;
            int lac = 0;
            int cid = 0;
            TelephonyManager manager = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);

            String mccmnc = manager.getNetworkOperator();
            // The operator string is three MCC digits followed by the MNC, e.g. "31026" gives mcc
            // 310 and mnc 26; three characters or fewer leave both at 0.
            if (mccmnc != null && mccmnc.length() > 3) {
                mcc = Integer.parseInt(mccmnc.substring(0, 3));
                mnc = Integer.parseInt(mccmnc.substring(3));
            }

            CellLocation cellLocation = manager.getCellLocation();
            // Non-GSM cells leave lac and cid at 0.
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
                lac = gsmCellLocation.getLac();
                cid = gsmCellLocation.getCid();
            }

            StringBuilder sb = new StringBuilder();
            // mcc 310, mnc 5, lac 1234 and cid 5678 give "310~05~1234~5678"; the result is
            // reported under the MGP_UPDATE_GPS code, not MGP_UPDATE_CID.
            sb.append(String.format("%03d", mcc));
            sb.append('~');
            sb.append(String.format("%02d", mnc));
            sb.append('~');
            sb.append(Integer.toString(lac));
            sb.append('~');
            sb.append(Integer.toString(cid));
            m_location = sb.toString();

            m_activity.m_engine.onUpdate(MGP_UPDATE_GPS, m_location);
        }
        else if (type == MGP_UPDATE_MAC) {
            ConnectivityManager connectivity = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Only an active Wi-Fi network yields a report, the access point's BSSID under
            // MGP_UPDATE_MAC; otherwise nothing is sent.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager manager = (WifiManager)m_activity.getSystemService(Context.WIFI_SERVICE);
                if (manager != null) {
                    WifiInfo wifi = manager.getConnectionInfo();
                    if (wifi != null) {
                        String mac = wifi.getBSSID();
                        m_activity.m_engine.onUpdate(MGP_UPDATE_MAC, mac);
                    }
                }
            }
        }
        else {
            assert(false);
        }
    }

    /*
     * private void bypass(byte[] data)
     * bypass data (no operation)
     */
    private void bypass(byte[] data) {
    }

    /*
     * private void clearCache()
     * clear cache
     */
    private void clearCache() {
        // Deletes only entries directly inside the cache directory, then shows a completion toast.
        String cachepath = m_activity.getFilesDir().getAbsolutePath() + "/cache";
        File cache = new File(cachepath);
        File[] files = cache.listFiles();

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            file.delete();
        }

        String string =  m_activity.getString(R.string.clear_complete);
        Toast.makeText(m_activity, string, Toast.LENGTH_LONG).show();
    }

    /*
     * private void createCacheDir()
     * create cache path in system
     */
    private void createCacheDir() {
        // Creates the directory and any missing parents only when it does not already exist.
        String path = m_activity.getFilesDir().getAbsolutePath() + "/cache";

        File cache = new File(path);
        if (cache.exists() == false) cache.mkdirs();
    }

    /*
     * public byte[] load(String filename)
     * load a file cache
     */
    public byte[] load(String filename) {
        // Reads the whole file into a buffer sized by available(); any exception, including a
        // missing file, yields null, as does a name resolving outside the cache.
        byte[] buffer;
        File file = cacheFile(filename);
        if (file == null) return null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            int size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
        } catch(Exception e){
            e.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

    /*
     * private void store(String filename, byte[] data)
     * store a file cache
     */
    private void store(String filename, byte[] data) {
        // Non-empty data overwrites the file, while null or empty data deletes it, so store(name,
        // null) removes an entry; names outside the cache are ignored.
        assert(filename.length() > 0);

        File file = cacheFile(filename);
        if (file == null) return;

        if (data != null && data.length > 0) {
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(data);
                outputStream.close();
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (file.exists()) {
            file.delete();
        }
    }

    /*
     * private int check(String filename)
     * return size of the given filename
     */
    private int check(String filename) {
        // Returns 0 for a missing file or a name outside the cache; the long length is narrowed to
        // int.
        int size = 0;

        File file = cacheFile(filename);
        if (file != null && file.exists()) size = (int)file.length();

        return size;
    }

    /*
     * private File cacheFile(String filename)
     * return the file of the given name inside the cache directory, or null if it lies outside
     */
    private File cacheFile(String filename) {
        // Canonical paths resolve ".", ".." and symbolic links. The separator added to base stops
        // a sibling such as cache2 from passing the prefix test. E.g. "../x" resolves beside the
        // cache and returns null, and an empty name resolves to the cache itself, lacks the
        // trailing separator and also returns null.
        File cache = new File(m_activity.getFilesDir().getAbsolutePath() + "/cache");
        File file = new File(cache, filename);
        try {
            String base = cache.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) return null;
        }
        catch (IOException e) {
            return null;
        }
        return file;
    }

    /*
     * private void systemRestart()
     * start the activity
     */
    private void systemRestart() {
        // Calls start on the existing engine; the activity is not recreated.
        m_activity.m_engine.start();
    }

    /*
     * private void systemShutdown()
     * exit the activity
     */
    private void systemShutdown() {
        // Finishing the activity ends the app screen that hosts the engine.
        m_activity.finish();
    }

    /*
     * public void onCompletion(MediaPlayer music)
     * play finish callback
     */
    public void onCompletion(MediaPlayer music) {
        // Callbacks from any player other than the current one are ignored; the engine is told
        // before the player is released and the overlay hidden.
        if (music == m_music) {
            m_activity.m_engine.onPlayFinish(MGP_PLAY_MUSIC);

            m_music.release();
            m_music = null;

            if (m_player != null) m_player.setVisibility(View.GONE);
        }
    }

    /*
     * private void deleteAnimation()
     * delete animation data
     */
    private void deleteAnimation() {
        // Clearing the reference and cancelling the timer together keeps moveAnimation from
        // running on a removed animation.
        m_animation = null;

        if (m_animationTimer != null) {
            m_animationTimer.cancel();
            m_animationTimer = null;
        }
    }

    /*
     * private boolean openAnimation(int adjust, int loop, byte[] content)
     * open animation data
     */
    private boolean openAnimation(int adjust, int loop, byte[] content) {
        // On failure m_animation is reset to null, so no partly opened animation is left for
        // drawing.
        boolean opened = true;

        assert(m_animation == null);

        m_animation = new MgpAnimation();

        if (!m_animation.open(adjust, loop, content)) {
            m_animation = null;

            opened = false;
        }

        return opened;
    }

    /*
     * private void savePhoto(byte[] data)
     * save a photo to explorer
     */
    private void savePhoto(byte[] data)
    {
        // Without a usable SD card nothing is saved and no message is shown.
        if (MgpPhoto.checkSDCard(m_activity))
        {
            Calendar c = Calendar.getInstance(); // 得到日历实例，主要是为了下面的获取时间  

            int year   = c.get(Calendar.YEAR); // 获取日历中的年  
            int month  = c.get(Calendar.MONTH); // 获取日历中的月，这里需要显示月份时一定要+1  
            int day    = c.get(Calendar.DATE); // 获取日历中的日期  
            int hour   = c.get(Calendar.HOUR_OF_DAY); // 获取24小时的小时  
            int minute = c.get(Calendar.MINUTE); // 获取日历中的分钟  
            int second = c.get(Calendar.SECOND); // 获取日历中的秒  

            // 然后就是利用StringBuilder 形成我们要保存的文件名。  
            StringBuilder sb = new StringBuilder();
            sb.append("ybx_");
            sb.append(String.format("%04d", year));
            // Calendar months start at 0, so month 0 is written "01"; the name is "ybx_" followed
            // by 14 digits and ".jpg".
            sb.append(String.format("%02d", month + 1));
            sb.append(String.format("%02d", day));
            sb.append(String.format("%02d", hour));
            sb.append(String.format("%02d", minute));
            sb.append(String.format("%02d", second));
            sb.append(".jpg");

            // 获取到当前时间,并且命名。  
            String currentTime = sb.toString();

            // Decodes the bytes to a bitmap so they can be re-encoded as JPEG below.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Saved under an image folder at the root of external storage.
            String bitmapName = Environment.getExternalStorageDirectory().getPath() + File.separatorChar
                              + "image/" + currentTime;
            File file = null;
            java.io.OutputStream out = null;
    
            file = new File(bitmapName);
            try {
                // Parent folders are created first, since createNewFile fails when they are
                // missing.
                if (!file.exists()) { 
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
    
            try {
                out = new FileOutputStream(file);
                // Quality 100 keeps as much detail as JPEG allows, whatever format the input bytes
                // had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                String string =  m_activity.getString(R.string.save_success);
                // The toast shows the success text followed by the full saved path.
                Toast.makeText(m_activity, string + bitmapName, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * private void showGpsConfirm()
     * confirm box
     */
    private void showGpsConfirm() {
        // OK opens the system location-source settings, while Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

        builder.setMessage(R.string.gps_query);
        builder.setTitle(R.string.gps_title);
        builder.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    m_activity.startActivity(i);
                }
            }
        );
        builder.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        builder.create().show();
    }

    /*
     * public void onLocationChanged(Location location)
     * GPS location changed
     */
    public void onLocationChanged(Location location) {
        // Cancelling the timeout here stops the cell fallback from also reporting after a real fix
        // has arrived.
        if (m_timeoutTimer != null) {
            m_timeoutTask.cancel();
            m_timeoutTimer.cancel();
        }

        String value = String.format("%.5f %.5f", location.getLatitude(), location.getLongitude());
        m_activity.m_engine.onUpdate(MGP_UPDATE_GPS, value);

        LocationManager manager = (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
        // Updates are removed after the first fix, so each update request delivers one position.
        if (manager != null) manager.removeUpdates(this);
    }

    /*
     * public void onStatusChanged(String provider, int status, Bundle extras)
     * GPS location status changed
     */
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /*
     * public void onProviderEnabled(String provider)
     * GPS location enabled
     */
    public void onProviderEnabled(String provider) { }

    /*
     * public void onProviderDisabled(String provider)
     * GPS location disabled
     */
    public void onProviderDisabled(String provider) { }

    /*
     * public void stopTimer()
     */
    public void stopTimer() {
        // Paired with resumeTimer; the stored factor survives so ticking can restart at the same
        // rate.
        endTimer();
    }

    /*
     * public void resumeTimer()
     */
    public void resumeTimer() {
        // Restarts with the last factor passed to beginTimer, or 6 if none was.
        beginTimer(m_timerFactor);
    }
}
