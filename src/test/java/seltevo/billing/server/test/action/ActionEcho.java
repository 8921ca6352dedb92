package seltevo.billing.server.test.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * XML-действие test/Echo для тестов: ничего не делает, в описаниях действий его нет.
 */
public class ActionEcho extends ActionBase {

    /**
     * Empty on purpose, so a call through this action runs no logic of its own.
     */
    @Override
    public void doAction() {
    }
}
