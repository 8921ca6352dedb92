package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.CardLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Вкладка "Карточки": просмотр карточек договора (ContractPanel_Card2), а если видов карточек
 * нет - сообщение об этом.
 */
public class ContractPanel_Card
    extends ContractPanel {

    /** Страница "карточек нет". */
    private static final int NO_CARDS_TAB = 1;
    /** Страница просмотра карточек. */
    private static final int CARDS_TAB = 2;

    private final CardLayout cardLayout = new CardLayout();
    private final ContractPanel_Card2 cards;

    public ContractPanel_Card( ContractEditor editor ) {
        init( editor );
        setLayout( cardLayout );
        // Page names are the string forms of the constants, and setActiveTab must use the same
        // values.
        add( new JLabel( "Для договора нет карточек", SwingConstants.CENTER ), String.valueOf( NO_CARDS_TAB ) );
        cards = new ContractPanel_Card2( editor, this );
        add( cards, String.valueOf( CARDS_TAB ) );
        // The card view is shown first. The "no cards" page appears only when
        // setActiveTab(NO_CARDS_TAB) is called.
        setActiveTab( CARDS_TAB );
    }

    /**
     * Показывает страницу: 1 - карточек нет, 2 - просмотр карточек.
     */
    public void setActiveTab( int tab ) {
        // CardLayout ignores a name it does not know, so other numbers leave the current page
        // unchanged.
        cardLayout.show( this, String.valueOf( tab ) );
    }

    @Override
    public void setData() {
        cards.setData();
    }
}
