/*
 * Declares the connection-state enum plus a holder that keeps no fields, so every instance is
 * alike and reports itself ready.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class TccDevSystemState implements Serializable
{
   public enum TccDevConnState
   {
      NONE,
      MISSING_ACTIVATION,
      MISSING_ACTIVATION_PERMISSION,
      MISSING_ACTIVATION_TOKEN,
      ACTIVATION_REQUESTED,
      MISSING_API_TOKEN,
      API_TOKEN_REQUESTED,
      API_TOKEN_ERROR,
      CONNECTION_READY,
      CONNECTION_REQUESTED,
      CONNECTION_DEVICE_CONNECTED,
      CONNECTION_FAILED_NO_DEVICE_FOUND,
      CONNECTION_FAILED_MISSING_AUTH,
      ERROR
   }

   // arguments are not stored
   public TccDevSystemState(String[] activationInfo, TccDevConnState connState, boolean connOnStartupEnabled)
   {
   }

   /**
    * Returns true for every instance, whatever was passed to the constructor.
    */
   public boolean isReady()
   {
      return true;
   }
}
