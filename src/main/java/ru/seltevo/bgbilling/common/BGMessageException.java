package ru.seltevo.bgbilling.common;

/**
 * Исключение, текст которого показывается пользователю как есть.
 */
public class BGMessageException extends BGException {

    public BGMessageException( String message ) {
        super( message );
    }
}
