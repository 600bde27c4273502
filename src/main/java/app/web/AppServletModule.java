package app.web;

import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;

/**
 * GuiceServletModule to connect the VaadinAppServlet to Guice
 */
public class AppServletModule extends ServletModule {

    @Override
    protected void configureServlets() {

        // All paths are served by the Vaadin servlet and also pass through GuiceFilter.
        serve("/*").with(VaadinAppServlet.class);
        filter("/*").through(GuiceFilter.class);
    }
}
