/*
 * Lists every session the Spring Security SessionRegistry tracks, one table row per session with
 * its principal, a shortened id and last request time, after principal and session counts. The
 * registry is queried afresh on each call.
 */
package com.garnorio.core.debug;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;

/**
 * Information on the current sessions
 */
public class SessionDebugData extends AbstractDebugData {

    private final SessionRegistry sessionRegistry;

    public SessionDebugData(SessionRegistry sessionRegistry) {
        super("session", "Sessions", "list of spring security sessions");
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public List<String> getDebugContent() {
        final List<String> list = new ArrayList<>();
        int count = 0;
        final List<Object> principals = sessionRegistry.getAllPrincipals();
        final List<Object[]> sessionData = new ArrayList<>();
        for (Object principal : principals) {
            // Passing true also returns sessions already marked expired, so they are both tabled
            // and counted.
            final List<SessionInformation> sessions = sessionRegistry.getAllSessions(principal, true);
            for (SessionInformation session : sessions) {
                sessionData.add(new Object[] { principal, obfuscate(session.getSessionId()), session.getLastRequest() });
            }
            count += sessions.size();
        }
        list.add(String.format("Logged in principals:  %d", principals.size()));
        list.add(String.format("Number http sessions:  %d", count));
        List<String> formattedRows = SimpleTableFormatter.formatRows(new String[] { "Principal", "HttpSessionId", "LastRequest" }, sessionData);
        list.addAll(formattedRows);
        list.add("(This list only shows authenticated http sessions. It doesn't show sdk usage.)");
        list.add("");

        return list;
    }

    private String obfuscate(String s) {
        // Keeps three characters at each end, e.g. "ABCDEFGHIJ" becomes "ABC..HIJ"; null or ids of
        // three characters or fewer pass through unchanged.
        return s != null && s.length() > 3 ? s.substring(0, 3) + ".." + s.substring(s.length() - 3) : s;
    }
}
