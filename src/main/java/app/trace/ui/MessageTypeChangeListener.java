/*
 * Keeps a shared list of selected message classes in step with one checkbox. Checking it adds the
 * class from typeProvider, and unchecking it removes that class. Each change also sets the shared
 * changed flag and, when the checkbox is attached to a UI, installs a before-unload script
 * returning false.
 */
package app.trace.ui;

import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.Message;
import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;

import model.status.MessageType;

import app.web.UiUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageTypeChangeListener implements Property.ValueChangeListener {

    private final MessageType typeProvider;
    private final List<Class<? extends Message>> selectedTypes;
    private final AtomicBoolean changed;

    /**
     * Create a new MessageTypeChangeListener
     *
     * @param typeProvider  provider for message type and class
     * @param selectedTypes list of selected types for traces
     * @param changed       set once the selection was changed
     */
    public MessageTypeChangeListener(final MessageType typeProvider, final List<Class<? extends Message>> selectedTypes,
                                     final AtomicBoolean changed) {
        this.typeProvider = typeProvider;
        this.selectedTypes = selectedTypes;
        this.changed = changed;
    }

    @Override
    public void valueChange(@NotNull Property.ValueChangeEvent event) {
        changed.set(true);
        // The cast requires that this listener is only registered on a CheckBox; on any other
        // property it throws ClassCastException.
        final CheckBox checkBox = (CheckBox) event.getProperty();

        // getUI() is null while the checkbox is not attached, so the script is only added for an
        // attached component.
        if ((checkBox.getUI() != null)) {
            UiUtils.addBeforeUnloadScript(checkBox.getUI(), "return false;");
        }

        if (checkBox.getValue()) {
            // The contains check keeps the class from being added twice to the shared list.
            if (!selectedTypes.contains(typeProvider.getMessageClass())) {
                selectedTypes.add(typeProvider.getMessageClass());
            }
        } else {
            if (selectedTypes.contains(typeProvider.getMessageClass())) {
                selectedTypes.remove(typeProvider.getMessageClass());
            }
        }

    }
}
