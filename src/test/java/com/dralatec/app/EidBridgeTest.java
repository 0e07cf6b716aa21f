package com.dralatec.app;

import static com.dralatec.host.Phone.call;
import static com.dralatec.host.Phone.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dralatec.host.Cameras;
import com.dralatec.host.Phone;
import com.dralatec.host.VideoIdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EidBridgeTest {
    private static final String EID = "EidBridge";
    private VideoIdServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void launch() throws Exception {
        server = new VideoIdServer();
        System.setProperty("eid.endpoint", server.url());
        Phone.setUp();
        app = Phone.launch(null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Lets time pass until the app emits something (the video activity's result). */
    private static List<String> finished() throws InterruptedException {
        List<String> emitted = new ArrayList<>();
        for (int i = 0; i < 200 && emitted.isEmpty(); i++) emitted.addAll(pass(100));
        return emitted;
    }

    @Test
    public void initEidFinishesWithTheServersIdOrTheCodeOfTheFailedSession() throws Exception {
        call(EID, "initEid", 7, "token-1", "en");
        List<String> emitted = finished();
        assertEquals(List.of("event videoIdFinished \"" + server.lastVideoId() + "\""), emitted);

        Cameras.cover(true);
        call(EID, "initEid", 7, "token-1", "en");
        assertEquals(List.of("event videoIdFinished \"ERROR DOCUMENT_NOT_READABLE\""), finished());
    }

    @Test
    public void withoutCamerasTheErrorIsReportedAndEndsTheSession() throws Exception {
        ShadowCamera.clearCameraInfo();
        call(EID, "initEid", 7, "token-1", "en");
        assertEquals(List.of("event videoIdFinished \"ERROR CAMERA_NOT_AVAILABLE\""), finished());
        for (int i = 0; i < 50 && server.errorReports().isEmpty(); i++) pass(100);
        assertTrue(server.errorReports().get(0).contains("\"code\":\"CAMERA_NOT_AVAILABLE\""));
    }

    @Test
    public void aResultWithoutDataIsAnUnknownErrorAndOtherResultsEmitNothing() {
        List<String> output = Phone.host().getOutput();
        int from = output.size();
        app.get().onActivityResult(10001, Activity.RESULT_CANCELED, null);
        app.get().onActivityResult(10001, Activity.RESULT_FIRST_USER, new Intent());
        assertEquals(List.of("event videoIdFinished \"ERROR unknown\""), output.subList(from, output.size()));
    }
}
