/* Stand-in for the broker host's publisher to client sessions: only the member the project calls. */
package session;

import com.google.common.util.concurrent.ListenableFuture;

import delivery.PublishResult;

import messages.PublishMessage;

public interface SessionPublisher {

    /** Sends the message to the client's session; the future completes with the outcome. */
    ListenableFuture<PublishResult> publish(PublishMessage message, String clientId, int qos, boolean retain, long expiryInterval);
}
