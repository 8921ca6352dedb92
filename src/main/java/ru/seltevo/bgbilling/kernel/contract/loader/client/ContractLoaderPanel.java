/*
 * Hosts the contract loader utilities. Each one is registered under a card name, listed by title
 * on the left and shown on the right in a card layout. The insertion order of the utils map ties
 * list indexes to card names. Selecting a list entry shows and refreshes that utility, and actions
 * go to whichever utility is current.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterMergePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterUpdatePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportContractPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.LinkContractToTariff;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.MovePhonePointToVoiceAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.UpdateBalancePanel;

/**
 * Загрузчик договоров: слева список утилит, справа панель выбранной (по её CARD_NAME); "Обновить"
 * передаётся открытой панели.
 */
public class ContractLoaderPanel extends BGUPanel {

    /**
     * Insertion order matters here. Both the title list and the names list are built from it, so
     * index i in one matches index i in the other.
     */
    private final Map<String, UtilPanel> utils = new LinkedHashMap<>();
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel( cards );
    private final JList<String> titles;
    /**
     * This stays null until the first selection, and performAction ignores commands until then.
     */
    private UtilPanel current;

    public ContractLoaderPanel() {
        super( new BorderLayout(), new ClientContext( "kernel", 0, 0, "" ) );
        add( ImportContractPanel.CARD_NAME, ImportContractPanel.TITLE, new ImportContractPanel() );
        add( LinkContractToTariff.CARD_NAME, LinkContractToTariff.TITLE, new LinkContractToTariff() );
        add( UpdateBalancePanel.CARD_NAME, UpdateBalancePanel.TITLE, new UpdateBalancePanel() );
        add( ContractParameterMergePanel.CARD_NAME, ContractParameterMergePanel.TITLE, new ContractParameterMergePanel() );
        add( ContractParameterUpdatePanel.CARD_NAME, ContractParameterUpdatePanel.TITLE, new ContractParameterUpdatePanel() );
        add( MovePhonePointToVoiceAccountPanel.CARD_NAME, MovePhonePointToVoiceAccountPanel.TITLE, new MovePhonePointToVoiceAccountPanel() );
        List<String> names = List.copyOf( utils.keySet() );
        titles = new JList<>( utils.values().stream().map( u -> (String)u.getClientProperty( "title" ) ).toArray( String[]::new ) );
        titles.addListSelectionListener( e -> {
            // Skips events fired while the selection is still changing, and also the -1 index of a
            // cleared selection, so show runs once per real choice.
            if( !e.getValueIsAdjusting() && titles.getSelectedIndex() >= 0 ) {
                show( names.get( titles.getSelectedIndex() ) );
            }
        } );
        JScrollPane list = new JScrollPane( titles );
        list.setMinimumSize( list.getPreferredSize() );
        add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, list, cardPanel ), BorderLayout.CENTER );
        // This runs last, after the split pane is in place, so the first utility is shown and
        // refreshed as soon as the panel opens.
        titles.setSelectedIndex( 0 );
    }

    private void add( String name, String title, UtilPanel panel ) {
        // The title is stored on the panel as a client property because the list of titles is
        // built later from the map values.
        panel.putClientProperty( "title", title );
        utils.put( name, panel );
        // панель, которой мало места, прокручивается и не сжимает список утилит
        cardPanel.add( new JScrollPane( panel ), name );
    }

    /**
     * Показывает утилиту с именем name и обновляет её.
     */
    public UtilPanel show( String name ) {
        current = utils.get( name );
        cards.show( cardPanel, name );
        // Every switch refreshes the utility, including a return to one that was already opened.
        current.performAction( "refresh" );
        return current;
    }

    @Override
    public void performAction( Object source, String command, String param ) {
        if( current != null ) {
            current.performAction( source, command, param );
        }
    }
}
