/*
 * Base class for the Robolectric tests. boot starts the app through MainActivity, takes the bridge
 * context and collects every event sent to JS in heard. run interprets one line of a small calls
 * language: either a bridge call such as Module.method [json args], or a directive that plays an
 * outside party such as WeChat, the GPS, the speech service or the upload server. Time on the main
 * looper moves only when idle runs it, so the app's timers fire only where a test lets them.
 */
package com.brisatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.brisatix.wxapi.WXPayEntryActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.channel.MMessageActV2;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import Consts.Constants;
import upload.UploadServer;

/**
 * The JS side of the bridge, for the start and the tests: boots the app under Robolectric, runs
 * lines of a calls file and keeps each event and promise outcome that comes back.
 * Its lines also play the other hosts: WeChat, the device's position, the speech service, the
 * microphone (every recording hears audio/a.aac) and the player (any file that exists lasts
 * PLAY_MS); the external storage is mounted. The sound library is instrumented, so its clock is
 * the main looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JsSide.Microphone.class, JsSide.GeocodingService.class},
        instrumentedPackages = "com.zm.soundrecordlibrary")
public abstract class JsSide {
    // Length the fake player reports for any existing file, so playback ends after 1000 ms of idle
    // time.
    static final int PLAY_MS = 1000;

    // Synchronized because events can arrive from threads other than the test thread. Readers
    // iterate while holding its lock, as values does.
    protected final List<Map.Entry<String, Object>> heard = Collections.synchronizedList(new ArrayList<>());
    protected MainApplication app;
    protected ReactContext react;
    protected HttpServer server;

    @Before
    public void boot() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so modules pass their checks. A test can
        // deny one again afterwards.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Marks external storage as mounted, because recordings and the speech WAV are written
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player reports PLAY_MS of media for any data source that is an existing file, and
        // nothing for any other.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new File(
                (String) ReflectionHelpers.getField(source, "dataSource")).exists()
                ? new ShadowMediaPlayer.MediaInfo(PLAY_MS, 0) : null);
        // Creating and resuming MainActivity starts the React host, which builds AppPackage's
        // modules.
        Robolectric.buildActivity(MainActivity.class).setup();
        react = app.getReactNativeHost().getReactContext();
        // Every event sent to JS is printed and kept in arrival order as a name with its data.
        react.setJSReceiver((name, data) -> {
            System.out.println(name + " " + data);
            heard.add(new AbstractMap.SimpleEntry<>(name, data));
        });
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs one line of a calls file. */
    protected void run(String line) throws Exception {
        // Splits off the first word as the command. The rest stays whole, so JSON arguments keep
        // their spaces.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        // Directives use space-separated arguments; for example, "fix 31.2304 121.4737 上海市" gives
        // three. Bridge calls parse rest as JSON instead.
        String[] args = rest.split(" ");
        switch (words[0]) {
            // Blank lines and lines whose first word is # are skipped, so a comment needs a space
            // after the #.
            case "":
            case "#":
                break;
            case "wait":
                idle(Integer.parseInt(rest));
                break;
            case "until":
                // until NAME runs up to 1000 rounds of 10 ms idle plus 10 ms real sleep, about 20
                // s at most, and stops once an event NAME has arrived. The real sleep gives
                // background threads such as the upload time to finish.
                for (int i = 0; i < 1000 && values(rest, "name").isEmpty(); i++) {
                    idle(10);
                    Thread.sleep(10);
                }
                break;
            case "server":
                // Starts the upload server on the port of Constants.UPLOAD_URL, so uploads reach
                // it. stopServer shuts it down after each test.
                server = UploadServer.start(new java.net.URL(Constants.UPLOAD_URL).getPort());
                break;
            case "wxpay":
                PayResp resp = new PayResp();
                resp.errCode = Integer.parseInt(args[0]);
                // wxpay CODE [TEXT] delivers a payment result with that code and optional text
                // through the WeChat pay entry activity.
                resp.errStr = args.length > 1 ? args[1] : null;
                wechat(WXPayEntryActivity.class, resp);
                break;
            case "fix":
                // fix LAT LON [CITY] sets the city the geocoder will answer (null without a third
                // word), then pushes a GPS location to the location manager.
                GeocodingService.city = args.length > 2 ? args[2] : null;
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(args[0]));
                location.setLongitude(Double.parseDouble(args[1]));
                location.setTime(System.currentTimeMillis());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
                // One 10 ms step lets work posted to the main looper run before the next line.
                idle(10);
                break;
            case "heard":
                // "heard partial TEXT" and "heard final TEXT" feed one candidate to the latest
                // recognizer. Any other kind, as in "heard error N", triggers onError with N.
                ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(args[1])));
                if (args[0].equals("partial")) {
                    recognizer.triggerOnPartialResults(results);
                } else if (args[0].equals("final")) {
                    recognizer.triggerOnResults(results);
                } else {
                    recognizer.triggerOnError(Integer.parseInt(args[1]));
                }
                break;
            case "rms":
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnRmsChanged(Float.parseFloat(rest));
                break;
            case "audio":
                // audio FILE reaches the registered listener through the shadow's internal state
                // and hands it the whole file as one buffer.
                Object state = ReflectionHelpers.callInstanceMethod(
                        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()), "getState");
                ((RecognitionListener) ReflectionHelpers.getField(state, "recognitionListener"))
                        .onBufferReceived(Files.readAllBytes(Paths.get(rest)));
                break;
            default:
                // Any other first word must have the form Module.method. Its arguments are a JSON
                // array, or none when rest is empty.
                int dot = words[0].indexOf('.');
                JSONArray json = new JSONArray(rest.isEmpty() ? "[]" : rest);
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    values.add(json.get(i));
                }
                react.callMethod(words[0].substring(0, dot), words[0].substring(dot + 1), values);
        }
    }

    /** The `key` of each event `name` that came back, in order. */
    protected List<String> values(String name, String key) {
        // For example, values("locationNotification", "city") lists the city of each location
        // event in order.
        List<String> values = new ArrayList<>();
        synchronized (heard) {
            for (Map.Entry<String, Object> outcome : heard) {
                if (outcome.getKey().equals(name)) {
                    values.add(((WritableNativeMap) outcome.getValue()).getString(key));
                }
            }
        }
        return values;
    }

    /** Lets ms pass on the main looper, in steps of 10 ms. */
    protected void idle(int ms) {
        // Steps in 10 ms slices so timers fire at their own times. ms is rounded up to a multiple
        // of 10, so 15 gives two steps.
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Plays WeChat: sends resp to the activity as WeChat does and creates that activity. */
    protected android.app.Activity wechat(Class<? extends android.app.Activity> activity, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Adds the token key and value that WeChat's own messages carry, next to the packed
        // response.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args send = new MMessageActV2.Args();
        send.targetPkgName = app.getPackageName();
        send.targetClassName = activity.getName();
        send.content = "weixin://sendresp?appid=" + Constants.WECHAT_APP_ID;
        send.bundle = bundle;
        send.flags = MMessageActV2.Args.INVALID_FLAGS;
        MMessageActV2.send(app, send);
        // send only starts an activity, and Robolectric records that start. The recorded intent is
        // then used to create and resume the target activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The microphone: every recording hears audio/a.aac. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /** Held by another app: prepare fails. */
        static boolean busy;

        @Implementation
        @Override
        protected void prepare() {
            // Tests set busy and clear it in finally, because the flag is static and would
            // otherwise outlive the test.
            if (busy) {
                throw new IllegalStateException("microphone busy");
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                // Copies the sample in when recording starts, so every segment holds real AAC
                // audio as long as a.aac, whatever time passes.
                Files.copy(Paths.get("src/test/resources/audio/a.aac"), Paths.get(getOutputPath()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The geocoding service: answers the city of the last fix. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Set by fix. A null value gives an address without a locality.
         */
        static String city;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks isPresent goes on to use it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Always returns one address whose locality is the last fix's city, whatever the
            // coordinates and maxResults.
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return List.of(address);
        }
    }
}
