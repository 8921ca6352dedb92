package ru.seltevo.bgbilling.kernel.contract.base.client;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Вкладка карточки договора: контекст - договор карточки; команды панели инструментов карточка
 * передаёт выбранной вкладке.
 */
public class ContractPanel
    extends BGPanel {

    protected ContractEditor editor;
    /** Первоначальная загрузка выполнена. */
    protected boolean init;

    /**
     * Must be called before the panel is used, because getEditor and the subclasses read editor.
     */
    public void init( ContractEditor editor ) {
        this.editor = editor;
        init( "contract", 0 );
        setContractId( editor.getContractId() );
    }

    public ContractEditor getEditor() {
        return editor;
    }

    /**
     * Настройки клиента пользователя.
     */
    public ClientSetup getSetup() {
        return ClientSetup.getInstance();
    }

    public Document getDocument( Request request ) {
        return getContext().getDocument( request );
    }

    /**
     * Ответ действия, которое отдаёт данные (файл); при ошибке она показана, и возвращается null.
     */
    public byte[] getBytes( Request request ) {
        return getContext().getBytes( request );
    }

    /**
     * Toolbar commands do nothing by default. Tabs that support them override these methods.
     */
    public void newItem() {
    }

    public void copyItem() {
    }

    public void editItem() {
    }

    public void deleteItem() {
    }
}
