/*
 * Carries one ViewPage reference that is fixed at construction; null is not rejected.
 */
package app.util;

import app.view.ViewPage;

public class EventHolder {

    private final ViewPage payload;

    public EventHolder(ViewPage payload) {
        this.payload = payload;
    }

    public ViewPage getPayload() {
        return payload;
    }

}
