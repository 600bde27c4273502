package droprequests;

/**
 * A {@link DropRequest} in the form nodes older than 3.3.0 take.
 */
public class LegacyDropRequest {

    private final DropRequest request;

    public LegacyDropRequest(final DropRequest request) {
        this.request = request;
    }

    public DropRequest getRequest() {
        return request;
    }
}
