/*
 * Checks that WebRequest reports each outcome through exactly one listener callback, on the main
 * thread. A local HTTP server answers a redirect, a 404, an HTML page and an audio file; request
 * starts a WebRequest and polls the main looper until an answer arrives, prefixing any callback
 * that ran on another thread with "off main". onResult is expected only for the audio answer,
 * carrying the URL reached after the redirect, and onStatus for the others, with a status code and
 * body.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {
    @Test
    public void answersOnTheMainThreadByStatusAndContentType() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /old.wav redirects to /song.wav; a 302 with length -1 sends no body.
            if (path.equals("/old.wav")) {
                exchange.getResponseHeaders().set("Location", "/song.wav");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            byte[] body = ("body of " + path).getBytes("UTF-8");
            // Only /song.wav is typed as audio; every other path is served as HTML.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/song.wav") ? "audio/mpeg" : "text/html");
            // /missing.wav gets a 404 with its body, and every other path a 200.
            exchange.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Binding and then closing a socket frees a local port that is left closed, so the last
        // request fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int deadPort = closed.getLocalPort();
        closed.close();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The redirect is followed, and the result carries the final /song.wav URL, the 200
            // status and the audio type.
            assertEquals(Arrays.asList("result " + base + "/song.wav 200 audio/mpeg"), request(base + "/old.wav"));
            // A 404 arrives through onStatus with that code and the response body.
            assertEquals(Arrays.asList("status 404 body of /missing.wav"), request(base + "/missing.wav"));
            // A 200 answer typed text/html is reported through onStatus as -3 with its body, not
            // as a result.
            assertEquals(Arrays.asList("status -3 body of /page.wav"), request(base + "/page.wav"));
            // A refused connection gives status -1 with some non-empty text, whose wording depends
            // on the connection error.
            assertTrue(request("http://127.0.0.1:" + deadPort + "/x.wav").toString().matches("\\[status -1 .+]"));
        } finally {
            server.stop(0);
        }
    }

    private static List<String> request(String url) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        // Under Robolectric the test runs on the main looper's thread, so comparing against it
        // shows whether a callback was posted to the main thread.
        Thread main = Thread.currentThread();
        // The constructor alone starts the request; no further call is made on it.
        new WebRequest(url, new WebRequest.ResultListener() {
            @Override
            public void onResult(RequestResult result) {
                answers.add((Thread.currentThread() == main ? "" : "off main ") + "result " + result.url + " " + result.status + " " + result.contentType);
            }

            @Override
            public void onStatus(String body, int status) {
                answers.add((Thread.currentThread() == main ? "" : "off main ") + "status " + status + " " + body);
            }
        });
        // Waits up to about 3 s; a list still empty after that fails the caller's equality check.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }
}
