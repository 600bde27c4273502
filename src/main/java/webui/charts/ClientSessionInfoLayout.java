package webui.charts;

/**
 * Marks the chart components of the web interface.
 */
public interface ClientSessionInfoLayout {
}
