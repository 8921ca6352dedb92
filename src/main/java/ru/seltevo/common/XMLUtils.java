/*
 * Runs XPath queries against a DOM node, reads attributes and serializes nodes to text. Each
 * selecting method goes through the private select, which turns a null node into an empty list and
 * a bad expression into IllegalArgumentException. selectElement and selectElements then keep only
 * Element nodes, while selectText takes the first node of any kind.
 */
package ru.seltevo.common;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Функции работы с DOM: выборка по XPath, атрибуты, вывод в строку.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Первый элемент по XPath от узла (документа или элемента), или null.
     */
    public static Element selectElement( Node node, String xpath ) {
        // Text and attribute nodes are skipped, so an expression such as "a/text()" gives null
        // even when it matches.
        for( Node item : select( node, xpath ) ) {
            if( item instanceof Element element ) {
                return element;
            }
        }
        return null;
    }

    /**
     * Все элементы по XPath от узла; ничего не найдено - пустой список.
     */
    public static List<Element> selectElements( Node node, String xpath ) {
        List<Element> result = new ArrayList<>();
        for( Node item : select( node, xpath ) ) {
            if( item instanceof Element element ) {
                result.add( element );
            }
        }
        return result;
    }

    /**
     * Текст первого узла (элемента или атрибута) по XPath, или значение по умолчанию.
     */
    public static String selectText( Node node, String xpath, String def ) {
        List<Node> nodes = select( node, xpath );
        // getTextContent of an element joins all descendant text, so <a>x<b>y</b></a> gives "xy";
        // a matched node with no text gives "", not def.
        return nodes.isEmpty() ? def : nodes.get( 0 ).getTextContent();
    }

    /**
     * Значение атрибута, или null, если атрибута нет.
     */
    public static String getAttribute( Element element, String name ) {
        // hasAttribute is checked because DOM getAttribute returns "" for a missing attribute,
        // which would make absent and empty look alike.
        return element != null && element.hasAttribute( name ) ? element.getAttribute( name ) : null;
    }

    /**
     * Значение атрибута, или значение по умолчанию, если атрибута нет или он пуст.
     */
    public static String getAttribute( Element element, String name, String def ) {
        String value = getAttribute( element, name );
        return value == null || value.isEmpty() ? def : value;
    }

    public static String serializeToString( Node node, boolean indent ) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            if( indent ) {
                transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
                // This output property sets two spaces per nesting level for the JDK's default
                // transformer.
                transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
            }
            StringWriter result = new StringWriter();
            transformer.transform( new DOMSource( node ), new StreamResult( result ) );
            return result.toString();
        }
        catch( TransformerException e ) {
            // Serialization failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException( e );
        }
    }

    private static List<Node> select( Node node, String xpath ) {
        List<Node> result = new ArrayList<>();
        if( node == null ) {
            return result;
        }
        try {
            // A new XPath object is created on each call; an expression that fails to compile or
            // cannot be returned as a node set raises XPathExpressionException, which is converted
            // below.
            NodeList list = (NodeList)XPathFactory.newInstance().newXPath().evaluate( xpath, node, XPathConstants.NODESET );
            for( int i = 0; i < list.getLength(); i++ ) {
                result.add( list.item( i ) );
            }
            return result;
        }
        catch( XPathExpressionException e ) {
            throw new IllegalArgumentException( "Неверное выражение XPath: " + xpath, e );
        }
    }
}
