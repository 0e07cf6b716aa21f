package eu.wellevex.sdk.videoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dralatec.host.Cameras;
import com.dralatec.host.VideoIdServer;

import eu.wellevex.sdklite.video.config.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cameras.class)
public class VideoIDActivityTest {
    private VideoIdServer server;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = new VideoIdServer();
        Cameras.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private Activity run(String token, int docType) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoIDActivity.class);
        intent.putExtra("eu.wellevex.sdk.videoid.ENVIRONMENT", new Environment(new URL(server.url()), token));
        intent.putExtra("eu.wellevex.sdk.videoid.INTENT_LANGUAGE", "en");
        intent.putExtra("eu.wellevex.sdk.videoid.INTENT_DOCUMENT_TYPE", Integer.valueOf(docType));
        ActivityController<VideoIDActivity> controller = Robolectric.buildActivity(VideoIDActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 40000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return controller.get();
    }

    @Test
    public void coveredCameraFails() throws Exception {
        Cameras.cover(true);
        long t = System.currentTimeMillis();
        Activity activity = run("token-1", 7);
        System.out.println("FAIL in " + (System.currentTimeMillis() - t) + " " + server.errorReports());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("DOCUMENT_NOT_READABLE", shadowOf(activity).getResultIntent().getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE"));
    }

    @Test
    public void sessionGivesTheServersId() throws Exception {
        long t = System.currentTimeMillis();
        Activity activity = run("token-1", 7);
        System.out.println("ID " + server.lastVideoId() + " in " + (System.currentTimeMillis() - t));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.lastVideoId(), shadowOf(activity).getResultIntent().getStringExtra("eu.wellevex.sdk.videoid.RESULT"));
    }
}
