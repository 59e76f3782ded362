package com.fennerix.discovery.connector.comm;

import java.util.List;

/**
 * 
 * This class represents the base class of responseData objects holding a list of values
 */
public abstract class IterableResponseData<T> extends ResponseData {

  /**
   * Subclasses supply the list of values through getValues().
   */
  public IterableResponseData() {
	  
  }
  public abstract List<T> getValues();
}
