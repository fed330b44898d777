/*
 * Keeps a mutable login snapshot for one user: a login state, user name, company and an optional
 * timeout timestamp. update replaces the first three values, updateData replaces all four, and
 * init puts the first three back to NONE and null. getCopy routes the four values through
 * updateData into a fresh instance. Because String, Long and enum values are immutable, the copy
 * shares nothing that can change. Both status checks need a non-empty user name before they look
 * at the state.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class TccUser implements Serializable
{
   public enum tcc_user_state
   {
      NONE,
      LOGIN_OK,
      LOGIN_FAILED_CONNECTION,
      LOGIN_FAILED_PERMISSION,
      LOGIN_WRONG_USER_OR_PASS,
      LOGIN_FAILED_TIMEOUT,
      LOGIN_OFFLINE,
      LOGIN_OTHER_ERROR,
      LOGIN_NEEDS_2FA,
      LOGIN_2FA_REQUESTED,
      LOGIN_2FA_WRONG_CAN_RETRY,
      LOGIN_2FA_FAILED,
      LOGIN_2FA_FAILED_TIMEOUT,
      LOGIN_OFFLINE_2FA,
      LOGIN_OTHER_ERROR_2FA,
      LOGIN_RESPONSE_ERROR,
      ERROR,
   }

   /**
    * Starts at NONE, which neither status check counts as a 2FA state or a connection error.
    */
   private tcc_user_state mTccUserState = tcc_user_state.NONE;
   private String mTccUserName = null;
   private String mTccCompany = null;
   /**
    * Boxed so that null can mean no timeout; only updateData and setTimeout change it, so update
    * and init keep whatever was set before.
    */
   private Long mTimeoutTimestamp = null;

   // resets state, user name and company (the timeout is kept)
   public void init()
   {
      mTccUserState = tcc_user_state.NONE;
      mTccUserName = null;
      mTccCompany = null;
   }

   public void update(String tccCompanyName, String tccUserName, tcc_user_state newState)
   {
      mTccCompany = tccCompanyName;
      mTccUserName = tccUserName;
      mTccUserState = newState;
   }

   public void updateData(String tccCompanyName, String tccUserName, tcc_user_state newState, Long timeout)
   {
      mTccCompany = tccCompanyName;
      mTccUserName = tccUserName;
      mTccUserState = newState;
      mTimeoutTimestamp = timeout;
   }

   public TccUser getCopy()
   {
      TccUser copy = new TccUser();
      copy.updateData(mTccCompany, mTccUserName, mTccUserState, mTimeoutTimestamp);
      return copy;
   }

   public tcc_user_state getTccUserState()
   {
      return mTccUserState;
   }

   public String getTccUserName()
   {
      return mTccUserName;
   }

   public void setTccUserState(tcc_user_state newState)
   {
      mTccUserState = newState;
   }

   public void setTccUserName(String tccUserName)
   {
      mTccUserName = tccUserName;
   }

   public String getTccCompany()
   {
      return mTccCompany;
   }

   public void setTccCompany(String tccCompanyName)
   {
      mTccCompany = tccCompanyName;
   }

   public void setTimeout(Long timeout)
   {
      mTimeoutTimestamp = timeout;
   }

   public Long getTimeout()
   {
      return mTimeoutTimestamp;
   }

   public boolean has2faRequiredState()
   {
      // True only when the user name is non-null and non-empty and the state is one of the seven
      // 2FA-related values. For example, name "" with LOGIN_NEEDS_2FA gives false, and a null name
      // is caught by the first test before isEmpty could throw.
      return (mTccUserName != null && !mTccUserName.isEmpty()) &&
             (mTccUserState == tcc_user_state.LOGIN_NEEDS_2FA || mTccUserState == tcc_user_state.LOGIN_2FA_REQUESTED
              || mTccUserState == tcc_user_state.LOGIN_2FA_WRONG_CAN_RETRY || mTccUserState == tcc_user_state.LOGIN_2FA_FAILED
              || mTccUserState == tcc_user_state.LOGIN_2FA_FAILED_TIMEOUT || mTccUserState == tcc_user_state.LOGIN_OFFLINE_2FA
              || mTccUserState == tcc_user_state.LOGIN_OTHER_ERROR_2FA);
   }

   public boolean hasConnectionError()
   {
      // LOGIN_OFFLINE_2FA also satisfies has2faRequiredState, so both checks can be true at once
      // for the same user.
      return (mTccUserName != null && !mTccUserName.isEmpty()) &&
             (mTccUserState == tcc_user_state.LOGIN_FAILED_CONNECTION || mTccUserState == tcc_user_state.LOGIN_OFFLINE
              || mTccUserState == tcc_user_state.LOGIN_OFFLINE_2FA);
   }
}
