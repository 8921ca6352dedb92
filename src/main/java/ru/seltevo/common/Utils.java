/*
 * Static helpers that turn loose text into numbers, booleans, lists and bit masks, using a
 * fallback instead of throwing. They also format numbers for display, rewrite one key=value line
 * in configuration text and drain a stream. The parse methods share one rule: any runtime failure,
 * including a null argument, yields the supplied default. toList feeds toIntegerList, toIntegerSet
 * and enumToMask, and the private expand step turns "a-b" ranges into numbers for enumToMask and
 * packValues, whose masks unpackValues turns back into text.
 */
package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Общие функции работы со строками и числами.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isBlankString( String value ) {
        // Blank means null or only characters that trim() strips, so "  " is blank but is not
        // empty for isEmptyString.
        return value == null || value.trim().isEmpty();
    }

    public static boolean notBlankString( String value ) {
        return !isBlankString( value );
    }

    public static boolean isEmptyString( String value ) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmptyString( String value ) {
        return !isEmptyString( value );
    }

    public static boolean isEmptyCollection( Collection<?> value ) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmptyCollection( Collection<?> value ) {
        return !isEmptyCollection( value );
    }

    /**
     * Пустая (или из одних пробелов) строка заменяется значением по умолчанию.
     */
    public static String maskBlank( String value, String def ) {
        return isBlankString( value ) ? def : value;
    }

    public static int parseInt( String value ) {
        return parseInt( value, 0 );
    }

    public static int parseInt( String value, int def ) {
        try {
            // A null value throws NullPointerException in trim(), which the catch turns into def,
            // as it does for "12a" or the out-of-range "3000000000"; " 42 " gives 42.
            return Integer.parseInt( value.trim() );
        }
        catch( RuntimeException e ) {
            return def;
        }
    }

    public static Integer parseInteger( String value, int def ) {
        return parseInt( value, def );
    }

    public static long parseLong( String value ) {
        return parseLong( value, 0 );
    }

    public static long parseLong( String value, long def ) {
        try {
            return Long.parseLong( value.trim() );
        }
        catch( RuntimeException e ) {
            return def;
        }
    }

    /**
     * Дробная часть может быть отделена точкой или запятой.
     */
    public static float parseFloat( String value, float def ) {
        try {
            // The comma swap lets "1,5" parse as 1.5; inner spaces are kept, so "1 000,5" gives
            // def.
            return Float.parseFloat( value.trim().replace( ',', '.' ) );
        }
        catch( RuntimeException e ) {
            return def;
        }
    }

    public static BigDecimal parseBigDecimal( String value, BigDecimal def ) {
        try {
            // Inner spaces are removed as well, so "1 234,50" gives 1234.50 with scale 2, while
            // "1.234,5" becomes "1.234.5" and gives def.
            return new BigDecimal( value.trim().replace( ',', '.' ).replace( " ", "" ) );
        }
        catch( RuntimeException e ) {
            return def;
        }
    }

    /**
     * "1", "true", "yes", "on" - истина, "0", "false", "no", "off" - ложь, иное - значение по умолчанию.
     */
    public static boolean parseBoolean( String value, boolean def ) {
        if( value == null ) {
            return def;
        }
        // Case and surrounding spaces are ignored, so " YES " is true; empty text gives def.
        switch( value.trim().toLowerCase() ) {
            case "1":
            case "true":
            case "yes":
            case "on":
                return true;
            case "0":
            case "false":
            case "no":
            case "off":
                return false;
            default:
                return def;
        }
    }

    /**
     * Целое с разделением разрядов пробелом: 1234567 - "1 234 567".
     */
    public static String formatInteger( long value ) {
        // The other symbols follow the default locale; the pattern "#,##0" groups by three and
        // keeps at least one digit, so 0 gives "0" and -1234 gives "-1 234".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator( ' ' );
        return new DecimalFormat( "#,##0", symbols ).format( value );
    }

    /**
     * Число с заданным количеством знаков после точки; null - пустая строка.
     */
    public static String formatBigDecimal( BigDecimal value, int scale ) {
        // HALF_UP turns 2.345 at scale 2 into "2.35"; toPlainString avoids exponent form.
        return value == null ? "" : value.setScale( scale, RoundingMode.HALF_UP ).toPlainString();
    }

    /**
     * Стоимость: не меньше двух знаков после точки, незначащие нули дальше отбрасываются.
     */
    public static String formatCost( BigDecimal value ) {
        if( value == null ) {
            return "";
        }
        // Stripping and then padding gives 12.500 -> "12.50", 1.2340 -> "1.234" and 100 -> 1E+2 ->
        // "100.00"; setScale(2) needs no rounding mode because it only raises the scale.
        BigDecimal result = value.stripTrailingZeros();
        if( result.scale() < 2 ) {
            result = result.setScale( 2 );
        }
        return result.toPlainString();
    }

    /**
     * Значения строки через запятую, без пробелов по краям и без пустых.
     */
    public static List<String> toList( String value ) {
        List<String> result = new ArrayList<>();
        if( value == null ) {
            return result;
        }
        // Trailing empty parts from split and blank items are dropped, so " a, ,b, " gives [a, b].
        for( String item : value.split( "," ) ) {
            item = item.trim();
            if( !item.isEmpty() ) {
                result.add( item );
            }
        }
        return result;
    }

    /**
     * Числа строки через запятую; нечисловые значения пропускаются.
     */
    public static List<Integer> toIntegerList( String value ) {
        List<Integer> result = new ArrayList<>();
        for( String item : toList( value ) ) {
            try {
                // Items are already trimmed by toList; values beyond int range are skipped just
                // like words.
                result.add( Integer.parseInt( item ) );
            }
            catch( NumberFormatException e ) {
                // не число - пропускаем
            }
        }
        return result;
    }

    public static Set<Integer> toIntegerSet( String value ) {
        // LinkedHashSet keeps first-seen order and drops repeats, so "3,1,3" gives [3, 1].
        return new LinkedHashSet<>( toIntegerList( value ) );
    }

    /**
     * Элементы через запятую: [1, 2, 3] - "1,2,3"; null - пустая строка.
     */
    public static String toString( Collection<?> values ) {
        return toString( values, "," );
    }

    public static String toString( Collection<?> values, String delim ) {
        StringJoiner result = new StringJoiner( delim );
        if( values != null ) {
            for( Object value : values ) {
                // A null element is written as "null".
                result.add( String.valueOf( value ) );
            }
        }
        return result.toString();
    }

    /**
     * Перечень номеров ("1,3,5-7") в битовую маску: номер N - бит N.
     */
    public static long enumToMask( String value ) {
        long mask = 0;
        // Only numbers 0..63 fit in a long; "1,3,5-7" sets bits 1, 3, 5, 6 and 7, giving 234.
        for( int number : expand( toList( value ) ) ) {
            if( number >= 0 && number < 64 ) {
                mask |= 1L << number;
            }
        }
        return mask;
    }

    /**
     * Значения расписания (минуты, часы, дни...) в битовую маску: значение V - бит (V - base).
     * Пустой список - маска 0 (любое значение).
     */
    public static long packValues( List<String> values, int base ) {
        long mask = 0;
        for( int value : expand( values ) ) {
            // With base 1, days "1-3" set bits 0..2 for mask 7, and unpackValues(7, 1) gives back
            // "1,2,3".
            int bit = value - base;
            if( bit >= 0 && bit < 64 ) {
                mask |= 1L << bit;
            }
        }
        return mask;
    }

    /**
     * Обратно к packValues: маска в значения через запятую.
     */
    public static String unpackValues( long mask, int base ) {
        StringJoiner result = new StringJoiner( "," );
        for( int bit = 0; bit < 64; bit++ ) {
            if( (mask & (1L << bit)) != 0 ) {
                result.add( String.valueOf( bit + base ) );
            }
        }
        // Output is ascending with no ranges, so "5-7" comes back as "5,6,7"; mask 0 gives "".
        return result.toString();
    }

    /**
     * Числа и диапазоны "a-b" в список чисел; нечисловые значения пропускаются.
     */
    private static List<Integer> expand( List<String> values ) {
        List<Integer> result = new ArrayList<>();
        if( values == null ) {
            return result;
        }
        for( String value : values ) {
            value = value.trim();
            // Searching from index 1 keeps a leading minus from acting as a separator, so "-5" is
            // one number while "5-7" splits at index 1.
            int pos = value.indexOf( '-', 1 );
            if( pos > 0 ) {
                int from = parseInt( value.substring( 0, pos ), -1 );
                int to = parseInt( value.substring( pos + 1 ), -1 );
                // Reversed or negative-start ranges add nothing, and a range stops after 64
                // values, so "0-1000" adds only 0..63.
                if( from >= 0 && to >= from ) {
                    for( int i = from; i <= to && i - from < 64; i++ ) {
                        result.add( i );
                    }
                }
            }
            else {
                try {
                    result.add( Integer.parseInt( value ) );
                }
                catch( NumberFormatException e ) {
                    // не число - пропускаем
                }
            }
        }
        return result;
    }

    /**
     * Записывает в текст конфигурации строку key=value вместо прежней строки этого ключа (или в конец).
     * Пустое значение или значение, равное значению по умолчанию, убирает строку ключа:
     * тогда действует значение по умолчанию.
     */
    public static String updateConfigParam( String config, String key, String value, String defaultValue ) {
        List<String> lines = new ArrayList<>();
        // A null defaultValue never matches, so in that case only an empty or null value removes
        // the key.
        boolean remove = isEmptyString( value ) || value.equals( defaultValue );
        boolean found = false;
        if( config != null && !config.isEmpty() ) {
            // Limit -1 keeps trailing empty parts so a final newline survives; joining with "\n"
            // turns "\r\n" endings into "\n".
            for( String line : config.split( "\r?\n", -1 ) ) {
                int pos = line.indexOf( '=' );
                // A '#' comment or a line with '=' at index 0 never matches, while " port = 80"
                // matches key "port".
                boolean isKey = !line.trim().startsWith( "#" ) && pos > 0 && line.substring( 0, pos ).trim().equals( key );
                if( !isKey ) {
                    lines.add( line );
                }
                else if( !remove && !found ) {
                    lines.add( key + "=" + value );
                    found = true;
                }
            }
        }
        if( !remove && !found ) {
            // последняя пустая строка остаётся последней
            int index = !lines.isEmpty() && lines.get( lines.size() - 1 ).isEmpty() ? lines.size() - 1 : lines.size();
            lines.add( index, key + "=" + value );
        }
        return String.join( "\n", lines );
    }

    /**
     * Читает поток до конца блоками и закрывает его.
     */
    public static byte[] readByBlock( InputStream in ) throws IOException {
        try( InputStream input = in ) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            int count;
            // read may fill only part of the block, so only count bytes are copied.
            while( (count = input.read( block )) != -1 ) {
                result.write( block, 0, count );
            }
            return result.toByteArray();
        }
    }
}
