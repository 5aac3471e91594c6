/*
 * An exception carrying a code string beside its message. Message-only construction keeps the
 * "9999" code, and constructors that take a Throwable without a code set it to "". Because
 * getMessage returns the stored field, the Throwable-only constructor reports "" rather than the
 * cause's text.
 */
package com.ellazo.crypto.config;

public class ConfigException extends Exception {
  private String code = "9999";

  private String message;
  
  public ConfigException(String message) {
	super(message);
	this.message = message;

  }

  public ConfigException(String code, String message) {
    super(message);
    this.code = code;
    this.message = message;
  }

  public ConfigException(String code, String message, Throwable t) {
    super(message, t);
    this.code = code;
    this.message = message;
  }

  public ConfigException(String message, Throwable t) {
	  super(message, t);
	  this.code = "";
	  this.message = message;
  }
  
  public ConfigException(Throwable t) {
	  super(t);
  	  this.code = "";
  	  this.message = "";
  }
  

  public String getCode() {
    return this.code;
  }
  
  @Override
  public String getMessage() {
	return this.message;  
  }

}
