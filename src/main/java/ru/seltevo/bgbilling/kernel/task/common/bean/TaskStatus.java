package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Состояние задания планировщика или его задачи: выполняется ли она в своё время.
 */
public enum TaskStatus {

    /**
     * Stored by name() and read back with valueOf, so renaming a constant breaks existing rows.
     */
    ENABLED( "Включена" ),
    DISABLED( "Выключена" );

    private final String statusTitle;

    TaskStatus( String statusTitle ) {
        this.statusTitle = statusTitle;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    @Override
    public String toString() {
        return statusTitle;
    }
}
