/*
 * Connects WebSocketClient to a local VideoIdServer and checks how each event pushed by the server
 * is decoded into a ProtocolEvent payload. The payload type is chosen by the event name. Events
 * stands in for the video service and only collects what onVideoEvent receives. Tests wait for the
 * n-th event with await, because delivery happens off the test thread.
 */
package eu.wellevex.sdklite.video.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.dralatec.host.VideoIdServer;

import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.IPreviewImageListener;
import eu.wellevex.sdklite.video.lite.IVideoManager;
import eu.wellevex.sdklite.video.service.VideoIDBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    /** The events of the session as the service receives them. */
    static class Events extends VideoIDBaseService {
        /**
         * Appended by the client while the test thread polls it, hence a concurrent list.
         */
        final List<ProtocolEvent> received = new CopyOnWriteArrayList<>();

        Events() {
            // Only the video service type matters here; the other constructor arguments are left
            // null or 0.
            super(null, null, 0, VideoService.VIDEO_ID, null, null);
        }

        @Override public void onVideoEvent(ProtocolEvent event) { received.add(event); }
        @Override public void onWebsocketDisconnected() { }
        /**
         * The camera, streaming and preview hooks are stubbed; only onVideoEvent is exercised.
         */
        @Override protected ICamera buildCamera() { return null; }
        @Override protected IVideoManager getStreamingManager() { return null; }
        @Override protected boolean isStreamingAdhoc() { return true; }
        @Override public Function0<Camera> getCurrentCamera() { return null; }
        @Override protected IPreviewImageListener getPreviewImageListener() { return null; }
        @Override public int getOutputVideoWidth() { return 640; }
        @Override protected boolean supportVideoConference() { return false; }

        /**
         * Polls up to 500 times at 10 ms, about 5 s, then returns the count-th event, counting
         * from 1. If fewer have arrived, get throws IndexOutOfBoundsException.
         */
        ProtocolEvent await(int count) throws InterruptedException {
            for (int i = 0; i < 500 && received.size() < count; i++) Thread.sleep(10);
            return received.get(count - 1);
        }
    }

    @Test
    public void eventsDecodeIntoThePayloadTypeTheirNameSelects() throws Exception {
        VideoIdServer server = new VideoIdServer();
        Events service = new Events();
        new WebSocketClient(server.streamUrl(), service)
                .createWebSocketConnection("token", "2", VideoService.VIDEO_ID);
        // A list type: the ICE servers sent on subscription.
        assertTrue(service.await(1).getPayload() instanceof List);

        server.push("IceServer.List", List.of(Map.of("url", "turn:127.0.0.1:3478")));
        IceServerInfo ice = ((List<IceServerInfo>) service.await(2).getPayload()).get(0);
        assertEquals("turn:127.0.0.1:3478", ice.getUrl());
        // A field the server did not send comes back as an empty string, not null.
        assertEquals("", ice.getUsername());

        server.push("Notification.Show", Map.of("notification", Map.of("name", "n", "action", "warning")));
        Notification notification = ((NotificationEvent) service.await(3).getPayload()).getNotification();
        // The lower-case action "warning" maps to the WARNING enum constant.
        assertEquals(Notification.NotificationAction.WARNING, notification.getAction());

        server.push("VideoID.Failed", Map.of("code", "E1", "message", "m"));
        // VideoID.Failed is decoded into an ErrorEvent.
        assertEquals("E1", ((ErrorEvent) service.await(4).getPayload()).getCode());

        // Highlight.Show is in both maps: the list type wins. An unknown event keeps plain values.
        server.push("Highlight.Show", List.of(Map.of("name", "doc")));
        assertTrue(service.await(5).getPayload() instanceof List);
        server.push("Some.Event", Map.of("a", 1));
        ProtocolEvent unknown = service.await(6);
        assertEquals("Some.Event", unknown.getEvent());
        // An unknown event keeps its name, and its numbers come back as doubles: 1 becomes 1.0.
        assertEquals(Map.of("a", 1.0), unknown.getPayload());
        server.stop();
    }

    @Test
    public void aVideoFailureDecodesIntoAnErrorEvent() throws Exception {
        VideoIdServer server = new VideoIdServer();
        Events service = new Events();
        new WebSocketClient(server.streamUrl(), service)
                .createWebSocketConnection("token", "2", VideoService.VIDEO_ID);
        service.await(1);
        server.push("Video.Failed", Map.of("code", "E2", "message", "no video"));
        // Video.Failed is also decoded into an ErrorEvent, like VideoID.Failed.
        assertEquals("E2", ((ErrorEvent) service.await(2).getPayload()).getCode());
        server.stop();
    }
}
