package com.cargofleet.standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the TCC REST backend (not a real backend): answers the paths the app's REST
 * clients (TccRestClient, TccRestClientDevConn) call with the data a test or run hands it, and
 * records each request. An answer is handed per path and, where one path serves several requests
 * (assets/latestData with its whitelists), per query; paths not handed an answer get 404.
 * <p>
 * The app's clients reach it through the system property {@link #BASE_URL_PROPERTY}, which
 * {@link #pointAppAtIt()} sets to {@link #baseUrl()}.
 */
public class TccRestStandIn extends HttpStandIn {

    /** The setting the app's TCC REST clients read their base URL from. */
    public static final String BASE_URL_PROPERTY = "tcc.rest.baseUrl";

    /** One answer with the path and the query parameters it is for. */
    private static final class Entry {
        final String path;
        /** Parameter name to the comma-separated values the request's parameter must hold. */
        final Map<String, Set<String>> query;
        final Answer answer;

        Entry(String path, Map<String, Set<String>> query, Answer answer) {
            this.path = path;
            this.query = query;
            this.answer = answer;
        }

        /** The number of the entry's query values the request holds, or -1 when it lacks one. */
        int match(String requestPath, Map<String, Set<String>> requestQuery) {
            if (!path.equals(requestPath)) {
                return -1;
            }
            int matched = 0;
            for (Map.Entry<String, Set<String>> parameter : query.entrySet()) {
                Set<String> values = requestQuery.get(parameter.getKey());
                if (values == null || !values.containsAll(parameter.getValue())) {
                    return -1;
                }
                matched += parameter.getValue().size();
            }
            return matched;
        }
    }

    private final List<Entry> answers = new ArrayList<>();

    public TccRestStandIn() throws IOException {
        super();
    }

    /** Points the app's TCC REST clients at this stand-in. */
    public TccRestStandIn pointAppAtIt() {
        System.setProperty(BASE_URL_PROPERTY, baseUrl());
        return this;
    }

    /**
     * Hands the answer for a path below the base URL (e.g. "alarms/alarmStates"), for every method,
     * or for one method when the path starts with it ("OPTIONS assets/latestData/"). A query after
     * the path ("assets/latestData/?whitelist=DRIVERSTATE") narrows it to the requests whose
     * parameters hold each of its comma-separated values (in any order); of the answers that fit a
     * request, the one with the most such values is given, else the latest handed.
     */
    public synchronized TccRestStandIn answer(String path, int status, String jsonBody) {
        int q = path.indexOf('?');
        answers.add(new Entry(q < 0 ? path : path.substring(0, q), parse(q < 0 ? null : path.substring(q + 1)),
                new Answer(status, jsonBody)));
        return this;
    }

    @Override
    protected synchronized Answer answer(Request request) {
        Map<String, Set<String>> query = parse(request.query);
        Entry best = null;
        int bestMatch = -1;
        for (Entry entry : answers) {
            int match = entry.match(request.method + " " + request.path, query);
            if (match < 0) {
                match = entry.match(request.path, query);
            }
            if (match >= 0 && match >= bestMatch) {
                best = entry;
                bestMatch = match;
            }
        }
        return best != null ? best.answer : new Answer(404, null);
    }

    /** The parameters of a query, each with its comma-separated values (URL-decoded). */
    private static Map<String, Set<String>> parse(String query) {
        Map<String, Set<String>> parameters = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String parameter : query.split("&")) {
            int eq = parameter.indexOf('=');
            String name = decode(eq < 0 ? parameter : parameter.substring(0, eq));
            String value = eq < 0 ? "" : decode(parameter.substring(eq + 1));
            parameters.computeIfAbsent(name, n -> new HashSet<>()).addAll(Arrays.asList(value.split(",")));
        }
        return parameters;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        super.close();
        if (baseUrl().equals(System.getProperty(BASE_URL_PROPERTY))) {
            System.clearProperty(BASE_URL_PROPERTY);
        }
    }
}
