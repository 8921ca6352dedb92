/*
 * Bean for a permission kit with id and title from IdTitle, a description and six lists. Every
 * list starts empty, getters return the stored list itself, and setters keep the list passed in. A
 * caller that adds to a returned list therefore changes the kit directly.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор ограничений и разрешений: действия и группы действий, домены, метки договоров и доступ
 * к параметрам договоров и объектов (строки "код:чтение:запись").
 */
public class PermissionKit
    extends IdTitle {

    private String description;
    /**
     * Actions listed one by one, kept apart from those held inside actionGroups.
     */
    private List<BGSAction> actions = new ArrayList<>();
    /**
     * Each group carries its own action list, so a kit holds groups as whole objects rather than
     * by id.
     */
    private List<BGSActionGroup> actionGroups = new ArrayList<>();
    private List<Integer> domenIds = new ArrayList<>();
    private List<Integer> contractLabels = new ArrayList<>();
    /**
     * The bean stores these strings without checking their form.
     */
    private List<String> pids = new ArrayList<>();
    private List<String> contractObjects = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public List<BGSAction> getActions() {
        return actions;
    }

    public void setActions( List<BGSAction> actions ) {
        this.actions = actions;
    }

    public List<BGSActionGroup> getActionGroups() {
        return actionGroups;
    }

    public void setActionGroups( List<BGSActionGroup> actionGroups ) {
        this.actionGroups = actionGroups;
    }

    public List<Integer> getDomenIds() {
        return domenIds;
    }

    public void setDomenIds( List<Integer> domenIds ) {
        this.domenIds = domenIds;
    }

    public List<Integer> getContractLabels() {
        return contractLabels;
    }

    public void setContractLabels( List<Integer> contractLabels ) {
        this.contractLabels = contractLabels;
    }

    /** Доступ к параметрам договоров: "код:чтение:запись". */
    public List<String> getPids() {
        return pids;
    }

    public void setPids( List<String> pids ) {
        this.pids = pids;
    }

    /** Доступ к параметрам объектов договоров: "код:чтение:запись". */
    public List<String> getContractObjects() {
        return contractObjects;
    }

    public void setContractObjects( List<String> contractObjects ) {
        this.contractObjects = contractObjects;
    }
}
