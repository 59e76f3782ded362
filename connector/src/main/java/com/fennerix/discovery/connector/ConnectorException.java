/*
 * Checked exception that connectors throw; its constructors only forward to those of Exception.
 */
package com.fennerix.discovery.connector;

public class ConnectorException extends Exception
{

  private static final long serialVersionUID = -3040956394482493222L;

  public ConnectorException()
  {
    super();
  }

  public ConnectorException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
  {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public ConnectorException( String message, Throwable cause )
  {
    super(message, cause);
  }
  
  public ConnectorException( String message)
  {
    super(message);
  }
  
  public ConnectorException( Throwable cause )
  {
    super(cause);
  }

  /**
   * Returns getMessage() unchanged, so it is null after the no-argument constructor and the
   * cause's toString() after the cause-only one.
   */
  public String humanReadableExceptionMessage()
  {
    return getMessage();
  }

}
