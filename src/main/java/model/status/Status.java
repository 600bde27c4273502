/*
 * Five status levels with no data or behaviour of their own.
 */
package model.status;

public enum Status {

    GOOD, INFO, WARN, ERROR, NORMAL
}
