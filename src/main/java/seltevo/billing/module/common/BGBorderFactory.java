package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Рамки, общие для панелей клиента.
 */
public final class BGBorderFactory {

    /**
     * No instances; only static methods.
     */
    private BGBorderFactory() {
    }

    /**
     * Пустая рамка со стандартным отступом 5 точек со всех сторон.
     */
    public static Border createEmptyBorder() {
        return BorderFactory.createEmptyBorder( 5, 5, 5, 5 );
    }
}
