package ru.seltevo.bgbilling.common;

/**
 * Неверные параметры запроса.
 */
public class BGIllegalArgumentException extends BGException {

    public BGIllegalArgumentException() {
        super( "Неверные параметры запроса" );
    }
}
