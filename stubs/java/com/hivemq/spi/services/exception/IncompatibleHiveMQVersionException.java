/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services.exception;

/** A cluster node runs a version that does not support the operation. */
public class IncompatibleHiveMQVersionException extends Exception {

    public IncompatibleHiveMQVersionException(final String message) {
        super(message);
    }
}
