/*
 * Starts the application on a free local port, with settings given as system properties, and
 * checks it end to end over HTTP. The tests cover health and OpenAPI endpoints, redirects under
 * /q, RESTEasy fallthrough, CORS, path permissions, static files, a failed start and graceful
 * shutdown. start picks the port and sets the properties before Application.start, and the
 * @AfterEach stop undoes both so the tests stay independent. send builds one request per call from
 * alternating header names and values.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApplicationImplTest {

    /**
     * JUnit creates a new test instance per method, so each test gets an unstarted application.
     */
    ApplicationImpl application = new ApplicationImpl();
    int port;

    void start(String... settings) throws Exception {
        // Binding port 0 yields a free port; the socket is closed so the application can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("quarkus.http.port", String.valueOf(port));
        // Settings come as key, value pairs.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        application.start(new String[0]);
    }

    @AfterEach
    void stop() {
        // Stops only a started application, since some tests stop it themselves or never start it.
        if (application.isStarted()) {
            application.stop();
        }
        // Removes every property a test set, quarkus.http.port included, so none leaks into the
        // next test.
        System.getProperties().keySet().removeIf(key -> key.toString().matches("(quarkus|io|mp)\\..*"));
    }

    HttpResponse<String> send(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, HttpRequest.BodyPublishers.noBody());
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesOnTheConfiguredPortUntilStopped() throws Exception {
        start();
        assertEquals(200, send("GET", "/q/health").statusCode());
        application.stop();
        // After stop the port is closed, so the connection itself is refused.
        assertThrows(ConnectException.class, () -> send("GET", "/q/health"));
    }

    @Test
    void startFailsWhenThePortIsTaken() throws Exception {
        // The socket stays bound for the whole start attempt, so the application cannot take the
        // port.
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            Throwable failure = assertThrows(RuntimeException.class, () -> start("quarkus.http.port", "" + port));
            // doStart wraps the failure, so the root cause is found at the end of the cause chain.
            while (failure.getCause() != null) {
                failure = failure.getCause();
            }
            assertTrue(failure instanceof BindException, failure.toString());
        }
    }

    @Test
    void healthEndpointsAnswerUp() throws Exception {
        start();
        // The empty suffix checks /q/health itself; every endpoint must answer UP in JSON.
        for (String path : new String[] { "", "/live", "/ready", "/group", "/well" }) {
            HttpResponse<String> response = send("GET", "/q/health" + path);
            assertEquals(200, response.statusCode(), path);
            assertTrue(response.headers().firstValue("content-type").get().startsWith("application/json"));
            assertTrue(response.body().contains("\"status\": \"UP\""), response.body());
        }
    }

    @Test
    void healthAnswersDownWhenEmptyChecksOutcomeIsDown() throws Exception {
        // This setting makes the outcome DOWN, which the endpoint reports as 503.
        start("io.smallrye.health.emptyChecksOutcome", "DOWN");
        HttpResponse<String> response = send("GET", "/q/health");
        assertEquals(503, response.statusCode());
        assertTrue(response.body().contains("\"status\": \"DOWN\""), response.body());
    }

    @Test
    void openApiDocumentIsYamlWithTheConfiguredTitle() throws Exception {
        start("mp.openapi.extensions.smallrye.info.title", "Orders");
        String body = send("GET", "/q/openapi").body();
        // YAML is the default format; the title comes from an mp.openapi setting.
        assertTrue(body.contains("openapi: 3.0.3") && body.contains("title: Orders"), body);
    }

    @Test
    void openApiDocumentIsJsonOnRequest() throws Exception {
        start();
        assertTrue(send("GET", "/q/openapi?format=json").body().contains("\"openapi\" : \"3.0.3\""));
        // JSON is chosen either by query parameter or by Accept header.
        assertTrue(send("GET", "/q/openapi", "Accept", "application/json").body().contains("\"openapi\" : "));
    }

    @Test
    void frameworkPathsRedirectUnderQ() throws Exception {
        start();
        for (String path : new String[] { "/health", "/health/live", "/health/ready", "/health/group",
            "/health/well", "/openapi" }) {
            HttpResponse<String> response = send("GET", path);
            assertEquals(301, response.statusCode(), path);
            // Each framework path answers 301 with an absolute location under /q.
            assertEquals("http://localhost:" + port + "/q" + path, response.headers().firstValue("location").get());
        }
    }

    @Test
    void otherPathsReachResteasy() throws Exception {
        start();
        HttpResponse<String> response = send("GET", "/anything");
        // No resource is mapped, so RESTEasy answers 404 with its own text.
        assertEquals(404, response.statusCode());
        assertTrue(response.body().startsWith("RESTEASY"), response.body());
    }

    @Test
    void corsPreflightGetsAllowHeaders() throws Exception {
        start("quarkus.http.cors", "true", "quarkus.http.cors.origins", "http://a.org, http://example.org");
        HttpResponse<String> response = send("OPTIONS", "/x", "Origin", "http://example.org",
            "Access-Control-Request-Method", "GET");
        // Only the listed origin that matches the request is echoed, not the whole list.
        assertEquals("http://example.org", response.headers().firstValue("access-control-allow-origin").get());
        assertEquals("GET", response.headers().firstValue("access-control-allow-methods").get());
    }

    @Test
    void permissionsRefuseTheirPathsOnly() throws Exception {
        start("quarkus.http.auth.permission.closed.paths", "/closed/*",
            "quarkus.http.auth.permission.closed.policy", "deny",
            "quarkus.http.auth.permission.members.paths", "/members/*",
            "quarkus.http.auth.permission.members.policy", "authenticated");
        // deny refuses every request, authenticated refuses an anonymous one with 403, and a path
        // no permission covers stays open.
        assertEquals(403, send("GET", "/closed/x").statusCode());
        assertEquals(403, send("GET", "/members/x").statusCode());
        assertEquals(200, send("GET", "/q/health").statusCode());
    }

    @Test
    void staticFilesAreServed() throws Exception {
        start();
        // The body must match the file exactly, trailing newline included.
        assertEquals("hello\n", send("GET", "/hello.txt").body());
    }

    @Test
    void gracefulShutdownRefusesNewRequestsWhileOneIsOpen() throws Exception {
        start("quarkus.shutdown.timeout", "2s");
        try (Socket open = new Socket("localhost", port)) {
            // a file response counts as in flight while its connection stays open
            open.getOutputStream().write("GET /hello.txt HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
            // Reads only the start of the status line, leaving the rest of the response and the
            // connection open.
            assertEquals("HTTP/1.1 200", new String(open.getInputStream().readNBytes(12)));
            CompletableFuture<Void> stopping = CompletableFuture.runAsync(application::stop);
            // Gives stop time to begin; the new request must then be refused with 503 while the
            // first connection keeps the server draining.
            Thread.sleep(500);
            assertEquals(503, send("GET", "/q/health").statusCode());
            // The 2s timeout bounds the wait, so stop must return within five seconds.
            stopping.get(5, TimeUnit.SECONDS);
        }
    }
}
