/*
 * Bridges a Boolean authorization result to a ClientListModel and a SettableFuture. On success the
 * view shows the request's result unless the value is explicitly false, and the future then
 * completes with that same value. On failure the throwable goes to the future unchanged.
 */
package async;

import app.persistence.ClientQuery;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import widgets.ClientListModel;

import javax.annotation.Nullable;

public class AuthCallback implements FutureCallback<Boolean> {

    private final ClientListModel view;
    private final ClientQuery request;
    private final SettableFuture<Boolean> result;

    public AuthCallback(final ClientListModel view, final ClientQuery request, final SettableFuture<Boolean> result) {
        this.view = view;
        this.request = request;
        this.result = result;
    }

    public void handleResult(@Nullable final Boolean authorized) {
        // A null result counts as authorized here, so only an explicit false hides the result. The
        // future is set in every case.
        if (authorized == null || authorized) {
            view.showResult(request.getResult());
        }

        result.set(authorized);
    }

    @Override
    public void onFailure(@Nullable final Throwable throwable) {
        result.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable final Boolean authorized) {
        handleResult(authorized);
    }
}
