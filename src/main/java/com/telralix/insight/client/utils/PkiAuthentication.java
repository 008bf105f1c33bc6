package com.telralix.insight.client.utils;

import java.security.KeyStore;

/**
 * Client certificate credentials: a key store and the password of its private key.
 */
public class PkiAuthentication
{

  private final KeyStore keyStore;

  private final char[] keyPassword;

  public PkiAuthentication(final KeyStore keyStore, final char[] keyPassword) {
    this.keyStore = keyStore;
    this.keyPassword = keyPassword;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public char[] getKeyPassword() {
    return keyPassword;
  }
}
