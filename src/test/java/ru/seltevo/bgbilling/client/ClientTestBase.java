package ru.seltevo.bgbilling.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import ru.seltevo.bgbilling.server.ServerTestBase;

/**
 * Экраны клиента под Xvfb против запущенного сервера: выполнение на потоке Swing, ответы на
 * модальные диалоги, доступ к полям экранов.
 */
public abstract class ClientTestBase extends ServerTestBase {

    /**
     * Выполняет call на потоке Swing и возвращает результат.
     */
    protected static <T> T edt( Callable<T> call ) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            try {
                result.set( call.call() );
            }
            catch( Exception e ) {
                error.set( e );
            }
        } );
        if( error.get() != null ) {
            throw error.get();
        }
        return result.get();
    }

    protected static void edt( Runnable call ) throws Exception {
        SwingUtilities.invokeAndWait( call );
    }

    /**
     * Показывает экран в окне, как вкладку главного окна.
     */
    protected static <C extends Component> C show( C screen ) throws Exception {
        edt( () -> {
            JFrame frame = new JFrame();
            frame.getContentPane().add( screen );
            frame.setSize( 1000, 700 );
            frame.setVisible( true );
        } );
        return screen;
    }

    /**
     * По очереди для каждой пары (текст, кнопка) ждёт окна с этим текстом и нажимает в нём кнопку.
     */
    protected static CompletableFuture<Void> answer( String... textAndButton ) {
        return CompletableFuture.runAsync( () -> {
            for( int pair = 0; pair < textAndButton.length; pair += 2 ) {
                click( textAndButton[pair], textAndButton[pair + 1] );
            }
        } );
    }

    /**
     * Действие с окном; Swing-операции в нём выполняются через edt().
     */
    protected interface WindowAction {
        void run( Window window ) throws Exception;
    }

    /**
     * Ждёт окна с текстом text, заполняет его (fill) и нажимает в нём кнопку button.
     */
    protected static CompletableFuture<Void> answer( String text, WindowAction fill, String button ) {
        return answer( window -> contains( window, text ), fill, button );
    }

    /**
     * Ждёт диалога с заголовком title, заполняет его (fill) и нажимает в нём кнопку button.
     */
    protected static CompletableFuture<Void> answerDialog( String title, WindowAction fill, String button ) {
        return answer( window -> window instanceof Dialog && title.equals( ((Dialog)window).getTitle() ), fill, button );
    }

    private static CompletableFuture<Void> answer( Predicate<Window> match, WindowAction fill, String button ) {
        return CompletableFuture.runAsync( () -> {
            long end = System.currentTimeMillis() + 10000;
            while( System.currentTimeMillis() < end ) {
                Window[] windows = Window.getWindows();
                for( int i = windows.length - 1; i >= 0; i-- ) {
                    Window window = windows[i];
                    if( window.isShowing() && match.test( window ) ) {
                        try {
                            fill.run( window );
                        }
                        catch( Exception e ) {
                            throw new IllegalStateException( e );
                        }
                        finally {
                            // окно закрывается и при ошибке заполнения, иначе оно держит поток Swing
                            try {
                                SwingUtilities.invokeAndWait( () -> find( window, button ).doClick() );
                            }
                            catch( Exception e ) {
                                throw new IllegalStateException( e );
                            }
                            sleep();
                        }
                        return;
                    }
                }
                sleep();
            }
            throw new IllegalStateException( "Нет ожидаемого окна" );
        } );
    }

    /**
     * Первый компонент типа type в root.
     */
    protected static <C> C component( Component root, Class<C> type ) {
        if( type.isInstance( root ) ) {
            return type.cast( root );
        }
        if( root instanceof Container ) {
            for( Component child : ((Container)root).getComponents() ) {
                C found = component( child, type );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Текстовое поле, следующее в том же контейнере за подписью label (или первое поле окна при
     * label null).
     */
    protected static JTextComponent fieldAfter( Container root, String label ) {
        boolean found = label == null;
        for( Component child : root.getComponents() ) {
            if( found ) {
                JTextComponent field = component( child, JTextComponent.class );
                if( field != null ) {
                    return field;
                }
            }
            else if( child instanceof JLabel && label.equals( ((JLabel)child).getText() ) ) {
                found = true;
            }
            else if( child instanceof Container ) {
                JTextComponent field = fieldAfter( (Container)child, label );
                if( field != null ) {
                    return field;
                }
            }
        }
        return null;
    }

    private static void click( String text, String button ) {
        long end = System.currentTimeMillis() + 10000;
        while( System.currentTimeMillis() < end ) {
            Window[] windows = Window.getWindows();
            for( int i = windows.length - 1; i >= 0; i-- ) {
                AbstractButton found = windows[i].isShowing() && contains( windows[i], text ) ? find( windows[i], button ) : null;
                if( found != null ) {
                    try {
                        SwingUtilities.invokeAndWait( found::doClick );
                    }
                    catch( Exception e ) {
                        throw new IllegalStateException( e );
                    }
                    sleep();
                    return;
                }
            }
            sleep();
        }
        throw new IllegalStateException( "Нет окна с \"" + text + "\" и кнопкой \"" + button + "\"" );
    }

    protected static void await( CompletableFuture<Void> answer ) throws Exception {
        answer.get( 10, TimeUnit.SECONDS );
    }

    private static void sleep() {
        try {
            Thread.sleep( 100 );
        }
        catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean contains( Component component, String text ) {
        if( component instanceof JLabel && String.valueOf( ((JLabel)component).getText() ).contains( text )
            || component instanceof AbstractButton && text.equals( ((AbstractButton)component).getText() ) ) {
            return true;
        }
        if( component instanceof Container ) {
            for( Component child : ((Container)component).getComponents() ) {
                if( contains( child, text ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static AbstractButton find( Component component, String text ) {
        if( component instanceof AbstractButton && text.equals( ((AbstractButton)component).getText() ) && component.isShowing() ) {
            return (AbstractButton)component;
        }
        if( component instanceof Container ) {
            for( Component child : ((Container)component).getComponents() ) {
                AbstractButton found = find( child, text );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings( "unchecked" )
    protected static <T> T field( Object owner, String name ) throws Exception {
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        return (T)field.get( owner );
    }
}
