/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services.exception;

public class NoSuchClientIdException extends Exception {

    private final String clientId;

    public NoSuchClientIdException(final String clientId, final boolean writableStackTrace) {
        super("No session for client " + clientId, null, false, writableStackTrace);
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
