package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Блок ASN.1 в кодировке DER: конструктор читает один блок (тег, длину и содержимое) с текущей
 * позиции буфера и сдвигает её за блок. toString() - читаемый вид значения: OID - по OidMap,
 * строки - текстом, составные блоки - списком вложенных.
 */
public class Ans1Block {

    /** Классы тега: универсальный, приложения, контекстный, частный. */
    public static final int CLASS_UNIVERSAL = 0;
    public static final int CLASS_CONTEXT = 2;

    private static final String HEX = "0123456789ABCDEF";

    private final int blockTagClass;
    private final boolean blockSingle;
    private final int blockTagId;
    private final byte[] blockBytes;

    public Ans1Block( ByteBuffer byteBuffer ) {
        int first = byteBuffer.get() & 0xff;
        blockTagClass = first >> 6;
        blockSingle = (first & 0x20) == 0;
        int tag = first & 0x1f;
        if( tag == 0x1f ) {
            // длинная форма тега: base-128, старший бит - продолжение
            tag = 0;
            int b;
            do {
                b = byteBuffer.get() & 0xff;
                tag = (tag << 7) | (b & 0x7f);
            }
            while( (b & 0x80) != 0 );
        }
        blockTagId = tag;
        int length = byteBuffer.get() & 0xff;
        if( length > 0x7f ) {
            int count = length & 0x7f;
            length = 0;
            for( int i = 0; i < count; i++ ) {
                length = (length << 8) | (byteBuffer.get() & 0xff);
            }
        }
        blockBytes = new byte[length];
        byteBuffer.get( blockBytes );
    }

    /** Класс тега (CLASS_*). */
    public int getBlockTagClass() {
        return blockTagClass;
    }

    /** Номер тега: 16 - SEQUENCE, 17 - SET, 6 - OBJECT IDENTIFIER... */
    public int getBlockTagId() {
        return blockTagId;
    }

    /** true - простой блок, false - составной (из вложенных блоков). */
    public boolean isBlockSingle() {
        return blockSingle;
    }

    /** Содержимое блока без тега и длины. */
    public byte[] getBlockBytes() {
        return blockBytes;
    }

    /**
     * Вложенные блоки содержимого; если содержимое не разбирается в блоки целиком - null.
     */
    public List<Ans1Block> getChildren() {
        List<Ans1Block> children = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap( blockBytes );
        try {
            while( buffer.hasRemaining() ) {
                children.add( new Ans1Block( buffer ) );
            }
        }
        catch( RuntimeException e ) {
            return null;
        }
        return children;
    }

    @Override
    public String toString() {
        if( blockTagClass != CLASS_UNIVERSAL ) {
            return "[" + blockTagId + "] " + (blockSingle ? text( StandardCharsets.ISO_8859_1 ) : children( "{", "}" ));
        }
        switch( blockTagId ) {
            case 1:
                return String.valueOf( blockBytes.length > 0 && blockBytes[0] != 0 );
            case 2:
                return blockBytes.length > 0 ? new BigInteger( blockBytes ).toString() : "0";
            case 3:
                // первый байт BIT STRING - число неиспользуемых бит
                return hex( 1 );
            case 4: {
                List<Ans1Block> children = blockBytes.length > 0 ? getChildren() : null;
                return children != null ? children( "{", "}" ) : hex( 0 );
            }
            case 5:
                return "NULL";
            case 6: {
                String oid = oid();
                return OidMap.oidMap.getOrDefault( oid, oid );
            }
            case 12:
                return text( StandardCharsets.UTF_8 );
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
                return text( StandardCharsets.ISO_8859_1 );
            case 28:
                return text( Charset.forName( "UTF-32BE" ) );
            case 30:
                return text( StandardCharsets.UTF_16BE );
            case 16:
                return blockSingle ? hex( 0 ) : children( "{", "}" );
            case 17:
                return blockSingle ? hex( 0 ) : children( "[", "]" );
            default:
                return blockSingle ? hex( 0 ) : children( "{", "}" );
        }
    }

    /**
     * OBJECT IDENTIFIER в точечной записи, например "2.5.4.3".
     */
    public String oid() {
        StringJoiner result = new StringJoiner( "." );
        long value = 0;
        boolean first = true;
        for( byte b : blockBytes ) {
            value = (value << 7) | (b & 0x7f);
            if( (b & 0x80) == 0 ) {
                if( first ) {
                    // первое число кодирует два первых узла: 40 * X + Y
                    int x = value < 80 ? (int)(value / 40) : 2;
                    result.add( String.valueOf( x ) ).add( String.valueOf( value - 40L * x ) );
                    first = false;
                }
                else {
                    result.add( String.valueOf( value ) );
                }
                value = 0;
            }
        }
        return result.toString();
    }

    private String text( Charset charset ) {
        return new String( blockBytes, charset );
    }

    private String hex( int from ) {
        StringBuilder result = new StringBuilder();
        for( int i = from; i < blockBytes.length; i++ ) {
            result.append( result.length() > 0 ? ":" : "" ).append( HEX.charAt( (blockBytes[i] >> 4) & 0x0f ) ).append( HEX.charAt( blockBytes[i] & 0x0f ) );
        }
        return result.toString();
    }

    private String children( String open, String close ) {
        List<Ans1Block> children = getChildren();
        if( children == null ) {
            return hex( 0 );
        }
        StringJoiner result = new StringJoiner( ", ", open, close );
        for( Ans1Block child : children ) {
            result.add( child.toString() );
        }
        return result.toString();
    }
}
