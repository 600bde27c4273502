package session;

import com.hivemq.spi.services.AsyncClientService;

/**
 * The broker's client service as the web interface asks for it.
 */
public interface ClientService extends AsyncClientService {
}
