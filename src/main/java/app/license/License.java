package app.license;

import app.license.type.LicenseType;

import org.joda.time.DateTime;

/**
 * One licence of the broker as its licence file describes it. The dates are null for the NONE
 * licence.
 */
public class License {

    private final LicenseType licenseType;
    private final Limits limits;
    private final DateTime startDate;
    private final DateTime endDate;
    private final DateTime supportedUntil;
    private final String filename;
    private final String issuedTo;
    private final String contact;
    private final String email;
    private final String contactEmail;
    private final String renewalUrl;

    public License(final LicenseType licenseType, final Limits limits, final DateTime startDate, final DateTime endDate,
                   final DateTime supportedUntil, final String filename, final String issuedTo, final String contact,
                   final String email, final String contactEmail, final String renewalUrl) {
        this.licenseType = licenseType;
        this.limits = limits;
        this.startDate = startDate;
        this.endDate = endDate;
        this.supportedUntil = supportedUntil;
        this.filename = filename;
        this.issuedTo = issuedTo;
        this.contact = contact;
        this.email = email;
        this.contactEmail = contactEmail;
        this.renewalUrl = renewalUrl;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public Limits getLimits() {
        return limits;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public DateTime getSupportedUntil() {
        return supportedUntil;
    }

    public String getFilename() {
        return filename;
    }

    public String getIssuedTo() {
        return issuedTo;
    }

    public String getContact() {
        return contact;
    }

    public String getEmail() {
        return email;
    }

    /** The address to write to for an upgrade or a renewal. */
    public String getContactEmail() {
        return contactEmail;
    }

    public String getRenewalUrl() {
        return renewalUrl;
    }

    /**
     * What the licence allows. A connection limit of 0 means unlimited; a warning threshold of 0
     * means no warning before the limit.
     */
    public static class Limits {

        private final long connectionLimit;
        private final long warningThreshold;
        private final boolean cluster;

        public Limits(final long connectionLimit, final long warningThreshold, final boolean cluster) {
            this.connectionLimit = connectionLimit;
            this.warningThreshold = warningThreshold;
            this.cluster = cluster;
        }

        public long getConnectionLimit() {
            return connectionLimit;
        }

        /** The connection count from which a warning shows. */
        public long getWarningThreshold() {
            return warningThreshold;
        }

        public boolean isCluster() {
            return cluster;
        }
    }
}
