/*
 * Wraps a view in a scroll pane whose preferred size is fixed to the given width and height, not
 * taken from the view.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * Прокрутка с заданным предпочтительным размером.
 */
public class BGScrollPane extends JScrollPane {

    public BGScrollPane( Component view, int width, int height ) {
        super( view );
        setPreferredSize( new Dimension( width, height ) );
    }
}
