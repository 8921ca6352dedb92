package ru.seltevo.bgbilling.client.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.common.ComboBoxItem;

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
        // getAttribute returns "" when the attribute is absent, so a root without status counts as
        // an error; "OK" also fails, as the check is case-sensitive.
        if( root != null && "ok".equals( root.getAttribute( "status" ) ) ) {
            return true;
        }
        // The message is the whole text content of the root, including the text of nested
        // elements.
        showErrorMessageDialog( root == null ? "Пустой ответ сервера" : root.getTextContent() );
        return false;
    }

    /**
     * Текст элемента (строки через перевод строки); null - пустая строка.
     */
    public static String linesToString( Element element ) {
        return element == null ? "" : element.getTextContent();
    }

    public static void showErrorMessageDialog( String message ) {
        JOptionPane.showMessageDialog( BGClient.getFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE );
    }

    /**
     * Текст BGMessageException показывается как есть, остальные ошибки - с их классом.
     */
    public static void showErrorMessageDialog( Throwable e ) {
        if( !(e instanceof BGMessageException) ) {
            // Stack traces are printed only for unexpected errors; a BGMessageException is meant
            // for the user.
            e.printStackTrace();
        }
        // && binds tighter than ||: a BGMessageException, or a message without a cause, is shown
        // alone; anything else shows toString(), which adds the class name.
        showErrorMessageDialog( e instanceof BGMessageException || e.getMessage() != null && e.getCause() == null
                                ? e.getMessage() : e.toString() );
    }

    public static void showMessageDialog( String message ) {
        JOptionPane.showMessageDialog( BGClient.getFrame(), message, "Сообщение", JOptionPane.INFORMATION_MESSAGE );
    }

    public static boolean confirm( String message, String title ) {
        return JOptionPane.showConfirmDialog( BGClient.getFrame(), message, title, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
    }

    /**
     * Подтверждение удаления what.
     */
    public static boolean confirmDelete( Object what ) {
        return confirm( "Удалить " + what + "?", "Удаление" );
    }

    /**
     * XML-описание модуля, к которому относится класс type; описаний модулей у клиента нет, и
     * результат - null.
     */
    public static Document getModuleDoc( Class<?> type ) {
        return null;
    }

    /**
     * Значок из ресурсов клиента icons/&lt;name&gt;.png, либо null, если его нет.
     */
    public static Icon getIcon( String name ) {
        // The leading slash resolves from the classpath root, not from this class's package.
        URL url = ClientUtils.class.getResource( "/icons/" + name + ".png" );
        return url == null ? null : new ImageIcon( url );
    }

    /**
     * Заполняет список элементами items.
     */
    public static void buildList( BGUList<BGUListItem> list, List<? extends IdTitle> items ) {
        List<BGUListItem> data = new ArrayList<>();
        for( IdTitle item : items ) {
            data.add( new BGUListItem( item ) );
        }
        list.setData( data );
    }

    /**
     * Выбирает в списке элемент с кодом id: код ComboBoxItem, IdTitle или ключ KeyValue.
     */
    public static void setComboBoxSelection( JComboBox<?> comboBox, Object id ) {
        for( int i = 0; i < comboBox.getItemCount(); i++ ) {
            Object item = comboBox.getItemAt( i );
            // Codes are compared as strings, so Integer 5, Long 5 and "5" all match; the first
            // match wins, and no match leaves the selection unchanged.
            Object itemId = item instanceof ComboBoxItem ? ((ComboBoxItem)item).getObject()
                            : item instanceof IdTitle ? ((IdTitle)item).getId() : item instanceof KeyValue ? ((KeyValue)item).getKey() : item;
            if( String.valueOf( itemId ).equals( String.valueOf( id ) ) ) {
                comboBox.setSelectedIndex( i );
                return;
            }
        }
    }

    /**
     * Выбирает в списке элемент с ключом key, а если его нет - с ключом defaultKey.
     */
    public static void setKeyValueListSelection( BGUList<KeyValue> list, String key, String defaultKey ) {
        // key is tried first and then defaultKey; a null one is skipped, and if neither is found
        // the selection stays as it was.
        for( String wanted : new String[] { key, defaultKey } ) {
            for( int i = 0; wanted != null && i < list.getModel().getSize(); i++ ) {
                if( wanted.equals( list.getModel().getElementAt( i ).getKey() ) ) {
                    list.setSelectedIndex( i );
                    list.ensureIndexIsVisible( i );
                    return;
                }
            }
        }
    }

    /**
     * Выбирает в списке элемент с кодом id, а если его нет - с кодом defaultId.
     */
    public static void setListSelection( BGUList<IdTitle> list, int id, int defaultId ) {
        list.setSelectedId( id, true );
        // The fallback applies only when the first call leaves no row selected.
        if( list.getSelectedIndex() < 0 ) {
            list.setSelectedId( defaultId, true );
        }
    }

    /**
     * Подсказка над элементом списка показывает его код.
     */
    public static void addShowCodeListener( BGUList<BGUListItem> list ) {
        list.addMouseMotionListener( new MouseMotionAdapter() {

            @Override
            public void mouseMoved( MouseEvent e ) {
                // locationToIndex returns the nearest row, so below the last row the tooltip shows
                // the last item's code; -1 comes only from an empty list.
                int index = list.locationToIndex( e.getPoint() );
                list.setToolTipText( index < 0 ? null : "Код: " + list.getModel().getElementAt( index ).getId() );
            }
        } );
    }

    /**
     * Проверяет поле со списком чисел и диапазонов через запятую ("1,3-5"): каждое число должно
     * лежать в min..max.
     */
    public static void checkValues( JTextField field, int min, int max ) throws BGMessageException {
        // Blank parts are skipped, so "1,,3" passes; "1-" splits to just "1", since split drops
        // trailing empty strings; in "5-3" each end is checked but not their order.
        for( String part : field.getText().split( "," ) ) {
            for( String value : part.split( "-" ) ) {
                int number = Utils.parseInt( value, Integer.MIN_VALUE );
                if( !part.isBlank() && (number < min || number > max) ) {
                    field.requestFocus();
                    // The message quotes the whole part, e.g. "3-50" when max is 40.
                    throw new BGMessageException( "Значение \"" + part.trim() + "\" должно быть от " + min + " до " + max );
                }
            }
        }
    }

    /**
     * Сохраняет data в файл; к имени без расширения extension оно добавляется. Без данных
     * (null) ничего не делает.
     */
    public static void saveBinaryFile( byte[] data, File file, String extension ) throws IOException {
        if( data == null ) {
            return;
        }
        // The name is lowercased before the check, so extension must be lowercase and include its
        // dot, e.g. ".pdf": "Report.PDF" is kept as is, and "report" becomes "report.pdf".
        Path path = file.getName().toLowerCase().endsWith( extension ) ? file.toPath() : Path.of( file.getPath() + extension );
        // An existing file is overwritten.
        Files.write( path, data );
    }

    /**
     * Список выбора из элементов &lt;item id title&gt; элемента list, вложенных друг в друга: у
     * каждого и значение, и название - путь из названий через separator ("Архив/2026").
     */
    public static ComboBoxModel<ComboBoxItem> buildComboBox( Element list, String separator ) {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
        if( list != null ) {
            // The root element's own title is not part of any path; the prefix starts empty.
            addComboBoxItems( model, list, "", separator );
        }
        return model;
    }

    private static void addComboBoxItems( DefaultComboBoxModel<ComboBoxItem> model, Element parent, String prefix, String separator ) {
        for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() ) {
            // Only direct children named item are taken; other elements and everything below them
            // are skipped.
            if( node instanceof Element item && "item".equals( item.getTagName() ) ) {
                // Parents come before their children: with "/", <item title="Архив"><item
                // title="2026"/></item> gives "Архив" and then "Архив/2026". A missing title adds
                // "".
                String path = prefix + item.getAttribute( "title" );
                model.addElement( new ComboBoxItem( path, path ) );
                addComboBoxItems( model, item, path + separator, separator );
            }
        }
    }

    /**
     * Открывает карточку договора вкладкой главного окна (уже открытую - показывает).
     */
    public static void openContract( int contractId ) {
        // The tab key is per contract code, e.g. "contract_42".
        BGClient.openTabPanel( "contract_" + contractId, () -> new ContractEditor( contractId ) );
    }

    /**
     * Спрашивает номер договора и открывает его карточку.
     */
    public static void openContractByTitle() {
        String title = JOptionPane.showInputDialog( BGClient.getFrame(), "Номер договора:", "Открыть договор", JOptionPane.QUESTION_MESSAGE );
        if( title == null || title.isBlank() ) {
            return;
        }
        try {
            // The title is trimmed before the lookup; a null result means the contract was not
            // found.
            Contract contract = new ClientContext( "contract", 0, 0, "" ).getPort( ContractService.class, 0 ).contractGetByTitle( title.trim() );
            if( contract == null ) {
                showErrorMessageDialog( "Договор " + title.trim() + " не найден" );
                return;
            }
            openContract( contract.getId() );
        }
        catch( Exception e ) {
            showErrorMessageDialog( e );
        }
    }
}
