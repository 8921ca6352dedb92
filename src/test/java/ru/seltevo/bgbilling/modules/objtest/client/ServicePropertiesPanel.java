package ru.seltevo.bgbilling.modules.objtest.client;

import ru.seltevo.bgbilling.client.common.ClientContext;
import seltevo.billing.module.services.ServicePanel;

/**
 * Панель услуг тестового модуля objtest для объекта договора: запоминает, с чем её создали.
 */
public class ServicePropertiesPanel extends ServicePanel {

    /**
     * Set by every constructor call, so a test can reach the panel that was created last without
     * holding a reference to it.
     */
    public static ServicePropertiesPanel last;
    /** Контекст, положенный редактором на время создания панели. */
    public final ClientContext created = ClientContext.current();
    public String args;

    public ServicePropertiesPanel() {
        last = this;
    }

    @Override
    public void init( int contractId, int moduleId, int objectId ) {
        super.init( contractId, moduleId, objectId );
        // Records the init arguments, for example init(12, 3, 4) gives "12,3,4".
        args = contractId + "," + moduleId + "," + objectId;
    }
}
