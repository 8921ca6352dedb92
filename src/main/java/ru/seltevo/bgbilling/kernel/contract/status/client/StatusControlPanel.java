/*
 * Builds a form for choosing a new contract status, its period and a comment, laid out as a
 * two-column grid of labels and editors with the button underneath. The panel only collects input.
 * The owner fills the status list through setStatusList, attaches its own listener to the button
 * from getOkButton, and reads the chosen values through the getters when it fires.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Смена статуса: статус, период, комментарий и кнопка, действие которой задаёт владелец.
 */
public class StatusControlPanel
    extends JPanel {

    private BGUComboBox<Status> status = new BGUComboBox<>();
    private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
    private BGTextField comment = new BGTextField( 30 );
    private BGButton okButton = new BGButton( "Сменить статус" );

    public StatusControlPanel() {
        super( new GridBagLayout() );
        // Only the start date is preset, to today.
        period.setDateFrom( new Date() );
        add( new JLabel( "Статус:" ), constraints( 0, 0 ) );
        add( status, constraints( 1, 0 ) );
        add( new JLabel( "Период:" ), constraints( 0, 1 ) );
        add( period, constraints( 1, 1 ) );
        add( new JLabel( "Комментарий:" ), constraints( 0, 2 ) );
        add( comment, constraints( 1, 2 ) );
        add( okButton, constraints( 1, 3 ) );
    }

    private static GridBagConstraints constraints( int x, int y ) {
        // weightx equals the column index, so the label column (0) gets no extra width and the
        // editor column (1) takes all of it. Components keep their preferred size and sit at the
        // left of their cell.
        return new GridBagConstraints( x, y, 1, 1, x, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 5, 0, 5 ), 0, 0 );
    }

    public void setStatusList( List<Status> statuses ) {
        status.setData( statuses );
    }

    public BGButton getOkButton() {
        return okButton;
    }

    /**
     * Выбранный статус; списка нет - -1.
     */
    public int getStatusId() {
        // Gives -1 when the combo box has no selected item, so callers must check for it before
        // sending the id.
        return status.getSelectedItem() == null ? -1 : status.getSelectedItem().getId();
    }

    public Date getDateFrom() {
        return period.getDateFrom();
    }

    public Date getDateTo() {
        return period.getDateTo();
    }

    public String getComment() {
        return comment.getText();
    }
}
