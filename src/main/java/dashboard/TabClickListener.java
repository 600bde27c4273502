package dashboard;

import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import dashboard3.DashboardView;
import dashboard3.DashboardView2;

/**
 * Marks the clicked tab label as the only selected tab and swaps its content into slot 0 of the
 * graph row.
 */
public class TabClickListener implements LayoutEvents.LayoutClickListener {

    private final Label tab;
    private final DashboardView2 contentProvider;
    private final DashboardView tabsSource;

    public TabClickListener(Label tab, DashboardView2 contentProvider, DashboardView tabsSource) {
        this.tab = tab;
        this.contentProvider = contentProvider;
        this.tabsSource = tabsSource;
    }

    @Override
    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
        // remove selected style from all tabs
        for (final Label t : tabsSource.getLabels()) {
            t.removeStyleName("hmq-dashboard-selected-tab");
        }

        // add selected style to clicked tab
        tab.addStyleName("hmq-dashboard-selected-tab");

        // build tab data
        VerticalLayout tabLayout = contentProvider.getTabLayout(tab.getValue());

        // add tab data to chart container view
        final HorizontalLayout graphLayout = contentProvider.getGraphLayout();
        final VerticalLayout attentionLogView = contentProvider.getAttentionLogView();
        // Slot 0 always holds the current tab content, so replacing it leaves the attention log in
        // place. The row must not be empty.
        graphLayout.removeComponent(graphLayout.getComponent(0));
        graphLayout.addComponent(tabLayout, 0);
        // A freshly added component has no ratio, so both are set again. This splits the row 55/45
        // between tab content and attention log.
        graphLayout.setExpandRatio(tabLayout, 0.55f);
        graphLayout.setExpandRatio(attentionLogView, 0.45f);
    }
}
