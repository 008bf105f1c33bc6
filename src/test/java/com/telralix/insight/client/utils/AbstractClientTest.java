/*
 * Runs a small client subclass against local servers built on the JDK's HTTP server, checking both
 * what the server received and what the client reads back. Each test gets a fresh plain HTTP
 * server on a free loopback port. Its single handler records every request into a shared queue and
 * answers according to the path suffix. assertSeen takes requests from the head of that queue, so
 * each check must follow exactly one request. Keys for the TLS tests are made once per class with
 * keytool in a class-level temporary folder. The HTTPS tests change the JVM-wide trust settings or
 * the default SSL context and restore them in finally blocks.
 */
package com.telralix.insight.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import org.apache.http.entity.StringEntity;
import org.apache.http.ssl.SSLContexts;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Tests {@link AbstractClient} requests, results and authentication against local HTTP servers.
 */
public class AbstractClientTest
{

  private static final char[] PASSWORD = "changeit".toCharArray();

  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  private static KeyStore serverKeys;

  private static KeyStore clientKeys;

  /**
   * The server and proxy handlers add to this queue in arrival order, and checks remove from its
   * head, so a request nobody removes makes the next check compare against the wrong request.
   */
  private final BlockingQueue<Seen> seen = new LinkedBlockingQueue<>();

  private HttpServer server;

  /**
   * Rebuilt in startServer, so changes one test makes to it do not carry into the next test.
   */
  private HttpClientUtils.Configuration config;

  /** A client as callers write them. */
  static class TestClient
      extends AbstractClient
  {

    TestClient(final HttpClientUtils.Configuration config) {
      super(config);
    }

    /**
     * Builds requests under the server URL through path; admin below goes through adminPath, which
     * the expected URIs show resolves under the admin URL.
     */
    RequestBuilder api(final String... segments) {
      return path(segments);
    }

    RequestBuilder admin(final String... segments) {
      return adminPath(segments);
    }
  }

  /** What the server received. */
  static class Seen
  {

    final String method;

    final String uri;

    final Headers headers;

    final String body;

    /**
     * Copies the body while the exchange is still open, so tests can inspect it after the response
     * has been sent.
     */
    Seen(final HttpExchange exchange) throws IOException {
      method = exchange.getRequestMethod();
      uri = exchange.getRequestURI().toString();
      headers = exchange.getRequestHeaders();
      body = new String(bytes(exchange.getRequestBody()), UTF_8);
    }
  }

  @BeforeClass
  public static void createKeys() throws Exception {
    serverKeys = keytool("server", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
    clientKeys = keytool("client", "CN=client");
  }

  @Before
  public void startServer() throws IOException {
    // Port 0 picks a free port, and a backlog of 0 selects the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Seen request = new Seen(exchange);
      seen.add(request);
      String path = exchange.getRequestURI().getPath();
      // Answers by path suffix, so any base path works; the gzip reply is compressed ISO-8859-1
      // text, so reading back "grüße" needs both decompression and the declared charset.
      if (path.endsWith("/gzip")) {
        exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        respond(exchange, 200, "text/plain; charset=ISO-8859-1", gzip("grüße".getBytes(StandardCharsets.ISO_8859_1)));
      }
      else if (path.endsWith("/conflict")) {
        respond(exchange, 409, "text/plain", "already exists".getBytes(UTF_8));
      }
      else if (path.endsWith("/broken")) {
        respond(exchange, 500, "application/json", "{}".getBytes(UTF_8));
      }
      else {
        // Echoing the method shows that response headers reach the Result, and answering POST with
        // 201 lets a non-200 status and reason be checked.
        exchange.getResponseHeaders().add("X-Echo", request.method);
        respond(exchange, "POST".equals(request.method) ? 201 : 200, "text/plain", "héllo".getBytes(UTF_8));
      }
    });
    server.start();
    // The admin URL ends in a slash and the server URL does not; the expected URIs such as
    // /base/admin/items show that both must join with single slashes.
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/base";
    config = new HttpClientUtils.Configuration();
    config.setServerUrl(url);
    config.setServerAdminUrl(url + "/admin/");
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void sendsRequestsAndReadsResults() throws Exception {
    TestClient client = new TestClient(config);

    // The slash in "/42" is collapsed, the space in the query value is sent as %20, and the empty
    // parameter is dropped, which gives /base/items/42?q=a%20b.
    Result result = client.api("items", "/42").query("q", "a b", "empty", "").get();
    assertSeen("GET", "/base/items/42?q=a%20b", "");
    assertEquals(200, result.status());
    assertEquals("OK", result.reason());
    // The server sent X-Echo, so a match here means the header lookup ignores case.
    assertEquals("GET", result.header("x-echo"));
    assertNull(result.header("X-Missing"));
    assertEquals("héllo", result.text());

    result = client.admin("items").post(new StringEntity("new", UTF_8));
    assertSeen("POST", "/base/admin/items", "new");
    assertEquals(201, result.status());
    assertEquals("Created", result.reason());

    assertEquals("PUT", client.api("items", "42").put(new StringEntity("changed", UTF_8)).header("X-Echo"));
    assertSeen("PUT", "/base/items/42", "changed");
    assertEquals(200, client.admin("items", "42").delete().status());
    assertSeen("DELETE", "/base/admin/items/42", "");

    // The text comes back right only if the body is decompressed and decoded with the ISO-8859-1
    // charset from Content-Type rather than with UTF-8.
    assertEquals("grüße", client.api("gzip").get().text());
    assertSeen("GET", "/base/gzip", "");

    // without a User-Agent from the builder, the request executor still sends one
    config.setHttpClientProvider(c -> HttpClientUtils.create(c).setUserAgent(null).disableDefaultUserAgent());
    client.api("items").get();
    // assertSeen still expects the default user agent here, so it checks that the header was added
    // when the request was sent.
    assertSeen("GET", "/base/items", "");
  }

  @Test
  public void describesErrorResults() throws IOException {
    TestClient client = new TestClient(config);
    // The expected messages show the body added after " - " for the 409 text reply but not for the
    // 500 reply, whose JSON body is {}.
    assertEquals("409 Conflict - already exists", new ClientException(client.api("conflict").get()).getMessage());
    assertEquals("500 Internal Server Error", new ClientException(client.api("broken").get()).getMessage());
  }

  @Test
  public void authenticatesToServerAndProxy() throws Exception {
    // The proxy is a plain HTTP server, so a proxied request arrives with the absolute target URL
    // as its URI, which the checks below compare.
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      seen.add(new Seen(exchange));
      // Only the exact Basic header for the proxy credentials is let through; any other request
      // gets a 407 challenge, which makes the client retry with proxy credentials.
      if (basic("proxy", "proxy-secret").equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
        respond(exchange, 200, "text/plain", "via proxy".getBytes(UTF_8));
      }
      else {
        exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
        respond(exchange, 407, "text/plain", new byte[0]);
      }
    });
    proxy.start();
    try {
      config.setServerAuth(new Authentication("user", "secret".toCharArray()));
      config.setProxy("127.0.0.1:" + proxy.getAddress().getPort());
      config.setProxyAuth(new Authentication("proxy", "proxy-secret".toCharArray(), "DOMAIN", "HOST"));

      assertEquals("via proxy", new TestClient(config).api("items").get().text());
      String target = config.getServerUrl() + "/items";
      // Exactly two requests reach the proxy: the first has no proxy credentials but already
      // carries the server Basic credentials, and the second has both.
      Seen challenged = seen.remove();
      assertEquals(target, challenged.uri);
      assertNull(challenged.headers.getFirst("Proxy-Authorization"));
      assertEquals(basic("user", "secret"), challenged.headers.getFirst("Authorization"));
      Seen answered = seen.remove();
      assertEquals(target, answered.uri);
      assertEquals(basic("proxy", "proxy-secret"), answered.headers.getFirst("Proxy-Authorization"));
      assertEquals(basic("user", "secret"), answered.headers.getFirst("Authorization"));
      assertEquals(0, seen.size());

      // a request timeout keeps the configured proxy
      assertEquals("via proxy", new TestClient(config).api("items").timeout(5000).get().text());
    }
    finally {
      proxy.stop(0);
    }
  }

  @Test
  public void presentsClientCertificate() throws Exception {
    File trustStore = tmp.newFile();
    try (OutputStream out = new FileOutputStream(trustStore)) {
      trust(serverKeys, "server").store(out, PASSWORD);
    }
    // The whole property set is cloned and then restored, because the trust store settings apply
    // to the entire JVM.
    Properties saved = (Properties) System.getProperties().clone();
    System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    try {
      config.setPkiAuth(new PkiAuthentication(clientKeys, PASSWORD));
      // The server requires a client certificate and the server certificate is trusted only
      // through the system properties, so getting CN=client back shows the PkiAuthentication key
      // store was used.
      assertEquals("CN=client", whoAmIOverHttps());
    }
    finally {
      System.setProperties(saved);
    }
  }

  @Test
  public void fallsBackToSystemSslContextForBadKeyStore() throws Exception {
    SSLContext saved = SSLContext.getDefault();
    // The default context already holds the client key and trusts the server, so the call can only
    // succeed if the client falls back to it when the wrong key password leaves the configured key
    // store unusable.
    SSLContext.setDefault(SSLContexts.custom()
        .loadKeyMaterial(clientKeys, PASSWORD).loadTrustMaterial(trust(serverKeys, "server"), null).build());
    try {
      config.setPkiAuth(new PkiAuthentication(clientKeys, "wrong".toCharArray()));
      assertEquals("CN=client", whoAmIOverHttps());
    }
    finally {
      SSLContext.setDefault(saved);
    }
  }

  /** Returns the client certificate subject seen by an HTTPS server that requires one. */
  private String whoAmIOverHttps() throws Exception {
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The server trusts only the client certificate generated for this class.
    SSLContext ssl = SSLContexts.custom()
        .loadKeyMaterial(serverKeys, PASSWORD).loadTrustMaterial(trust(clientKeys, "client"), null).build();
    https.setHttpsConfigurator(new HttpsConfigurator(ssl)
    {

      @Override
      public void configure(final HttpsParameters params) {
        SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
        // Requiring client authentication, rather than only requesting it, makes the handshake
        // fail when no certificate is presented.
        parameters.setNeedClientAuth(true);
        params.setSSLParameters(parameters);
      }
    });
    https.createContext("/", exchange -> {
      // The first peer certificate is the client's own, and its subject name is sent back as the
      // response body.
      X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
      respond(exchange, 200, "text/plain", peer.getSubjectX500Principal().getName().getBytes(UTF_8));
    });
    https.start();
    try {
      // Changes the server URL for this test only, because startServer rebuilds config before the
      // next test.
      config.setServerUrl("https://127.0.0.1:" + https.getAddress().getPort());
      return new TestClient(config).api("whoami").get().text();
    }
    finally {
      https.stop(0);
    }
  }

  private void assertSeen(final String method, final String uri, final String body) {
    Seen request = seen.remove();
    assertEquals(method + " " + uri + " " + body, request.method + " " + request.uri + " " + request.body);
    // Every request is expected to carry a CSRF header and a cookie with the same value, to accept
    // gzip and deflate responses, and to send the default user agent.
    assertEquals("CSRF-REQUEST-TOKEN", request.headers.getFirst("X-CSRF-TOKEN"));
    assertEquals("CLM-CSRF-TOKEN=CSRF-REQUEST-TOKEN", request.headers.getFirst("Cookie"));
    assertEquals("gzip,deflate", request.headers.getFirst("Accept-Encoding"));
    assertEquals(UserAgentUtils.getDefaultUserAgent(), request.headers.getFirst("User-Agent"));
  }

  private static void respond(final HttpExchange exchange, final int status, final String type, final byte[] body)
      throws IOException
  {
    exchange.getResponseHeaders().add("Content-Type", type);
    // A length of -1 tells the JDK server there is no body, which the empty 407 reply needs; a
    // length of 0 would mean a chunked body.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static String basic(final String user, final String password) {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
  }

  private static byte[] gzip(final byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(data);
    }
    return out.toByteArray();
  }

  private static byte[] bytes(final InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Copies until read returns -1, which marks the end of the stream.
    for (int n; (n = in.read(buffer)) >= 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Generates a self-signed key pair with the JDK's keytool. */
  private static KeyStore keytool(final String alias, final String dname, final String... extra) throws Exception {
    // Each alias gets its own file in the class-level temporary folder.
    File file = new File(tmp.getRoot(), alias + ".p12");
    // Uses the keytool of the running JVM and makes the certificate valid for two days.
    ProcessBuilder command = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", alias,
        "-dname", dname, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD));
    command.command().addAll(Arrays.asList(extra));
    // A non-zero exit code fails the setup at once instead of showing up later as a missing file.
    assertEquals(0, command.inheritIO().start().waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, PASSWORD);
    }
    return keyStore;
  }

  private static KeyStore trust(final KeyStore keys, final String alias) throws Exception {
    KeyStore trust = KeyStore.getInstance("PKCS12");
    // Loading with null input creates an empty store, which then holds only the one certificate of
    // the given alias.
    trust.load(null, null);
    trust.setCertificateEntry(alias, keys.getCertificate(alias));
    return trust;
  }
}
