package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * События сервера внутри процесса: publish передаёт событие подписчикам его класса и его
 * родительских классов в том же потоке; ошибка подписчика пишется в журнал и не мешает
 * остальным.
 */
public class EventProcessor {

    private static final EventProcessor INSTANCE = new EventProcessor();

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public static EventProcessor getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings( "unchecked" )
    public <E> void subscribe( Class<E> type, Consumer<? super E> listener ) {
        // Listeners are keyed by the exact class passed; CopyOnWriteArrayList lets subscribe run
        // while publish iterates.
        listeners.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( (Consumer<Object>)listener );
    }

    public void publish( Object event ) {
        // Walks superclasses only, not interfaces; a listener on Object gets every event. The most
        // specific class is served first, each list in subscription order.
        for( Class<?> type = event.getClass(); type != null; type = type.getSuperclass() ) {
            for( Consumer<Object> listener : listeners.getOrDefault( type, List.of() ) ) {
                try {
                    listener.accept( event );
                }
                catch( RuntimeException e ) {
                    e.printStackTrace();
                }
            }
        }
    }
}
