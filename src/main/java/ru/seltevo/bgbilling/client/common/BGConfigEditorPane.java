/*
 * Colours key=value text while it is edited. Each insert or removal schedules a single deferred
 * pass, which resets the whole text to plain style. The pass then marks as a comment every line
 * whose first non-blank character is #, and marks as a key the part of any other line before its
 * first =. The pass runs later on the event thread, and the highlightPending flag merges a burst
 * of edits into one pass.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Редактор конфигурации из строк "ключ=значение": ключи выделены, строки с # - комментарии.
 * Строки не переносятся, длинные прокручиваются.
 */
public class BGConfigEditorPane extends JTextPane {

    private final SimpleAttributeSet plainStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet keyStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet commentStyle = new SimpleAttributeSet();

    /**
     * True from scheduling until the pass starts; while it is true, further edits add no new pass.
     */
    private boolean highlightPending;

    public BGConfigEditorPane() {
        // Monospaced font at the current font size.
        setFont( new Font( Font.MONOSPACED, Font.PLAIN, getFont().getSize() ) );

        StyleConstants.setForeground( keyStyle, new Color( 0, 0, 160 ) );
        StyleConstants.setBold( keyStyle, true );
        StyleConstants.setForeground( commentStyle, new Color( 100, 130, 100 ) );
        StyleConstants.setItalic( commentStyle, true );

        getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void insertUpdate( DocumentEvent e ) {
                scheduleHighlight();
            }

            @Override
            public void removeUpdate( DocumentEvent e ) {
                scheduleHighlight();
            }

            // Left empty so that the attribute changes made by highlight do not schedule yet
            // another pass.
            @Override
            public void changedUpdate( DocumentEvent e ) {
                // смена атрибутов, в том числе наша собственная разметка
            }
        } );
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // ширина по окну только пока текст в него помещается, иначе - горизонтальная прокрутка
        return getParent() == null || getUI().getPreferredSize( this ).width <= getParent().getSize().width;
    }

    /**
     * Разметку нельзя менять внутри уведомления об изменении документа, поэтому она
     * откладывается, а несколько правок подряд дают одну разметку.
     */
    private void scheduleHighlight() {
        if( !highlightPending ) {
            highlightPending = true;
            SwingUtilities.invokeLater( this::highlight );
        }
    }

    private void highlight() {
        // Cleared first, so an edit made after this point schedules a fresh pass.
        highlightPending = false;
        StyledDocument doc = getStyledDocument();
        String text;
        try {
            text = doc.getText( 0, doc.getLength() );
        }
        catch( BadLocationException e ) {
            return;
        }
        // The whole text is reset first, so a line that is no longer a key or comment loses its
        // old styling.
        doc.setCharacterAttributes( 0, text.length(), plainStyle, true );

        int lineStart = 0;
        while( lineStart < text.length() ) {
            int lineEnd = text.indexOf( '\n', lineStart );
            if( lineEnd < 0 ) {
                lineEnd = text.length();
            }
            String line = text.substring( lineStart, lineEnd );
            if( line.trim().startsWith( "#" ) ) {
                doc.setCharacterAttributes( lineStart, line.length(), commentStyle, true );
            }
            else {
                int eq = line.indexOf( '=' );
                // eq > 0 leaves a line that starts with = unmarked; for "a=b=c", only "a" is
                // styled as the key.
                if( eq > 0 ) {
                    doc.setCharacterAttributes( lineStart, eq, keyStyle, true );
                }
            }
            // Steps past the newline; a trailing newline ends the loop without an empty last line.
            lineStart = lineEnd + 1;
        }
    }
}
