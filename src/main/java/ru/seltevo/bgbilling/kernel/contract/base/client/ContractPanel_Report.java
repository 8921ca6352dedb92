/*
 * A card tab that shows the contract as plain, read-only text. setData reads the contract and its
 * parameter list from ContractService and rebuilds the whole text each time it is called. Nothing
 * is cached between calls.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;

/**
 * Вкладка "Отчет": сводка по договору текстом - номер, период, комментарий и значения всех
 * параметров.
 */
public class ContractPanel_Report
    extends ContractPanel {

    private final JTextArea report = new JTextArea();

    public ContractPanel_Report( ContractEditor editor ) {
        init( editor );
        report.setEditable( false );
        // The monospaced font makes the text look like a plain printout.
        report.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
        setLayout( new BorderLayout() );
        add( new JScrollPane( report ), BorderLayout.CENTER );
    }

    @Override
    public void setData() throws Exception {
        ContractService service = getContext().getPort( ContractService.class, 0 );
        Contract contract = service.contractGet( getContractId() );
        // If the contract is missing, the earlier report is replaced with this message, and
        // parameters are not requested.
        if( contract == null ) {
            report.setText( "Договор не найден" );
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append( "Договор: " ).append( contract.getTitle() ).append( '\n' );
        text.append( "Период: " ).append( TimeUtils.format( contract.getDateFrom(), TimeUtils.DATE_FORMAT ) ).append( " - " )
            .append( TimeUtils.format( contract.getDateTo(), TimeUtils.DATE_FORMAT ) ).append( '\n' );
        text.append( "Комментарий: " ).append( contract.getComment() ).append( "\n\nПараметры:\n" );
        for( ContractParameter parameter : service.contractParameterList( getContractId() ) ) {
            // Each parameter goes on its own line, indented by two spaces, as "title: value".
            text.append( "  " ).append( parameter.getTitle() ).append( ": " ).append( parameter.getValue() ).append( '\n' );
        }
        report.setText( text.toString() );
        // After the text is replaced, the caret moves to the start, so the report is shown from
        // the top.
        report.setCaretPosition( 0 );
    }
}
