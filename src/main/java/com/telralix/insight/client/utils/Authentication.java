package com.telralix.insight.client.utils;

/**
 * User name and password credentials, with optional NTLM domain and workstation.
 */
public class Authentication
{

  private final String username;

  private final char[] password;

  private final String ntlmDomain;

  private final String ntlmWorkstation;

  public Authentication(final String username, final char[] password) {
    this(username, password, null, null);
  }

  /**
   * @param ntlmDomain      NTLM domain, or {@code null} to guess it
   * @param ntlmWorkstation NTLM workstation, or {@code null} to guess it
   */
  public Authentication(
      final String username,
      final char[] password,
      final String ntlmDomain,
      final String ntlmWorkstation)
  {
    this.username = username;
    this.password = password;
    this.ntlmDomain = ntlmDomain;
    this.ntlmWorkstation = ntlmWorkstation;
  }

  public String getUsername() {
    return username;
  }

  public char[] getPassword() {
    return password;
  }

  public String getNtlmDomain() {
    return ntlmDomain;
  }

  public String getNtlmWorkstation() {
    return ntlmWorkstation;
  }
}
