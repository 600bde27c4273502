/*
 * Builds the license page on the frontend executor: a root layout holding an "Active License"
 * section followed by an "Inactive Licenses" section, with each license rendered as one bordered
 * block that has a status notice and three detail columns. Every block is built through
 * showLicense, which reuses the same instance fields (license, notice, infoLayout and the value
 * labels) in a fixed order: initLabels creates fresh components, updateStatus picks one notice and
 * styles them, and buildInfoLayout fills and appends the block. The getters therefore expose the
 * components of the last license rendered.
 */
package app.view;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;

import app.web.ContentLoader;

import app.webinterface.executor.FrontendExecutor;

import app.webui.ThemeImages;

import dashboard.metrics.ConnectionsCurrentMetric;

import config.ConfigReader;

import app.license.DateProvider;

import app.license.License;

import app.license.type.LicenseType;

import app.license.service.LicenseService;

import model.status.Status;

import widgets.HeaderBar;

import widgets.HorizontalRule;

import widgets.Notice;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;

/**
 * Content View for license information that shows the license.
 */
public class LicenseView extends AbstractView {

    /**
     * The same executor is passed to the superclass; loadContent schedules its build task on it.
     */
    private final ListeningExecutorService executor;

    public static final String viewName = "License";
    public static final Resource icon = ThemeImages.licenseMenuResource;

    public static final String menuEntryId = "license-menu-entry";
    public static final String id = "License";
    private static final String titleText = "License";
    private static final String titleStyle = "hmq-title";
    private static final int sortOrder = 4;

    /**
     * Holds the footer from createRootLayout followed by contentLayout; the content future
     * completes with this component.
     */
    private CssLayout rootLayout;
    private Notice notice;
    private VerticalLayout contentLayout;
    /**
     * The block of the license currently being rendered; it is replaced on each showLicense call.
     */
    private VerticalLayout infoLayout;
    /**
     * Copied from the current license by updateStatus and read later by the message builders and
     * buildConnectionsInfo, so those must run after updateStatus.
     */
    private long connectionLimit;
    private LicenseType licenseType;

    /**
     * Value labels are recreated for each license by initLabels; the status methods restyle one of
     * them and the build methods set their text.
     */
    private Label connectionsLabel;
    private Label startDateLabel;
    private Label expiryLabel;
    private Label supportLabel;
    private final LicenseService licenseService;
    private final ConnectionsCurrentMetric connectionsMetric;
    private final DateProvider dateProvider;
    private final ConfigReader settings;
    /**
     * The license being rendered; every helper below reads it from here rather than taking it as a
     * parameter.
     */
    private License license;


    @Inject
    LicenseView(HeaderBar header, ContentLoader contentLoader, EventDispatcher viewFactory,
                LicenseService licenseService, final @FrontendExecutor ListeningExecutorService executor,
                final ConnectionsCurrentMetric connectionsMetric,
                final DateProvider dateProvider,
                final ConfigReader settings) {
        super(header, contentLoader, viewFactory, executor);
        this.licenseService = licenseService;
        this.executor = executor;
        this.connectionsMetric = connectionsMetric;
        this.dateProvider = dateProvider;
        this.settings = settings;
    }

    /**
     * Creating the Content Layout
     *
     */
    @Override
    public ListenableFuture<Component> loadContent() {

        // Completed by the task below with the finished root layout or, if building throws, with
        // that exception.
        final SettableFuture<Component> future = SettableFuture.create();

        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Creates the root with its footer first; the license sections are appended
                    // after it.
                    rootLayout = createRootLayout();

                    contentLayout = new VerticalLayout();
                    contentLayout.setId("hmq-content");
                    contentLayout.setStyleName("hmq-content");
                    contentLayout.addStyleName("hmq-content-license");

                    // The active license is passed on so that the same license is not listed a
                    // second time among the inactive ones.
                    License activeLicense = showActiveLicense();
                    showInactiveLicenses(activeLicense);

                    rootLayout.addComponent(contentLayout);
                    rootLayout.setId(id);

                    future.set(rootLayout);
                } catch (Exception e) {
                    future.setException(e);
                }
            }
        });
        return future;
    }

    /**
     * Adds the section heading and rule, renders the license the service reports as active and
     * returns it for the duplicate check in showInactiveLicenses.
     */
    private License showActiveLicense() {
        final Label activeLabel = new Label("Active License");
        activeLabel.addStyleName("hmq-sub-title");
        activeLabel.addStyleName("hmq-license-sub-title");
        contentLayout.addComponents(activeLabel, new HorizontalRule());
        License activeLicense = licenseService.getActiveLicense();
        showLicense(activeLicense);
        return activeLicense;
    }

    /**
     * Renders inactive and invalid licenses under a shared heading and counts each block shown,
     * skipping inactive entries equal to the active license. If nothing was shown, the heading and
     * rule added up front are removed again: inactive [A] with A active and no invalid licenses
     * gives a count of 0 and leaves no empty section, while inactive [A, B] gives 1 and keeps it.
     */
    private void showInactiveLicenses(License activeLicense) {

        List<License> inactiveLicenses = licenseService.getInactiveLicenses();

        Label inactiveLabel = new Label("Inactive Licenses");
        inactiveLabel.addStyleName("hmq-sub-title");
        inactiveLabel.addStyleName("hmq-license-sub-title");
        inactiveLabel.addStyleName("hmq-sub-title-not-first");
        HorizontalRule horizontalRule = new HorizontalRule();
        contentLayout.addComponents(inactiveLabel, horizontalRule);
        int count = 0;
        for (License inactiveLicense : inactiveLicenses) {
            if(inactiveLicense.equals(activeLicense)) {
                continue;
            }
            showLicense(inactiveLicense);
            ++count;
        }

        // Invalid licenses are shown without the active-license check.
        List<License> invalidLicenses = licenseService.getInvalidLicenses();
        for (License invalidLicense : invalidLicenses) {
            showLicense(invalidLicense);
            ++count;
        }

        if(count == 0) {
            contentLayout.removeComponent(inactiveLabel);
            contentLayout.removeComponent(horizontalRule);
        }

    }

    /**
     * Displays the license
     */
    private void showLicense(License licenseToDisplay) {

        // Stored in a field because the three steps below read it from there. They must run in
        // this order, since updateStatus styles the components initLabels creates and
        // buildInfoLayout reads the fields updateStatus sets.
        license = licenseToDisplay;

        //Initialize Info Layout
        initLabels();

        //Update Notices and Colors
        updateStatus();

        // Build Info Layout
        buildInfoLayout();
    }

    /**
     * initialize info labels
     */
    private void initLabels() {


        // New instances are made for each license, so each block gets its own components instead
        // of one set being moved between blocks.
        infoLayout = new VerticalLayout();
        connectionsLabel = new Label();
        startDateLabel = new Label();
        expiryLabel = new Label();
        supportLabel = new Label();

        // set Value Labels Style
        connectionsLabel.setStyleName("hmq-value");
        expiryLabel.setStyleName("hmq-value");
        startDateLabel.setStyleName("hmq-value");
        supportLabel.setStyleName("hmq-value");
    }

    /**
     * Chooses at most one notice for the current license. The branches are tried top to bottom and
     * the first match wins, so connection warnings outrank the evaluation, expiry, start and
     * support checks. Types other than NONE and CONNECTION_LIMITED can only get the connection
     * notices or the good state.
     */
    private void updateStatus() {

        //Instantiate new Notice
        notice = new Notice();

        //Get License Data
        connectionLimit = license.getLimits().getConnectionLimit();
        licenseType = license.getLicenseType();
        String contactMail = license.getContactEmail();
        String renewalUrl = license.getRenewalUrl();


        // Blocks this executor thread until the connection metric has been collected; a failure
        // surfaces as an unchecked exception, which loadContent turns into a failed future.
        long currentConnections = Futures.getUnchecked(connectionsMetric.collect());
        // The license's warning threshold, a connection count compared with currentConnections; a
        // value of 0 or less disables the first check.
        long expiry = license.getLimits().getWarningThreshold();
        // Both day counts are read from the configuration again for every rendered license.
        final int expirationLimit = settings.getInt("webinterface.license.expiration.threshold");
        final int expirationSupportLimit =  settings.getInt("webinterface.license.support.expiration.threshold");


        // If the warning threshold has been reached show the connection limit warning
        if(expiry > 0 && currentConnections >= expiry) {
            // Example: a warning threshold of 80 with 85 current connections reaches this branch
            // even when the license has also expired.
            showConnectionLimitSoon(contactMail, renewalUrl, currentConnections);
           }
        // If all connections are used show reached connection limit
        else if(connectionLimit > 0 && connectionLimit == currentConnections) {
           // Needs an exact match: with a limit of 100 this fires at 100 connections but not at
           // 101, and only when the warning threshold did not already fire.
           showConnectionLimitReached(contactMail, renewalUrl, currentConnections);
          }
        else if (LicenseType.NONE.equals(licenseType)) {
           showEvaluationWarning(contactMail,renewalUrl);
          }
        // If licence is connection limited & the end date has passed show expired notice
        else if(LicenseType.CONNECTION_LIMITED.equals(licenseType) && license.getEndDate().isBeforeNow() ) {
           // Tested before the expiring-soon branch because an end date in the past also satisfies
           // that branch's condition.
           showExpired(contactMail, renewalUrl);
          }
        // If licence is connection limited & the end date is within the threshold show expiring soon notice
        else if(LicenseType.CONNECTION_LIMITED.equals(licenseType) && license.getEndDate().minusDays(expirationLimit).isBeforeNow() ) {
            // Whole days from now to the end date: with a threshold of 30 and an end date 10 days
            // ahead, the previous test holds (end minus 30 days lies in the past) and 10 is shown.
            int days = Days.daysBetween(LocalDateTime.now().toDateTime(), license.getEndDate().toDateTime()).getDays();
            showExpiringSoon(contactMail, renewalUrl, days);
          }
        else if(LicenseType.CONNECTION_LIMITED.equals(licenseType) && license.getStartDate().isAfterNow()) {
           // Reached only for licenses that are neither expired nor close to expiry.
           showNotYetValid();
          }
        else if(LicenseType.CONNECTION_LIMITED.equals(licenseType) && license.getSupportedUntil().isBefore(dateProvider.today())) {
           // Support dates are compared with dateProvider.today() rather than with the current
           // instant used by the checks above.
           showRenewalError(contactMail);
          }
        else if(LicenseType.CONNECTION_LIMITED.equals(licenseType) && license.getSupportedUntil().minusDays(expirationSupportLimit).isBefore(dateProvider.today())) {
            showRenewalWarning(contactMail);
           }
        else {
            // If all is good show green notice
            infoLayout.addStyleName("hmq-good-border");
            // The notice is still added to the block by buildInfoLayout but stays hidden.
            notice.setVisible(false);
           }

        }


    /**
     * Each show method below marks the related value label, sets the block border and the notice
     * status, and writes an HTML message built from license data and the given contact details;
     * the warning variants keep the value label's normal style.
     */
    private void showRenewalWarning(final String contactMail) {

        supportLabel.setStyleName("hmq-value");
        infoLayout.addStyleName("hmq-warning-border");
        notice.setStatus(Status.WARN);
        notice.getMessageLabel().setValue("This license only has a software & support subscription until <font>" + license.getSupportedUntil().toString("yyyy-MM-dd") + "</font>. </br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " for a renewal of the software & support subscription soon ");
    }

    /**
     * Error variant of the support notice; the support date label gets the bad-value style.
     */
    private void showRenewalError(final String contactMail) {

        supportLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        notice.setStatus(Status.ERROR);
        notice.getMessageLabel().setValue("This license only has a software & support subscription until <font>" + license.getSupportedUntil().toString("yyyy-MM-dd") + "</font>. </br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " for a renewal of the software & support subscription " +
                "or downgrade to a supported Brokerline version for your license.");
    }

    /**
     * Only the start date label is marked; the message shows the start date formatted as
     * yyyy-MM-dd.
     */
    private void showNotYetValid() {
        startDateLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        notice.setStatus(Status.ERROR);
        notice.getMessageLabel().setValue("This license is not valid yet. Please wait until: <font>" + license.getStartDate().toString("yyyy-MM-dd") + "</font>");
    }

    private void showExpiringSoon(String contactMail, String renewalUrl, int days) {
        expiryLabel.setStyleName("hmq-value");
        infoLayout.addStyleName("hmq-warning-border");
        notice.setStatus(Status.WARN);
        notice.getMessageLabel().setValue("This license will expire in <font>" + days + "</font> days. </br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " or visit <a target='_blank' href='" + renewalUrl + "'>" + renewalUrl + "</a>");
    }

    private void showExpired(String contactMail, String renewalUrl) {
        expiryLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        notice.setStatus(Status.ERROR);
        notice.getMessageLabel().setValue("This license is expired. </br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " or visit <a target='_blank' href='" + renewalUrl + "'>" + renewalUrl + "</a>");
    }

    private void showEvaluationWarning(String contactMail, String renewalUrl) {
        connectionsLabel.setStyleName("hmq-value");
        infoLayout.addStyleName("hmq-warning-border");
        notice.setStatus(Status.WARN);
        notice.getMessageLabel().setValue("No valid license file found." +
                " Using evaluation license, restricted to <font>25</font> connections. " +
                "</br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " for a license upgrade " +
                "or visit <a target='_blank' href='" + renewalUrl + "'>" + renewalUrl + "</a>");
    }

    /**
     * The third argument is the current connection count from updateStatus, printed next to
     * connectionLimit.
     */
    private void showConnectionLimitSoon(String contactMail, String renewalUrl, long currentTime) {
        connectionsLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        notice.setStatus(Status.ERROR);
        notice.getMessageLabel().setValue("You will reach your maximum connection limit soon. (<font>"
                + currentTime + "</font>"
                + " of <font>" + connectionLimit + "</font>"
                + " connections already used) </br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " for a license upgrade " +
                "or visit <a target='_blank' href='" + renewalUrl + "'>" + renewalUrl + "</a>");
    }

    private void showConnectionLimitReached(String contactMail, String renewalUrl, long currentTime) {
        connectionsLabel.setStyleName("hmq-bad-value");
        infoLayout.addStyleName("hmq-error-border");
        notice.setStatus(Status.ERROR);
        notice.getMessageLabel().setValue("You have reached your maximum connection limit. (<font>"
                + currentTime + "</font>"
                + " of <font>" + connectionLimit + "</font>"
                + " connections used) </br>"
                + "Please contact <a href='mailTo:" + contactMail + "' >"
                + contactMail + "</a>" +
                " for a license upgrade " +
                "or visit <a target='_blank' href='" + renewalUrl + "'>" + renewalUrl + "</a>");
    }

    /**
     * Assembles the block: the notice on top, then a row of three columns (connections, dates,
     * issuer). For a NONE license the row is built but only the notice is added. The block is
     * appended to contentLayout, so blocks appear in the order showLicense was called.
     */
    private void buildInfoLayout() {

        //Sizes & Margin Info
        infoLayout.setSizeFull();
        infoLayout.setMargin(true);
        infoLayout.setSpacing(true);
        infoLayout.addStyleName("hmq-content-license-information-layout");


        //instantiate layout
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setStyleName("hmq-content-license-information");
        horizontalLayout.setSizeFull();

        //build sub layouts
        VerticalLayout connections = buildConnectionsInfo();
        VerticalLayout dates = buildDatesInfo();
        VerticalLayout issued = buildIssuedInfo();

        //Add sub layout to info layout
        horizontalLayout.addComponents(connections, dates, issued);

        //Add sub layouts to the main layout
        if(!LicenseType.NONE.equals(license.getLicenseType())) {
           infoLayout.addComponents(notice, horizontalLayout);
        } else {
            infoLayout.addComponents(notice);
        }


        //Add main layout to the content layout
        contentLayout.addComponent(infoLayout);
    }

    @NotNull
    private VerticalLayout buildConnectionsInfo() {
        boolean isCluster = license.getLimits().isCluster();
        VerticalLayout connectionsLayout = new VerticalLayout();
        Label cluster = new Label();
                cluster.addStyleName("hmq-value");
        // Reads the licenseType field set by updateStatus, so this must run after it; evaluation
        // licenses get the check icon.
        if (isCluster || this.licenseType.equals(LicenseType.NONE)) {
            cluster.setIcon(FontAwesome.CHECK);
        } else {
            cluster.setIcon(FontAwesome.TIMES);
        }


        //Labels
        Label connectionsKey = new Label("Connections:");

        Label clusterKey = new Label("Cluster License:");


        connectionsKey.setStyleName("hmq-key");
        clusterKey.setStyleName("hmq-key");
        // A limit of 0 is shown as Unlimited; any other value, e.g. 500, is shown as that number.
        connectionsLabel.setValue(connectionLimit != 0 ? connectionLimit + "" : "Unlimited" + "");


        Label filename = new Label("Filename");
        Label filenameValue = new Label(license.getFilename());
        filename.setStyleName("hmq-key");

        filenameValue.setStyleName("hmq-value");

        connectionsLayout.addComponents(
                connectionsKey,
                connectionsLabel,
                clusterKey,
                cluster,
                filename,
                filenameValue);
        return connectionsLayout;
    }

    @NotNull
    private VerticalLayout buildDatesInfo() {
        // Missing dates fall back to the current time so that formatting does not fail; such a
        // field then shows today's date.
        final DateTime startDate = license.getStartDate() != null ? license.getStartDate() : DateTime.now();
        final DateTime endDate = license.getEndDate() != null ? license.getEndDate() : DateTime.now();
        final DateTime supportedUntil = license.getSupportedUntil() != null ? license.getSupportedUntil() : DateTime.now();


        VerticalLayout datesLayout = new VerticalLayout();
        Label startDateKey = new Label("Start Date:");
        Label endDateKey = new Label("End Date:");
        Label supportedUntilKey = new Label("Supported Until:");
        startDateKey.setStyleName("hmq-key");
        endDateKey.setStyleName("hmq-key");
        supportedUntilKey.setStyleName("hmq-key");
        startDateLabel.setValue(startDate.toString("yyyy-MM-dd"));
        expiryLabel.setValue(endDate.toString("yyyy-MM-dd"));
        supportLabel.setValue(supportedUntil.toString("yyyy-MM-dd"));
        datesLayout.addComponents(startDateKey, startDateLabel, endDateKey, expiryLabel, supportedUntilKey, supportLabel);
        return datesLayout;
    }

    @NotNull
    private VerticalLayout buildIssuedInfo() {
        String issuedTo = license.getIssuedTo();
        String contact = license.getContact();
        String email = license.getEmail();

        VerticalLayout issuedLayout = new VerticalLayout();
        Label issuedToKey = new Label("Issued to:");
        Label contactKey = new Label("Contact:");
        Label emailKey = new Label("Email:");
        issuedToKey.setStyleName("hmq-key");
        contactKey.setStyleName("hmq-key");
        emailKey.setStyleName("hmq-key");
        Label issuedToValueLabel = new Label(issuedTo);
        Label contactLabel = new Label(contact);
        Label emailLabel = new Label(email);

        emailLabel.setStyleName("hmq-value");
        issuedToValueLabel.setStyleName("hmq-value");
        contactLabel.setStyleName("hmq-value");

        issuedLayout.addComponents(issuedToKey, issuedToValueLabel, contactKey, contactLabel, emailKey, emailLabel);
        return issuedLayout;
    }


    //////////////////////////////////////////
    // Implement ViewPage Interface
    /////////////////////////////////////////


    @Override
    public String getViewName() {
        return viewName;
    }


    @Override
    public String getTitleStyle() {
        return titleStyle;
    }


    @Override
    public VerticalLayout getContentLayout() {
        // Null until loadContent's task has run; after that it is the layout holding all license
        // blocks.
        return contentLayout;
    }

    /**
     * These getters return the components of the license rendered last by showLicense.
     */
    public Notice getNotice() {
        return notice;
    }

    public Label getConnectionsLabel() {
        return connectionsLabel;
    }

    public Label getStartDateLabel() {
        return startDateLabel;
    }

    public Label getExpiryLabel() {
        return expiryLabel;
    }

    public Label getSupportLabel() {
        return supportLabel;
    }

    @Override
    public VerticalLayout createHeader() {
        // A fresh empty layout on each call; AbstractView.enter shows it as the placeholder root.
        return new VerticalLayout();
    }

    @Override
    public VerticalLayout createFooter() {
        // Also fresh on each call; createRootLayout places one at the start of the root.
        return new VerticalLayout();
    }



}
