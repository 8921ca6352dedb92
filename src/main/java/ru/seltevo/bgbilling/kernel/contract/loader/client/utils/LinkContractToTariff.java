/*
 * Swing form that links contracts to tariff plans from tab-separated text. The left column hands
 * one shared text reference to a data panel and a file panel. In the right column, the scan button
 * reads that text, collects the distinct tariff titles and maps each to a billing tariff plan by
 * exact title, with 0 meaning unmapped. Double-clicking a row opens an editor that changes that
 * row's mapping. doUtil then sends the raw text, the mapping and the delete-before-import flag to
 * the server utility and shows any returned text as the import result. The mapping table starts
 * empty, so scanning should come before running.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class LinkContractToTariff extends UtilPanel {

    public static final String TITLE = "Привязка тарифов к договорам";

    public static final String CARD_NAME = "linkContractToTariff";

    /**
     * Rows of the mapping table; doUtil sends exactly these rows, so running before a scan sends
     * an empty map.
     */
    private TariffMapTableModel tariffMapTableModel = new TariffMapTableModel();

    /**
     * Its state is sent as deleteContractTariff.
     */
    private JCheckBox cleanContractTariff = new JCheckBox("удалять привязанные тарифы с договора перед импортом");

    /**
     * Holds the import text; the same reference goes to the data and file panels, and tariffScan
     * and doUtil read it, so all of them share one value.
     */
    private AtomicReference<String> data = new AtomicReference<>();

    /**
     * Billing tariff plans from the last successful scan, empty until then; the editor offers
     * these, and the table model uses them to turn stored ids back into titles.
     */
    private List<IdTitle> tariffPlanTitles = new ArrayList<>();

    @Override
    protected void jbInit() throws Exception {

        setLayout(new GridBagLayout());

        // A RELATIVE gridy places each component below the previous one without a row
        // counter.
        add(new PanelTitleLabel(TITLE),  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 2, 5), 0, 0));

        add(getColumnPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

        add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    private JPanel getColumnPanel() {

        // One row of two equal-width columns with a 10-pixel gap: the source text on the left, the
        // mapping on the right.
        JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
        panel.add(getSourcePanel());

        panel.add(getColumn2Panel());

        return panel;
    }

    private JPanel getSourcePanel() {

        JTextArea info = new JTextArea(4, 30);
        // Help text for the expected line format: three tab-separated columns.
        info.setText("НОМЕР_ДОГОВОРА<TAB>НАЗВАНИЕ_ТАРИФА<TAB>НАЧАЛО_ПЕРИОДА_ТАРИФА_YYYY-MM-DD\nнапример\nB0885-21  Тариф1  2022-01-01");

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getInfoPanel(info), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));

        panel.add(getDataPanel(data), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(getFilePanel(data), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

        return panel;
    }

    private JPanel getColumn2Panel() {

        BGButton scan = new BGButton("Сканировать данные для импорта");

        scan.addActionListener(e -> {

            tariffScan();
        });

        BGUTable table = new BGUTable(tariffMapTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A left double-click opens the editor on the currently selected row.
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
                    new TariffMapEditor("Редактор мапинга", tariffMapTableModel.getSelectedRow()).open();
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Мапинг тарифов (тариф в импорте -> тариф в биллинге)"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(scan, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 5), 0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(table, 200, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 5), 0, 0));

        panel.add(cleanContractTariff, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(getImportResultPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 5, 0), 0, 0));

        return panel;
    }

    /**
     * Rebuilds the mapping table from the current text. Example: with two tab-separated lines B1,
     * T1, 2022-01-01 and B2, T1, 2022-02-01, plus a line reading note, the third line is skipped
     * and T1 yields one row. That row gets the id of the first plan titled exactly T1, or 0 if
     * none matches. Null text leaves the table empty.
     */
    private void tariffScan() {

        List<TariffMapData> tariffMapDatas = new ArrayList<>();

        if (data.get() != null) {

            String[] lines = data.get().split("\n");

            // A set, so a title repeated across many contracts yields one row; rows come out in
            // the set's iteration order, not the input order.
            Set<String> tariffSet = new HashSet<>();

            for (String line : lines) {

                String[] columns = line.split("\t");
                // contract number, tariff title, tariff start date
                if (columns.length == 3) {

                    // Only the middle column, the tariff title, is used here; a line with two or
                    // four columns is ignored entirely.
                    tariffSet.add(columns[1]);
                }
            }

            // If loading fails, the error is shown and the previous list stays, so on a first scan
            // every title would map to 0.
            try {
                tariffPlanTitles = getContext().getWebService(TariffService.class, 0).tariffPlanTitles();
            }
            catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            tariffSet.forEach(tariffTitle -> {

                // Exact, case-sensitive title match; no match gives 0, the same id the editor uses
                // for the not chosen entry.
                int to = tariffPlanTitles.stream().filter(t -> t.getTitle().equals(tariffTitle)).findFirst().map(t -> t.getId()).orElse(0);
                tariffMapDatas.add(new TariffMapData().setFrom(tariffTitle).setTo(to));
            });

        }

        // Replaces all rows, dropping any manual mappings made before this scan.
        tariffMapTableModel.setData(tariffMapDatas);
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, (ActionEvent event) -> {
        });
    }

    @Override
    protected void doUtil() {

        JSONObject config = new JSONObject();
        config.put("deleteContractTariff", cleanContractTariff.isSelected());

        JSONArray tariffMap = new JSONArray();
        // Every row is sent, including those still mapped to 0.
        for (TariffMapData tariffMapData : tariffMapTableModel.getRows()) {
            tariffMap.put(new JSONObject().put("from", tariffMapData.from).put("to", tariffMapData.getTo()));
        }
        config.put("tariffMap", tariffMap);

        try {
            // The raw text goes as the data argument, so the server utility gets the same lines
            // the scan read.
            String result = getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderLinkContractToTariff", data.get(), config.toString());
            // A null or empty result leaves the previous result text in place.
            if (result != null && !result.isEmpty()) {
                importResult.setText(result);
            }
        }
        catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    class TariffMapEditor extends BGEditorDialog<TariffMapData> {

        private JTextField from = new JTextField(30);

        private BGUList<IdTitle> to = new BGUList<>();

        public TariffMapEditor(String title, TariffMapData data) {

            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // The color is saved before setEditable(false) and restored after it, so the read-only
            // field keeps the background it had while editable.
            Color bgColor = from.getBackground();
            from.setHorizontalAlignment(JTextField.CENTER);
            from.setEditable(false);
            from.setBackground(bgColor);

            addFieldV("Тариф (импорт)", from);
            addFieldV("Тариф (биллинг)", BGSwingUtilites.wrapScrollPane(to, 500, 300));

            from.setText(data.getFrom());

            List<IdTitle> list = new ArrayList<>();
            // Id 0 heads the list as the not chosen entry, matching the 0 that tariffScan stores
            // for unmatched titles.
            list.add(new IdTitle(0, "=== не выбран ==="));
            list.addAll(tariffPlanTitles);
            to.setData(list);
            // Preselects the row's current id, so an unmatched row opens on the not chosen entry.
            to.setSelectedId(data.to, true);
        }

        @Override
        public boolean doApply() throws Exception {

            // No selection is stored as 0; the table event that follows makes the edited row show
            // its new title.
            data.setTo(to.optSelectedValue().map(selected -> selected.getId()).orElse(0));
            tariffMapTableModel.fireTableDataChanged();

            return true;
        }
    }

    class TariffMapTableModel extends BGTableModel<TariffMapData> {

        public TariffMapTableModel() {
            super(TariffMapTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            // The identifiers from and to name the TariffMapData properties; getValue below
            // overrides only to.
            addColumn("Тариф (импорт)", 300, 400, -1, "from", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Тариф (BGBilling)", 300, 400, -1, "to", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(TariffMapData val, int column) throws Exception {

            String identifier = getIdentifier(column);
            // The stored id is shown as its plan title; an id with no matching plan in
            // tariffPlanTitles, such as 0, shows the not chosen text.
            if ("to".equals(identifier)) {
                return tariffPlanTitles.stream().filter(title -> title.getId() == val.getTo()).findFirst()
                    .map(title -> title.getTitle()).orElse("=== не выбран ===");
            }

            // Other columns fall through to the base model.
            return super.getValue(val, column);
        }
    }

    /**
     * One mapping row: from is the tariff title as written in the import text, and to is the
     * billing plan id, or 0 when unmapped. The setters return this so that tariffScan can chain
     * them.
     */
    public class TariffMapData {

        private String from;

        private int to;

        public String getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        public TariffMapData setFrom(String from) {
            this.from = from;
            return this;
        }

        public TariffMapData setTo(int to) {
            this.to = to;
            return this;
        }
    }

}
