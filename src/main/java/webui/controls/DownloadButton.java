/*
 * A button that, once clicked, downloads the given byte array as a file with the given name,
 * through a FileDownloader attached to it.
 */
package webui.controls;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DownloadButton extends Button {

    private final String fileName;

    public DownloadButton(String fileName, byte[] bytes) {
        super("Download as raw file");
        // This must be assigned before createResource, which reads fileName while building the
        // resource.
        this.fileName = fileName;

        final StreamResource resource = createResource(bytes);

        new FileDownloader(resource).extend(this);
        setStyleName("hmq-content-button");
        setIcon(FontAwesome.DOWNLOAD);
    }

    private StreamResource createResource(final byte[] bytes) {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                // A new stream for each request, so repeated downloads each start at byte 0 of the
                // captured array.
                return new ByteArrayInputStream(bytes);
            }
        }, fileName);
    }

}
