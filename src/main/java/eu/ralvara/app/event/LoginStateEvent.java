package eu.ralvara.app.event;

import eu.ralvara.common.model.LoginState;

/**
 * Posted on the EventBus: the login state the service answered.
 */
public class LoginStateEvent {

    private final LoginState loginState;

    public LoginStateEvent(LoginState loginState) {
        this.loginState = loginState;
    }

    public LoginState getLoginState() {
        return loginState;
    }
}
