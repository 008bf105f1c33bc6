/*
 * Builds Apache HttpClient builders from a Configuration holding server and admin URLs,
 * credentials, client key material, proxy, user agent and timeouts.
 * Configuration.createClientBuilder delegates to a pluggable HttpClientProvider whose default
 * calls create. create registers basic and NTLM credentials for the server and proxy, and sets
 * timeouts, redirects, auth scheme order and any client key material. createPreemptiveAuthContext
 * and cacheEntity are used once per request: the first primes basic auth for a host, the second
 * buffers a response body so it outlives the client.
 */
package com.telralix.insight.client.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for Apache HttpClient.
 */
public final class HttpClientUtils
{

  /**
   * 60 seconds.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;

  /**
   * 15 minutes; applied both as the request socket timeout and as the socket SO_TIMEOUT.
   */
  private static final int DEFAULT_SOCKET_TIMEOUT = 15 * 60 * 1000;

  private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

  private HttpClientUtils() {
    // empty
  }

  /**
   * Only the scheme is cached here, not credentials; the client looks those up in its credentials
   * provider for this host.
   */
  public static HttpContext createPreemptiveAuthContext(final HttpHost host) {
    AuthCache authCache = new BasicAuthCache();
    BasicScheme basicAuth = new BasicScheme();
    authCache.put(host, basicAuth);
    HttpClientContext clientContext = HttpClientContext.create();
    clientContext.setAuthCache(authCache);
    return clientContext;
  }

  public static HttpClientBuilder create(final Configuration configuration) {
    // The order in which schemes are tried when the server or proxy offers several.
    Collection<String> schemeOrder = Arrays.asList("ntlm", "negotiate", "digest", "basic");
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
        .setConnectTimeout(configuration.getConnectTimeout())
        .setSocketTimeout(configuration.getSocketTimeout())
        .setRedirectsEnabled(true)
        .setTargetPreferredAuthSchemes(schemeOrder)
        .setProxyPreferredAuthSchemes(schemeOrder);
    final SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(configuration.getSocketTimeout()).build();
    // Credentials are scoped to this host and port, so a serverUrl with no host, such as a bare
    // path, is rejected.
    HttpHost host = URIUtils.extractHost(URI.create(configuration.getServerUrl()));
    if (host == null) {
      throw new IllegalArgumentException("Invalid URL: " + configuration.getServerUrl());
    }

    Authentication serverAuth = configuration.getServerAuth();
    // A null username skips server credentials; an empty one still registers them, and
    // setAuthentication fills in the OS user name.
    if (serverAuth != null && serverAuth.getUsername() != null) {
      setAuthentication(credentialsProvider, host, serverAuth);
    }

    String proxyHost = configuration.getProxyHost();
    // No proxy is used unless a non-empty host is set, and proxy credentials apply only when there
    // is a proxy.
    if (proxyHost != null && !proxyHost.isEmpty()) {
      HttpHost proxy = new HttpHost(proxyHost, configuration.getProxyPort());
      requestConfigBuilder.setProxy(proxy);

      Authentication proxyAuth = configuration.getProxyAuth();
      if (proxyAuth != null && proxyAuth.getUsername() != null) {
        setAuthentication(credentialsProvider, proxy, proxyAuth);
      }
    }
    // useSystemProperties makes the builder also read standard JVM networking properties for
    // settings not set here.
    HttpClientBuilder builder = HttpClientBuilder.create()
        .setDefaultCredentialsProvider(credentialsProvider)
        .setDefaultRequestConfig(requestConfigBuilder.build())
        .setDefaultSocketConfig(socketConfig)
        .setUserAgent(configuration.getUserAgent())
        .setRequestExecutor(new HttpRequestExecutor(configuration.getUserAgent()))
        .useSystemProperties();

    // A keystore makes the client present that key during TLS; trust settings are not customized.
    if (configuration.getPkiAuth() != null) {
      builder.setSSLContext(createSslContext(configuration.getPkiAuth()));
    }

    return builder;
  }

  /**
   * If the key material cannot be loaded, logs a warning and returns the system default context,
   * so connections go ahead without a client key instead of failing.
   */
  private static SSLContext createSslContext(final PkiAuthentication pkiAuthentication) {
    try {
      return SSLContexts.custom().loadKeyMaterial(pkiAuthentication.getKeyStore(),
          pkiAuthentication.getKeyPassword()).build();
    } catch (GeneralSecurityException e) {
      log.warn("Failed to create SSL context.", e);
    }
    return SSLContexts.createSystemDefault();
  }

  /**
   * Reads the whole body into a byte array and swaps it in, keeping the chunked flag, content
   * encoding and content type, so the body stays readable after the client is closed; a response
   * with no entity is returned as is.
   */
  public static HttpResponse cacheEntity(final HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      ByteArrayEntity copy = new ByteArrayEntity(EntityUtils.toByteArray(entity));
      copy.setChunked(entity.isChunked());
      copy.setContentEncoding(entity.getContentEncoding());
      copy.setContentType(entity.getContentType());
      response.setEntity(copy);
    }
    return response;
  }

  private static void setAuthentication(
      final CredentialsProvider credentialsProvider,
      final HttpHost host,
      final Authentication auth)
  {
    String username = auth.getUsername();
    if (username == null || username.isEmpty()) {
      username = System.getProperty("user.name");
    }
    char[] charPassword = auth.getPassword();
    // A null password becomes an empty string instead of failing.
    String password = charPassword == null ? "" : new String(charPassword);

    AuthScope authScope = new AuthScope(host.getHostName(), host.getPort());
    Credentials credentials = new UsernamePasswordCredentials(username, password);
    credentialsProvider.setCredentials(authScope, credentials);

    // also for NTLM
    String domain;
    int backslash = username.indexOf('\\');
    if (backslash < 0) {
      // Without a backslash the domain comes from the Authentication, then the
      // http.auth.ntlm.domain property, then the USERDOMAIN environment variable, else an empty
      // string.
      domain = auth.getNtlmDomain();
      if (domain == null) {
        domain = guessNtlmDomain();
      }
    }
    else {
      domain = username.substring(0, backslash);
      username = username.substring(backslash + 1);
    }

    // The workstation follows the same chain: the explicit value, then http.auth.ntlm.host, then
    // COMPUTERNAME, then the local host name, else an empty string.
    String workstation = auth.getNtlmWorkstation();
    if (workstation == null) {
      workstation = guessNtlmWorkstation();
    }

    authScope = new AuthScope(host.getHostName(), host.getPort(), null, "ntlm");
    credentials = new NTCredentials(username, password, workstation, domain);
    credentialsProvider.setCredentials(authScope, credentials);
  }

  private static String guessNtlmDomain() {
    return safeNtlmString(System.getProperty("http.auth.ntlm.domain"), System.getenv("USERDOMAIN"));
  }

  private static String guessNtlmWorkstation() {
    String localHost = null;
    try {
      localHost = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      // ignore
    }
    return safeNtlmString(System.getProperty("http.auth.ntlm.host"), System.getenv("COMPUTERNAME"), localHost);
  }

  /**
   * Returns the first non-null argument, or an empty string if all are null; an empty string
   * counts as set and stops the search.
   */
  private static String safeNtlmString(final String... strings) {
    for (String string : strings) {
      if (string != null) {
        return string;
      }
    }
    return "";
  }

  /**
   * Factory that lets callers replace how client builders are made for each request.
   */
  public interface HttpClientProvider
  {

    HttpClientBuilder create(Configuration configuration);
  }

  /**
   * HTTP client configuration
   */
  public static class Configuration
  {

    /**
     * Falls back to HttpClientUtils.create, used when no provider is set or null is passed.
     */
    private static final HttpClientProvider DEFAULT_HTTP_CLIENT_PROVIDER =
        new HttpClientProvider()
        {
          @Override
          public HttpClientBuilder create(final Configuration configuration) {
            return HttpClientUtils.create(configuration);
          }
        };

    private String serverUrl;

    private String serverAdminUrl;

    private Authentication serverAuth;

    private PkiAuthentication pkiAuth;

    private String proxyHost;

    /**
     * Default port when only a host is set; setProxy falls back to 80 as well.
     */
    private int proxyPort = 80;

    private Authentication proxyAuth;

    private String userAgent;

    private HttpClientProvider httpClientProvider;

    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    public Configuration() {
      httpClientProvider = DEFAULT_HTTP_CLIENT_PROVIDER;
    }

    public String getServerUrl() {
      return serverUrl;
    }

    public void setServerUrl(final String serverUrl) {
      this.serverUrl = serverUrl;
    }

    public void setServerAdminUrl(final String serverAdminUrl) {
      this.serverAdminUrl = serverAdminUrl;
    }

    public Authentication getServerAuth() {
      return serverAuth;
    }

    public void setServerAuth(final Authentication serverAuth) {
      this.serverAuth = serverAuth;
    }

    public void setPkiAuth(final PkiAuthentication pkiAuth) {
      this.pkiAuth = pkiAuth;
    }

    public PkiAuthentication getPkiAuth() {
      return pkiAuth;
    }

    public String getProxyHost() {
      return proxyHost;
    }

    public void setProxyHost(final String proxyHost) {
      this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
      return proxyPort;
    }

    public void setProxyPort(final int proxyPort) {
      this.proxyPort = proxyPort;
    }

    /**
     * Splits at the last colon, e.g. proxy.local:3128 gives host proxy.local and port 3128. A
     * missing or non-numeric port gives 80, and null or empty clears the proxy host.
     */
    public void setProxy(final String proxy) {
      String pHost = null;
      int pPort = 80;
      if (proxy != null && !proxy.isEmpty()) {
        int colon = proxy.lastIndexOf(':');
        if (colon < 0) {
          pHost = proxy;
        }
        else {
          pHost = proxy.substring(0, colon);
          try {
            pPort = Integer.parseInt(proxy.substring(colon + 1));
          }
          catch (NumberFormatException e) {
            // ignore, default to :80
          }
        }
      }
      setProxyHost(pHost);
      setProxyPort(pPort);
    }

    public Authentication getProxyAuth() {
      return proxyAuth;
    }
    
    public void setProxyAuth(final Authentication proxyAuth) {
      this.proxyAuth = proxyAuth;
    }
    
    /**
     * When unset, the default is rebuilt on each call, which reloads the client properties
     * resource.
     */
    public String getUserAgent() {
      if (userAgent == null) {
        return UserAgentUtils.getDefaultUserAgent();
      }
      else {
        return userAgent;
      }
    }

    public void setUserAgent(final String userAgent) {
      this.userAgent = userAgent;
    }

    public String getServerAdminUrl() {
      return serverAdminUrl;
    }

    public HttpClientProvider getHttpClientProvider() {
      return httpClientProvider;
    }

    /**
     * Null restores the default provider, so createClientBuilder always has a provider to call.
     */
    public void setHttpClientProvider(final HttpClientProvider httpClientProvider) {
      this.httpClientProvider = httpClientProvider;
      if (this.httpClientProvider == null) {
        this.httpClientProvider = DEFAULT_HTTP_CLIENT_PROVIDER;
      }
    }

    public int getSocketTimeout() {
      return socketTimeout;
    }

    public void setSocketTimeout(final int socketTimeout) {
      this.socketTimeout = socketTimeout;
    }

    public int getConnectTimeout() {
      return connectTimeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
      this.connectTimeout = connectTimeout;
    }

    /**
     * The request builder calls this for every request, so the provider runs once per request.
     */
    public HttpClientBuilder createClientBuilder() {
      return httpClientProvider.create(this);
    }
  }
}
