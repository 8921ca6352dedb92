package ru.seltevo.bgbilling.common;

/**
 * Базовое исключение биллинга.
 */
public class BGException extends Exception {

    public BGException() {
        super();
    }

    public BGException( String message ) {
        super( message );
    }

    public BGException( Throwable cause ) {
        super( cause );
    }
}
