package ru.seltevo.bgbilling.client.util;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Общие функции клиента: сообщения пользователю, разбор ответов сервера.
 */
public final class ClientUtils {

    private ClientUtils() {
    }

    /**
     * true, если ответ XML-действия успешен; иначе показывает текст ошибки и возвращает false.
     */
    public static boolean checkStatus( Document doc ) {
        Element root = doc == null ? null : doc.getDocumentElement();
        if( root != null && "ok".equals( root.getAttribute( "status" ) ) ) {
            return true;
        }
        showErrorMessageDialog( root == null ? "Пустой ответ сервера" : root.getTextContent() );
        return false;
    }

    public static void showErrorMessageDialog( String message ) {
        JOptionPane.showMessageDialog( BGClient.getFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE );
    }

    /**
     * Текст BGMessageException показывается как есть, остальные ошибки - с их классом.
     */
    public static void showErrorMessageDialog( Throwable e ) {
        if( !(e instanceof BGMessageException) ) {
            e.printStackTrace();
        }
        showErrorMessageDialog( e instanceof BGMessageException || e.getMessage() != null && e.getCause() == null
                                ? e.getMessage() : e.toString() );
    }

    public static void showMessageDialog( String message ) {
        JOptionPane.showMessageDialog( BGClient.getFrame(), message, "Сообщение", JOptionPane.INFORMATION_MESSAGE );
    }
}
