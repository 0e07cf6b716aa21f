package com.dralatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dralatec.host.Cameras;
import com.dralatec.host.KeyBox;
import com.dralatec.host.KeyServer;
import com.dralatec.host.Phone;
import com.dralatec.host.VideoIdServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: brings the app up on a simulated phone as Android would, then runs a file of
 * JavaScript calls in order, printing each event and callback (README):
 *   mvn test -Dtest=Start -Dcalls=examples/keybox.calls
 * The key server's device tokens and keys come from the JSON file -Dkeys names:
 * {"deviceTokens": [...], "keys": [RestKey objects, see KeyServer.addKeys]}.
 * Lines: Module.method(args) with JSON arguments, where a bare name (cb) is a callback that prints
 * when called; "wait ms" lets time pass; "link uri" hands the activity a new intent with that data;
 * "launch uri" gives the launch intent that data; "camera covered" / "camera uncovered" covers the
 * phone's cameras or not; lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");

    @Test
    public void start() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(Objects.requireNonNull(System.getProperty("calls"), "-Dcalls=<file>")));
        Phone.setUp();
        // What the phone reaches: devices and local servers, one line each.
        KeyBox.inRange();
        KeyServer keyServer = new KeyServer().seed(System.getProperty("keys"));
        System.setProperty("callebex.url", keyServer.url());
        System.setProperty("eid.endpoint", new VideoIdServer().url());

        Uri link = lines.stream().filter(line -> line.startsWith("launch ")).findFirst()
                .map(line -> Uri.parse(line.substring(7).trim())).orElse(null);
        ActivityController<MainActivity> app = Phone.launch(link);
        System.out.println("started " + app.get().getClass().getSimpleName() + ", modules " + Phone.host().getModuleNames());
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("launch ")) continue;
            System.out.println("> " + line);
            try {
                run(app, line);
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            answer(app.get());
        }
    }

    private static void run(ActivityController<MainActivity> app, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("wait")) {
            Phone.pass(Long.parseLong(words[1]));
        } else if (words[0].equals("camera")) {
            Cameras.cover(words[1].equals("covered"));
        } else if (words[0].equals("link")) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
        } else {
            Matcher call = CALL.matcher(line);
            if (!call.matches()) throw new IllegalArgumentException("not a call: " + line);
            List<Object> args = new ArrayList<>();
            for (JsonElement arg : JsonParser.parseString("[" + call.group(3) + "]").getAsJsonArray()) {
                args.add(new Gson().fromJson(arg, Object.class));
            }
            Phone.call(call.group(1), call.group(2), args.toArray());
        }
    }

    /** The phone's user answers what the app asks for: yes to turning Bluetooth on. */
    private static void answer(MainActivity activity) {
        IntentForResult asked;
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String action = asked.intent.getAction();
            boolean yes = BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action);
            System.out.println("asked " + action + (yes ? ": the user says yes" : ""));
            if (yes) {
                BluetoothAdapter.getDefaultAdapter().enable();
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
        }
    }
}
