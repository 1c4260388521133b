/*
 * Checked exception that carries an integer error code along with its message, read back through
 * getErrorCode.
 */
package com.calvoto.videotomp3.inapp;

public class InAppBillingException extends Exception
{

  public InAppBillingException(int errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  private int errorCode;

}
