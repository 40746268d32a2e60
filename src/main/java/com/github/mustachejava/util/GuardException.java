/*
 * An unchecked exception that carries either no message or a text message, with no cause.
 */
package com.github.mustachejava.util;

public class GuardException extends RuntimeException {
  private static final long serialVersionUID = -1734331926708562356L;

  public GuardException() {
    super();
  }

  public GuardException(String message) {
    super(message);
  }

}
