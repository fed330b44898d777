package com.cargofleet.standin;

import java.io.IOException;

/**
 * Stand-in for the activation and authentication server (a licence server; not a real backend):
 * it ALWAYS refuses. POST cf-app/activation answers success=false with errorCode 1 (code not
 * accepted), POST cf-app/authentication answers success=false without a token, GET
 * cf-app/activation?deviceId= answers an empty list. It records each request.
 * <p>
 * The app's activation client reaches it through the system property
 * {@link #BASE_URL_PROPERTY}, which {@link #pointAppAtIt()} sets to {@link #baseUrl()}.
 */
public class ActivationStandIn extends HttpStandIn {

    /** The setting the app's activation API (ActivationApiFactory) reads its base URL from. */
    public static final String BASE_URL_PROPERTY = "activation.baseUrl";

    public ActivationStandIn() throws IOException {
        super();
    }

    /** Points the app's activation API at this stand-in. */
    public ActivationStandIn pointAppAtIt() {
        System.setProperty(BASE_URL_PROPERTY, baseUrl());
        return this;
    }

    @Override
    protected Answer answer(Request request) {
        if (request.path.equals("cf-app/activation")) {
            if (request.method.equals("POST")) {
                return new Answer(200, "{\"success\":false,\"hostId\":null,\"errorCode\":1}");
            }
            return new Answer(200, "[]");
        }
        if (request.path.equals("cf-app/authentication")) {
            return new Answer(200, "{\"success\":false,\"token\":null}");
        }
        return new Answer(404, null);
    }

    @Override
    public void close() {
        super.close();
        if (baseUrl().equals(System.getProperty(BASE_URL_PROPERTY))) {
            System.clearProperty(BASE_URL_PROPERTY);
        }
    }
}
