/*
 * Question-mark button that opens a modal help window whose heading uses the given title. The
 * window is built once in the constructor and reused: each click centers it, adds it to the
 * button's UI and brings it to the front. addTextLines and addStyledLines append HTML labels to
 * the window's content layout, so lines can be added before or after the first click.
 */
package widgets;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import webui.controls.CloseWindowButton;

import java.util.Map;

public class HelpButton extends Button {


    private final Window popup;

    private final VerticalLayout popupLayout;
    private final VerticalLayout contentLayout;

    private final String title;

    public HelpButton(String title) {
        super(FontAwesome.QUESTION_CIRCLE);
        setStyleName("hmq-help-icon");

        // Must be set before buildPopup runs, because buildPopup reads it for the heading.
        this.title = title;

        // Both layouts are created before buildPopup, which fills them and places them in the
        // window.
        popupLayout = new VerticalLayout();
        contentLayout = new VerticalLayout();
        popup = buildPopup();

        //Add ClickListener to QuestionButton (e.g. open popup)
        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(final ClickEvent event) {
                popup.center();
                getUI().addWindow(popup);
                popup.bringToFront();
            }
        });
    }

    @NotNull
    private Window buildPopup() {
        final Window window = new Window();

        popupLayout.setSpacing(true);
        popupLayout.setStyleName("hmq-popup-layout");

        //Title & Close button
        HorizontalLayout titleArea = new HorizontalLayout();
        titleArea.setWidth(100, Unit.PERCENTAGE);
        titleArea.setStyleName("hmq-popup-title");
        Label titleIcon = new Label();
        titleIcon.setIcon(FontAwesome.QUESTION_CIRCLE);
        titleIcon.setStyleName("hmq-clients-help-head");
        Label titleText = new Label("Help: " + title);
        titleText.setStyleName("hmq-clients-help-head");

        // Both buttons close the same window and are captioned OK. One sits in the title row and
        // the other at the bottom right; they differ only in the boolean argument.
        CloseWindowButton closeButton = new CloseWindowButton(window, true, "OK");
        CloseWindowButton cancelButton = new CloseWindowButton(window, false, "OK");

        titleArea.addComponents(titleIcon, titleText, closeButton);

        //Popup content
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setStyleName("hmq-popup-content");

        popupLayout.addComponents(titleArea, contentLayout, cancelButton);
        popupLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);

        window.setContent(popupLayout);
        window.setStyleName("hmq-help");
        // The window can also be closed with its own close control. Being modal, it blocks the
        // rest of the UI while open.
        window.setClosable(true);
        window.setResizable(false);
        window.setModal(true);
        window.setDraggable(false);
        return window;
    }

    public void addTextLines(String... lines) {
        for (String line : lines) {
            // HTML content mode renders any markup in the line instead of showing it as plain
            // text.
            Label text = new Label(line, ContentMode.HTML);
            text.setStyleName("hmq-clients-help-text");
            contentLayout.addComponent(text);
        }
    }

    public void addStyledLines(Map<String, String> lines) {
        // Labels appear in the map's iteration order. Each value is an extra style name: an empty
        // string adds none, and null fails at isEmpty.
        for (String text : lines.keySet()) {
            String style = lines.get(text);
            Label helpLabel = new Label(text, ContentMode.HTML);
            helpLabel.setStyleName("hmq-clients-help-text");
            if (!style.isEmpty()) {
                helpLabel.addStyleName(style);
            }
            contentLayout.addComponent(helpLabel);
        }
    }

    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @VisibleForTesting
    Window getPopup() {
        return popup;
    }

}
