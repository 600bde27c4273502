/*
 * Mutable result of a session lookup: present says whether a live session was found and
 * sessionDetails holds its data; the shared EMPTY has present false and no details.
 */
package app.persistence;

/**
 * <p>
 * Specific business Dto to retrieve detail information of a client
 *
 */
public class SessionInfo {

    public static final SessionInfo EMPTY = new SessionInfo();

    private boolean present;

    private SessionDetails sessionDetails;


    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public SessionDetails getSessionDetails() {
        return sessionDetails;
    }

    public void setSessionDetails(SessionDetails sessionDetails) {
        this.sessionDetails = sessionDetails;
    }

}
