/*
 * Places the navigation beside a content area that fills the rest of the width. initLayout runs
 * after injection and creates the content container, so getContentContainer returns null before
 * then. MainUI hands this container to its ViewNavigator.
 */
package webui;

import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;

import widgets.Navigation;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class MainLayout extends HorizontalLayout {
    private final Navigation navigation;

    private ComponentContainer contentContainer;

    @Inject
    MainLayout(final Navigation navigation) {
        this.navigation = navigation;
    }

    @PostConstruct
    protected void initLayout() {

        setStyleName("hmq-main");
        setSizeFull();

        addComponent(navigation);


        contentContainer = new CssLayout();
        contentContainer.addStyleName("hmq-view-content");
        contentContainer.setWidth(100, Unit.PERCENTAGE);
        addComponent(contentContainer);
        // An expand ratio of 1 gives the content container all the width left over after the
        // navigation.
        setExpandRatio(contentContainer, 1);
    }

    public ComponentContainer getContentContainer() {
        return contentContainer;
    }
}
