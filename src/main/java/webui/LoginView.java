/*
 * Builds the login screen and checks the credentials the user enters. initView runs after
 * injection and adds the logo-and-form panel and a version label. createLoginForm stores the user
 * field, password field and error label in fields that login() reads later, so the form must exist
 * before a click. login looks up the typed name in the user map from the config, hashes the typed
 * password together with the name and compares the result with the stored value. A match posts a
 * UserName event, and any mismatch only shows error text.
 */
package webui;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.config.SystemInformation;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Responsive;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;
import app.util.UserName;

import app.web.PasswordHasher;

import app.webinterface.config.WebInterfaceConfig;

import widgets.LogoImage;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login page with a logo and username and password fields.
 *
 * A successful login posts the user name on the event bus.
 */
public class LoginView extends VerticalLayout {

    private static final Logger logger = LoggerFactory.getLogger(LoginView.class);

    private final EventDispatcher eventBus;
    private final SystemInformation systemInformation;
    private final PasswordHasher passwordHasher;
    /**
     * login() calls getUsers() on every attempt instead of caching the map. Each entry maps a user
     * name to its stored password hash.
     */
    private final WebInterfaceConfig userStore;

    /**
     * These are created in createLoginForm and stay null until initView has run. The test getters
     * return them.
     */
    private Button loginButton;
    private TextField usernameField;
    private PasswordField passwordField;
    private Label errorLabel;


    @Inject
    LoginView(final EventDispatcher eventBus, final SystemInformation systemInformation, final PasswordHasher passwordHasher, final WebInterfaceConfig userStore) {
        this.eventBus = eventBus;
        this.systemInformation = systemInformation;
        this.passwordHasher = passwordHasher;
        this.userStore = userStore;
    }


    @PostConstruct
    protected void initView() {
        final Component loginForm = createLoginPanel();
        Component version = createVersionLabel();
        addComponent(loginForm);
        addComponent(version);
    }

    private Component createLoginPanel() {
        VerticalLayout loginPanel = new VerticalLayout();
        loginPanel.setSpacing(true);
        Responsive.makeResponsive(loginPanel);
        loginPanel.addStyleName("hmq-login-form");
        loginPanel.addComponent(new LogoImage("hmq-login-logo"));
        loginPanel.addComponent(createLoginForm());
        return loginPanel;
    }

    private Component createVersionLabel() {
        String hiveMQVersion = systemInformation.getHiveMQVersion();
        Label version = new Label("HiveMQ Web UI " + hiveMQVersion);
        version.addStyleName("hmq-login-version");
        return version;
    }

    private Component createLoginForm() {

        VerticalLayout container = new VerticalLayout();
        container.setSpacing(true);

        // These field assignments let login() read the typed values later.
        usernameField = createUsernameField();
        passwordField = createPasswordField();
        loginButton = createLoginButton();

        HorizontalLayout linkArea = new HorizontalLayout();
        linkArea.setStyleName("hmq-login-links");
        linkArea.setSizeFull();
        Link docuLink = new Link();
        docuLink.setResource(new ExternalResource("https://www.hivemq.com/docs/web-ui/latest/"));
        docuLink.setCaption("Documentation");
        docuLink.setStyleName("hmq-login-docu-link");
        // The link and the login button share one full-width row: the link sits bottom-left and
        // the button bottom-right.
        linkArea.addComponents(docuLink, loginButton);
        linkArea.setComponentAlignment(loginButton, Alignment.BOTTOM_RIGHT);
        linkArea.setComponentAlignment(docuLink, Alignment.BOTTOM_LEFT);

        // Starts empty, so nothing shows until showLoginError sets its text.
        errorLabel = new Label("");
        errorLabel.setId("hmq-login-error");
        errorLabel.addStyleName("hmq-login-error");

        container.addComponents(usernameField, passwordField, errorLabel, linkArea);

        loginButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                login();
            }
        });

        return container;
    }

    private Button createLoginButton() {
        Button button = new Button("Login");
        button.addStyleName("primary");
        button.addStyleName("hmq-login-button");
        // Pressing Enter fires a click on this button, so submitting from the keyboard also calls
        // login().
        button.setClickShortcut(KeyCode.ENTER);
        button.focus();
        return button;
    }

    private PasswordField createPasswordField() {
        PasswordField passwordField = new PasswordField("Password");
        passwordField.setIcon(FontAwesome.LOCK);
        passwordField.addStyleName("inline-icon");
        passwordField.addStyleName("hmq-no-radius-input-field");
        return passwordField;
    }

    private TextField createUsernameField() {
        TextField nameField = new TextField("User");
        nameField.setIcon(FontAwesome.USER);
        nameField.addStyleName("inline-icon");
        nameField.addStyleName("hmq-no-radius-input-field");
        return nameField;
    }

    private void login() {

        Map<String, String> loginUsers = userStore.getUsers();

        String username = usernameField.getValue();

        String storedHash = loginUsers.get(username);

        // name stays null for a user missing from the map, which selects the error branch below.
        // For a known user it equals the typed name.
        String name = storedHash == null ? null : username;

        // check if user is in user store
        if (name == null) {
            showLoginError();

            logger.trace("User with name '{}' failed to login, because user does not exist.", username);

        } else {

            // Hashes the typed password with the user name as the second argument. The stored map
            // value must be the output of the same call for this user, or the comparison below
            // fails.
            String passwordHash = passwordHasher.hash(passwordField.getValue(), name);

            // check if hashed passwords are equal (store uses hashed passwords)
            if (passwordHasher.secureEquals(passwordHash, storedHash)) {
                // MainUI.onLogin subscribes to UserName: it stores the name in the session and
                // reloads the page, and the reloaded page shows the main layout.
                eventBus.post(new UserName(name));

                logger.trace("User with name '{}' logged in successful.", username);
            } else {
                // Uses the same message as for an unknown user, so the screen does not show which
                // of the two checks failed.
                showLoginError();

                logger.trace("User with name '{}' failed login because of password mismatch.", username);
            }
        }
    }

    private void showLoginError() {
        errorLabel.setValue("Error: Username and password do not match!");
    }

    @VisibleForTesting
    Button getLoginButton() {
        return loginButton;
    }

    @VisibleForTesting
    TextField getUsernameField() {
        return usernameField;
    }

    @VisibleForTesting
    PasswordField getPasswordField() {
        return passwordField;
    }
}
