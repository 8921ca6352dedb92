/*
 * Decodes the Base64 images in a server document's page elements and shows one page at a time,
 * centred on a grey field inside a scroll pane at a scale the caller sets. setData replaces all
 * pages at once and returns to the first page. showPage and setScaleFactor change the page or its
 * size, and each change revalidates the view so the scroll pane reads the new preferred size. Ctrl
 * with the wheel only notifies the listener, which chooses the scale and calls setScaleFactor.
 * print sends the same page list to a printer job, shrinking each page to fit the printable area
 * but never enlarging it.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Просмотр и печать документа из страниц-изображений. Документ - ответ сервера, в котором каждая
 * страница - элемент &lt;page width="..." height="..."&gt; с изображением (PNG или JPEG) в Base64;
 * width и height - размер страницы в пунктах (1/72 дюйма), без них размер берётся из изображения.
 * При масштабе 1 страница показывается размером в пунктах. Колесо мыши с нажатым Ctrl сообщает
 * слушателю MouseScaleListener о желании увеличить или уменьшить масштаб, без Ctrl прокручивает
 * страницу.
 */
public class AWTViewer extends JPanel {

    /**
     * Grey border in view pixels, added on both sides of the preferred size and used as the page's
     * top offset.
     */
    private static final int MARGIN = 10;

    /**
     * Only ever replaced whole by setData, never edited in place, which lets print capture the
     * list safely for a running job.
     */
    private List<Page> pages = new ArrayList<>();
    /**
     * Meaningful only while pages is non-empty; PageView checks it against the list size.
     */
    private int pageIndex;
    /**
     * Kept above zero by setScaleFactor.
     */
    private double scaleFactor = 1;
    private MouseScaleListener mouseScaleListener;
    private final PageView view = new PageView();
    private final JScrollPane scrollPane = new JScrollPane( view );

    public AWTViewer() {
        super( new BorderLayout() );
        scrollPane.getVerticalScrollBar().setUnitIncrement( 16 );
        scrollPane.getHorizontalScrollBar().setUnitIncrement( 16 );
        // With Ctrl held, a negative rotation (wheel away from the user) asks for a larger scale
        // and a positive one for a smaller scale. A zero rotation does nothing.
        view.addMouseWheelListener( e -> {
            if( e.isControlDown() ) {
                if( mouseScaleListener != null && e.getWheelRotation() < 0 ) {
                    mouseScaleListener.scaleUp();
                }
                else if( mouseScaleListener != null && e.getWheelRotation() > 0 ) {
                    mouseScaleListener.scaleDown();
                }
            }
            else {
                // A wheel listener on the view stops wheel events from reaching the scroll pane,
                // so without Ctrl the event is re-targeted there to keep normal scrolling.
                scrollPane.dispatchEvent( SwingUtilities.convertMouseEvent( view, e, scrollPane ) );
            }
        } );
        add( scrollPane, BorderLayout.CENTER );
    }

    /**
     * Загружает страницы документа и показывает первую.
     */
    public void setData( Document doc ) throws BGException {
        // Pages are collected into a fresh list and swapped in only after every page decodes, so a
        // bad page leaves the previous document showing.
        List<Page> loaded = new ArrayList<>();
        // Finds page elements at any depth, in document order.
        NodeList nodes = doc.getElementsByTagName( "page" );
        for( int i = 0; i < nodes.getLength(); i++ ) {
            Element element = (Element)nodes.item( i );
            BufferedImage image;
            try {
                // The MIME decoder tolerates line breaks in the Base64 text. Malformed Base64
                // throws IllegalArgumentException, which is caught together with read errors.
                image = ImageIO.read( new ByteArrayInputStream( Base64.getMimeDecoder().decode( element.getTextContent().trim() ) ) );
            }
            catch( IOException | IllegalArgumentException e ) {
                throw new BGMessageException( "Страница " + (i + 1) + " не читается: " + e.getMessage() );
            }
            // ImageIO.read returns null instead of throwing when no installed reader recognises
            // the bytes.
            if( image == null ) {
                throw new BGMessageException( "Страница " + (i + 1) + ": неизвестный формат изображения" );
            }
            // Without width or height attributes, one image pixel counts as one point, so a
            // 595x842 image becomes a 595x842-point page.
            loaded.add( new Page( image, size( element, "width", image.getWidth() ), size( element, "height", image.getHeight() ) ) );
        }
        pages = loaded;
        pageIndex = 0;
        updateView();
    }

    public int getNumberOfPages() {
        return pages.size();
    }

    /**
     * Показывает страницу с номером index, считая с 0.
     */
    public void showPage( int index ) throws BGException {
        // With no pages, any index is ignored silently because there is nothing to show.
        if( pages.isEmpty() ) {
            return;
        }
        // The message counts from 1, so index 5 with three pages reports page 6 of 3.
        if( index < 0 || index >= pages.size() ) {
            throw new BGMessageException( "Нет страницы " + (index + 1) + ", всего страниц: " + pages.size() );
        }
        pageIndex = index;
        updateView();
    }

    /**
     * Масштаб показа: 1 - страница в натуральную величину, 2 - вдвое крупнее.
     */
    public void setScaleFactor( double scaleFactor ) {
        // A zero or negative scale would give an empty or inverted page size.
        if( scaleFactor <= 0 ) {
            throw new IllegalArgumentException( "Масштаб должен быть больше нуля: " + scaleFactor );
        }
        this.scaleFactor = scaleFactor;
        // revalidate makes the scroll pane pick up the new preferred size, and repaint redraws at
        // the new scale.
        view.revalidate();
        view.repaint();
    }

    public void setMouseScaleListener( MouseScaleListener mouseScaleListener ) {
        this.mouseScaleListener = mouseScaleListener;
    }

    /**
     * Печатает все страницы после выбора принтера; каждая страница вписывается в печатную
     * область листа.
     */
    public void print() {
        if( pages.isEmpty() ) {
            ClientUtils.showMessageDialog( "Нет страниц для печати" );
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName( "Документ" );
        PageFormat format = job.defaultPage();
        Page first = pages.get( 0 );
        // Orientation comes from the first page only, so a first page of 842x595 makes every page
        // print landscape.
        format.setOrientation( first.width > first.height ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT );
        // Captures the current list, so a later setData, which assigns a new list, does not change
        // what a running job prints.
        List<Page> printed = pages;
        job.setPrintable( ( graphics, pageFormat, index ) -> printPage( printed, graphics, pageFormat, index ), format );
        // Printing starts only if the user confirms the dialog.
        if( job.printDialog() ) {
            try {
                job.print();
            }
            catch( PrinterException e ) {
                ClientUtils.showErrorMessageDialog( e );
            }
        }
    }

    private static int printPage( List<Page> printed, Graphics graphics, PageFormat format, int index ) {
        // The printing system may call this more than once per index and stops at the first
        // NO_SUCH_PAGE.
        if( index >= printed.size() ) {
            return Printable.NO_SUCH_PAGE;
        }
        Page page = printed.get( index );
        // Fits the page into the printable area, keeping its proportions, capped at 1 so small
        // pages print at true size. For example, a 595x842 page on a 451x697 area gives min(1,
        // 0.758, 0.828) = 0.758 and is drawn 451x638.
        double scale = Math.min( 1, Math.min( format.getImageableWidth() / page.width, format.getImageableHeight() / page.height ) );
        Graphics2D g2 = (Graphics2D)graphics;
        // Page sizes are in points, the same unit as PageFormat, so no further conversion is
        // needed.
        g2.translate( format.getImageableX(), format.getImageableY() );
        page.draw( g2, 0, 0, (int)Math.round( page.width * scale ), (int)Math.round( page.height * scale ) );
        return Printable.PAGE_EXISTS;
    }

    private void updateView() {
        view.revalidate();
        view.repaint();
        // Scrolls to the top-left corner so a newly shown page starts at its top.
        view.scrollRectToVisible( new Rectangle( 0, 0, 1, 1 ) );
    }

    /**
     * getAttribute returns an empty string for a missing attribute. Both that and an unparseable
     * value fall back to the image's pixel count.
     */
    private static double size( Element element, String name, int pixels ) {
        String value = element.getAttribute( name );
        try {
            return value.isEmpty() ? pixels : Double.parseDouble( value );
        }
        catch( NumberFormatException e ) {
            return pixels;
        }
    }

    /**
     * Слушатель изменения масштаба колесом мыши.
     */
    public interface MouseScaleListener {

        void scaleUp();

        void scaleDown();
    }

    /**
     * Страница: изображение и её размер в пунктах.
     */
    private static class Page {

        private final BufferedImage image;
        private final double width;
        private final double height;

        Page( BufferedImage image, double width, double height ) {
            this.image = image;
            this.width = width;
            this.height = height;
        }

        void draw( Graphics2D g2, int x, int y, int w, int h ) {
            // Bicubic interpolation smooths the image whenever the drawn size differs from its
            // pixel size, both on screen and in print.
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g2.drawImage( image, x, y, w, h, null );
        }
    }

    /**
     * Текущая страница в заданном масштабе на сером поле.
     */
    private class PageView extends JComponent implements Scrollable {

        PageView() {
            setOpaque( true );
            setBackground( Color.GRAY );
        }

        /**
         * Null before setData or after a document without pages.
         */
        private Page page() {
            return pageIndex < pages.size() ? pages.get( pageIndex ) : null;
        }

        @Override
        public Dimension getPreferredSize() {
            Page page = page();
            // For example, a 595x842 page at scale 1.5 gives 893x1263, plus 20 for the margins:
            // 913x1283.
            return page == null ? new Dimension( 0, 0 )
                                : new Dimension( (int)Math.round( page.width * scaleFactor ) + 2 * MARGIN,
                                                 (int)Math.round( page.height * scaleFactor ) + 2 * MARGIN );
        }

        @Override
        protected void paintComponent( Graphics g ) {
            g.setColor( getBackground() );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            Page page = page();
            if( page != null ) {
                int w = (int)Math.round( page.width * scaleFactor );
                int h = (int)Math.round( page.height * scaleFactor );
                // Centres the page when the view is wider than it, otherwise keeps MARGIN at the
                // left. Vertically the page always starts at MARGIN.
                int x = Math.max( MARGIN, (getWidth() - w) / 2 );
                // Works on a copy so the colours and rendering hints set here do not leak into the
                // caller's Graphics; the copy is disposed in finally.
                Graphics2D g2 = (Graphics2D)g.create();
                try {
                    g2.setColor( Color.DARK_GRAY );
                    // Draws a shadow offset 3 pixels down and right, then the white sheet over it,
                    // then the image, so transparent areas of the image show white.
                    g2.fillRect( x + 3, MARGIN + 3, w, h );
                    g2.setColor( Color.WHITE );
                    g2.fillRect( x, MARGIN, w, h );
                    page.draw( g2, x, MARGIN, w, h );
                }
                finally {
                    g2.dispose();
                }
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction ) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction ) {
            // Page Up and Page Down move one screen less 16 pixels, so a strip of the previous
            // view stays visible.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height - 16 : visibleRect.width - 16;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The view stretches to the viewport only when the viewport is larger than the page,
            // so the grey fills it and centring works. Otherwise it keeps its preferred size and
            // scrollbars appear.
            return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
        }
    }
}
