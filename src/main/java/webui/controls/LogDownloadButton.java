/*
 * A button, hidden at first, that downloads a file named after the trace recording's configuration
 * name with ".log" appended. The bytes are computed once in the constructor, so the content is
 * fixed from then on.
 */
package webui.controls;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;

import app.trace.recording.TraceRecording;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LogDownloadButton extends Button {

    /**
     * For example, a configuration name of "trace1" gives "trace1.log".
     */
    private final String fileName;

    public LogDownloadButton(String caption, TraceRecording traceRecording, String downloadButtonStyle) {
        super(caption);

        fileName = traceRecording.getConfiguration().getName() + ".log";
        // The button stays hidden until setVisible(true) is called on it.
        setVisible(false);

        // The bytes are UTF-8 encoded at construction and captured by the resource. Later changes
        // to the recording do not change them.
        final StreamResource resource = createResource(traceRecording.getConfiguration().getName().getBytes(StandardCharsets.UTF_8));

        new FileDownloader(resource).extend(this);
        setStyleName(downloadButtonStyle);
        setIcon(FontAwesome.DOWNLOAD);
    }


    private StreamResource createResource(final byte[] bytes) {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream(bytes);
            }
        }, fileName);
    }
}
