package transport;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Answers the requests of one type on the node they are sent to. The answer (null for Void) is
 * sent back when the returned future completes; a failure fails the sender's request future.
 */
public interface RequestHandler<Q, R> {

    ListenableFuture<R> handle(Q request, String senderNodeId) throws Exception;
}
