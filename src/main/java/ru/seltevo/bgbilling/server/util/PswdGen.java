package ru.seltevo.bgbilling.server.util;

import java.security.SecureRandom;

/**
 * Генератор паролей договоров.
 */
public final class PswdGen {

    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PswdGen() {
    }

    /**
     * Случайный пароль из латинских букв и цифр (без похожих 0/O, 1/l/I) длиной
     * contract.pswd.length (по умолчанию 8).
     */
    public static String generatePassword( DefaultServerSetup setup ) {
        int length = setup.getInt( "contract.pswd.length", 8 );
        StringBuilder result = new StringBuilder( length );
        for( int i = 0; i < length; i++ ) {
            // The bound is the alphabet length, so every listed character is equally likely. A
            // length of 0 gives an empty string.
            result.append( CHARS.charAt( RANDOM.nextInt( CHARS.length() ) ) );
        }
        return result.toString();
    }
}
