package app.web;

import com.google.inject.servlet.ServletModule;

/**
 * GuiceServletModule to connect the VaadinAppServlet to Guice
 */
public class AppServletModule extends ServletModule {

    @Override
    protected void configureServlets() {

        // All paths are served by the Vaadin servlet. GuiceFilter is the entry to this pipeline,
        // registered on the servlet context, so it is not filtered through here again.
        serve("/*").with(VaadinAppServlet.class);
    }
}
