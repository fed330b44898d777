/*
 * Carries the outcome of a login that may need a second factor, together with the user, company
 * and password used.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class SecondFactor implements Serializable {

    public enum second_factor_state {UNKOWN, ERROR, LOGIN_SUCCESS, LOGIN_NEEDS_2FA, LOGIN_2FA_REQUESTED, LOGIN_2FA_WRONG_CAN_RETRY, LOGIN_2FA_FAILED, LOGIN_2FA_FAILED_TIMEOUT, LOGIN_OFFLINE_2FA, LOGIN_OTHER_ERROR_2FA }

    private second_factor_state state;
    private String user;
    private String company;
    private String password;

    /**
     * The constructor takes the password before the company, which differs from the order of the
     * fields.
     */
    public SecondFactor(second_factor_state state, String user, String password, String company) {
        this.state = state;
        this.user = user;
        this.company = company;
        this.password = password;
    }

    public second_factor_state getState() {
        return state;
    }

    public String getUser() {
        return user;
    }

    public String getCompany() {
        return company;
    }

    public String getPassword() {
        return password;
    }

    public String getTimeoutSeconds() {
        return user;
    }

    /**
     * This returns true for ERROR and for every 2FA-related value, and false only for UNKOWN and
     * LOGIN_SUCCESS.
     */
    public boolean has2faProblemState() {
        return (this.state == second_factor_state.LOGIN_NEEDS_2FA || this.state == second_factor_state.LOGIN_2FA_REQUESTED ||
                 this.state == second_factor_state.LOGIN_2FA_WRONG_CAN_RETRY || this.state == second_factor_state.LOGIN_2FA_FAILED  ||
                 this.state == second_factor_state.LOGIN_2FA_FAILED_TIMEOUT || this.state == second_factor_state.LOGIN_OFFLINE_2FA ||
                this.state == second_factor_state.LOGIN_OTHER_ERROR_2FA  || this.state == second_factor_state.ERROR) ;
    }

    /**
     * Only LOGIN_SUCCESS counts as success, so a state can be neither a success nor a problem, as
     * with UNKOWN.
     */
    public boolean has2faSuccesState() { return this.state == second_factor_state.LOGIN_SUCCESS; }

}
