package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;

/**
 * Описания действий компонентов для прав пользователей: ресурсы
 * ru/seltevo/bgbilling/kernel/bgsecure/server/action/&lt;компонент&gt;.xml, где компонент - kernel
 * или название модуля (плагина). Корень &lt;actions title=".."&gt; содержит группы
 * &lt;group title=".."&gt; и действия &lt;service id=".." title=".." name="Сервис" operation="метод"/&gt;
 * либо, для XML-действий, &lt;service id=".." title=".." mask="module=модуль;action=Действие"/&gt;.
 * Описания читаются при первом обращении и перечитываются reload().
 */
public class ActionRegistry {

    public static final String KERNEL = "kernel";

    /** Описание компонента: дерево и действия по ключу "сервис/операция". */
    private record Component( ActionData root, Map<String, ActionData> actions ) {
    }

    /**
     * Parsed descriptions keyed by component name. Each is kept until reload() clears the whole
     * map.
     */
    private static final Map<String, Component> COMPONENTS = new ConcurrentHashMap<>();

    /**
     * Дерево действий компонента; без описания - корень без действий с названием компонента.
     */
    public static ActionData root( String component ) {
        return component( component ).root();
    }

    /**
     * Действие компонента с сервисом и операцией (у XML-действия - модулем и действием
     * запроса), либо null.
     */
    public static ActionData find( String component, String service, String operation ) {
        // The key is "service/operation", or "module/action" for mask actions. For example,
        // service "S" and operation "get" give "S/get".
        return component( component ).actions().get( service + "/" + operation );
    }

    /**
     * Забывает прочитанные описания: они перечитываются при следующем обращении.
     */
    public static void reload() {
        COMPONENTS.clear();
    }

    private static Component component( String component ) {
        // computeIfAbsent stores nothing when load throws, so a component with a broken
        // description is tried again on the next call.
        return COMPONENTS.computeIfAbsent( component, ActionRegistry::load );
    }

    private static Component load( String component ) {
        Map<String, ActionData> actions = new HashMap<>();
        // Id 0 and the component name as title. If the resource is missing, this empty root is
        // returned, so an unknown component gives an empty tree rather than an error.
        ActionData root = new ActionData( 0, component, null, null );
        try( InputStream in = ActionRegistry.class.getResourceAsStream( "/ru/seltevo/bgbilling/kernel/bgsecure/server/action/" + component + ".xml" ) ) {
            if( in != null ) {
                Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ).getDocumentElement();
                root.setTitle( element.getAttribute( "title" ) );
                fill( root, element, actions );
            }
        }
        catch( Exception e ) {
            throw new IllegalStateException( "Ошибка в описании действий " + component + ": " + e.getMessage(), e );
        }
        return new Component( root, actions );
    }

    private static void fill( ActionData parent, Element element, Map<String, ActionData> actions ) {
        for( Node node = element.getFirstChild(); node != null; node = node.getNextSibling() ) {
            // Text and comment nodes between elements are skipped.
            if( !(node instanceof Element child) ) {
                continue;
            }
            if( "group".equals( child.getNodeName() ) ) {
                fill( parent.addChild( new ActionData( 0, child.getAttribute( "title" ), null, null ) ), child, actions );
            }
            else if( "service".equals( child.getNodeName() ) ) {
                String name = child.getAttribute( "name" );
                String operation = child.getAttribute( "operation" );
                // mask overrides name and operation. A pair without '=' maps to an empty value. If
                // the module or action key is missing, the value is null and the lookup key starts
                // or ends with "null".
                if( child.hasAttribute( "mask" ) ) {
                    // module=модуль;action=Действие
                    Map<String, String> mask = new HashMap<>();
                    for( String pair : child.getAttribute( "mask" ).split( ";" ) ) {
                        String[] keyValue = pair.split( "=", 2 );
                        mask.put( keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "" );
                    }
                    name = mask.get( "module" );
                    operation = mask.get( "action" );
                }
                // A missing or non-numeric id throws NumberFormatException, which load wraps in
                // IllegalStateException.
                ActionData action = parent.addChild( new ActionData( Integer.parseInt( child.getAttribute( "id" ) ), child.getAttribute( "title" ), name, operation ) );
                // A later service with the same key replaces the earlier one here, though both
                // stay in the tree.
                actions.put( name + "/" + operation, action );
            }
        }
    }
}
