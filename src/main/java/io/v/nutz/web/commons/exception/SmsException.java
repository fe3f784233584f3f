/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package io.v.nutz.web.commons.exception;

public class SmsException extends Exception {
    public SmsException(String message) {
        super(message);
    }
}
