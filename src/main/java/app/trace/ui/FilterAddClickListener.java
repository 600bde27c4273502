package app.trace.ui;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import app.web.UiUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the typed text as a regular expression and adds it as a removable row in the filter list.
 */
public class FilterAddClickListener implements Button.ClickListener {

    private final Label inputLabel;
    private final Label statusLabel;
    private final CssLayout filterList;
    private final Set<String> ownFilters;
    private final Set<String> otherFilters;
    private final TextField filterField;
    private final Button addButton;
    private final boolean clientIdMode;
    private final AtomicBoolean submitted;

    @VisibleForTesting
    Button removeButton;

    /**
     * Create a new FilterAddClickListener
     *
     * @param inputLabel   the label above the input field
     * @param statusLabel  the label below the input field showing the status
     * @param filterList   the list of filter entries
     * @param ownFilters   the current filters of this listener's kind
     * @param otherFilters the current filters of the other kind
     * @param filterField  the filter input field
     * @param addButton    the add button
     * @param clientIdMode whether this listener handles client ids or topics
     * @param submitted    set once a filter was submitted
     */
    public FilterAddClickListener(final Label inputLabel, final Label statusLabel, final CssLayout filterList,
                                  final Set<String> ownFilters, final Set<String> otherFilters, final TextField filterField,
                                  final Button addButton, final boolean clientIdMode, final AtomicBoolean submitted) {
        this.inputLabel = inputLabel;
        this.statusLabel = statusLabel;
        this.filterList = filterList;
        this.ownFilters = ownFilters;
        this.otherFilters = otherFilters;
        this.filterField = filterField;
        this.addButton = addButton;
        this.clientIdMode = clientIdMode;
        this.submitted = submitted;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // Set before validation, so a rejected entry still counts as submitted.
        submitted.set(true);

        // getUI is null while the component is not attached, so the script is only added when a UI
        // exists.
        if (event.getComponent().getUI() != null) {
            UiUtils.addBeforeUnloadScript(event.getComponent().getUI(), "return false;");
        }
        final String filter = filterField.getValue().trim();
        // The check runs on trimmed text, so " a" and "a" are the same filter.
        if (this.ownFilters.contains(filter)) {
            statusLabel.setValue("Filter already exists");
            return;
        }

        try {
            // Compiled only to check the syntax; the filter is kept as text. The error description
            // goes to the status label.
            Pattern.compile(filter);
        } catch (final PatternSyntaxException e) {
            statusLabel.setValue("Filter not valid: " + e.getDescription());
            return;
        }

        statusLabel.setValue("");

        // A filter now exists, so the invalid marker on the input label is removed.
        inputLabel.removeStyleName("hmq-invalid-field");

        addFilterRow(filter, filterList);

        this.ownFilters.add(filter);
        filterField.setValue("");
        // The field was just cleared, so adding stays off until new text is entered.
        addButton.setEnabled(false);
    }

    /**
     * Add a row for a filter to the UI
     *
     * @param filter the filter to be added
     * @param layout the CssLayout where the filter is added
     */
    private void addFilterRow(final String filter, final CssLayout layout) {
        final HorizontalLayout row = new HorizontalLayout();
        final Label typeLabel;
        if (clientIdMode) {
            row.setStyleName("hmq-trace-filter-client-id");
            typeLabel = new Label("ClientID");
        } else {
            row.setStyleName("hmq-trace-filter-topic");
            typeLabel = new Label("Topic");
        }
        // Long filters are cut to 50 characters with an ellipsis; the tooltip keeps the full text.
        final Label filterLabel = new Label(StringUtils.abbreviate(filter, 50));
        filterLabel.setDescription(filter);
        // The field holds only the most recently built row's button, for tests.
        removeButton = new Button();
        removeButton.setIcon(FontAwesome.TIMES);
        removeButton.setStyleName("hmq-content-button-icon-only");
        removeButton.setDescription("Remove Filter");

        // Each listener captures its own row and filter, so removing one row leaves the others
        // intact.
        removeButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                layout.removeComponent(row);
                ownFilters.remove(filter);
                // When neither set holds a filter, the input is marked invalid again.
                if (ownFilters.isEmpty() && otherFilters.isEmpty()) {
                    inputLabel.addStyleName("hmq-invalid-field");
                }
            }
        });
        row.addComponents(typeLabel, filterLabel, removeButton);
        layout.addComponent(row);
    }
}
