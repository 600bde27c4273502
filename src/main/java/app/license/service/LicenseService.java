package app.license.service;

import app.license.License;

import java.util.List;

/**
 * The licences of the broker, as the broker has checked them. With no licence installed the active
 * licence is of type NONE.
 */
public interface LicenseService {

    /** The licence in force. */
    License getActiveLicense();

    List<License> getInactiveLicenses();

    List<License> getInvalidLicenses();
}
