/*
 * Tests that closing the WeChat pay page ends it unpaid whatever the order query returns: no
 * server at all, an empty body, another code, an HTML error page or a JSON null. Each test points
 * the backend.url system property at a loopback address, and stopServer clears it after each test
 * so the next one starts unset.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.jalbedor.BackendRule;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The pay page: closing it asks QueryTran about the order and ends the page whatever the answer. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The one server currently answering, replaced by answer and stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        System.clearProperty("backend.url");
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 that answers every request with 200 and this body; backend.url points at it. */
    static HttpServer serve(String body) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer is sent with
            // none.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Opens the WeChat pay page of order T1 and closes it; the page must end, unpaid. */
    private static void closeUnpaid() {
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("payUri", "https://wx.tenpay.example/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=T1")
                .putExtra("payType", "wx").putExtra("orderId", "T1").putExtra("type", "memberVip");
        // The isSuccess default is true, so a result without that extra fails as well.
        assertFalse(BackendRule.closePayPage(pay).getBooleanExtra("isSuccess", true));
    }

    /**
     * Stops the previous server before starting the next, so backend.url always names the one now
     * answering.
     */
    private void answer(String body) throws IOException {
        if (server != null) {
            server.stop(0);
        }
        server = serve(body);
    }

    @Test
    public void thePageClosesWhenTheQueryFails() throws IOException {
        int port;
        // The port is bound and then closed again as the try block ends, so nothing listens on it
        // afterwards.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty("backend.url", "http://127.0.0.1:" + port); // no network: nothing listens
        closeUnpaid();
    }

    @Test
    public void thePageClosesOnAnEmptyAnswerOrAnotherCode() throws IOException {
        answer("");
        closeUnpaid();
        answer("{\"code\":500,\"msg\":\"系统繁忙\"}");
        closeUnpaid();
    }

    @Test
    public void thePageClosesOnAnErrorPageOrANullAnswer() throws IOException {
        answer("<html><body><h1>502 Bad Gateway</h1></body></html>");
        closeUnpaid();
        answer("null");
        closeUnpaid();
    }
}
