/*
 * Builds a Swing form that imports contracts from a delimited text file. Picking a file or
 * changing the charset makes selectedImportFile read the file's first two lines: they fill the
 * column choices for contract number, date and password, and a mapping table for header columns
 * whose names start with "parameter". The user then assigns each mapped column a contract
 * parameter id or one of three special codes (-2, -1, 0) through a modal dialog. doUtil gathers
 * every choice into a JSON config and sends it, with the whole file decoded in the chosen charset,
 * to a server utility named by class string. The separator ids 0 to 2 and the special parameter
 * ids are shared by parse, doUtil, setParameterValue and the table model, so they must change
 * together.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Keeps every control as a field so the file listeners, the mapping dialog and doUtil all read the
 * same current choices; jbInit builds the layout and initActions adds the refresh action.
 */
public class ImportContractPanel extends UtilPanel
{
    public static final String TITLE = "Импорт договоров";
    public static final String CARD_NAME = "importContract";

    /**
     * Labels for the special parameter ids by index: 0 for id -2, 1 for id -1, 2 for id 0. Both
     * the choice dialog and the table's paramTitle column use them.
     */
    private final String[] texts =
            new String[]{"Параметр не установлен", "Создать текстовый параметр", "Игнорировать"};

    /**
     * Its state is sent to the server as contractClear.value.
     */
    private JCheckBox contractClear = new JCheckBox("очистить базу перед импортом");


    private BGSelectFilePanel selectFilePanel = new BGSelectFilePanel();
    private ContractPanel contractPanel = new ContractPanel();
    private ContractPatternPanel contractPatternPanel = new ContractPatternPanel();

    /**
     * Item titles go to Charset.forName and new String(bytes, name), so each title must be a
     * charset name Java accepts, or reading throws.
     */
    private BGUComboBox<IdTitle> fileCharset = new BGUComboBox<>();
    /**
     * Only the item id matters: parse and doUtil map ids 0, 1 and 2 to tab, ';' and ','. Any other
     * id throws IllegalArgumentException.
     */
    private BGUComboBox<IdTitle> fileFieldSeparator = new BGUComboBox<>();

    /**
     * The single store of mapping rows: selectedImportFile fills it, setParameterValue edits rows
     * in place, doUtil reads it and doClearForm empties it.
     */
    private ParameterTableModel parameterTableModel = new ParameterTableModel(ParameterTableModel.class
            .getName());

    /**
     * Sections stack in one column, and the post-increment of gridy keeps them in the order they
     * are added.
     */
    protected void jbInit() throws Exception
    {
        int gridy = 0;

        setLayout(new GridBagLayout());

        add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, gridy++, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        add(getPanelClear(), new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(getPanelInputFile(), new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(contractPatternPanel, new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(contractPanel, new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(getPanelParamMap(), new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // The glue is the only cell with weighty 1, so it takes all spare height and keeps the
        // button panel at the bottom.
        add(Box.createGlue(), new GridBagConstraints(0, gridy++, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        add(getButtonPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    /**
     * Панель правил очистки договоров
     */
    private JPanel getPanelClear()
    {
        int gridy = 0;

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(contractClear, new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


        return panel;
    }

    /**
     * Панель загрузки
     */
    private JPanel getPanelInputFile()
    {
        // заполнение список разделителей
        fileFieldSeparator.setData(Arrays.asList(new IdTitle(0, "\u0422\u0410\u0412"), new IdTitle(1, ";"), new IdTitle(2, ",")));

        // заполнение список кодировок
        fileCharset.setData(Arrays.asList(new IdTitle(0, "UTF-8"), new IdTitle(1, "Cp1251")));
        // Re-reads the file whenever the charset changes so headers and sample values are decoded
        // again. The null check stops the error dialog from appearing before any file is chosen.
        fileCharset.addActionListener(e -> {
            if (selectFilePanel.getSelectedFile() != null)
                selectedImportFile(fileCharset.getSelectedItem());
        });

        // панель выбора файла
        selectFilePanel.setDialogTitle("Выберите файл с данными для импорта");
        selectFilePanel.setShowPath(true);
        // Gives the path field the background of a default JTextField.
        selectFilePanel.setFileFieldBackground(new JTextField().getBackground());
        selectFilePanel.setFileFilter("csv", "Text CSV");
        // Each "fileSelected" event reads the new file with the charset selected at that moment.
        // The separator is read inside parse, so it also takes effect at that moment.
        selectFilePanel.addPropertyChangeListener(e -> {
            if ("fileSelected".equals(e.getPropertyName())) {
                selectedImportFile(fileCharset.getSelectedItem());
            }
        });

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new BGTitleBorder("Файл с данными"));

        p.add(selectFilePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));
        // A RELATIVE gridx puts each component right after the previous
        // one in the same row.
        p.add(fileCharset, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));
        p.add(fileFieldSeparator, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));

        return p;
    }

    /**
     * Панель маппинга параметров
     */
    private JPanel getPanelParamMap()
    {
        BGUTable table = new BGUTable(parameterTableModel);
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                // The selection is read at click time. The popup action uses this captured list,
                // so it applies to the rows selected when the right click happened.
                List<ParameterRowData> parameterRowDataList = parameterTableModel.getSelectedRows();

                // A double click needs a non-empty selection. A right click opens the popup even
                // with nothing selected; then setParameterValue shows the multi-column label and,
                // on OK, changes no row.
                if (mouseEvent.getClickCount() == 2 && !parameterRowDataList.isEmpty()) {
                    setParameterValue(parameterRowDataList);
                    // setParameterId is a plain setter, so the table is repainted to show the new
                    // titles.
                    table.repaint();
                } else if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    JPopupMenu popupMenu = new JPopupMenu();
                    popupMenu.add("Выбрать параметр").addActionListener(e -> {
                        setParameterValue(parameterRowDataList);
                        table.invalidate();
                        table.repaint();
                    });

                    popupMenu.show(table, mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });

        int gridy = 0;

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new BGTitleBorder("Мапинг параметров"));
        // The scroll pane fills its cell but has weighty 0, so the glue in jbInit takes the extra
        // height.
        p.add(new JScrollPane(table), new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));

        return p;
    }

    /**
     * Lets the user pick one parameter for every given row through a modal dialog. It preselects
     * the current value only when a single row is given, and on OK writes the chosen id into all
     * the rows; Cancel leaves them unchanged.
     */
    private void setParameterValue(List<ParameterRowData> parameterRowDataList)
    {
        // установка параметров
        List<IdTitle> parameterItems = new ArrayList<>();
        // The three special ids come first, so they stay at the top of the list, ahead of real
        // parameters.
        parameterItems.add(new IdTitle(-2, texts[0]));
        parameterItems.add(new IdTitle(-1, texts[1]));
        parameterItems.add(new IdTitle(0, texts[2]));
        // The parameter list is fetched again each time the dialog opens, using the attribute
        // types from getContractParameterTypes.
        getContractParameterList(getContractParameterTypes())
                .forEach(parameterItems::add);
        BGUComboBox<IdTitle> parameterComboBox = new BGUComboBox<>();
        parameterComboBox.setData(parameterItems);

        // установка текущего значения для выбранной строки
        if (parameterRowDataList.size() == 1) {
            // If the row's id is not in the list, for example a parameter that no longer exists,
            // no index matches and the combo keeps its default selection.
            int paramId = parameterRowDataList.get(0).getParameterId();
            for (int index = 0; index < parameterComboBox.getItemCount(); index++) {
                IdTitle idTitle = parameterComboBox.getItemAt(index);

                if (idTitle.getId() == paramId) {
                    parameterComboBox.setSelectedIndex(index);
                    break;
                }
            }
        }

        JPanel panel = new JPanel(new GridBagLayout());

        // установка заголовка для указанных колонок
        panel.add(new JLabel("Выберите параметр для "
                        + (parameterRowDataList.size() == 1 ?
                        "колонки - " + parameterRowDataList.get(0).getFileParamKey() : "выбранных колонок")),
                new GridBagConstraints(0, 0, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 0, 5), 0, 0));

        panel.add(parameterComboBox, new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 5, 5, 5), 0, 0));

        // Modal: returns OK_OPTION only when OK is pressed. Closing the dialog or pressing Cancel
        // skips the update.
        int optionId = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                panel, "Введите значение", JOptionPane.OK_CANCEL_OPTION);

        // установка параметра для выбранных cтрок
        if (optionId == JOptionPane.OK_OPTION) {
            IdTitle idTitle = parameterComboBox.getSelectedItem();
            // With no item selected, the rows keep their ids.
            if (idTitle != null) {
                for (ParameterRowData parameterRowData : parameterRowDataList) {
                    parameterRowData.setParameterId(idTitle.getId());
                }
            }
        }
    }

    /**
     * Событие выбора файла для импорта
     */
    private void selectedImportFile(IdTitle fileCharset)
    {
        // The parameter fileCharset hides the field of the same name; callers pass the field's
        // current item.
        File file = selectFilePanel.getSelectedFile();

        // Shows an error and returns before anything is read, so the combos and the table keep
        // their previous contents.
        if (file == null) {
            ClientUtils.showErrorMessageDialog("Выберите файл с данными для импорта");
            return;
        }
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();
        try {
            // Only the header and the first data line are needed. The loop adds at most two lines
            // and breaks after the second, so a file with a thousand rows still reads only two.
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new FileReader(file, Charset.forName(fileCharset.getTitle())));

            String line = null;
            while (reader.ready()) {
                line = reader.readLine();
                if (line == null) continue;
                lines.add(line);
                if (lines.size() > 1) break;
            }
            reader.close();

            // An empty file leaves both lists empty and passes the size check below. It then
            // clears all three combos and the table.
            if (lines.size() > 0) {
                parse(lines.get(0).toCharArray(), headers);
            }

            if (lines.size() > 1) {
                parse(lines.get(1).toCharArray(), values);
            }

            // Example: 3 header fields and only a header line give values 0 against headers 3, so
            // an error is shown and the method returns before the combos or the table change. The
            // check also makes values.get(index) below safe.
            if (values.size() != headers.size()) {
                ClientUtils.showErrorMessageDialog(String.format("Количество полей в заголовке(%s) и в данных(%s) не совпадает",
                        headers.size(), values.size()));
                return;
            }

            // номер договора из параметра
            final String CONTRACT_TITLE = "contractTitle";
            // Each combo is rebuilt from the headers. A header equal to the expected name gets the
            // shared id 0 item, so setSelectedItem can preselect it. Others get the item count
            // plus one at the time of adding: for headers [contractTitle, a, b], a gets id 2 and b
            // gets id 3.
            contractPanel.contractTitleImportField.removeAllItems();
            final IdTitle contractTitleIdTitle = new IdTitle(0, CONTRACT_TITLE);
            headers.forEach(header -> {
                contractPanel.contractTitleImportField
                        .addItem(CONTRACT_TITLE.equals(header) ? contractTitleIdTitle :
                                new IdTitle(contractPanel.contractTitleImportField.getItemCount() + 1, header));
            });
            contractPanel.contractTitleImportField.setSelectedItem(contractTitleIdTitle);

            // дата из параметра
            final String CONTRACT_DATE = "contractDate";
            // Same rebuild as the title combo, for the date column. doUtil sends only the item
            // title, so the ids only tell items apart.
            contractPanel.contractDateImportField.removeAllItems();
            final IdTitle contractDateIdTitle = new IdTitle(0, CONTRACT_DATE);
            headers.forEach(header -> {
                contractPanel.contractDateImportField
                        .addItem(CONTRACT_DATE.equals(header) ? contractDateIdTitle :
                                new IdTitle(contractPanel.contractDateImportField.getItemCount() + 1, header));
            });
            contractPanel.contractDateImportField.setSelectedItem(contractDateIdTitle);

            // пароль из параметра
            final String CONTRACT_PASSWORD = "contractPassword";
            // Same rebuild for the password column.
            contractPanel.contractPasswordImportField.removeAllItems();
            final IdTitle contractPasswordIdTitle = new IdTitle(0, CONTRACT_PASSWORD);
            headers.forEach(header -> {
                contractPanel.contractPasswordImportField
                        .addItem(CONTRACT_PASSWORD.equals(header) ? contractPasswordIdTitle :
                                new IdTitle(contractPanel.contractPasswordImportField.getItemCount() + 1, header));
            });
            contractPanel.contractPasswordImportField.setSelectedItem(contractPasswordIdTitle);

            // строки мапинга для колонок параметров из заголовка файла
            parameterTableModel.deleteRows();
            List<ParameterRowData> rows = new ArrayList<>();
            for (int index = 0; index < headers.size(); index++) {
                String header = headers.get(index);
                // Only columns named with the "parameter" prefix become mapping rows. Columns such
                // as contractTitle are chosen through the combos above instead.
                if (header.startsWith("parameter")) {
                    // A header such as "parameter12" gives id 12: the number follows the nine
                    // letters of "parameter".
                    int parameterId = Utils.parseInt(header.substring(9));
                    // The list is fetched again for each parameter header and searched for a
                    // matching attribute id.
                    Optional<ContractParameterGroupAttr> optional = getContractParameterList(getContractParameterTypes())
                            .stream().filter(i -> i.getId() == parameterId).findFirst();

                    // A header with no matching attribute, for example parameter12 when attribute
                    // 12 is not listed, gets -2. doUtil refuses to import until that row is set
                    // through the dialog.
                    rows.add(new ParameterRowData(header, values.get(index),
                            optional.isPresent() ? optional.get().getId() : -2));
                }
            }

            // заполнение таблицы мапинга параметров
            parameterTableModel.setData(rows);
        } catch (Exception ex) {
            // Errors such as an unknown charset name or an I/O failure are shown here. Control
            // then falls through to the column-count message below.
            ClientUtils.showErrorMessageDialog(ex);
        }
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "В файле столбцов - " + headers.size(),
                "Ok", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Типы принимаемых параметров
     */
    protected int[] getContractParameterTypes()
    {
        // The type codes passed to getContractParameterList, which limit which contract parameters
        // can be mapped. Being protected, a subclass can override this list.
        return new int[]{
                EntitySpecAttrType.TEXT.getCode(),
                EntitySpecAttrType.DATE.getCode(),
                EntitySpecAttrType.BOOLEAN.getCode(),
                EntitySpecAttrType.EMAIL.getCode(),
                EntitySpecAttrType.ADDRESS.getCode()
        };
    }

    /**
     * Splits one line into fields and appends them to values. pos1 marks the start of the current
     * field and pos2 scans ahead. A quoted field runs to the quote that is not followed by another
     * quote, so separators inside quotes stay in the field.
     */
    private void parse(char[] data, List<String> values)
    {
        int pos1 = 0;
        int pos2 = 0;

        char separator;
        // The separator is taken from the current combo selection on each call; doUtil applies the
        // same id mapping.
        switch (fileFieldSeparator.getSelectedItem().getId()) {
            case 0:
                separator = '\t';
                break;
            case 1:
                separator = ';';
                break;
            case 2:
                separator = ',';
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + fileFieldSeparator
                        .getSelectedItem().getId());
        }
        char c;
        while (pos2 < data.length) {
            c = data[pos2];
            // Inside quotes, a pair of quotes is skipped as one escaped quote, and a single quote
            // followed by any other character ends the field.
            if (c == '\"') {
                pos2++;

                while (pos2 < data.length) {
                    c = data[pos2];
                    if (c != '\"') {
                        pos2++;
                        continue;
                    }

                    if (pos2 != data.length - 1) {
                        c = data[pos2 + 1];
                        if (c != '\"') {
                            pos2++;
                            break;
                        } else {
                            pos2 += 2;
                            continue;
                        }
                    }

                    // A quote as the last character of the line ends the scan, because pos2 then
                    // reaches data.length.
                    pos2++;
                }
            } else {
                // Unquoted field: scan up to the next separator or the end of the line.
                while (pos2 < data.length) {
                    c = data[pos2];
                    if (c == separator) {
                        break;
                    }

                    pos2++;
                }
            }

            // Trace with ';' on a;"b;""c""";d: the fields are a, then b;"c" (opening and closing
            // quotes cut, "" turned into "), then d. An empty middle field gives "", but a
            // trailing separator, as in a;, adds no empty last field.
            values.add(new String(Arrays.copyOfRange(data, data[pos1] == '\"' ? pos1 + 1 : pos1,
                    pos2 > pos1 && data[pos2 - 1] == '\"'
                    ? pos2 - 1
                    : pos2))
                    .replace("\"\"", "\""));
            // Steps over the separator so the next field starts after it.
            pos2++;
            pos1 = pos2;
        }
    }

    /**
     * Builds a JSON config with the keys contractParams, fieldSeparator, contractTitle,
     * contractDate, contractPassword, contractPattern and contractClear, then calls the server
     * utility. Validation comes first, so nothing is sent while any mapping row is unset.
     */
    @Override
    protected void doUtil()
    {
        JSONObject config = new JSONObject();

        // формирование параметров мапинга
        JSONArray configContractParams = new JSONArray();
        for (ParameterRowData parameterRowData : parameterTableModel.getRows()) {
            // A single row still at -2 aborts the import and names its column.
            if (parameterRowData.getParameterId() == -2) {
                ClientUtils.showErrorMessageDialog("Не установлен параметр договора для колонки - "
                        + parameterRowData.fileParamKey);
                return;
            }
            JSONObject configContractParam = new JSONObject();
            // Each entry looks like {"name":"parameter12","value":12}. The special codes -1 and 0
            // are sent as they are.
            configContractParam.put("name", parameterRowData.getFileParamKey());
            configContractParam.put("value", parameterRowData.parameterId);
            configContractParams.put(configContractParam);
        }
        config.put("contractParams", configContractParams);

        // формирование разделителя полей
        char c;
        // Must match the mapping in parse, or the server would split fields differently from the
        // preview.
        switch (fileFieldSeparator.getSelectedItem().getId()) {
            case 0:
                c = '\t';
                break;
            case 1:
                c = ';';
                break;
            case 2:
                c = ',';
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + fileFieldSeparator
                        .getSelectedItem().getId());
        }
        // Sent as a one-character string.
        config.put("fieldSeparator", String.valueOf(c));

        // формирование данных по номеру договора
        JSONObject configContractTitle = new JSONObject();
        // Each radio pair starts with its first button selected and shares a ButtonGroup, so
        // normally exactly one branch runs and one key is set.
        if (contractPanel.titleButton1.isSelected()) {
            configContractTitle.put("pattern", true);
        } else if (contractPanel.titleButton2.isSelected()) {
            // The column's header title is sent, not its combo id.
            configContractTitle.put("field", ((IdTitle) contractPanel.contractTitleImportField
                    .getSelectedItem())
                    .getTitle());
        }

        config.put("contractTitle", configContractTitle);

        // формирование данных по дате
        JSONObject configContractDate = new JSONObject();
        if (contractPanel.dateButton1.isSelected()) {
            configContractDate.put("now", true);
        } else if (contractPanel.dateButton2.isSelected()) {
            configContractDate.put("field", ((IdTitle) contractPanel.contractDateImportField
                    .getSelectedItem())
                    .getTitle());
            // The title is the date format, one of the two patterns added in ContractPanel.
            configContractDate.put("fieldPattern", ((IdTitle) contractPanel.contractPatternDateImportField
                    .getSelectedItem())
                    .getTitle());
        }
        config.put("contractDate", configContractDate);

        // формирование данных по паролю
        JSONObject configContractPassword = new JSONObject();
        if (contractPanel.passwordButton1.isSelected()) {
            configContractPassword.put("auto", true);
        } else if (contractPanel.passwordButton2.isSelected()) {
            configContractPassword.put("field", ((IdTitle) contractPanel.contractPasswordImportField
                    .getSelectedItem())
                    .getTitle());
        }
        config.put("contractPassword", configContractPassword);

        // формирование данных по шаблону договора
        JSONObject configContractPattern = new JSONObject();
        // button1 sends only a flag; button2 sends the id of the pattern chosen in
        // contractPatterns.
        if (contractPatternPanel.button1.isSelected()) {
            configContractPattern.put("fieldContractPatternId", true);
        } else if (contractPatternPanel.button2.isSelected()) {
            configContractPattern.put("contractPatternId", contractPatternPanel
                    .contractPatterns
                    .getSelectedItem()
                    .getId());
        }
        config.put("contractPattern", configContractPattern);

        // очистка договоров
        JSONObject configContractClear = new JSONObject();
        // Always set, true or false.
        configContractClear.put("value", contractClear.isSelected());
        config.put("contractClear", configContractClear);

        try {
            // The whole file is read as bytes and decoded with the selected charset. The server
            // class is chosen by name, and a non-empty result text is shown to the user.
            String result = getLoaderService().doUtil(
                    "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractUtil",
                    new String(getDataFromFile(selectFilePanel.getSelectedFile()),
                            fileCharset.getSelectedItem().getTitle()),
                    config.toString());
            if (result != null && !result.isEmpty()) {
                ClientUtils.showMessageDialog(result);
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    @Override
    protected void doClearForm()
    {
        // Empties only the mapping table; the file choice and the combos keep their values.
        parameterTableModel.deleteRows();
    }

    protected void initActions()
    {
        // The refresh action loads the contract pattern list into the combo used by the pattern
        // panel's second option.
        new AbstractBGUPanel.BGActionRefresh(this,
                e -> contractPatternPanel.contractPatterns.setData(getLoaderService().getContractPatternList()));
    }

    /**
     * Rows are ParameterRowData. The paramTitle column is computed in getValue; the other columns
     * go to the base model.
     */
    class ParameterTableModel extends BGTableModel<ParameterRowData>
    {
        public ParameterTableModel(String keyField)
        {
            super(keyField);
        }

        protected void initColumns()
        {
            // The column identifiers match ParameterRowData property names, and getValue checks
            // for the "paramTitle" identifier.
            addColumn("Поле в файле", 200, 400, 500, "fileParamKey",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение в файле", 200, 400, 500, "fileParamValue",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Параметр договора", 200, 300, -1, "paramTitle",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(ParameterRowData parameterRowData, int column)
                throws Exception
        {
            String identifier = getIdentifier(column);
            // The title is derived from the current id on each render, so a changed id shows up
            // after a repaint.
            if ("paramTitle".equals(identifier)) {
                int paramId = parameterRowData.getParameterId();

                if (paramId == -2)
                    return ImportContractPanel.this.texts[0];
                else if (paramId == -1)
                    return ImportContractPanel.this.texts[1];
                else if (paramId == 0)
                    return ImportContractPanel.this.texts[2];
                else {
                    // A positive id not found among the listed parameters is shown as its number,
                    // for example "12".
                    Optional<ContractParameterGroupAttr> optional = getContractParameterList(getContractParameterTypes())
                            .stream().filter(i -> i.getId() == paramId).findFirst();
                    return optional.isPresent() ? optional.get().getTitle() : String.valueOf(paramId);
                }
            }
            return super.getValue(parameterRowData, column);
        }
    }

    /**
     * One file column in the mapping: its key and sample value are fixed, while the parameter id
     * changes through the dialog.
     */
    public class ParameterRowData
    {
        private String fileParamKey;
        private String fileParamValue;
        private String paramTitle;
        /**
         * -2 means unset and blocks doUtil, -1 and 0 are the other two choices labelled in texts,
         * and a positive value is a contract parameter id.
         */
        private int parameterId = -2;


        ParameterRowData(String fileParamKey, String fileParamValue, int parameterId)
        {
            this.fileParamKey = fileParamKey;
            this.fileParamValue = fileParamValue;
            this.parameterId = parameterId;
        }

        public String getFileParamKey()
        {
            return fileParamKey;
        }

        public String getFileParamValue()
        {
            return fileParamValue;
        }

        public String getParamTitle()
        {
            return paramTitle;
        }

        public int getParameterId()
        {
            return parameterId;
        }

        public void setParameterId(int parameterId)
        {
            this.parameterId = parameterId;
        }
    }

    /**
     * Панель настройки параметров договора
     */
    class ContractPanel extends JPanel
    {
        // номер договора
        ButtonGroup titleButtonGroup = new ButtonGroup();
        /**
         * The fields are package-visible so selectedImportFile and doUtil can read and fill them
         * directly.
         */
        JRadioButton titleButton1 = new JRadioButton("из шаблона");
        JRadioButton titleButton2 = new JRadioButton("из колонки -> ");
        /**
         * Filled only by selectedImportFile and empty until a file has been read.
         */
        BGComboBox<IdTitle> contractTitleImportField = new BGComboBox<>();

        // дата договора
        ButtonGroup dateButtonGroup = new ButtonGroup();
        JRadioButton dateButton1 = new JRadioButton("текущая");
        JRadioButton dateButton2 = new JRadioButton("из колонки -> ");
        BGComboBox<IdTitle> contractDateImportField = new BGComboBox<>();
        /**
         * Holds two fixed date formats; the selected title is sent as fieldPattern.
         */
        BGComboBox<IdTitle> contractPatternDateImportField = new BGComboBox<>();

        // пароль договора
        ButtonGroup passwordButtonGroup = new ButtonGroup();
        JRadioButton passwordButton1 = new JRadioButton("сгенерировать новый");
        JRadioButton passwordButton2 = new JRadioButton("из колонки -> ");
        BGComboBox<IdTitle> contractPasswordImportField = new BGComboBox<>();


        ContractPanel()
        {
            super(new GridBagLayout());
            // The first button of each pair is selected before grouping, so each ButtonGroup
            // starts with one selected option.
            titleButton1.setSelected(true);
            dateButton1.setSelected(true);
            passwordButton1.setSelected(true);

            titleButtonGroup.add(titleButton1);
            titleButtonGroup.add(titleButton2);

            dateButtonGroup.add(dateButton1);
            dateButtonGroup.add(dateButton2);

            passwordButtonGroup.add(passwordButton1);
            passwordButtonGroup.add(passwordButton2);

            contractPatternDateImportField.addItem(new IdTitle(1, "dd.MM.yyyy"));
            contractPatternDateImportField.addItem(new IdTitle(2, "yyyy-MM-dd"));

            int gridx = 0;

            JPanel contractTitlePanel = new JPanel(new GridBagLayout());
            // Uses an explicit gridx counter, while the other two rows use RELATIVE; both place
            // the components left to right in one row.
            contractTitlePanel.add(new JLabel("Номер договора: "), new GridBagConstraints(gridx++, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            contractTitlePanel.add(titleButton1, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractTitlePanel.add(titleButton2, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractTitlePanel.add(contractTitleImportField, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            JPanel contractDatePanel = new JPanel(new GridBagLayout());
            contractDatePanel.add(new JLabel("Дата создания договора: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            contractDatePanel.add(dateButton1, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractDatePanel.add(dateButton2, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractDatePanel.add(contractDateImportField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractDatePanel.add(contractPatternDateImportField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            JPanel contractPasswordPanel = new JPanel(new GridBagLayout());
            contractPasswordPanel.add(new JLabel("Пароль договора: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            contractPasswordPanel.add(passwordButton1, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractPasswordPanel.add(passwordButton2, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            contractPasswordPanel.add(contractPasswordImportField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            setBorder(new BGTitleBorder("Договор"));

            // A RELATIVE gridy stacks the three rows in the order they are added.
            add(contractTitlePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 5, 0), 0, 0));

            add(contractDatePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 5, 0), 0, 0));

            add(contractPasswordPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 5, 0), 0, 0));
        }
    }

    /**
     * Панель настройки шаблона договора
     */
    class ContractPatternPanel extends JPanel
    {
        ButtonGroup buttonGroup = new ButtonGroup();
        /**
         * The flag sent for this choice is fieldContractPatternId.
         */
        JRadioButton button1 = new JRadioButton("шаблон из файла (столбец contractPatternId)");
        JRadioButton button2 = new JRadioButton("применить для всех шаблон -> ");
        /**
         * Empty until the refresh action in initActions fills it.
         */
        BGUComboBox<IdTitle> contractPatterns = new BGUComboBox<>();

        ContractPatternPanel()
        {
            super(new GridBagLayout());
            button1.setSelected(true);
            buttonGroup.add(button1);
            buttonGroup.add(button2);

            // button2 and the combo share a sub-panel so the combo sits right beside its button.
            JPanel button2Panel = new JPanel(new GridBagLayout());
            button2Panel.add(button2, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            button2Panel.add(contractPatterns, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            int gridy = 0;
            setBorder(new BGTitleBorder("Шаблон договора"));

            add(button1, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

            add(button2Panel, new GridBagConstraints(0, gridy++, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 5, 0), 0, 0));
        }
    }
}
