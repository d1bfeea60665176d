/*
 * Checked exception for proxy failures; both constructors append a fixed suffix to the message.
 */
package com.dralafen;

public class ProxyException extends Exception {
  public ProxyException(String message) {
    super(message + ". Version: 1.0");
  }

  public ProxyException(String message, Throwable cause) {
    super(message + ". Version: 1.0", cause);
  }
}
