/*
 * Builds the page that lists trace recordings in two tables, one for active and one for finished
 * recordings, and shows a loading indicator while they are filled. createFooter must run before
 * the loading task, because that task hides the loadingLayout that createFooter creates.
 * loadContent then builds both sections on the injected executor, swaps the indicator for the
 * content and delivers the finished root layout through a future. createHeader hands out that same
 * loadingLayout instance, and getContentLayout returns mainLayout, which exists only once the
 * loading task has run.
 */
package app.trace.view;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;

import app.webinterface.executor.FrontendExecutor;

import widgets.HeaderBar;

import widgets.HelpButton;

import widgets.HorizontalRule;

import app.view.AbstractView;

import app.webui.ThemeImages;

import app.web.ContentLoader;

import app.trace.recording.TraceRecordingService;

import org.jetbrains.annotations.NotNull;

import javax.inject.Inject;

public class TraceRecordingsView extends AbstractView {

    public static final String NAME = "Trace Recordings";
    public static final Resource ICON = ThemeImages.traceMenuResource;
    public static final String VIEW_ID = "TraceRecordings";
    public static final String MENU_STYLE_NAME = "trace-menu-entry";

    /**
     * This is the same executor passed to the base class, kept here so loadContent can submit the
     * build task.
     */
    private final ListeningExecutorService executor;
    private final TraceRecordingService recordingService;
    private final TraceRecordingHelp helpTexts;

    private static final String title = "Trace Recordings";
    private static final String titleStyle = "hmq-title";

    private static final int maxItems = 13;

    /**
     * These are assigned outside the constructor, so each stays null until createFooter or the
     * loading task sets it.
     */
    private CssLayout content;
    private VerticalLayout mainLayout;
    private VerticalLayout loadingLayout;
    private ProgressBar progressBar;
    private HorizontalLayout refreshInfoLayout;

    @Inject
    public TraceRecordingsView(
            @NotNull final HeaderBar headerBar,
            @NotNull final ContentLoader contentLoader,
            @NotNull final EventDispatcher eventDispatcher,
            @FrontendExecutor @NotNull final ListeningExecutorService executor,
            @NotNull final TraceRecordingService recordingService,
            @NotNull final TraceRecordingHelp helpTexts) {
        super(headerBar, contentLoader, eventDispatcher, executor);

        this.executor = executor;
        this.recordingService = recordingService;
        this.helpTexts = helpTexts;
    }

    /**
     * Returns at once. The future completes only after the whole layout is built on the executor,
     * or fails with what stopped the build.
     * loadingLayout must already exist from createFooter before this task runs, or hiding it
     * fails.
     */
    @Override
    @NotNull
    public ListenableFuture<Component> loadContent() {

        // setFuture links the returned future to the submitted task. By Guava's contract,
        // cancelling the returned future also cancels the task.
        final SettableFuture<Component> future = SettableFuture.create();
        future.setFuture(executor.submit(() -> {
            content = createRootLayout();
            mainLayout = new VerticalLayout();
            mainLayout.setMargin(true);
            mainLayout.setId("hmq-content");

            // mainLayout must exist before these two calls, since both add their components to it.
            // The active section is added first, then the finished one.
            addActiveRecordingsSection();
            addFinishedRecordingsSection();

            // The content is attached and the indicator hidden only after both tables are filled,
            // so the indicator stays up for the whole build.
            loadingLayout.setVisible(false);
            mainLayout.setVisible(true);
            content.addComponent(mainLayout);
            return content;
        }));
        return future;
    }

    private void addActiveRecordingsSection() {
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setStyleName("hmq-top-sub-title");
        final Label label = new Label("Active Trace Recordings");
        final HelpButton help = helpTexts.activeRecordingsHelp();
        layout.addComponents(label, help);

        // Each section gets its own table. Setting the page length to the row count sizes the
        // table to its rows, so three recordings show exactly three rows.
        final TraceTable table = new TraceTable(getUI(), recordingService, helpTexts);
        table.addTraceRows(recordingService.getActiveRecordings());
        table.setPageLength(table.getItemCount()); //disable scrollbar

        final Link link = new Link();
        link.setStyleName("hmq-content-button");
        link.setIcon(FontAwesome.PLUS_CIRCLE);
        link.setCaption("Add new Trace Recording");
        // The link only changes the URL fragment to the create route; no click handler is
        // attached.
        link.setResource(new ExternalResource("#!TraceDetails/create"));
        layout.addComponent(link);

        // The active section is added whether or not it has rows. The two branches differ only in
        // the hmq-empty-table style given to an empty table.
        if (table.getItemCount() == 0) {
            table.addStyleName("hmq-empty-table");
            mainLayout.addComponents(layout, new HorizontalRule(), table);
        } else {
            mainLayout.addComponents(layout, new HorizontalRule(), table);
        }
    }

    private void addFinishedRecordingsSection() {
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setStyleName("hmq-top-sub-title");
        layout.addStyleName("hmq-trace-finished-traces-title");
        final Label label = new Label("Finished Trace Recordings");
        final HelpButton help = helpTexts.finishedRecordingsHelp();
        layout.addComponents(label, help);

        final TraceTable table = new TraceTable(getUI(), recordingService, helpTexts);
        table.addTraceRows(recordingService.getFinishedRecordings());
        table.setPageLength(table.getItemCount()); //disable scrollbar

        // Unlike the active section, the whole finished section, title row included, is left out
        // when there are no finished recordings.
        if (table.getItemCount() != 0) {
            mainLayout.addComponents(layout, new HorizontalRule(), table);
        }
    }

    @Override
    @NotNull
    public String getViewName() {
        return title;
    }

    @Override
    @NotNull
    public String getTitleStyle() {
        return titleStyle;
    }

    @Override
    public VerticalLayout getContentLayout() {
        // This is null until the loading task in loadContent has run.
        return mainLayout;
    }

    @Override
    @NotNull
    public VerticalLayout createFooter() {
        loadingLayout = new VerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        refreshInfoLayout = new HorizontalLayout();
        refreshInfoLayout.setStyleName("hmq-loading-refresh-info");
        final Label label = new Label("Refreshing Trace Recordings....");
        refreshInfoLayout.addComponent(label);

        final Label takeTimeLabel = new Label("Depending on the number of cluster nodes this can take a few minutes.");
        takeTimeLabel.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(progressBar, refreshInfoLayout, takeTimeLabel);
        return loadingLayout;
    }

    @Override
    @NotNull
    public VerticalLayout createHeader() {
        // This returns the instance built by createFooter, so header and footer share one object.
        // Before createFooter runs, it is null.
        return loadingLayout;
    }

}
