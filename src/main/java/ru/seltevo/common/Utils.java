package ru.seltevo.common;

/**
 * Общие функции работы со строками и числами.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isBlankString( String value ) {
        return value == null || value.trim().isEmpty();
    }

    public static int parseInt( String value, int def ) {
        try {
            return Integer.parseInt( value.trim() );
        }
        catch( RuntimeException e ) {
            return def;
        }
    }

    public static long parseLong( String value, long def ) {
        try {
            return Long.parseLong( value.trim() );
        }
        catch( RuntimeException e ) {
            return def;
        }
    }
}
