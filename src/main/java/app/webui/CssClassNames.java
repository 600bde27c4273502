/*
 * Holds the web interface's shared string constants in one place. Most are CSS class names for
 * components. Others are visible labels and table column headings, boxed column indexes for the
 * client, dropped-message and trace tables, and a date-time pattern. Every member is public,
 * static and final, and the class has no methods or changing state, so callers read the values
 * directly. The String members are compile-time constants that javac copies into each class that
 * reads them, so a changed value only reaches classes recompiled along with this one.
 */
package app.webui;

/**
 * Holds no instance fields or methods, so every member is read through the class name, for example
 * CssClassNames.menuClass.
 */
public class CssClassNames {

    /** Smaller Texts **/
    public static final String brandName = "hivemq";
    /**
     * Uses the letter syntax of the standard Java date formatters. yyyy is the four-digit year,
     * uppercase MM the month (lowercase mm would mean minutes) and HH the hour from 00 to 23, so
     * an afternoon moment shows as 15:05:09 rather than 03:05:09.
     */
    public static final String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * Plain text rather than a class name, even though it sits among the style names.
     */
    public static final String webInterfaceTitle = "Examplebroker Webinterface";

    /** Main View **/
    public static final String uiRootClass = "hmq-ui";
    /**
     * Most values share the hmq- prefix. Renaming one here changes only the string put on
     * components, so any stylesheet selector written against the old name stops matching. Nothing
     * in this class ties the two together.
     */
    public static final String mainClass = "hmq-main";

    /** Login **/
    public static final String loginClass = "hmq-login";
    public static final String loginFormClass = "hmq-login-form";
    public static final String loginLinksClass = "hmq-login-links";
    public static final String loginButtonClass = "hmq-login-button";
    public static final String loginDocuLinkClass = "hmq-login-docu-link";
    public static final String loginLogoClass = "hmq-login-logo";
    public static final String loginVersionClass = "hmq-login-version";
    public static final String loginErrorClass = "hmq-login-error";

    /** Menu **/
    public static final String menuClass = "hmq-menu";
    public static final String sidebarClass = "hmq-sidebar";
    public static final String menuItemClass = "hmq-menu-item";
    public static final String subMenuItemClass = "hmq-sub-menu-item";
    public static final String menuItemsClass = "hmq-menu-items";
    public static final String menuHelpClass = "hmq-menu-help";
    /**
     * Unlike its neighbours it has no hmq- prefix, so it works as a generic state marker. A rule
     * can match it together with another class, for example an element carrying both hmq-menu-item
     * and selected.
     */
    public static final String selectedClass = "selected";
    public static final String versionClass = "hmq-version";
    public static final String horizontalLineClass = "hmq-horizontal-line";
    public static final String logoClass = "hmq-logo";

    /** Header **/
    public static final String headerClass = "hmq-header";
    public static final String headerContentClass = "hmq-header-content";
    public static final String logoutButtonClass = "hmq-logout-button";
    public static final String logoutUsernameClass = "hmq-logout-username";
    /**
     * The header holds a close-window button as well as the logout button and username, each with
     * its own class.
     */
    public static final String closeWindowButtonWithTextClass = "hmq-close-window-button-with-text";

    /** Popups **/
    public static final String popupTextareaClass = "hmq-popup-textarea";
    public static final String popupHeadClass = "hmq-popup-head";
    public static final String popupTitleClass = "hmq-popup-title";
    public static final String popupLayoutClass = "hmq-popup-layout";
    public static final String popupContentClass = "hmq-popup-content";
    public static final String popupCertificateClass = "hmq-popup-certificate";
    /**
     * Each popup part has its own class, from head and title down to the certificate and
     * save-trace variants, so one popup type can be styled without touching the others.
     */
    public static final String popupSaveTraceClass = "hmq-popup-save-trace";

    /** Show More Component **/
    public static final String showMoreClass = "hmq-show-more";
    public static final String showMoreContentClass = "hmq-show-more-content";

    /** Confirmation Messages **/
    public static final String confirmYesClass = "hmq-confirm-yes";
    public static final String confirmNoClass = "hmq-confirm-no";
    public static final String confirmButtonsClass = "hmq-confirm-buttons";
    public static final String confirmInfoClass = "hmq-confirm-info";
    /**
     * The confirm group splits a dialog into window, info text, button row and the yes and no
     * buttons, so the two buttons can be styled apart.
     */
    public static final String confirmWindowClass = "hmq-confirm-window";

    /** Help **/
    public static final String helpClass = "hmq-help";
    public static final String helpListClass = "hmq-help-list";
    public static final String helpImageClass = "hmq-help-image";
    public static final String helpIconClass = "hmq-help-icon";

    /** Unsaved Check **/
    public static final String unsavedCheckClass = "hmq-unsaved-check";

    /** Titles **/
    public static final String titleClass = "hmq-title";
    public static final String subTitleClass = "hmq-sub-title";
    public static final String chartTitleClass = "hmq-chart-title";
    public static final String topSubTitleClass = "hmq-top-sub-title";
    public static final String tableWithFilterTitleClass = "hmq-table-with-filter-title";
    public static final String licenseSubTitleClass = "hmq-license-sub-title";
    /**
     * Separate from subTitleClass, so a sub title that is not the first one on a page can get
     * different spacing from the first. An element wanting both rule sets must carry both classes.
     */
    public static final String subTitleNotFirstClass = "hmq-sub-title-not-first";

    /** Tree Components **/
    public static final String rootClass = "hmq-root";
    public static final String keyClass = "hmq-key";
    public static final String valueClass = "hmq-value";

    /** Info / Subinfo / Heading **/
    public static final String subInfoClass = "hmq-sub-info";
    public static final String infoHeadingClass = "hmq-info-heading";

    /** Style Removal **/
    public static final String noStylesClass = "hmq-no-styles";

    /** Loading and Content **/
    public static final String loadingClass = "hmq-loading";
    public static final String contentClass = "hmq-content";
    /**
     * The content- names extend hmq-content only as a naming scheme. CSS treats each string as a
     * separate class, so an element given one of them does not get the hmq-content rules unless it
     * also carries that class.
     */
    public static final String contentErrorClass = "hmq-content-error";
    public static final String viewContentClass = "hmq-view-content";
    public static final String contentLicenseClass = "hmq-content-license";
    public static final String contentLicenseInformationClass = "hmq-content-license-information";
    public static final String contentLicenseInformationLayoutClass = "hmq-content-license-information-layout";
    public static final String contentClientTableClass = "hmq-content-client-table";
    public static final String contentMessageDropTableClass = "hmq-content-message-drop-table";
    public static final String contentClientTopVerticalClass = "hmq-content-client-top-vertical";
    public static final String contentClientTopHorizontalClass = "hmq-content-client-top-horizontal";
    public static final String contentPluginTableClass = "hmq-content-plugin-table";
    /**
     * The value ends in label-noplugins, while the constant name puts Label after Plugin. A
     * stylesheet selector has to use the string as written here.
     */
    public static final String contentPluginNoPluginsLabelClass = "hmq-content-plugin-label-noplugins";
    public static final String contentClientTopRowClass = "hmq-content-client-top-row";
    public static final String iconTextWarningClass = "hmq-icon-text-warning";

    /** Input Fields **/
    public static final String inputFieldClass = "hmq-input-field";
    public static final String invalidFieldClass = "hmq-invalid-field";
    /**
     * Two invalid-state classes with different strings. Adding or removing one on an element
     * leaves the other untouched.
     */
    public static final String invalidInputClass = "hmq-invalid-input";
    public static final String roundInputClass = "hmq-round-input";
    public static final String noRadiusInputFieldClass = "hmq-no-radius-input-field";
    public static final String disabledFieldClass = "hmq-disabled-field";

    /** Value States **/
    public static final String goodValueClass = "hmq-good-value";
    /**
     * Good and bad value classes form a pair. If an element carries both, both rule sets apply,
     * and for conflicting properties of equal specificity the rule later in the stylesheet wins. A
     * component switching between them therefore has to drop one when it adds the other.
     */
    public static final String badValueClass = "hmq-bad-value";

    /** Table Link Button **/
    public static final String tableLinkButtonClass = "hmq-table-link-button";

    /** Filtergrid **/
    public static final String filterGridClass = "hmq-filter-grid";

    /** Loading Sign **/
    public static final String loadingProgressClass = "hmq-loading-progress";
    public static final String loadingRefreshInfoClass = "hmq-loading-refresh-info";
    public static final String loadingTakeTimeInfoClass = "hmq-loading-take-time-info";
    public static final String clientsSnapshotInfoClass = "hmq-clients-snapshot-info";
    public static final String clientsSnapshotTimestampClass = "hmq-clients-snapshot-timestamp";
    /**
     * Loading and snapshot names cover a progress indicator, refresh and wait notices, the
     * snapshot time and the refresh button of the clients view.
     */
    public static final String clientsRefreshButtonClass = "hmq-clients-refresh-button";

    /** Combobox **/
    public static final String contentComboboxClass = "hmq-content-combobox";

    /** Button **/
    public static final String contentButtonClass = "hmq-content-button";
    public static final String contentLinkButtonClass = "hmq-content-link-button";
    public static final String contentHeadButtonClass = "hmq-content-head-button";
    public static final String contentHeadButtonFirstClass = "hmq-content-head-button-first";
    public static final String contentHeadButtonSecondClass = "hmq-content-head-button-second";
    public static final String linkButtonClass = "hmq-link-button";
    /**
     * The small variant is a class of its own. An element that should get both the base
     * link-button rules and the small ones carries hmq-link-button and hmq-link-button-small
     * together.
     */
    public static final String linkButtonSmallClass = "hmq-link-button-small";
    public static final String contentButtonIconOnlyClass = "hmq-content-button-icon-only";
    public static final String tableButtonClass = "hmq-table-button";

    /** Empty Table **/
    public static final String emptyTableClass = "hmq-empty-table";

    /** Refresh Information, Labels and Borders **/
    public static final String clientsRefreshInfoClass = "hmq-clients-refresh-info";
    public static final String warningLabelClass = "hmq-warning-label";
    public static final String warningLabelCenteredClass = "hmq-warning-label-centered";
    public static final String goodLabelClass = "hmq-good-label";
    public static final String infoLabelClass = "hmq-info-label";
    public static final String warningLabelAltClass = "hmq-warning-label";
    public static final String errorLabelClass = "hmq-error-label";
    public static final String normalLabelClass = "hmq-normal-label";
    public static final String validationLabelClass = "hmq-validation-label";
    public static final String warningLayoutClass = "hmq-warning-layout";
    /**
     * Good, warning and error borders are three separate classes, like the matching label classes
     * above. Moving a component between states means swapping one class for another rather than
     * editing a shared one.
     */
    public static final String goodBorderClass = "hmq-good-border";
    public static final String warningBorderClass = "hmq-warning-border";
    public static final String errorBorderClass = "hmq-error-border";

    /** Client Detail **/
    public static final String clientDetailHeadingClass = "hmq-client-detail-heading";
    public static final String clientHeaderTopInfoClass = "hmq-client-header-top-info";
    public static final String clientHeaderSubInfoClass = "hmq-client-header-sub-info";
    public static final String refreshPageButtonClass = "hmq-refresh-page-button";
    public static final String disconnectClientButtonClass = "hmq-disconnect-client-button";
    public static final String clientSubscriptionsTableClass = "hmq-client-subscriptions-table";
    public static final String clientSubscriptionsTableRowClass = "hmq-client-subscriptions-table-row";
    /**
     * The head row and body rows of the subscriptions table use distinct classes, and the
     * shared-subscriptions table below repeats the same structure under its own names. Styling one
     * table leaves the other as it is.
     */
    public static final String clientSubscriptionsTableHeadRowClass = "hmq-client-subscriptions-table-head-row";
    public static final String clientSubscriptionsAddNewClass = "hmq-client-subscriptions-add-new";
    public static final String clientSharedSubscriptionsTableClass = "hmq-client-shared-subscriptions-table";
    public static final String clientSharedSubscriptionsTableRowClass = "hmq-client-shared-subscriptions-table-row";
    public static final String clientSharedSubscriptionsTableHeadRowClass = "hmq-client-shared-subscriptions-table-head-row";
    public static final String clientSharedSubscriptionsAddNewClass = "hmq-client-shared-subscriptions-add-new";
    public static final String clientDetailInvalidFieldClass = "hmq-client-detail-invalid-field ";


    /**
     * From here on the class also holds display text. These three are column headings, not style
     * names.
     */
    public static final String nameColumnLabel = "Name";
    public static final String authorLabel = "Author";
    public static final String versionLabel = "Version";

    /**
     * Pagination Bar
     */

    public static final String paginationButtonClass = "hmq-pagination-button";
    public static final String paginationButtonSmallClass = "hmq-pagination-button-small";
    public static final String paginationButtonMediumClass = "hmq-pagination-button-medium";
    public static final String paginationButtonLargeClass = "hmq-pagination-button-large";
    /**
     * The four size classes, small through extra-large, are alternatives for a pagination button.
     * The base paginationButtonClass is a separate string, so an element needs it as well to get
     * the shared rules.
     */
    public static final String paginationButtonExtraLargeClass = "hmq-pagination-button-extra-large";
    public static final String paginationClass = "hmq-pagination";
    public static final String paginationButtonLastClass = "hmq-pagination-button-last";
    public static final String paginationButtonOneClass = "hmq-pagination-button-one";
    public static final String paginationButtonPreviousClass = "hmq-pagination-button-previous";
    /**
     * The first, previous, next and last buttons each have a role class apart from the size
     * classes, so a button can carry a size and a role at once.
     */
    public static final String paginationButtonNextClass = "hmq-pagination-button-next";
    public static final String paginationPageInfoClass = "hmq-pagination-pageinfo";
    public static final String paginationMaxPerPageClass = "hmq-pagination-max-per-page";

    /** Clients Table Columns Names */
    public static final String clientIdLabel = "ClientID";
    /**
     * Column headings for the clients table, shown to the user as written.
     */
    public static final String cleanSessionLabel = "Clean Session";
    public static final String connectedLabel = "Connected";
    public static final String nodeLabel = "Node";
    public static final String usernameLabel = "Username";
    public static final String ipAddressLabel = "IP Address";

    /** Clients Table Columns Index */
    public static final Integer clientColumnZero = 0;
    /**
     * The column positions run from zero through four and are boxed Integer values. Autoboxing
     * goes through Integer.valueOf, which hands out shared cached instances for small values like
     * these, and they unbox to int wherever an index is needed.
     */
    public static final Integer clientColumnOne = 1;
    public static final Integer clientColumnTwo = 2;
    public static final Integer clientColumnThree = 3;
    public static final Integer clientColumnFour = 4;

    /** Dropped Messages Table Columns Names */
    public static final String droppedClientIdLabel = "ClientID";
    /**
     * Reason headings for the dropped-messages table. Several texts repeat those in the
     * shared-group block below, but they are separate constants, so editing one leaves the other
     * unchanged.
     */
    public static final String firstMessageDroppedReason = "First Message Dropped";
    public static final String lastMessageDroppedReason = "Last Message Dropped";
    public static final String internalErrorReason = "Internal Error";
    public static final String beforePublishSendReason = "Before publish send";
    public static final String clientNotConnectedReason = "Client not connected";
    public static final String offlineQueueFullReason = "Offline message queue full";
    public static final String inflightQueueFullReason = "Inflight queue full";
    public static final String qos0QueueNotEmptyReason = "QoS 0 queue not empty";
    public static final String qos0ChannelNotWritableReason = "QoS 0 channel not writable";

    /** Dropped Messages Table Columns Index */
    public static final Integer droppedReasonIndexZero = 0;
    /**
     * There are ten positions, zero through nine, as many as the ten headings above counting
     * droppedClientIdLabel.
     */
    public static final Integer droppedReasonIndexOne = 1;
    public static final Integer droppedReasonIndexTwo = 2;
    public static final Integer droppedReasonIndexThree = 3;
    public static final Integer droppedReasonIndexFour = 4;
    public static final Integer droppedReasonIndexFive = 5;
    public static final Integer droppedReasonIndexSix = 6;
    public static final Integer droppedReasonIndexSeven = 7;
    public static final Integer droppedReasonIndexEight = 8;
    public static final Integer droppedReasonIndexNine = 9;

    /** Dropped Messages Group Table Columns Names */
    public static final String sharedGroupLabel = "Shared Group";
    /**
     * Same wording as the matching per-client reasons, kept as independent constants for the
     * shared-group table.
     */
    public static final String sharedFirstMessageDroppedLabel = "First Message Dropped";
    public static final String sharedLastMessageDroppedLabel = "Last Message Dropped";
    public static final String sharedInternalErrorLabel = "Internal Error";
    public static final String sharedClientNotConnectedLabel = "Client not connected";
    public static final String sharedInflightQueueFullLabel = "Inflight queue full";

    /** Dropped Messages Group Table Columns Index */
    public static final Integer sharedReasonIndexZero = 0;
    /**
     * There are six positions, zero through five, as many as the six shared-group headings above
     * counting sharedGroupLabel.
     */
    public static final Integer sharedReasonIndexOne = 1;
    public static final Integer sharedReasonIndexTwo = 2;
    public static final Integer sharedReasonIndexThree = 3;
    public static final Integer sharedReasonIndexFour = 4;
    public static final Integer sharedReasonIndexFive = 5;

    /** Dropped Messages Table CSS */
    public static final String droppedMessageTableFilterClass = "hmq-dropped-message-table-filter";
    /**
     * Each dropped-message table has its own filter class, so the per-client and per-group filters
     * can be styled apart.
     */
    public static final String droppedMessageGroupTableFilterClass = "hmq-dropped-message-group-table-filter";


    /** Clients Help View **/
    public static final String connectedClass = "hmq-connected";
    /**
     * The connected and not-connected classes are separate strings. A view marking client state
     * should give an element only one of them, since both rule sets apply when both are present.
     */
    public static final String notConnectedClass = "hmq-not-connected";
    public static final String legendClass = "hmq-legend";
    public static final String legendAltClass = "hmq-legend";
    public static final String legendHeadClass = "hmq-legend-head";
    public static final String legendTextClass = "hmq-legend-text";
    public static final String legendTextShortClass = "hmq-legend-text-short";
    public static final String legendTextLongClass = "hmq-legend-text-long";
    public static final String clientIconClass = "hmq-client-icon";
    public static final String clientIconSmallClass = "hmq-client-icon-small";
    public static final String clientIconRedClass = "hmq-client-icon-red";
    /**
     * Red and green icon classes are colour variants alongside clientIconClass and
     * clientIconSmallClass. Each is its own class, so an icon wanting the base rules carries both.
     */
    public static final String clientIconGreenClass = "hmq-client-icon-green";
    public static final String clientsHelpHeadClass = "hmq-clients-help-head";
    public static final String clientsHelpTextClass = "hmq-clients-help-text";

    /** Dashboard Charts **/
    public static final String chartClass = "hmq-chart";
    public static final String areaChartClass = "hmq-area-chart";
    public static final String pieChartClass = "hmq-pie-chart";
    /**
     * Visible text placed among the chart style names.
     */
    public static final String clientLabel = "Client";

    /** Dashboard **/
    public static final String dashboardClass = "hmq-dashboard";
    public static final String dashboardTabClass = "hmq-dashboard-tab";
    public static final String dashboardTabNameClass = "hmq-dashboard-tab-name";
    public static final String dashboardSelectedTabClass = "hmq-dashboard-selected-tab";

    /**
     * This value holds two space-separated tokens. In an HTML class attribute that gives the
     * element both the shared hmq-dashboard-tab class and a per-tab class such as connections, so
     * one rule can style all tabs and another a single tab. The six constants that follow use the
     * same form.
     */
    public static final String dashboardTabConnectionsClass = "hmq-dashboard-tab connections";
    public static final String dashboardTabIncomingClass = "hmq-dashboard-tab incoming";
    public static final String dashboardTabOutgoingClass = "hmq-dashboard-tab outgoing";
    public static final String dashboardTabSubscriptionsClass = "hmq-dashboard-tab subscriptions";
    public static final String dashboardTabRetainedClass = "hmq-dashboard-tab retained";
    public static final String dashboardTabQueuedClass = "hmq-dashboard-tab queued";
    public static final String dashboardTabNodesClass = "hmq-dashboard-tab nodes";

    /**
     * Top, middle and bottom dashboard regions each have their own class.
     */
    public static final String dashboardTopClass = "hmq-dashboard-top";
    public static final String dashboardMiddleClass = "hmq-dashboard-middle";

    public static final String dashboardGraphClass = "hmq-dashboard-graph";

    public static final String dashboardAttentionLogClass = "hmq-dashboard-attention-log";
    /**
     * Attention-log names cover the container, table header and cells, single entries, the logo
     * and the getting-started, start, learn and libraries sections.
     */
    public static final String dashboardAttentionLogTableHeaderClass = "hmq-dashboard-attention-log-table-header";
    public static final String dashboardAttentionLogTableCellClass = "hmq-dashboard-attention-log-table-cell";
    public static final String dashboardAttentionLogEntryClass = "hmq-dashboard-attention-log-entry";
    public static final String dashboardAttentionLogLogoClass = "hmq-dashboard-attention-log-logo";
    public static final String dashboardAttentionLogGettingStartedClass = "hmq-dashboard-attention-log-getting-started";
    public static final String dashboardAttentionLogStartClass = "hmq-dashboard-attention-log-start";
    public static final String dashboardAttentionLogLearnClass = "hmq-dashboard-attention-log-learn";
    public static final String dashboardAttentionLogLibrariesClass = "hmq-dashboard-attention-log-libraries";
    public static final String dashboardLicenseInfoClass = "hmq-dashboard-license-info";

    public static final String dashboardNodeStatisticsClass = "hmq-dashboard-node-statistics";

    public static final String dashboardBottomClass = "hmq-dashboard-bottom";

    public static final String resetZoomButtonClass = "hmq-reset-zoom-button";
    public static final String dashboardStatTabClass = "hmq-dashboard-stat-tab";
    /**
     * The right, middle and left stat tab classes are positional variants of
     * dashboardStatTabClass, which is a separate string.
     */
    public static final String dashboardStatTabRightClass = "hmq-dashboard-stat-tab-right";
    public static final String dashboardStatTabMiddleClass = "hmq-dashboard-stat-tab-middle";
    public static final String dashboardStatTabLeftClass = "hmq-dashboard-stat-tab-left";
    public static final String dashboardAtTheMomentClass = "hmq-dashboard-at-the-moment";

    /** Trace **/
    public static final String traceTableClass = "hmq-trace-table";
    /**
     * Trace names cover the table, basic settings and filter areas, the client-ID and topic filter
     * inputs, the contents checkboxes, the state key and value cells, and the add, save and
     * finished-traces controls.
     */
    public static final String traceBasicSettingsClass = "hmq-trace-basic-settings";
    public static final String traceFiltersClass = "hmq-trace-filters";
    public static final String traceClientIdFiltersLayoutClass = "hmq-trace-client-id-filters-layout";
    public static final String traceTopicFiltersLayoutClass = "hmq-trace-topic-filters-layout";
    public static final String traceFilterClientIdClass = "hmq-trace-filter-client-id";
    public static final String traceFilterTopicClass = "hmq-trace-filter-topic";
    public static final String traceContentsClass = "hmq-trace-contents";
    public static final String traceContentsCheckboxClass = "hmq-trace-contents-checkbox";
    public static final String traceStateValueClass = "hmq-trace-state-value";
    public static final String traceStateKeyClass = "hmq-trace-state-key";
    public static final String traceAddNewButtonClass = "hmq-trace-add-new-button";
    public static final String traceSaveButtonClass = "hmq-trace-save-button";
    public static final String traceFinishedTracesTitleClass = "hmq-trace-finished-traces-title";

    /**
     * Column headings for the trace table. traceNameLabel has the same text as nameColumnLabel but
     * is a separate constant.
     */
    public static final String stateLabel = "State";
    public static final String traceNameLabel = "Name";
    public static final String startLabel = "Start";
    public static final String endLabel = "End";
    public static final String downloadLabel = "Download";
    public static final String stopLabel = "Stop";
    public static final String removeLabel = "Remove";

    /** Trace Table Columns Index */
    public static final Integer traceIndexZero = 0;
    /**
     * There are seven positions, zero through six, as many as the seven headings from stateLabel
     * to removeLabel.
     */
    public static final Integer traceIndexOne = 1;
    public static final Integer traceIndexTwo = 2;
    public static final Integer traceIndexThree = 3;
    public static final Integer traceIndexFour = 4;
    public static final Integer traceIndexFive = 5;
    public static final Integer traceIndexSix = 6;

    /** Validation **/
    public static final String topicValidationZeroClass = "topic-validation-0";
    /**
     * The validation classes carry no hmq- prefix and end in a number, so selectors must use these
     * exact strings.
     */
    public static final String topicValidationOneClass = "topic-validation-1";
    public static final String groupValidationZeroClass = "group-validation-0";

    /** Menu Entries **/
    public static final String dashboardMenuEntryClass = "dashboard-menu-entry";
    /**
     * The menu entry classes also lack the hmq- prefix. License, clients and trace entries have
     * matching menu images in ThemeImages, while dashboard, plugins and analytics have none there.
     */
    public static final String licenseMenuEntryClass = "license-menu-entry";
    public static final String clientsMenuEntryClass = "clients-menu-entry";
    public static final String pluginsMenuEntryClass = "plugins-menu-entry";
    public static final String traceMenuEntryClass = "trace-menu-entry";
    public static final String analyticsMenuEntryClass = "analytics-menu-entry";

}
