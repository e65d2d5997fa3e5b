/*
 * Exercises ApiHandler against real local HTTP endpoints and collects every success and error
 * callback into one list that answer waits on. One test walks the job API: get_job hands out a job
 * and check_call then reports the latest call to that number. The other test serves fixed
 * responses from a JDK HttpServer and checks how status codes, content types and bodies map to an
 * API_ERROR kind, a status and a message. It also covers a closed port and a server that never
 * answers.
 */
package com.galrilia.dialer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrilia.dialer.TestSupport;
import com.galrilia.dialer.api.ApiHandler.API_ERROR;
import com.galrilia.dialer.api.DTO.RecentsResponseDTO;
import com.galrilia.dialer.api.DTO.StatusDTO;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ApiHandlerTest extends TestSupport {

    /**
     * Success and error callbacks share this list; answer removes from the front, so answers are
     * read in the order they arrive.
     */
    final List<Object> answers = new ArrayList<>();
    /** An error as its kind, status and message. */
    final ApiHandler.ErrorListener errorAnswer = (error, status, message) -> answers.add(error + " " + status + " " + message);

    /**
     * Each use sets a token, so requests carry a bearer header; the shared instance is cleared
     * after every test.
     */
    ApiHandler handler() {
        ApiHandler handler = ApiHandler.getInstance(app);
        handler.setAuthToken("token");
        return handler;
    }

    Object answer() throws InterruptedException {
        idleUntil(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    void checkCall(String called) {
        handler().check_call(PHONE, called, answers::add, errorAnswer);
    }

    @Test
    public void checkCallGivesTheLatestHandedJob() throws Exception {
        startApi("15555550101,0,5,First done", "15555550102,0,5,Second done");
        handler().get_job(PHONE, answers::add, (error, status, message) -> answers.add(message));
        // The handed job is discarded. check_call then reports that call: PHONE as caller, the
        // dialed number, id 1, a start time, and not yet received.
        answer();
        checkCall("15555550101");
        RecentsResponseDTO recent = (RecentsResponseDTO) answer();
        assertEquals(PHONE, recent.getCalling());
        assertEquals("15555550101", recent.getCalled());
        assertEquals(Long.valueOf(1), recent.getCallId());
        assertTrue(recent.getStarted() > 0);
        assertFalse(recent.isReceived());

        // After another job has been handed out, the same check reports the call as received; a
        // number that was never called gives CLIENT 404 with the API's message.
        handler().get_job(PHONE, answers::add, (error, status, message) -> answers.add(message));
        answer();
        checkCall("15555550101");
        assertTrue(((RecentsResponseDTO) answer()).isReceived());
        checkCall("15555550199");
        assertEquals("CLIENT 404 No call from " + PHONE + " to 15555550199", answer());
    }

    /** One answer a path: status, content type and body. */
    void serve(HttpServer server, String path, int status, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * Sends a plain GET for StatusDTO through the handler's queue with its headers and returns the
     * error line; a success object would fail the String cast.
     */
    String error(String url) throws InterruptedException {
        handler().mRequestHandler.addToRequestQueue(new ApiRequest<>(url, StatusDTO.class,
                answers::add, errorAnswer, handler().reqHeaders));
        return (String) answer();
    }

    @Test
    public void errorsAreMapped() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The JSON body's message is used when the content type is JSON, with or without a
        // charset. A plain-text body or unreadable JSON falls back to a fixed text for the error
        // kind, and a 200 that is not JSON becomes PARSE with status -1.
        serve(server, "/auth", 401, "application/json", "{\"message\":\"Token expired\"}");
        serve(server, "/client", 400, "text/plain", "{\"message\":\"not read\"}");
        serve(server, "/server", 503, "application/json; charset=utf-8", "{\"message\":\"Down for maintenance\"}");
        serve(server, "/server-plain", 500, "application/json", "<html>oops</html>");
        serve(server, "/parse", 200, "application/json", "<html>not json</html>");
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(API_ERROR.AUTH_FAILED + " 401 Token expired", error(url + "/auth"));
            assertEquals(API_ERROR.CLIENT + " 400 Client Error", error(url + "/client"));
            assertEquals(API_ERROR.SERVER + " 503 Down for maintenance", error(url + "/server"));
            assertEquals(API_ERROR.SERVER + " 500 Server Error", error(url + "/server-plain"));
            assertEquals(API_ERROR.PARSE + " -1 Parse Error", error(url + "/parse"));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // A port that is bound and released at once has nothing listening on it, which gives
        // NO_SERVICE.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(API_ERROR.NO_SERVICE + " -1 No Service Conn", error("http://127.0.0.1:" + closedPort + "/status"));

        // a server that takes the connection and never answers
        try (ServerSocket stalled = new ServerSocket(0)) {
            // get_status uses the address in this property. The socket takes the connection into
            // its backlog and never answers, so after the wait the request ends in TIMEOUT with
            // status -1.
            System.setProperty("dialer.api.url", "http://127.0.0.1:" + stalled.getLocalPort());
            handler().get_status(PHONE, answers::add, errorAnswer);
            Thread.sleep(3000);
            assertEquals(API_ERROR.TIMEOUT + " -1 Server Timeout", answer());
        }
    }
}
