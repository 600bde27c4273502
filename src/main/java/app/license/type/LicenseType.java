package app.license.type;

/**
 * The kinds of licence: NONE when no licence is installed (the evaluation state), and a commercial
 * licence limited in connections.
 */
public enum LicenseType {

    NONE, CONNECTION_LIMITED
}
