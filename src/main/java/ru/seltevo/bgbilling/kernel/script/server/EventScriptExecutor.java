/*
 * Runs handlers for every event that passes through EventProcessor. The key "0_" plus the event
 * class name selects handlers through EventScriptDao; each handler class is loaded through
 * DynamicCodeManager, instantiated and called with the event. Customer events supply a customer id
 * for the contract-script lookup; all other events use 0.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import java.sql.Connection;
import java.time.LocalDateTime;

import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicCodeManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventScriptDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Обработчики событий ядра (ключ "0_" + класс события): глобальные и скриптов поведения, которые
 * назначены договорам, затронутым событием (для событий клиента - договорам, привязанным к нему).
 * Обработчики выполняются на своём соединении с БД; ошибка обработчика пишется в журнал и не
 * отменяет изменение, вызвавшее событие.
 */
public class EventScriptExecutor {

    private EventScriptExecutor() {
    }

    public static void subscribe( Setup setup ) {
        // Subscribing on Object.class sends every published event type here, not only customer
        // events.
        EventProcessor.getInstance().subscribe( Object.class, event -> onEvent( setup, event ) );
    }

    private static void onEvent( Setup setup, Object event ) {
        // Only the three customer event types carry a customer id; any other event passes 0, so
        // the contract-script subquery looks up customer 0.
        int customerId = event instanceof CustomerChangedEvent changed ? changed.getCustomerId()
                         : event instanceof CustomerCreatedEvent created ? created.getCustomerId()
                         : event instanceof CustomerDeletedEvent deleted ? deleted.getCustomerId() : 0;
        // A connection is opened per event, shared by all of its handlers, and closed when they
        // finish.
        try( Connection con = setup.getDBConnection() ) {
            for( EventScriptLink link : new EventScriptDao( con ).eventLinkList( "0_" + event.getClass().getName(), customerId, LocalDateTime.now() ) ) {
                // Each handler gets a new instance for each event. Its class needs a public
                // no-argument constructor and must implement EventScript; otherwise the exception
                // is caught below.
                try {
                    ((EventScript)DynamicCodeManager.loadClass( con, link.getClassName() ).getConstructor().newInstance()).onEvent( event, setup, con );
                }
                catch( Exception e ) {
                    // Logging and continuing lets the remaining handlers run after one fails.
                    System.err.println( "Обработчик " + link.getTitle() + " (" + link.getClassName() + ") события " + event.getClass().getName() + ": " + e );
                    e.printStackTrace();
                }
            }
        }
        catch( Exception e ) {
            // If getting the connection or the handler list fails, processing of this event ends
            // without the exception reaching the publisher.
            e.printStackTrace();
        }
    }
}
