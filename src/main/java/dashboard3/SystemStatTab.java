/*
 * Builds a Vaadin tab that shows system statistics read from a StatsSource, laid out in three
 * columns. The left column holds memory and disk bars, a hidden CPU row and the start time; the
 * middle column holds MQTT message totals, version and hostname; the right column holds network
 * totals and rates. Each column's create method makes its value labels and then calls its matching
 * update method, so the source must be set before any column is built. setSource later swaps the
 * source and reruns all three update methods plus the start-time label, refreshing the tab in
 * place instead of rebuilding it.
 */
package dashboard3;

import dashboard.model.StatsSource;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;

class SystemStatTab extends HorizontalLayout {

    /**
     * Read by every update method and replaced by setSource; it must be non-null before
     * buildLayout runs.
     */
    private StatsSource source;

    private ProgressBar cpuBar;
    private ProgressBar memoryBar;
    private ProgressBar diskBar;
    private Label cpuLabel;
    private Label memoryLabel;
    private Label diskLabel;
    private Label runningSinceValue;

    private Label mqttIncomingLabel;
    private Label mqttOutgoingLabel;
    private Label versionLabel;
    private Label hostnameLabel;

    private Label networkInTotalLabel;
    private Label networkOutTotalLabel;
    private Label networkInRateLabel;
    private Label networkOutRateLabel;

    /**
     * Uses the JVM default locale, so the MQTT counts get locale-specific grouping, while
     * formatBytes always uses Locale.US and a dot decimal separator.
     */
    private final NumberFormat numberFormat;

    SystemStatTab(final StatsSource source) {
        this.source = source;
        this.numberFormat = NumberFormat.getInstance();
        // Must come after the source assignment, because each create method calls an update method
        // that reads source.
        buildLayout();
    }

    private void buildLayout() {
        setSizeFull();
        setSpacing(true);
        setMargin(true);
        setStyleName("hmq-dashboard-stat-tab");

        final VerticalLayout leftColumn = createLeftColumn();
        final VerticalLayout middleColumn = createMiddleColumn();
        final VerticalLayout rightColumn = createRightColumn();

        addComponents(leftColumn, middleColumn, rightColumn);
        // The three ratios sum to 1.0 and split the spare width 40/35/25 across the columns.
        setExpandRatio(leftColumn, 0.40f);
        setExpandRatio(middleColumn, 0.35f);
        setExpandRatio(rightColumn, 0.25f);
    }

    /**
     * Refreshes every value label from the new source.
     */
    void setSource(final StatsSource source){
        this.source = source;
        // Uses the same pattern as the initial label in createLeftColumn, so a refreshed start
        // time looks identical to the first one.
        runningSinceValue.setValue(new LocalDateTime(source.getStartTime()).toString("yyyy-MM-dd HH:mm:ss"));
        updateResourceLabels();
        updateMqttLabels();
        updateNetworkLabels();
    }

    private VerticalLayout createRightColumn(){
        final VerticalLayout rightLayout = new VerticalLayout();
        rightLayout.setStyleName("hmq-dashboard-stat-tab-right");

        final Label networkInTotalKey = new Label("Network incoming total");
        final Label networkOutTotalKey = new Label("Network outgoing total");

        final Label networkInRateKey = new Label("Network incoming");
        final Label networkOutRateKey = new Label("Network outgoing");

        networkInTotalKey.setStyleName("hmq-key");
        networkOutTotalKey.setStyleName("hmq-key");

        networkInRateKey.setStyleName("hmq-key");
        networkOutRateKey.setStyleName("hmq-key");

        networkInTotalLabel = new Label();
        networkOutTotalLabel = new Label();

        networkInRateLabel = new Label();
        networkOutRateLabel = new Label();

        networkInTotalLabel.setStyleName("hmq-value");
        networkOutTotalLabel.setStyleName("hmq-value");

        networkInRateLabel.setStyleName("hmq-value");
        networkOutRateLabel.setStyleName("hmq-value");

        // Runs after the four value labels are created; calling it earlier would dereference null
        // fields.
        updateNetworkLabels();

        rightLayout.addComponents(networkInTotalKey, networkInTotalLabel, networkOutTotalKey, networkOutTotalLabel);
        rightLayout.addComponents(networkInRateKey, networkInRateLabel, networkOutRateKey, networkOutRateLabel);

        return rightLayout;
    }

    private void updateNetworkLabels(){

        // Totals are formatted plainly and rates get a "/s" suffix; for example, a rate of 2048
        // becomes "2.00 KB/s".
        final String netInTotal = formatBytes(source.getNetworkIncomingTotal());
        final String netOutTotal = formatBytes(source.getNetworkOutgoingTotal());

        final String netInRate = formatBytes(source.getNetworkIncomingRate()) + "/s";
        final String netOutRate = formatBytes(source.getNetworkOutgoingRate()) + "/s";

        networkInTotalLabel.setValue(netInTotal);
        networkOutTotalLabel.setValue(netOutTotal);
        networkInRateLabel.setValue(netInRate);
        networkOutRateLabel.setValue(netOutRate);
    }

    private VerticalLayout createMiddleColumn(){
        final VerticalLayout middleLayout = new VerticalLayout();
        middleLayout.setStyleName("hmq-dashboard-stat-tab-middle");

        final Label mqttInKey = new Label("MQTT messages incoming total");
        final Label mqttOutKey = new Label("MQTT messages outgoing total");

        final Label versionKey = new Label("HiveMQ Version");
        final Label hostnameKey = new Label("Hostname");

        mqttInKey.setStyleName("hmq-key");
        mqttOutKey.setStyleName("hmq-key");
        versionKey.setStyleName("hmq-key");
        hostnameKey.setStyleName("hmq-key");

        mqttIncomingLabel = new Label();
        mqttOutgoingLabel = new Label();

        versionLabel = new Label();
        hostnameLabel = new Label();

        mqttIncomingLabel.setStyleName("hmq-value");
        mqttOutgoingLabel.setStyleName("hmq-value");

        versionLabel.setStyleName("hmq-value");
        hostnameLabel.setStyleName("hmq-value");

        // Fills the labels before they are attached; setSource reuses the same method later.
        updateMqttLabels();

        middleLayout.addComponents(mqttInKey, mqttIncomingLabel, mqttOutKey, mqttOutgoingLabel);
        middleLayout.addComponents(versionKey, versionLabel, hostnameKey, hostnameLabel);

        return middleLayout;
    }

    private void updateMqttLabels(){

        // Counts go through the default-locale formatter; in a US locale, 1234567 shows as
        // "1,234,567".
        mqttIncomingLabel.setValue(numberFormat.format(source.getMqttMessagesIncomingTotal()));
        mqttOutgoingLabel.setValue(numberFormat.format(source.getMqttMessagesOutgoingTotal()));
        versionLabel.setValue(source.getVersion());
        hostnameLabel.setValue(source.getHostname());
    }

    private VerticalLayout createLeftColumn(){
        final VerticalLayout leftLayout = new VerticalLayout();
        leftLayout.setStyleName("hmq-dashboard-stat-tab-left");

        final HorizontalLayout cpuLayout = new HorizontalLayout();
        // Full size lets the 0.3/0.7 expand ratios below split the whole row width between key and
        // bar.
        cpuLayout.setSizeFull();
        final HorizontalLayout memoryLayout = new HorizontalLayout();
        memoryLayout.setSizeFull();
        final HorizontalLayout diskLayout = new HorizontalLayout();
        diskLayout.setSizeFull();

        cpuLayout.setStyleName("hmq-key");
        memoryLayout.setStyleName("hmq-key");
        diskLayout.setStyleName("hmq-key");

        final Label cpuKey = new Label("CPU");
        final Label memoryKey = new Label("JVM Memory");
        final Label diskKey = new Label("Disk Space");
        final Label runningSinceKey = new Label("Running Since");

        cpuKey.setStyleName("hmq-key");
        memoryKey.setStyleName("hmq-key");
        diskKey.setStyleName("hmq-key");
        runningSinceKey.setStyleName("hmq-key");

        cpuBar = new ProgressBar();
        memoryBar = new ProgressBar();
        diskBar = new ProgressBar();

        cpuLabel = new Label();
        memoryLabel = new Label();
        diskLabel = new Label();

        // setSource updates it from each new source.
        runningSinceValue = new Label(new LocalDateTime(source.getStartTime()).toString("yyyy-MM-dd HH:mm:ss"));

        cpuLabel.setStyleName("hmq-value");
        memoryLabel.setStyleName("hmq-value");
        diskLabel.setStyleName("hmq-value");

        runningSinceValue.setStyleName("hmq-value");

        // Needs every bar and value label above to exist, since it sets values and styles on all
        // of them.
        updateResourceLabels();

        cpuLayout.addComponents(cpuKey, cpuBar);
        cpuLayout.setExpandRatio(cpuKey, 0.3f);
        cpuLayout.setExpandRatio(cpuBar, 0.7f);
        memoryLayout.addComponents(memoryKey, memoryBar);
        memoryLayout.setExpandRatio(memoryKey, 0.3f);
        memoryLayout.setExpandRatio(memoryBar, 0.7f);
        diskLayout.addComponents(diskKey, diskBar);
        diskLayout.setExpandRatio(diskKey, 0.3f);
        diskLayout.setExpandRatio(diskBar, 0.7f);

        // the CPU row is built but kept hidden
        cpuLayout.setVisible(false);
        cpuLabel.setVisible(false);

        // Each bar row is followed by its own text label, so the used/max text sits under the
        // matching bar.
        leftLayout.addComponents(cpuLayout, cpuLabel, memoryLayout, memoryLabel, diskLayout, diskLabel);
        leftLayout.addComponents(runningSinceKey, runningSinceValue);

        return leftLayout;
    }

    private void updateResourceLabels() {

        final int cpuPercentage = source.getCpuUsagePercent();
        final long memoryUsed = source.getMemoryUsed();
        final long memoryMax = source.getMemoryMax();
        final long diskUsed = source.getDiskUsed();
        final long diskMax = source.getDiskMax();

        final String memoryUsedString = formatBytes(memoryUsed);
        final String memoryMaxString = formatBytes(memoryMax);
        final String diskUsedString = formatBytes(diskUsed);
        final String diskMaxString = formatBytes(diskMax);

        // The CPU label and bar are still updated even while hidden.
        cpuLabel.setValue(cpuPercentage + "%");
        memoryLabel.setValue(memoryUsedString + " / " + memoryMaxString);
        diskLabel.setValue(diskUsedString + " / " + diskMaxString);

        // Turns the integer percent into a 0..1 fraction for the bar; for example, 45 becomes
        // 0.45.
        final float cpuPercent = cpuPercentage / 100f;
        // The cast to float keeps the fraction from being truncated by long division, which would
        // give 0 for any used < max. A zero maximum yields NaN or Infinity here rather than an
        // exception.
        final float memoryPercent = (float) memoryUsed / (float) memoryMax;
        final float diskPercent = (float) diskUsed / (float) diskMax;

        // setConvertedValue takes the fraction directly; the same fraction then picks the bar's
        // color style.
        cpuBar.setConvertedValue(cpuPercent);
        memoryBar.setConvertedValue(memoryPercent);
        diskBar.setConvertedValue(diskPercent);

        styleBar(cpuBar, cpuPercent);
        styleBar(memoryBar, memoryPercent);
        styleBar(diskBar, diskPercent);
    }

    private void styleBar(final ProgressBar bar, final float percent) {

        // Both comparisons are strict: 0.9 exactly is a warning, 0.75 exactly is good, and 0.8 is
        // a warning. A NaN fraction fails both tests and falls through to good.
        if (percent > 0.9) {
            bar.setStyleName("hmq-error-label");
        } else if (percent > 0.75) {
            bar.setStyleName("hmq-warning-label");
        } else {
            bar.setStyleName("hmq-good-label");
        }

    }

    // formats a byte count with binary (1024-based) units
    @VisibleForTesting
    String formatBytes(final long bytes) {
        final long KILOBYTE = 1024L;
        final long MEGABYTE = KILOBYTE * 1024;
        final long GIGABYTE = MEGABYTE * 1024;
        final long TERABYTE = GIGABYTE * 1024;

        // Each unit boundary is inclusive. 1024 stays "1024 B", 1536 gives 1536/1024 = "1.50 KB",
        // and exactly 1048576 gives "1024.00 KB" rather than "1.00 MB". Negative counts take this
        // first branch.
        if (bytes <= KILOBYTE) {
            return bytes + " B";
        } else if (bytes <= MEGABYTE) {
            return String.format(Locale.US, "%.2f", ((double) bytes / (double) KILOBYTE)) + " KB";
        } else if (bytes <= GIGABYTE) {
            return String.format(Locale.US, "%.2f", ((double) bytes / (double) MEGABYTE)) + " MB";
        } else if (bytes <= TERABYTE) {
            return String.format(Locale.US, "%.2f", ((double) bytes / (double) GIGABYTE)) + " GB";
        } else {
            // Anything above a terabyte is expressed in TB with two decimals, however large it is.
            return String.format(Locale.US, "%.2f", ((double) bytes / (double) TERABYTE)) + " TB";
        }
    }

}
