package ru.seltevo.common;

import java.util.regex.Pattern;

/**
 * Конфигурация из строк "ключ=значение". Пустые строки и строки, начинающиеся с #, пропускаются;
 * при повторе ключа действует последняя строка.
 */
public class Preferences
    extends ParameterMap {

    /**
     * @param text текст конфигурации, может быть null
     * @param lineDelim разделитель строк
     */
    public Preferences( String text, String lineDelim ) {
        if( text == null ) {
            return;
        }
        // Pattern.quote makes the delimiter match literally even if it contains regex characters.
        for( String line : text.split( Pattern.quote( lineDelim ) ) ) {
            line = line.strip();
            int pos = line.indexOf( '=' );
            // pos <= 0 also skips lines with no '=' and lines starting with '=', since their key
            // would be empty.
            if( line.isEmpty() || line.startsWith( "#" ) || pos <= 0 ) {
                continue;
            }
            // Only the first '=' splits the line, so "a=b=c" gives key "a" with value "b=c".
            values.put( line.substring( 0, pos ).strip(), line.substring( pos + 1 ).strip() );
        }
    }
}
