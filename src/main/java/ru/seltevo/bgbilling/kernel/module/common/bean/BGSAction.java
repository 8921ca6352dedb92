package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.Objects;

/**
 * Действие в правах: модуль ("0" - ядро, "pN" - плагин N, иначе код экземпляра модуля) и код
 * действия в его описании действий.
 */
public class BGSAction {

    public String mid;
    public int actionID;

    public BGSAction() {
    }

    public BGSAction( String mid, int actionID ) {
        this.mid = mid;
        this.actionID = actionID;
    }

    @Override
    public boolean equals( Object obj ) {
        // Two actions are equal when both mid and actionID match, and a null mid equals only a
        // null mid. This lets actions serve as set and map keys.
        return obj instanceof BGSAction other && Objects.equals( mid, other.mid ) && actionID == other.actionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash( mid, actionID );
    }

    @Override
    public String toString() {
        // For example, "p5:12". A null mid prints as "null:12".
        return mid + ":" + actionID;
    }
}
