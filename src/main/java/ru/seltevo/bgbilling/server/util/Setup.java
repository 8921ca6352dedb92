package ru.seltevo.bgbilling.server.util;

/**
 * Настройки сервера из data/data.properties (путь меняет системное свойство "setup.file").
 */
public class Setup extends DefaultServerSetup {

    private static Setup instance;

    private Setup() {
        // The "setup.file" property is read only when the single instance is created. Later
        // changes to it have no effect.
        super( System.getProperty( "setup.file", "data/data.properties" ) );
    }

    /**
     * synchronized ensures that concurrent first calls still create only one instance.
     */
    public static synchronized Setup getSetup() {
        if( instance == null ) {
            instance = new Setup();
        }
        return instance;
    }
}
