package com.fennerix.discovery.connector.comm;

/**
 * 
 * This class represents the superclass for every response from a connector
 */
public abstract class ResponseData {

  /**
   * Common supertype that fixes which types an HTTP request can expect back.
   */
  public ResponseData() {
	  
  }
}
