/*
 * Panel for a pattern's contract-creation wizard settings: a handler class field, a tariff mode
 * combo and two check lists for required and optional contract parameters. setData fills both
 * lists with parameters, and setValue loads a ContractPattern into the controls. The getters read
 * the controls back for saving. Rows 0 and 1 hold label-and-field pairs, and row 2 holds the two
 * lists side by side.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;

/**
 * Настройки мастера создания договора по шаблону: класс-обработчик, обязательные и
 * необязательные параметры договора, выбор тарифа.
 */
public class PatternMasterPanel
    extends JPanel {

    /**
     * Free text, trimmed on read by getHandlerClass.
     */
    private BGTextField handlerClass = new BGTextField();
    private BGUCheckList<IdTitle> required = new BGUCheckList<>();
    private BGUCheckList<IdTitle> optional = new BGUCheckList<>();
    private BGUComboBox<KeyValue> tariffMode = new BGUComboBox<>();

    public PatternMasterPanel() {
        super( new GridBagLayout() );
        setBorder( new BGTitleBorder( " Мастер " ) );
        // These keys are what getMasterTariffMode returns and what setValue matches: an empty key
        // means no tariff choice, and "selectTariffFromGroup" is the mode the service contract
        // ties to tariffs of the pattern's first group.
        tariffMode.setData( List.of( new KeyValue( "", "Тариф не выбирается" ), new KeyValue( "selectTariffFromGroup", "Выбор тарифа из группы" ) ) );
        // Labels sit in column 0 with weightx 0, so column 1, with weightx 1, takes all the extra
        // width for the fields.
        add( new JLabel( "Обработчик:" ), constraints( 0, 0, 0, 0 ) );
        add( handlerClass, constraints( 1, 0, 1, 0 ) );
        add( new JLabel( "Тариф:" ), constraints( 0, 1, 0, 0 ) );
        add( tariffMode, constraints( 1, 1, 1, 0 ) );
        // One row with two equal cells 5 px apart, so the required and optional lists split the
        // width evenly.
        JPanel lists = new JPanel( new GridLayout( 1, 2, 5, 0 ) );
        lists.add( list( required, "Обязательные параметры" ) );
        lists.add( list( optional, "Необязательные параметры" ) );
        // Spans both grid columns in row 2 and has weighty 1, so the lists take all the spare
        // height.
        add( lists, new GridBagConstraints( 0, 2, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
    }

    /**
     * Single-cell constraint anchored west and filling both ways, with 3 px insets.
     */
    private static GridBagConstraints constraints( int x, int y, double weightx, double weighty ) {
        return new GridBagConstraints( x, y, 1, 1, weightx, weighty, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 );
    }

    private static JScrollPane list( BGUCheckList<IdTitle> list, String title ) {
        JScrollPane scroll = new JScrollPane( list );
        scroll.setBorder( new BGTitleBorder( " " + title + " " ) );
        return scroll;
    }

    /**
     * Параметры договора; отметки сохраняются.
     */
    public void setData( List<IdTitle> parameters ) {
        // Each list's ticked ids are read before setData replaces its items and are applied again
        // afterwards, so reloading the parameters keeps the choice made so far.
        for( BGUCheckList<IdTitle> list : List.of( required, optional ) ) {
            Collection<Integer> ids = list.getSelectedIds();
            list.setData( parameters );
            list.setSelected( ids );
        }
    }

    public void setValue( ContractPattern pattern ) {
        handlerClass.setText( pattern.getMasterHandlerClass() );
        required.setSelected( pattern.getMasterRequiredParameterIds() );
        optional.setSelected( pattern.getMasterOptionalParameterIds() );
        // Selects the mode whose key equals the pattern's; a null or unknown mode matches nothing
        // and leaves the previous selection.
        tariffMode.getData().stream().filter( mode -> mode.getKey().equals( pattern.getMasterTariffMode() ) ).findFirst()
            .ifPresent( tariffMode::setSelectedItem );
    }

    public String getHandlerClass() {
        // Trimmed so that input made only of spaces is returned as "".
        return handlerClass.getText().trim();
    }

    public Collection<Integer> getMasterRequiredParameterIds() {
        return required.getSelectedIds();
    }

    public Collection<Integer> getMasterOptionalParameterIds() {
        return optional.getSelectedIds();
    }

    public String getMasterTariffMode() {
        // Key of the selected mode, for example "" for "Тариф не выбирается".
        return tariffMode.getSelectedItem().getKey();
    }
}
