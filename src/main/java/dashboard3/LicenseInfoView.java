/*
 * Shows license details and a connection count as a vertical panel: a header with help text, a
 * notice, a connections bar with its count label, a two-column details row and a filename row. The
 * constructor builds everything once from the given license. updateLicense later rewrites the same
 * labels, icons and visibilities, so it depends on the fields that buildLayout created. The flag
 * isEval is true when the license type is CONNECTION_LIMITED. True shows the details columns, the
 * cluster row and the filename; false shows the notice and the 'Evaluation license' text and adds
 * the 'eval' style. A connection limit of 0 is shown as 'unlimited' and hides the bar.
 */
package dashboard3;

import com.hivemq.spi.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

import app.webui.ThemeImages;

import app.license.type.LicenseType;

import app.license.License;

import model.status.Status;

import widgets.HelpButton;
import widgets.Notice;

import java.text.NumberFormat;

public class LicenseInfoView extends VerticalLayout {

    /**
     * Read only during construction. updateLicense works from its argument and does not replace
     * this field.
     */
    private License licenseData;

    private Notice evalWarning;

    private HorizontalLayout detailsRow;

    private VerticalLayout filenameLayout;

    private ProgressBar connectionBar;

    private Label connectionsLabel;

    private Label licenseTypeLabel;

    private Label maxConnectionsLabel;

    private Label clusterLicenseLabel;

    private Label limitIcon;

    private Label validityIcon;

    private Label validUntilLabel;

    private Label supportedUntilLabel;

    private Label filenameLabel;

    /**
     * Default-locale NumberFormat, so counts are shown with locale grouping, such as 12,345.
     */
    private NumberFormat numberFormat;

    /**
     * Count shown on the left of 'count / limit' and divided by the limit for the bar. The
     * dashboard passes its current connection count here.
     */
    private Long maxConnections;

    public LicenseInfoView(final License data, final Long connections) {
        licenseData = data;
        maxConnections = connections;

        numberFormat = NumberFormat.getInstance();

        buildLayout();
    }

    private void buildLayout() {
        setStyleName("hmq-dashboard-license-info");
        setMargin(true);
        setSizeFull();

        // True only for the CONNECTION_LIMITED type; it drives the visibility of most rows built
        // below.
        final boolean isEval = licenseData.getLicenseType().equals(LicenseType.CONNECTION_LIMITED);

        // A limit of 0 means no limit: the text becomes 'unlimited' and the bar is hidden.
        // Otherwise, 25000 formats as '25,000' in an English locale.
        final long maxConnectionsLimit = licenseData.getLimits().getConnectionLimit();
        final String connectionLimitString = maxConnectionsLimit == 0 ? "unlimited" : numberFormat.format(maxConnectionsLimit);

        final HorizontalLayout title = buildInfoHeader();

        buildEvalWarning(isEval);

        final HorizontalLayout licenseConnectionTitle = buildConnectionsRow(maxConnectionsLimit);
        final HorizontalLayout licenseConnections = buildConnectionsValueRow(connectionLimitString);

        buildDetailsRow(isEval, connectionLimitString);

        buildFilenameRow(isEval);

        // evalWarning, detailsRow and filenameLayout are fields assigned by the build helpers
        // above, so those calls must come first.
        addComponents(title, evalWarning, licenseConnectionTitle, licenseConnections, detailsRow, filenameLayout);
    }

    private void buildDetailsRow(boolean isEval, String connectionLimitString) {
        detailsRow = new HorizontalLayout();

        // whether to show success styling for the validity label
        final boolean validity = !isEval || licenseData.getEndDate().isAfterNow();

        // validity is true whenever isEval is false; otherwise it is true only if the end date
        // lies after now. It picks the valid/invalid wording and the seal style.
        final VerticalLayout licenseLayout = buildLicenseColumn(isEval, connectionLimitString, validity);
        final VerticalLayout validityLayout = buildValidityColumn(isEval, validity);

        // updateLicense toggles the validity column by its index 1, so this order must stay.
        detailsRow.addComponents(licenseLayout, validityLayout);
        detailsRow.setExpandRatio(licenseLayout, 0.6f);
        detailsRow.setExpandRatio(validityLayout, 0.4f);
        detailsRow.setSizeFull();
    }

    @NotNull
    private VerticalLayout buildLicenseColumn(final boolean isEval, final String connectionLimitString, final boolean isValid) {
        final VerticalLayout licenseLayout = new VerticalLayout();

        final Label licenseTypeTitle = new Label("License type");
        final Label maxConnectionsTitle = new Label("Maximum connections");
        clusterLicenseLabel = new Label("Cluster license");

        licenseTypeTitle.setStyleName("hmq-key");
        maxConnectionsTitle.setStyleName("hmq-key");
        clusterLicenseLabel.setStyleName("hmq-key");

        // The cluster label and its icon appear only when isEval is true; updateLicense toggles
        // both the same way.
        clusterLicenseLabel.setVisible(isEval);
        licenseTypeLabel = new Label();
        if (isEval) {
            // Produces 'valid, commercial license' or 'invalid, commercial license'.
            licenseTypeLabel.setValue((isValid ? "valid" + ", " : "invalid" + ", ") + "commercial license");
        } else {
            licenseTypeLabel.setValue("Evaluation license");
        }
        maxConnectionsLabel = new Label(connectionLimitString);

        limitIcon = new Label();
        limitIcon.setVisible(isEval);

        licenseTypeLabel.setStyleName("hmq-value");
        maxConnectionsLabel.setStyleName("hmq-value");

        limitIcon.setStyleName("hmq-value");


        // Shows a check icon when the limits report cluster or the type is NONE, and a cross
        // otherwise. updateLicense repeats the same test.
        final boolean isLimited = licenseData.getLimits().isCluster();
        limitIcon.addStyleName("hmq-value");

        if (isLimited || licenseData.getLicenseType().equals(LicenseType.NONE)) {
            limitIcon.setIcon(FontAwesome.CHECK);
        } else {
            limitIcon.setIcon(FontAwesome.TIMES);
        }


        licenseLayout.addComponents(licenseTypeTitle, licenseTypeLabel, maxConnectionsTitle, maxConnectionsLabel, clusterLicenseLabel, limitIcon);

        return licenseLayout;
    }

    @NotNull
    private VerticalLayout buildValidityColumn(final boolean isEval, final boolean validity) {
        final VerticalLayout validityLayout = new VerticalLayout();

        // Has no text; it only carries the key style above the seal icon.
        final Label validColumnKey = new Label();
        final Label validUntilTitle = new Label("License valid until");
        final Label supportedUntilTitle = new Label("License supported until");

        validColumnKey.setStyleName("hmq-key");
        validUntilTitle.setStyleName("hmq-key");
        supportedUntilTitle.setStyleName("hmq-key");


        // The whole column hides when isEval is false. In that case the date labels stay empty,
        // because the dates are read only for isEval.
        validityLayout.setVisible(isEval);
        validityIcon = new Label();
        validityIcon.setIcon(ThemeImages.sealImageResource);

        validityIcon.setStyleName(validity ? "hmq-good-value" : "hmq-bad-value");

        validUntilLabel = new Label(isEval ? licenseData.getEndDate().toString("yyyy-MM-dd") : "");
        supportedUntilLabel = new Label(isEval ? licenseData.getSupportedUntil().toString("yyyy-MM-dd") : "");

        validUntilLabel.setStyleName("hmq-value");
        supportedUntilLabel.setStyleName("hmq-value");

        validityLayout.addComponents(validColumnKey, validityIcon, validUntilTitle, validUntilLabel, supportedUntilTitle, supportedUntilLabel);
        return validityLayout;
    }

    @NotNull
    private HorizontalLayout buildConnectionsValueRow(final String connectionLimitString) {
        final HorizontalLayout licenseConnections = new HorizontalLayout();
        // Produces text such as '12 / 25' or '3,000 / unlimited' from maxConnections and the limit
        // string.
        connectionsLabel = new Label(numberFormat.format(maxConnections) + " / " + connectionLimitString);
        connectionsLabel.setStyleName("hmq-value");
        licenseConnections.addComponent(connectionsLabel);
        return licenseConnections;
    }

    @NotNull
    private HorizontalLayout buildConnectionsRow(final long maxConnectionLimit) {
        final HorizontalLayout licenseConnectionTitle = new HorizontalLayout();
        licenseConnectionTitle.setSizeFull();
        licenseConnectionTitle.setStyleName("hmq-key");
        final Label connectionTitle = new Label("Connections");
        connectionTitle.setStyleName("hmq-key");
        // The bar must exist before updateConnectionBar sets its value, style and visibility.
        connectionBar = new ProgressBar();

        updateConnectionBar(maxConnectionLimit);

        licenseConnectionTitle.addComponents(connectionTitle, connectionBar);
        licenseConnectionTitle.setExpandRatio(connectionTitle, 0.2f);
        licenseConnectionTitle.setExpandRatio(connectionBar, 0.8f);

        return licenseConnectionTitle;
    }

    private void buildFilenameRow(boolean isEval) {
        filenameLayout = new VerticalLayout();
        filenameLayout.setVisible(isEval);

        final Label licenseFile = new Label("Filename");
        licenseFile.setStyleName("hmq-key");

        // The filename is read only for isEval; otherwise the label stays empty and the row is
        // hidden.
        filenameLabel = new Label(isEval ? licenseData.getFilename() : "");
        filenameLabel.setStyleName("hmq-value");

        filenameLayout.addComponents(licenseFile, filenameLabel);
    }

    @NotNull
    private HorizontalLayout buildInfoHeader() {
        final HorizontalLayout title = new HorizontalLayout();
        final Label infoTitle = new Label("License Information");
        infoTitle.setStyleName("hmq-sub-title");
        title.addComponent(infoTitle);

        final HelpButton helpText = buildHelpText();

        title.addComponent(helpText);
        return title;
    }

    @NotNull
    private HelpButton buildHelpText() {
        final HelpButton helpText = new HelpButton("License");
        final String info = "Here you can see your active license with its information<br/><br/>";
        final String connectionsDesc = "<font>Connections</font><br/> The amount of concurrent connections / maximum connections";
        final String licenseTypeDesc = "<font>License Type</font><br/> The type of the license. A 'commercial license' can be 'valid' or 'invalid' dependent on the 'license valid until' date. An 'evaluation license' is always valid.";
        final String maxConnectionsDesc = "<font>Maximum Connections</font><br/> The maximum amount of concurrent connections this license allows";
        final String clusterLicenseDesc = "<font>Cluster License</font><br/> Checked if this license is a cluster license";
        final String filenameDesc = "<font>Filename</font><br/> The filename of this license";
        final String validUntilDesc = "<font>License Valid Until</font><br/> The date until this license is valid";
        final String supportedDesc = "<font>License Supported Until</font><br/> The date until this license is supported";

        helpText.addTextLines(info, connectionsDesc, licenseTypeDesc, maxConnectionsDesc, clusterLicenseDesc, filenameDesc, validUntilDesc, supportedDesc);
        return helpText;
    }

    /**
     * Builds a notice without a close button that is visible only when isEval is false. The 'eval'
     * style on this panel is added and removed in step with it.
     */
    private void buildEvalWarning(final boolean isEval) {
        evalWarning = new Notice(Status.NORMAL);
        evalWarning.addStyleName("hmq-warning-border");
        evalWarning.getMessageLabel().setValue(
                "You are currently using HiveMQ with an evaluation license, " +
                        "which is limited to max 25 simultaneous connections. " +
                        "</br></br>Please contact <a href='mailTo:sales@vendor.example'>sales@vendor.example</a> to purchase a " +
                        " license.");

        evalWarning.getCloseButton().setVisible(false);

        evalWarning.setVisible(!isEval);
        if (!isEval) {
            addStyleName("eval");
        } else {
            removeStyleName("eval");
        }
    }

    /**
     * Mirrors buildLayout on the existing widgets. It sets visibility by isEval and rewrites the
     * connection text and bar. Date, validity and filename labels are refreshed only when isEval
     * is true and otherwise keep their previous text.
     */
    public void updateLicense(final License license, final Long connections) {
// update connection count
        maxConnections = connections;

        final boolean isEval = license.getLicenseType().equals(LicenseType.CONNECTION_LIMITED);

        final long maxConnectionsLimit = license.getLimits().getConnectionLimit();

        final String connectionLimitString = maxConnectionsLimit == 0 ? "unlimited" : numberFormat.format(maxConnectionsLimit);
// hide or show evaluation label
        evalWarning.setVisible(!isEval);

        if (!isEval) {
            addStyleName("eval");
        } else {
            removeStyleName("eval");
        }

// update connection bar
        this.updateConnectionBar(maxConnectionsLimit);
        connectionsLabel.setValue(numberFormat.format(maxConnections) + " / " + connectionLimitString);
        // setStyleName resets the label's styles to just 'hmq-value'.
        connectionsLabel.setStyleName("hmq-value");

// update details row
        final boolean isValid = !isEval || license.getEndDate().isAfterNow();

        // Index 1 of detailsRow is the validity column, added second in buildDetailsRow.
        detailsRow.getComponent(1).setVisible(isEval);

        filenameLayout.setVisible(isEval);
        clusterLicenseLabel.setVisible(isEval);
        limitIcon.setVisible(isEval);

        if (isEval) {
            licenseTypeLabel.setValue((isValid ? "valid" + ", " : "invalid" + ", ") + "commercial license");
            validityIcon.setStyleName(isValid ? "hmq-good-value" : "hmq-bad-value");
            validUntilLabel.setValue(license.getEndDate().toString("yyyy-MM-dd"));
            supportedUntilLabel.setValue(license.getSupportedUntil().toString("yyyy-MM-dd"));
            filenameLabel.setValue(license.getFilename());
        } else {
            licenseTypeLabel.setValue("Evaluation license");
        }
        maxConnectionsLabel.setValue(connectionLimitString);

        final boolean isLimited = license.getLimits().isCluster();

        if (isLimited || license.getLicenseType().equals(LicenseType.NONE)) {
            limitIcon.setIcon(FontAwesome.CHECK);
        } else {
            limitIcon.setIcon(FontAwesome.TIMES);
        }
    }

    /**
     * For a non-zero limit, sets the bar to maxConnections / limit and styles it by that ratio:
     * above 0.9 gives error, above 0.75 gives warning, and anything else gives good. For example,
     * 80 of 100 gives 0.8, a warning; 91 gives an error; exactly 75 stays good. A zero limit skips
     * the division entirely and hides the bar.
     */
    private void updateConnectionBar(final long limit) {
        if (limit != 0) {
            final float ratio = ((float) maxConnections) / limit;
            connectionBar.setConvertedValue(ratio);

            if (ratio > 0.9) {
                connectionBar.setStyleName("hmq-error-label");
            } else if (ratio > 0.75) {
                connectionBar.setStyleName("hmq-warning-label");
            } else {
                connectionBar.setStyleName("hmq-good-label");
            }
        }
        connectionBar.setVisible(limit != 0);
    }

}
