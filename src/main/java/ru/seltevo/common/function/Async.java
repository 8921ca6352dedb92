package ru.seltevo.common.function;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Работа, выполняемая в фоновом потоке, вне потока событий Swing.
 * <p>
 * Результат забирается {@link #get()}, продолжение {@link #thenAccept} выполняется в потоке Swing.
 * Ошибка, которую не забрали ни get(), ни thenAccept, показывается пользователю.
 */
public class Async<T> {

    /**
     * Получатель значения, который может бросить проверяемое исключение.
     */
    @FunctionalInterface
    public interface ThrowingConsumer<T> {

        void accept( T value ) throws Exception;
    }

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    /**
     * Threads are created on demand and reused when idle. They are daemons, so they never keep the
     * JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool( task -> {
        Thread thread = new Thread( task, "async-" + THREAD_NUMBER.incrementAndGet() );
        thread.setDaemon( true );
        return thread;
    } );

    private final CompletableFuture<T> future;

    /** Результат или ошибку кто-то ждёт: get() или thenAccept. */
    private volatile boolean observed;

    private Async( CompletableFuture<T> future ) {
        this.future = future;
        // Every Async, including those made by thenAccept, reports its own unobserved failure
        // once.
        future.whenComplete( ( result, error ) -> {
            if( error != null ) {
                // проверка в потоке Swing: к этому времени вызвавший код успевает подписаться
                SwingUtilities.invokeLater( () -> {
                    if( !observed ) {
                        ClientUtils.showErrorMessageDialog( error );
                    }
                } );
            }
        } );
    }

    /**
     * Запускает получение значения в фоновом потоке.
     */
    public static <T> Async<T> of( ThrowingSupplier<T> supplier ) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Async<T> result = new Async<>( future );
        EXECUTOR.execute( () -> {
            try {
                future.complete( supplier.get() );
            }
            catch( Throwable e ) {
                future.completeExceptionally( e );
            }
        } );
        return result;
    }

    /**
     * Запускает действие в фоновом потоке.
     */
    public static Async<Void> of( ThrowingRunnable runnable ) {
        return of( (ThrowingSupplier<Void>)() -> {
            runnable.run();
            return null;
        } );
    }

    /**
     * После успешного завершения передаёт значение действию в потоке Swing.
     * Ошибка работы или действия переходит в возвращаемый объект.
     */
    public Async<Void> thenAccept( ThrowingConsumer<? super T> action ) {
        // Set before subscribing, so a failure passes to the returned Async instead of opening a
        // dialog here.
        observed = true;
        CompletableFuture<Void> next = new CompletableFuture<>();
        Async<Void> result = new Async<>( next );
        // Runs on the Swing thread even on failure. An error skips the action and passes on
        // unchanged.
        future.whenComplete( ( value, error ) -> SwingUtilities.invokeLater( () -> {
            if( error != null ) {
                next.completeExceptionally( error );
                return;
            }
            try {
                action.accept( value );
                next.complete( null );
            }
            catch( Throwable e ) {
                next.completeExceptionally( e );
            }
        } ) );
        return result;
    }

    /**
     * Ждёт завершения и возвращает значение; ошибка работы бросается как есть.
     * В потоке Swing ожидание не останавливает обработку событий, поэтому продолжения thenAccept
     * успевают выполниться.
     */
    public T get() {
        observed = true;
        // Blocking the Swing thread would stop event handling. On any other thread, join simply
        // blocks.
        if( !future.isDone() && SwingUtilities.isEventDispatchThread() ) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            // выход ставится в очередь событий, поэтому выполнится уже внутри enter()
            future.whenComplete( ( value, error ) -> SwingUtilities.invokeLater( loop::exit ) );
            loop.enter();
        }
        try {
            // join wraps a failure in CompletionException; its cause is the original exception.
            return future.join();
        }
        catch( CompletionException e ) {
            // The original exception, checked ones included, leaves get() without being declared.
            throw Async.<RuntimeException>rethrow( e.getCause() );
        }
    }

    /**
     * Бросает исключение без обёртки, в том числе проверяемое.
     */
    @SuppressWarnings( "unchecked" )
    private static <E extends Throwable> E rethrow( Throwable e ) throws E {
        // Never returns. The type parameter only lets callers write throw.
        throw (E)e;
    }
}
