/*
 * Builds and sends HTTP requests against a configured server, and lets the subclass choose how
 * each response becomes a result object. path or adminPath joins URL segments onto the server or
 * admin base URL and returns a RequestBuilder. Optional query, retries and timeout calls set
 * per-request options, then get, post, put or delete runs execute. execute builds a fresh client
 * from the shared Configuration for every request and adds a CSRF header and matching cookie. It
 * sends with preemptive basic auth, buffers the response body, passes the request through prepare
 * and the response through result, then closes the client.
 */
package com.telralix.insight.client.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for HTTP clients.
 */
public abstract class AbstractClientBuilder<R extends Result>
{

  /**
   * The logger is named after the runtime subclass, so request logs appear under the concrete
   * client's name.
   */
  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Read once when the class loads; any value other than "true" (ignoring case) turns off the gzip
   * Accept-Encoding header.
   */
  static final boolean GZIP =
      Boolean.parseBoolean(System.getProperty("insight.client.accept.gzip", "true"));
  private static final String CSRF_TOKEN = "CSRF-REQUEST-TOKEN";

  final HttpClientUtils.Configuration config;

  protected AbstractClientBuilder(final HttpClientUtils.Configuration config) {
    this.config = config;
  }

  protected final RequestBuilder path(final String... segments) {
    return new RequestBuilder(UrlUtils.appendUrlPaths(config.getServerUrl(), segments));
  }

  protected final RequestBuilder adminPath(final String... segments) {
    return new RequestBuilder(UrlUtils.appendUrlPaths(config.getServerAdminUrl(), segments));
  }

  /**
   * Hook that execute calls just before sending; the default passes the request through unchanged.
   */
  protected HttpRequest prepare(final HttpRequest request) {
    return request;
  }

  /**
   * execute calls this with a response whose entity is already buffered in memory, so the result
   * can read the body after the client has been closed.
   */
  protected abstract R result(final HttpResponse response);

  /**
   * Holds one request's URL and options; each send method rebuilds the URI from uri plus query.
   */
  public final class RequestBuilder
  {

    private final String uri;

    /**
     * Stays empty until query is called, so the URI is just the path.
     */
    private String query = "";

    /**
     * -1 keeps the client's own retry handler; 0 or more installs a handler allowing that many
     * retries.
     */
    private int retries = -1;

    /**
     * -1 keeps the configured connect and socket timeouts; 0 or more sets both to this many
     * milliseconds for this request only.
     */
    private int timeout = -1;

    RequestBuilder(final String uri) {
      this.uri = uri;
    }

    /**
     * Replaces any earlier query instead of adding to it; params are name/value pairs, and pairs
     * whose value is null or empty are dropped.
     */
    public RequestBuilder query(final String... params) {
      this.query = UrlUtils.appendQueryParams(params);
      return this;
    }

    public RequestBuilder retries(final int num) {
      this.retries = num;
      return this;
    }

    public RequestBuilder timeout(final int millis) {
      this.timeout = millis;
      return this;
    }

    public R get() throws IOException {
      return execute(new HttpGet(uri()));
    }

    public R post(final HttpEntity entity) throws IOException {
      HttpPost post = new HttpPost(uri());
      post.setEntity(entity);
      return execute(post);
    }

    public R put(final HttpEntity entity) throws IOException {
      HttpPut put = new HttpPut(uri());
      put.setEntity(entity);
      return execute(put);
    }

    public R delete() throws IOException {
      return execute(new HttpDelete(uri()));
    }

    /**
     * Parsed at send time, so a malformed path or query shows up as IllegalArgumentException from
     * get, post, put or delete, not from path(); parseServerAuthority also rejects an authority
     * that is not a valid host and port.
     */
    private URI uri() {
      try {
        return new URI(uri + query).parseServerAuthority();
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }

    private final R execute(final HttpUriRequest request) throws IOException {
      long start = System.currentTimeMillis();
      // header and cookie carry the same token value
      request.addHeader("X-CSRF-TOKEN", CSRF_TOKEN);
      // A new store for each request holds only the CSRF cookie, scoped to the request host and
      // path /.
      CookieStore cookieStore = new BasicCookieStore();
      addCsrfTokenCookie(cookieStore, request.getURI().getHost());
      log.debug("Making external request: {}", request);
      HttpClientBuilder clientBuilder = config.createClientBuilder();
      clientBuilder.setDefaultCookieStore(cookieStore);
      // Added first, so compressed bodies are decoded before cacheEntity copies them.
      clientBuilder.addInterceptorFirst(new ResponseContentEncoding());
      if (retries >= 0) {
        // The false flag means a request that was already fully sent is not retried.
        clientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(retries, false));
      }
      CloseableHttpClient client = clientBuilder.build();
      if (timeout >= 0) {
        // the timeout overrides the client's defaults, which keep the proxy, auth scheme and redirect settings
        RequestConfig requestConfig = RequestConfig.copy(((Configurable) client).getConfig())
            .setConnectTimeout(timeout).setSocketTimeout(timeout).build();
        // All four send methods create HttpRequestBase subclasses, so this check passes for them.
        if (request instanceof HttpRequestBase) {
          ((HttpRequestBase) request).setConfig(requestConfig);
        }
      }

      if (GZIP) {
        request.setHeader("Accept-Encoding", "gzip,deflate");
      }
      try {
        // Asks the server to close the connection after the response, which fits a client that is
        // closed in the finally block.
        request.setHeader("Connection", "Close");
        final HttpHost host = URIUtils.extractHost(request.getURI());
        // Caches the basic scheme for this host, so credentials from the client's provider go out
        // on the first request instead of after a 401 challenge.
        final HttpContext auth = HttpClientUtils.createPreemptiveAuthContext(host);
        HttpResponse response = client.execute(host, prepare(request), auth);
        // The body must be read into memory here, because the finally block closes the client and
        // its connection.
        return result(HttpClientUtils.cacheEntity(response));
      } finally {
        log.debug("Completed external request: {} in {} ms", request,
            System.currentTimeMillis() - start);
        client.close();
      }
    }

    private void addCsrfTokenCookie(final CookieStore cookieStore, final String domain) {
      BasicClientCookie cookie = new BasicClientCookie("CLM-CSRF-TOKEN", CSRF_TOKEN);
      cookie.setPath("/");
      cookie.setDomain(domain);
      cookieStore.addCookie(cookie);
    }
  }
}
