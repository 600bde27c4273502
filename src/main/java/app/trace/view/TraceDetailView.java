/*
 * Builds a Vaadin page that either creates a new trace recording or shows an existing one
 * read-only, picked by the last segment of the URI fragment. loadContent runs on the injected
 * executor: it builds the root layout, captures the UI, registers an unsaved-changes guard, parses
 * the fragment, then builds the basic-settings, filters and contents sections into mainLayout and
 * completes a future with the result. In create mode the inputs get listeners from app.trace.ui
 * that all share the clientIds, topics and messageTypes collections and the unsaved flag, and the
 * start button opens a save dialog that receives those same objects. In view mode the collections
 * come from the recording's configuration and every input is disabled. loadContent hides
 * loadingLayout, so createFooter must have built it beforehand.
 */
package app.trace.view;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.Message;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.web.ContentLoader;

import model.status.MessageType;

import webui.controls.LogDownloadButton;

import app.ui.navigation.UnsavedChangesGuard;

import app.trace.recording.TraceRecording;
import app.trace.recording.TraceRecordingService;

import app.trace.state.TraceRecordingState;

import app.util.EventDispatcher;

import app.webinterface.executor.FrontendExecutor;

import widgets.DateTimeField;
import widgets.HeaderBar;
import widgets.HelpButton;
import widgets.HorizontalRule;

import app.view.AbstractView;

import app.trace.ui.FilterAddClickListener;
import app.trace.ui.FilterTextChangeListener;
import app.trace.ui.MessageTypeChangeListener;
import app.trace.ui.TraceRecordingSaveDialog;
import app.trace.ui.TraceRecordingStopDialog;
import app.trace.ui.TraceDateChangeListener;
import app.trace.ui.TraceNameChangeListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceDetailView extends AbstractView {
    private static final Logger LOG = LoggerFactory.getLogger(TraceDetailView.class);
    private final TraceRecordingService traceRecordingManager;
    private final ListeningExecutorService executor;
    private final TraceRecordingHelp componentFactory;
    public static final String TITLE = "Trace Recordings";
    public static final Resource ICON = FontAwesome.PENCIL_SQUARE_O;
    public static final String VIEW_NAME = "TraceDetails";
    private static final String TITLE_TEXT = "Trace Recording Details";
    private static final String TITLE_STYLE = "hmq-title";
    private static final int ID_LENGTH = 14;
    private CssLayout rootLayout;
    private VerticalLayout mainLayout;
    /**
     * Set only by parseUriFragment; every build method branches on it, so it must be set before
     * buildBody runs.
     */
    private boolean createMode = false;
    /**
     * One instance is handed to the navigation guard and to every create-mode listener, so a
     * change made by any of them is seen by all and by isUnsaved.
     */
    private final AtomicBoolean unsaved = new AtomicBoolean(false);
    /**
     * Stays empty in create mode, which leaves the name field blank; in view mode it holds the
     * decoded name used for the lookup.
     */
    private String traceName = "";
    /**
     * In create mode these start as fresh empty sets that the filter add listeners fill; in view
     * mode buildBody replaces them with the sets returned by the recording's configuration.
     */
    @VisibleForTesting
    Set<String> clientIds;
    Set<String> topics;
    TextField nameField;
    DateField startDateField;
    DateField endDateField;
    TextField clientIdFilterField;
    TextField topicFilterField;
    Button addClientIdButton;
    Button addTopicButton;
    /**
     * In create mode MessageTypeChangeListener edits this list as checkboxes toggle; in view mode
     * it is a new list built from the configuration and only read to tick boxes.
     */
    private List<Class<? extends Message>> messageTypes;
    private Label nameLabel;
    private Label startLabel;
    private Label startValidationLabel;
    private Label endLabel;
    private Label endValidationLabel;
    private Label currentFiltersLabel;
    private Label mqttMessagesLabel;
    private VerticalLayout loadingLayout;
    /**
     * Stays null in create mode and when the named recording is not found; only read in view mode
     * after a successful lookup.
     */
    private TraceRecording recording;
    /**
     * Created only in create mode by buildTitleBar; wireStartButton and the date listeners depend
     * on it existing.
     */
    private Button startButton;

    /**
     * Captured in loadContent and later used by parseUriFragment and passed to the dialogs.
     */
    private UI ui;

    @Inject
    public TraceDetailView(final HeaderBar headerBar, final ContentLoader contentLoader,
                           final EventDispatcher eventBus, @FrontendExecutor final ListeningExecutorService executor,
                           TraceRecordingService traceRecordingManager, final TraceRecordingHelp componentFactory) {
        super(headerBar, contentLoader, eventBus, executor);
        this.traceRecordingManager = traceRecordingManager;
        this.executor = executor;
        this.componentFactory = componentFactory;
        eventBus.register(this);
    }

    @Override
    public ListenableFuture<Component> loadContent() {
        // Returns the future at once; the body is built on the executor and the future receives
        // either the root layout or the exception, which is also logged at debug level.
        final SettableFuture<Component> future = SettableFuture.create();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout = createRootLayout();
                    final UI current = getUI();
                    ui = current;
                    // Registered under the session lock, so only once the navigation into this
                    // view has ended: the guard would take that navigation for a departure.
                    current.access(() -> current.getNavigator().addViewChangeListener(new UnsavedChangesGuard(current, unsaved)));
                    // Fresh collections on each load, so a create page does not keep filters from
                    // an earlier load; buildBody swaps them out in view mode.
                    clientIds = new HashSet<>();
                    topics = new HashSet<>();
                    messageTypes = new ArrayList<>();
                    mainLayout = new VerticalLayout();
                    mainLayout.setMargin(true);
                    mainLayout.setId("hmq-content");
                    // Must precede buildBody, since it sets createMode and traceName, which every
                    // build step reads.
                    parseUriFragment();
                    buildBody();
                    // Relies on createFooter having assigned loadingLayout; the loading indicator
                    // is hidden only once the body is complete.
                    loadingLayout.setVisible(false);
                    mainLayout.setVisible(true);
                    rootLayout.addComponent(mainLayout);
                    future.set(rootLayout);
                } catch (Exception ex) {
                    LOG.debug("Exception thrown at TraceDetailView: ", ex);
                    future.setException(ex);
                }
            }
        });

        return future;
    }

    // The last fragment segment is either "create" or "view?id=<encoded name>"
    private void parseUriFragment() throws UnsupportedEncodingException {
        // Example: "!TraceDetails/view?id=my+trace" splits on "/" to "view?id=my+trace", then on
        // "=" to "my+trace", which decodes to "my trace". A segment without "=" is decoded whole
        // as the name; an exception here reaches the catch in loadContent.
        final String uriFragment = ui.getPage().getUriFragment();
        String[] fragmentSplit = uriFragment.split("/");
        final String viewSplit = fragmentSplit[fragmentSplit.length - 1];
        createMode = viewSplit.equals("create");
        if (!createMode) {
            String[] split = viewSplit.split("=");
            final String idEncoded = split[split.length - 1];
            traceName = URLDecoder.decode(idEncoded, Charsets.UTF_8.name());
        }
    }

    private void buildBody() {
        if (!createMode) {
            // An unknown name adds only an error label and returns, so no sections are built and
            // recording stays null.
            final Optional<TraceRecording> tr = traceRecordingManager.getTraceRecording(traceName);
            if (!tr.isPresent()) {
                mainLayout.addComponent(new Label("The trace recording with the name '" + traceName + "' does not exist! Please check the URL"));
                return;
            } else {
                recording = tr.get();
                clientIds = recording.getConfiguration().getClientIdFilters();
                topics = recording.getConfiguration().getTopicFilters();
                messageTypes = Lists.newArrayList(recording.getConfiguration().getMessageTypes());
            }
        }

        // The three sections are built before any listener wiring because the save dialog and date
        // listeners need the labels and fields these calls create.
        final VerticalLayout topSection = buildTopSection();
        final VerticalLayout filtersSection = buildFiltersSection();
        final VerticalLayout contentsSection = buildContentsSection();

        if (createMode) {
            wireStartButton();
            // Each date listener gets its own label and validation label plus the opposite field
            // and its labels, with true marking the start field, so a change to one date can
            // update both sides and the start button.
            startDateField.addValueChangeListener(new TraceDateChangeListener(startLabel, endDateField, startValidationLabel, endLabel, endValidationLabel, startButton, true, unsaved));
            endDateField.addValueChangeListener(new TraceDateChangeListener(endLabel, startDateField, endValidationLabel, startLabel, startValidationLabel, startButton, false, unsaved));
        }

        mainLayout.addComponents(topSection, filtersSection, contentsSection);

    }

    private void wireStartButton() {
        // The dialog receives the live collections and fields rather than their current values, so
        // it sees whatever the user has entered by the time the button is clicked.
        startButton.addClickListener(new TraceRecordingSaveDialog(clientIds, topics, messageTypes,
                nameLabel, startLabel, endLabel, nameField, startDateField, endDateField,
                currentFiltersLabel, mqttMessagesLabel, ui, traceRecordingManager, unsaved));
    }

    private VerticalLayout buildTopSection() {
        final VerticalLayout verticalLayout = new VerticalLayout();
        final HorizontalLayout heading = buildTitleBar();
        final HorizontalLayout infoRow1 = buildBasicSettings();
        verticalLayout.addComponents(heading, new HorizontalRule(), infoRow1);
        if (!createMode) {
            addStateInfo(verticalLayout);
        }
        return verticalLayout;
    }

    private void addStateInfo(VerticalLayout verticalLayout) {
        // The state comes from componentFactory, the same source the title bar uses to decide on
        // the stop button.
        final TraceRecordingState state = componentFactory.stateOf(recording);
        final Label keyLabel = new Label("State");
        keyLabel.setStyleName("hmq-key");
        keyLabel.addStyleName("hmq-trace-state-key");
        final Label value = new Label(state.getDescription());
        value.setStyleName("hmq-value");
        value.addStyleName("hmq-trace-state-value");
        verticalLayout.addComponents(keyLabel, value);
    }


    @NotNull
    private HorizontalLayout buildTitleBar() {
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setStyleName("hmq-top-sub-title");

        final Label headingLabel = new Label("Basic Settings");
        final HelpButton helpButton = componentFactory.basicSettingsHelp(createMode);
        // Create mode shows a start button; view mode shows a log download button, plus a stop
        // button only when the recording's state is RUNNING.
        if (createMode) {
            startButton = new Button("Start Trace Recording");
            startButton.setIcon(FontAwesome.PLAY);
            startButton.setStyleName("hmq-content-button");
            layout.addComponents(headingLabel, helpButton, startButton);
        } else {
            final Button downloadLogsButton = new LogDownloadButton("Download Logs", recording, "hmq-content-button");
            downloadLogsButton.addStyleName("hmq-content-head-button-first");
            final TraceRecordingState state = componentFactory.stateOf(recording);
            if (TraceRecordingState.RUNNING.equals(state)) {
                final Button stopRecordingButton = new Button("Stop Trace Recording");
                stopRecordingButton.setIcon(FontAwesome.STOP);
                stopRecordingButton.setStyleName("hmq-content-button");
                stopRecordingButton.addStyleName("hmq-content-head-button-second");
                final ClickListener listener = new TraceRecordingStopDialog(ui, recording, traceRecordingManager);
                stopRecordingButton.addClickListener(listener);
                layout.addComponents(headingLabel, helpButton, downloadLogsButton, stopRecordingButton);
            } else {
                layout.addComponents(headingLabel, helpButton, downloadLogsButton);
            }
        }

        return layout;
    }

    @NotNull
    private HorizontalLayout buildBasicSettings() {
        final HorizontalLayout infoRow1 = new HorizontalLayout();
        infoRow1.setSizeFull();
        infoRow1.setSpacing(true);
        infoRow1.setStyleName("hmq-trace-basic-settings");
        final VerticalLayout nameLayout = buildNameField();
        final VerticalLayout startLayout = buildStartField();
        final VerticalLayout endLayout = buildEndField();
        final VerticalLayout spacer = new VerticalLayout();
        infoRow1.addComponents(nameLayout, startLayout, endLayout, spacer);
        // The four ratios add up to 1, so the name takes two fifths of the row, each date a fifth,
        // and the empty spacer the last fifth.
        infoRow1.setExpandRatio(nameLayout, 0.4f);
        infoRow1.setExpandRatio(startLayout, 0.2f);
        infoRow1.setExpandRatio(endLayout, 0.2f);
        infoRow1.setExpandRatio(spacer, 0.2f);
        return infoRow1;
    }

    @NotNull
    private VerticalLayout buildNameField() {
        final VerticalLayout nameLayout = new VerticalLayout();
        nameLabel = new Label("Name");
        nameLabel.setStyleName("hmq-key");

        final HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSizeFull();
        nameField = new TextField();
        final Label nameFieldValidationLabel = new Label();
        nameFieldValidationLabel.setStyleName("hmq-validation-label");
        nameField.setStyleName("hmq-input-field");
        nameField.addStyleName("hmq-no-radius-input-field");
        // traceName is empty in create mode, so this fills the field only when viewing an existing
        // recording.
        nameField.setValue(traceName);
        if (createMode) {
            // Name validation and its label exist only in create mode; in view mode the field is
            // disabled and shows the stored name.
            final TextChangeListener listener = new TraceNameChangeListener(nameFieldValidationLabel, nameLabel, unsaved, traceRecordingManager);
            nameField.addTextChangeListener(listener);
            nameLayout.addComponents(nameLabel, nameField, nameFieldValidationLabel);
        } else {
            nameField.setEnabled(false);
            nameLayout.addComponents(nameLabel, nameField);
        }
        return nameLayout;
    }

    @NotNull
    private VerticalLayout buildStartField() {
        final VerticalLayout startLayout = new VerticalLayout();
        startLabel = new Label("Start");
        startLabel.setStyleName("hmq-key");
        // HTML content mode lets the date listener put markup into the validation text.
        startValidationLabel = new Label("", ContentMode.HTML);
        startValidationLabel.setStyleName("hmq-validation-label");

        startDateField = new DateTimeField();
        if (createMode) {
            // A new recording defaults to starting now.
            startDateField.setValue(LocalDateTime.now().toDate());
            startLayout.addComponents(startLabel, startDateField, startValidationLabel);
        } else {
            startDateField.setValue(recording.getConfiguration().getStartDate().toDate());
            startDateField.setEnabled(false);
            startDateField.addStyleName("hmq-disabled-field");
            startLayout.addComponents(startLabel, startDateField);
        }
        return startLayout;
    }

    private VerticalLayout buildEndField() {
        final VerticalLayout endLayout = new VerticalLayout();
        endLabel = new Label("End");
        endLabel.setStyleName("hmq-key");
        endValidationLabel = new Label("", ContentMode.HTML);
        endValidationLabel.setStyleName("hmq-validation-label");


        endDateField = new DateTimeField();
        if (createMode) {
            // The default end is 3600 seconds after now, e.g. a page opened at 10:00 proposes
            // 10:00 to 11:00.
            endDateField.setValue(LocalDateTime.now().plusSeconds(3600).toDate());
            endLayout.addComponents(endLabel, endDateField, endValidationLabel);
        } else {
            // In view mode both dates come from the stored configuration and the fields are
            // disabled.
            endDateField.setValue(recording.getConfiguration().getEndDate().toDate());
            endDateField.setEnabled(false);
            endDateField.addStyleName("hmq-disabled-field");
            endLayout.addComponents(endLabel, endDateField);
        }
        return endLayout;
    }

    private VerticalLayout buildFiltersSection() {
        final VerticalLayout verticalLayout = new VerticalLayout();
        final HorizontalLayout heading = buildFiltersHeader();
        // The whole section is passed in so the Enter shortcut registered in create mode covers
        // both filter fields.
        final VerticalLayout filters = buildFilterArea(verticalLayout);
        verticalLayout.addComponents(heading, new HorizontalRule(), filters);
        return verticalLayout;
    }

    @NotNull
    private VerticalLayout buildFilterArea(VerticalLayout verticalLayout) {
        final VerticalLayout filterLayout = new VerticalLayout();
        filterLayout.setStyleName("hmq-trace-filters");

        // Created before the filter inputs because the add listeners receive this label.
        currentFiltersLabel = new Label("Current Filters");
        currentFiltersLabel.setStyleName("hmq-key");

        final CssLayout clientIdCssLayout = new CssLayout();
        final CssLayout topicCssLayout = new CssLayout();

        clientIdCssLayout.setStyleName("hmq-trace-client-id-filters-layout");
        topicCssLayout.setStyleName("hmq-trace-topic-filters-layout");

        // View mode lists one row per stored filter; in create mode the CssLayouts start empty and
        // FilterAddClickListener adds rows to them.
        if (!createMode) {
            for (String clientId : clientIds) {
                addFilterRow(clientId, clientIdCssLayout, true);
            }
            for (String topic : topics) {
                addFilterRow(topic, topicCssLayout, false);
            }
            filterLayout.addComponents(currentFiltersLabel, clientIdCssLayout, topicCssLayout);
        } else {
            final VerticalLayout clientIdFilterLayout = buildClientIdFilter(clientIdCssLayout);
            final VerticalLayout topicFilterLayout = buildTopicFilter(topicCssLayout);
            addEnterShortcut(verticalLayout);
            final HorizontalLayout hcontainer = new HorizontalLayout();
            final VerticalLayout spacer = new VerticalLayout();
            hcontainer.setSizeFull();
            hcontainer.setSpacing(true);
            hcontainer.addComponents(clientIdFilterLayout, topicFilterLayout, spacer);
            hcontainer.setExpandRatio(clientIdFilterLayout, 0.4f);
            hcontainer.setExpandRatio(topicFilterLayout, 0.4f);
            hcontainer.setExpandRatio(spacer, 0.2f);
            filterLayout.addComponents(currentFiltersLabel, clientIdCssLayout, topicCssLayout, hcontainer);
        }
        return filterLayout;
    }

    @NotNull
    private HorizontalLayout buildFiltersHeader() {
        final HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setStyleName("hmq-top-sub-title");
        final Label headingLabel = new Label("Filters");
        final HelpButton helpButton = componentFactory.filtersHelp(createMode);
        headerLayout.addComponents(headingLabel, helpButton);
        return headerLayout;
    }

    private VerticalLayout buildContentsSection() {
        final VerticalLayout verticalLayout = new VerticalLayout();
        final HorizontalLayout heading = buildContentsHeader();
        final HorizontalLayout infoRow2 = new HorizontalLayout();
        infoRow2.setSizeFull();
        infoRow2.setSpacing(true);
        infoRow2.setStyleName("hmq-trace-contents");
        final VerticalLayout mqttMessagesLayout = buildMessageTypeCheckboxes();
        infoRow2.addComponents(mqttMessagesLayout);
        verticalLayout.addComponents(heading, new HorizontalRule(), infoRow2);
        return verticalLayout;
    }

    @NotNull
    private VerticalLayout buildMessageTypeCheckboxes() {
        final VerticalLayout layout = new VerticalLayout();

        final HorizontalLayout headingLayout = new HorizontalLayout();
        headingLayout.setStyleName("hmq-info-heading");
        mqttMessagesLabel = new Label("MQTT Messages");
        final HelpButton helpButton = componentFactory.mqttMessagesHelp(createMode);
        headingLayout.addComponents(mqttMessagesLabel, helpButton);
        layout.addComponents(headingLayout);
        // One checkbox per MessageType constant, captioned with the constant name.
        for (MessageType type : MessageType.values()) {
            final CheckBox mqttMessageCheckBox = new CheckBox(type.name());
            mqttMessageCheckBox.setStyleName("hmq-trace-contents-checkbox");
            if (createMode) {
                mqttMessageCheckBox.addValueChangeListener(new MessageTypeChangeListener(type, messageTypes, unsaved));
            } else {
                mqttMessageCheckBox.setEnabled(false);
                mqttMessageCheckBox.addStyleName("hmq-disabled-field");
                // Ticked only after being disabled and with no listener attached, so showing the
                // stored types does not mark the page unsaved.
                if (messageTypes.contains(type.getMessageClass())) {
                    mqttMessageCheckBox.setValue(true);
                }
            }
            layout.addComponent(mqttMessageCheckBox);
        }
        return layout;
    }

    @NotNull
    private HorizontalLayout buildContentsHeader() {
        final HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setStyleName("hmq-top-sub-title");
        final Label headingLabel = new Label("Trace Recording Contents");
        final HelpButton helpButton = componentFactory.contentsHelp(createMode);
        headerLayout.addComponents(headingLabel, helpButton);
        return headerLayout;
    }

    // Pressing Enter in a filter field triggers the matching add button
    private void addEnterShortcut(VerticalLayout verticalLayout) {
        // The shortcut fires for Enter anywhere in the filter section; the target decides which
        // add button is clicked, and Enter in any other field does nothing.
        verticalLayout.addShortcutListener(new ShortcutListener("Enter", KeyCode.ENTER, null) {
            @Override
            public void handleAction(final Object sender, final Object target) {
                if (target.equals(clientIdFilterField)) {
                    addClientIdButton.click();
                }
                if (target.equals(topicFilterField)) {
                    addTopicButton.click();
                }
            }
        });
    }

    @NotNull
    private VerticalLayout buildClientIdFilter(CssLayout cssLayout) {
        final VerticalLayout clientIdFilterLayout = new VerticalLayout();

        final Label label = new Label("Client Identifier");
        final Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-validation-label");
        validationLabel.setContentMode(ContentMode.HTML);
        clientIdFilterField = new TextField();
        addClientIdButton = new Button();
        // Starts disabled; FilterTextChangeListener enables it from the field's text.
        addClientIdButton.setEnabled(false);
        label.setStyleName("hmq-key");
        clientIdFilterField.setStyleName("hmq-input-field");
        clientIdFilterField.addStyleName("hmq-no-radius-input-field");
        // EAGER mode sends text change events while typing, so the add button state follows each
        // keystroke rather than waiting for blur.
        clientIdFilterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        clientIdFilterField.addTextChangeListener(new FilterTextChangeListener(addClientIdButton));
        addClientIdButton.setStyleName("hmq-content-button");
        addClientIdButton.setIcon(FontAwesome.PLUS_CIRCLE);
        addClientIdButton.setCaption("Add ClientId Filter");
        // Passes clientIds as the set to add to and topics as the other set, with true for client
        // ids; buildTopicFilter passes the same sets swapped with false.
        addClientIdButton.addClickListener(new FilterAddClickListener(currentFiltersLabel, validationLabel, cssLayout, clientIds, topics, clientIdFilterField, addClientIdButton, true, unsaved));

        clientIdFilterLayout.addComponents(label, clientIdFilterField, validationLabel, addClientIdButton);
        return clientIdFilterLayout;
    }

    @NotNull
    private VerticalLayout buildTopicFilter(CssLayout cssLayout) {
        final VerticalLayout topicFilterLayout = new VerticalLayout();

        final Label label = new Label("Topic");
        final Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-validation-label");
        validationLabel.setContentMode(ContentMode.HTML);
        topicFilterField = new TextField();
        addTopicButton = new Button();
        addTopicButton.setEnabled(false);
        label.setStyleName("hmq-key");
        topicFilterField.setStyleName("hmq-input-field");
        topicFilterField.addStyleName("hmq-no-radius-input-field");
        topicFilterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        topicFilterField.addTextChangeListener(new FilterTextChangeListener(addTopicButton));
        addTopicButton.setStyleName("hmq-content-button");
        addTopicButton.setIcon(FontAwesome.PLUS_CIRCLE);
        addTopicButton.setCaption("Add Topic Filter");
        addTopicButton.addClickListener(new FilterAddClickListener(currentFiltersLabel, validationLabel, cssLayout, topics, clientIds, topicFilterField, addTopicButton, false, unsaved));

        topicFilterLayout.addComponents(label, topicFilterField, validationLabel, addTopicButton);
        return topicFilterLayout;
    }

    private void addFilterRow(final String text, final CssLayout cssLayout, final boolean clientIdRow) {
        final HorizontalLayout row = new HorizontalLayout();
        final Label keyLabel;
        if (clientIdRow) {
            keyLabel = new Label("ClientId");
            row.setStyleName("hmq-trace-filter-client-id");
        } else {
            keyLabel = new Label("Topic");
            row.setStyleName("hmq-trace-filter-topic");
        }


        // StringUtils.abbreviate caps the shown text at 50 characters, e.g. a 60-character filter
        // shows its first 47 characters plus "..."; the full text stays available as the tooltip.
        final Label value = new Label(StringUtils.abbreviate(text, 50));
        value.setDescription(text);

        row.addComponents(keyLabel, value);
        cssLayout.addComponent(row);
    }

    @Override
    public String getViewName() {
        return TITLE_TEXT;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public VerticalLayout getContentLayout() {
        return mainLayout;
    }

    @Override
    public VerticalLayout createFooter() {

        // Visible with an indeterminate progress bar until loadContent hides it after the body is
        // built.
        loadingLayout = new VerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);


        final HorizontalLayout refreshInfoLayout = new HorizontalLayout();
        refreshInfoLayout.setStyleName("hmq-loading-refresh-info");
        refreshInfoLayout.addComponent(new Label("Loading Trace Details...."));

        final Label takeTimeInfoLabel = new Label("Depending on the number of filters this can take a few minutes.");
        takeTimeInfoLabel.setStyleName("hmq-loading-take-time-info");


        loadingLayout.addComponents(progressBar, refreshInfoLayout, takeTimeInfoLabel);
        return loadingLayout;
    }

    @Override
    public VerticalLayout createHeader() {
        // Returns the same layout createFooter built, so the header and footer hooks share one
        // component.
        return loadingLayout;
    }

    public boolean isUnsaved() {
        // Reads the flag shared with the navigation guard and the create-mode listeners.
        return unsaved.get();
    }

    public void setUnsaved(final boolean unsaved) {
        this.unsaved.set(unsaved);
    }
}
