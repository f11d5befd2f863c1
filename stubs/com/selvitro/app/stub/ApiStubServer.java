package com.selvitro.app.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the app's API server (api.webapp.example), which can't be had here: HTTPS on this
 * machine, with a certificate of its own that clients trust through clientCertificates.
 * GET /api/config/{id} answers the stored config of that client (stubs/api/config/{id}.json, with
 * %server% replaced by this server's address; 404 for an unknown id), GET /api/plugin/{name}
 * serves a stored JS plugin script (stubs/api/plugin), and POST /api/setvars records and prints
 * the form values it got.
 */
public class ApiStubServer implements Closeable {
    private static final Path STORE = Paths.get("stubs", "api");

    public final MockWebServer server = new MockWebServer();
    public final HandshakeCertificates clientCertificates;
    // the stored configs by client id, as read from the store at start
    public final Map<String, String> configs = new ConcurrentHashMap<>();
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> setVars = new CopyOnWriteArrayList<>();

    public ApiStubServer() throws IOException {
        try (Stream<Path> files = Files.list(STORE.resolve("config"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                configs.put(file.getFileName().toString().replace(".json", ""), Files.readString(file));
            }
        }
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
    }

    public String url() {
        return "https://localhost:" + server.getPort();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = String.valueOf(request.getPath()).split("\\?")[0];
        received.add(request.getMethod() + " " + path);
        if ("POST".equals(request.getMethod()) && path.equals("/api/setvars")) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String pair : request.getBody().readUtf8().split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
            setVars.add(values);
            System.out.println("stub: setvars " + values);
            return new MockResponse().setBody("ok");
        }
        String[] parts = path.split("/"); // "", "api", kind, name
        if (!"GET".equals(request.getMethod()) || parts.length != 4 || !parts[3].matches("\\w[\\w.-]*")) {
            return new MockResponse().setResponseCode(404);
        }
        if (parts[2].equals("config") && configs.containsKey(parts[3])) {
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(configs.get(parts[3]).replace("%server%", url()));
        }
        Path script = STORE.resolve("plugin").resolve(parts[3]);
        if (parts[2].equals("plugin") && Files.isRegularFile(script)) {
            try {
                return new MockResponse().setHeader("Content-Type", "application/javascript")
                        .setBody(Files.readString(script));
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500);
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
