package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Login state of the service as the UI asks for it, with a message to show.
 */
public class LoginState implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum LoginStateError { LOGIN_READY }

    private final LoginStateError error;
    private final String message;

    public LoginState(LoginStateError error, String message)
    {
        this.error = error;
        this.message = message;
    }
}
