package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель модуля: модуль, код модуля, договор и код объекта задаются ей снаружи, данные она
 * загружает в setData().
 */
public class BGPanel extends JPanel implements ActionListener {

    /**
     * "kernel" with module code 0 until init() is called.
     */
    protected String module = "kernel";
    protected int moduleId;
    protected String id;
    private int contractId;

    public BGPanel() {
        super();
    }

    public void init( String module, int moduleId ) {
        this.module = module;
        this.moduleId = moduleId;
    }

    public ClientContext getContext() {
        // A new context is built on each call, so it reflects the current contract code.
        return new ClientContext( module, moduleId, contractId, "" );
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public void setData() throws Exception {
    }

    /**
     * Загружает данные, показывая ошибку пользователю.
     */
    public void trySetData() {
        // The error is shown and then swallowed; the caller cannot tell that loading failed.
        try {
            setData();
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Команды панели инструментов окна: добавить, изменить, удалить.
     */
    public void newItem() {
    }

    public void editItem() {
    }

    public void deleteItem() {
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
    }
}
