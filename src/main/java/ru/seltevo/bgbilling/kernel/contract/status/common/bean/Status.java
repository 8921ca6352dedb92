package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Статус договора (и объекта договора): код и название.
 */
public class Status
    extends IdTitle {

    /**
     * Lets the bean be created without arguments and filled in afterwards.
     */
    public Status() {
    }

    public Status( int id, String title ) {
        super( id, title );
    }
}
