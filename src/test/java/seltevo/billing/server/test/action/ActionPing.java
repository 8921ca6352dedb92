package seltevo.billing.server.test.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * XML-действие test/Ping для тестов: ничего не делает, описано в действиях модуля testmod.
 */
public class ActionPing extends ActionBase {

    /**
     * Empty body keeps this action free of side effects in tests.
     */
    @Override
    public void doAction() {
    }
}
