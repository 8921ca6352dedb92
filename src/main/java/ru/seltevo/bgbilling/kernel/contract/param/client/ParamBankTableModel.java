/*
 * Maps ParamBankData rows onto a four-column editable table. The shared row model calls getValue
 * to show a cell and setValue to store edited text, and the column index picks the field.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Таблица банковских реквизитов с правкой в ячейках: БИК, банк, расчётный и корреспондентский
 * счета.
 */
public class ParamBankTableModel
    extends ParamRowTableModel<ParamBankData> {

    public ParamBankTableModel() {
        // Four titles set the column count to four, which matches the three explicit cases plus
        // the default in both switches.
        super( "БИК", "Банк", "Расчётный счёт", "Корр. счёт" );
    }

    @Override
    protected String getValue( ParamBankData data, int column ) {
        // Columns 0 to 2 are the BIK, the bank name and the settlement account; any other index, 3
        // included, falls to the correspondent account.
        return switch( column ) {
            case 0 -> data.getBik();
            case 1 -> data.getName();
            case 2 -> data.getAccountR();
            default -> data.getAccountC();
        };
    }

    @Override
    protected void setValue( ParamBankData data, int column, String text ) {
        // Uses the same column order as getValue, so an edited cell writes back to the field it
        // displays.
        switch( column ) {
            case 0 -> data.setBik( text );
            case 1 -> data.setName( text );
            case 2 -> data.setAccountR( text );
            default -> data.setAccountC( text );
        }
    }
}
