/*
 * Bean for one global script row: its id, the title shown to the user, and the class name that
 * GlobalScriptExecutor loads and requires to implement GlobalScript.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Глобальный скрипт: класс, выполняемый на сервере по команде пользователя или задачей
 * планировщика.
 */
public class GlobalScriptLink {

    private int id;
    private String title;
    private String className;

    public GlobalScriptLink() {
    }

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName( String className ) {
        this.className = className;
    }
}
