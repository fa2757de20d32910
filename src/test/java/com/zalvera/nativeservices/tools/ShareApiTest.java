/*
 * Drives ShareApi on an activity started by UnityHost. Each share is expected to start a chooser
 * wrapping ACTION_SEND. Byte and download shares travel as an EXTRA_STREAM uri that the app's
 * content resolver serves. Empty input and failed downloads come back as OnError messages to
 * Unity.
 */
package com.zalvera.nativeservices.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.zalvera.UnityHost;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareApiTest {
    /**
     * Polls up to 250 times at 20 ms, about 5 s, idling the main looper, since the share can land
     * after the call returns. getNextStartedActivity consumes the intent, so the next call sees
     * the next share.
     */
    private static Intent shared(Activity a) throws InterruptedException {
        ShadowActivity shadow = shadowOf(a);
        for (int i = 0; i < 250 && shadow.peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            UnityHost.idle();
        }
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /**
     * The uri must resolve through the content resolver to the same type and the same bytes.
     */
    private static void assertServed(Activity a, Intent send, String type, byte[] data) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(type, send.getType());
        assertEquals(type, a.getContentResolver().getType(uri));
        assertArrayEquals(data, a.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void textBytesAndDownloadShareThroughProvider() throws Exception {
        Activity a = UnityHost.start().get();
        ShareApi.shareText("Hello");
        Intent send = shared(a);
        assertEquals("text/plain", send.getType());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ShareApi.shareData(png, "image/png", "Look");
        send = shared(a);
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertServed(a, send, "image/png", png);
        // With no type and no text, the stream is expected as application/octet-stream.
        ShareApi.shareData(png, null, null);
        assertServed(a, shared(a), "application/octet-stream", png);

        byte[] body = "downloaded text".getBytes();
        // Port 0 takes any free port. Only /file.txt has a handler, so /missing.txt gets the
        // server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.txt", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // With no type given, the download is expected to be served as text/plain.
            ShareApi.shareResource(base + "/file.txt", null);
            assertServed(a, shared(a), "text/plain", body);
            ShareApi.shareResource(base + "/missing.txt", null);
            // A failed download yields no chooser, so the test waits on the Unity messages
            // instead.
            for (int i = 0; i < 250 && UnityHost.messages.stream().noneMatch(m -> m.contains("/missing.txt")); i++) {
                Thread.sleep(20);
                UnityHost.idle();
            }
            assertTrue(UnityHost.messages.contains("OnError:NativeServicesShareAPIShareResource download error: " + base + "/missing.txt"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyInputSendsOnError() {
        UnityHost.start();
        ShareApi.shareText("");
        ShareApi.shareResource(null, "t");
        ShareApi.shareData(new byte[0], "image/png", "t");
        UnityHost.idle();
        assertTrue(UnityHost.messages.containsAll(java.util.Arrays.asList(
                "OnError:NativeServicesShareAPIShareText error: text is empty",
                "OnError:NativeServicesShareAPIShareResource error: resourceUri is empty",
                "OnError:NativeServicesShareAPIShareData error: data is empty")));
    }
}
