/*
 * A link styled as a button whose target is a javascript: URL. It enables and selects the first
 * element with class "hmq-popup-textarea", runs the browser copy command, then disables the
 * element again.
 */
package webui.controls;

import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Link;

public class CopyToClipboardButton extends Link {

    /**
     * querySelector returns only the first matching element. Its disabled attribute is removed
     * here and set again by DISABLE_SCRIPT.
     */
    private static final String SELECT_TEXT_SCRIPT = "var copyTextarea = document.querySelector('.hmq-popup-textarea'); copyTextarea.removeAttribute('disabled'); copyTextarea.select();";
    private static final String COPY_SCRIPT = "try{document.execCommand('copy');} catch(e) {console.log('Unable to copy');}";
    /**
     * Depends on the copyTextarea variable declared in SELECT_TEXT_SCRIPT, so the order of
     * concatenation in the constructor matters. Because the copy is wrapped in try/catch, this
     * step still runs if copying throws.
     */
    private static final String DISABLE_SCRIPT = "copyTextarea.setAttribute('disabled', 'disabled');";

    public CopyToClipboardButton() {
        super("Copy to clipboard", new ExternalResource("javascript:" + SELECT_TEXT_SCRIPT + COPY_SCRIPT + DISABLE_SCRIPT));
        setStyleName("hmq-content-button");
        addStyleName("hmq-confirm-no");
        setIcon(FontAwesome.CLIPBOARD);
    }
}
