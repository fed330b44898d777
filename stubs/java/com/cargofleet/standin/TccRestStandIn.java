package com.cargofleet.standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TCC REST backend (not a real backend): answers the paths the app's REST
 * clients (TccRestClient, TccRestClientDevConn) call with the data a test or run hands it, and
 * records each request. Paths not handed an answer get 404.
 * <p>
 * The app's clients reach it through the system property {@link #BASE_URL_PROPERTY}, which
 * {@link #pointAppAtIt()} sets to {@link #baseUrl()}.
 */
public class TccRestStandIn extends HttpStandIn {

    /** The setting the app's TCC REST clients read their base URL from. */
    public static final String BASE_URL_PROPERTY = "tcc.rest.baseUrl";

    private final Map<String, Answer> answers = new HashMap<>();

    public TccRestStandIn() throws IOException {
        super();
    }

    /** Points the app's TCC REST clients at this stand-in. */
    public TccRestStandIn pointAppAtIt() {
        System.setProperty(BASE_URL_PROPERTY, baseUrl());
        return this;
    }

    /**
     * Hands the answer for a path below the base URL, without query (e.g. "alarms/alarmStates"),
     * for every method, or for one method when the path starts with it ("OPTIONS assets/latestData/").
     */
    public synchronized TccRestStandIn answer(String path, int status, String jsonBody) {
        answers.put(path, new Answer(status, jsonBody));
        return this;
    }

    @Override
    protected synchronized Answer answer(Request request) {
        Answer answer = answers.get(request.method + " " + request.path);
        if (answer == null) {
            answer = answers.get(request.path);
        }
        return answer != null ? answer : new Answer(404, null);
    }

    @Override
    public void close() {
        super.close();
        if (baseUrl().equals(System.getProperty(BASE_URL_PROPERTY))) {
            System.clearProperty(BASE_URL_PROPERTY);
        }
    }
}
