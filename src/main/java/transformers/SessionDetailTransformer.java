package transformers;

import app.persistence.SessionInfo;

import com.google.common.base.Function;

/**
 * Turns a node's answer to a session detail request into the local form: an absent session (or no
 * answer) becomes the shared {@link SessionInfo#EMPTY}, as the local lookup returns it.
 */
public class SessionDetailTransformer implements Function<SessionInfo, SessionInfo> {

    @Override
    public SessionInfo apply(final SessionInfo sessionInfo) {
        return sessionInfo == null || !sessionInfo.isPresent() ? SessionInfo.EMPTY : sessionInfo;
    }
}
