package ru.seltevo.bgbilling.kernel.contract.search.common;

/**
 * Реализация поиска договоров: класс реализации в ядре (moduleId 0) или в экземпляре модуля.
 */
public class SearchImplementation {

    /**
     * Null for implementations read by selectedList, which does not fill titles.
     */
    private String title;
    private String pathToImplClass;
    private int moduleId;
    private String moduleTitle;

    public SearchImplementation() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /** Полное имя класса реализации. */
    public String getPathToImplClass() {
        return pathToImplClass;
    }

    public void setPathToImplClass( String pathToImplClass ) {
        this.pathToImplClass = pathToImplClass;
    }

    /** Код экземпляра модуля, 0 - ядро. */
    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId( int moduleId ) {
        this.moduleId = moduleId;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public void setModuleTitle( String moduleTitle ) {
        this.moduleTitle = moduleTitle;
    }

    /** Строка списка выбора: название и модуль. */
    @Override
    public String toString() {
        // A selected kernel implementation without a title reads as "null (Ядро)".
        return title + " (" + moduleTitle + ")";
    }
}
