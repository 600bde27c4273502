package transformers;

import app.persistence.ConnectionInfo;

import com.google.common.base.Function;

/**
 * Turns a node's answer to a connection detail request into the local form: a client without a
 * connection there (or no answer) gives the shared {@link ConnectionInfo#EMPTY}.
 */
public class ConnectionDetailTransformer implements Function<ConnectionInfo, ConnectionInfo> {

    @Override
    public ConnectionInfo apply(final ConnectionInfo connectionInfo) {
        return connectionInfo == null || !connectionInfo.isConnected() ? ConnectionInfo.EMPTY : connectionInfo;
    }
}
