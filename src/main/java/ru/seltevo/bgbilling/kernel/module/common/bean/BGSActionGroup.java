/*
 * Bean for a titled group that holds its actions in a mutable list, starting empty. setActions
 * replaces the list with the one given, not a copy.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа действий: название и действия, которые наборы разрешений получают вместе.
 */
public class BGSActionGroup
    extends IdTitle {

    private List<BGSAction> actions = new ArrayList<>();

    public BGSActionGroup() {
    }

    public BGSActionGroup( int id, String title ) {
        super( id, title );
    }

    public List<BGSAction> getActions() {
        return actions;
    }

    public void setActions( List<BGSAction> actions ) {
        this.actions = actions;
    }
}
