/*
 * Gathers the settings for a balance import and hands them to a server-side loader utility. The
 * source is either a text-type contract parameter picked in the first tab, or a CSV file whose
 * whole text is read into memory as soon as it is chosen in the second tab. doUtil checks the
 * source, date, payment type and charge type in that order and stops at the first missing one with
 * an error dialog. It then sends a JSON config together with the file text. Refresh reloads the
 * payment and charge types from their services and clears the form.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Класс установки баланса по контрактам
*/
public class UpdateBalancePanel extends UtilPanel {

    public static final String TITLE = "Импорт баланса";
    public static final String CARD_NAME = "updateBalance";

    private BGTextField comment = null;
    private BGControlPanelDateNoB controlPanelDate = null;
    private BGComboBox<IdTitle> chargeTypeComboBox = null;
    private BGComboBox<IdTitle> paymentTypeComboBox = null;
    private PanelContractParameter contractParameter = null;
    /**
     * Tab index 0 is the contract parameter and index 1 is the file; doUtil chooses its checks by
     * this order.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Holds the full text of the last file read successfully. It stays null until a file is read,
     * and it is sent to the loader whichever tab is selected.
     */
    private String data = null;

    public UpdateBalancePanel() {
        super();
    }

    protected void jbInit() throws Exception {
        // The components are created here, before the helper methods below add them;
        // getSourceTabPanel also assigns contractParameter.
        comment = new BGTextField(80);
        chargeTypeComboBox = new BGComboBox<>();
        paymentTypeComboBox = new BGComboBox<>();
        controlPanelDate = new BGControlPanelDateNoB();

        setLayout(new GridBagLayout());
        add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        //табы с источником данных: параметр договора или файл
        add(getSourceTabPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        //панель с датой
        add(getDatePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        add(getComboBoxPanel("Тип Прихода: ", paymentTypeComboBox), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        add(getComboBoxPanel("Тип Расхода: ", chargeTypeComboBox), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        //комментарий
        add(getCommentPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        // The glue is the only row with vertical weight 1, so spare height collects here, keeping
        // the input rows at the top and the buttons at the bottom.
        add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        //кнопки
        add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    private JTabbedPane getSourceTabPanel() {

        // The parameter list offers only attributes whose type is TEXT.
        contractParameter = getContractParameterPanel(null, new int[]{EntitySpecAttrType.TEXT.getCode()});

        BGSelectFilePanel selectFilePanel = new BGSelectFilePanel();
        selectFilePanel.setDialogTitle("Выберите файл с данными для импорта");
        selectFilePanel.setShowPath(true);
        selectFilePanel.setFileFieldBackground(new JTextField().getBackground());
        selectFilePanel.setFileFilter("csv", "Text CSV");
        // The file is read when the "fileSelected" property changes, and only if it exists and is
        // a regular file. Files.readString decodes it as UTF-8 into one string. If reading fails,
        // an error is shown and data keeps its previous value.
        selectFilePanel.addPropertyChangeListener(e -> {
            if ("fileSelected".equals(e.getPropertyName())) {
                File file = selectFilePanel.getSelectedFile();
                if (file != null) {
                    Path path = file.toPath();
                    if (Files.exists(path) && Files.isRegularFile(path)) {
                        try {
                            data = Files.readString(path);
                        } catch (Exception fileException) {
                            ClientUtils.showErrorMessageDialog(fileException);
                        }
                    }
                }
            }
        });

        JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.setBorder(new BGTitleBorder("Файл с данными"));

        filePanel.add(selectFilePanel,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // The text is not parsed on the client; each line's contract number and amount are
        // interpreted by the loader that receives data.
        filePanel.add(new JLabel("Формат записей: НОМЕР_ДОГОВОРА<TAB>СУММА, например B0885-21  -123.45"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // The order of adding fixes tab indexes 0 and 1, which doUtil checks.
        tabbedPane.add(contractParameter, "Из параметра договора");
        tabbedPane.add(filePanel, "Из файла");

        return tabbedPane;
    }

    /**
     * панель с датой обновления баланса
     */
    private JPanel getDatePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Укажите дату (будет использован месяц и год), баланс на 1 число месяца"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        panel.add(controlPanelDate,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));

        return panel;
    }


    private JPanel getCommentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Комментарий платежа(расхода):"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        panel.add(comment,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 5), 0, 0));

        return panel;
    }

    /**
     * Places the label above the combo; the combo stays at its preferred size, aligned left.
     */
    private JPanel getComboBoxPanel(String title, BGComboBox<IdTitle> comboBox) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel(title),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        panel.add(comboBox,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));

        return panel;
    }

    @Override
    protected void doUtil() {

        JSONObject config = new JSONObject();

        //проверяем, откуда берутся данные: параметр договора или файл
        if (tabbedPane.getSelectedIndex() == 0) {
            // Only the selected parameter's id goes into the config, as "parameterId".
            IdTitle parameterId = contractParameter.getList().getSelectedValue();
            if (parameterId == null) {
                ClientUtils.showErrorMessageDialog("Выберите параметр");
                return;
            }
            config.put("parameterId", parameterId.getId());
        } else {
            // A blank value means no file has been read or the file was empty.
            if (Utils.isBlankString(data)) {
                ClientUtils.showErrorMessageDialog("Укажите файл с данными");
                return;
            }
        }

        //проверяем дату
        String date = controlPanelDate.getDateString();
        // The date is sent as the string the date control returns.
        if (Utils.isBlankString(date)) {
            ClientUtils.showErrorMessageDialog("Укажите дату");
            return;
        }
        config.put("date", date);

        //проверяем тип прихода
        IdTitle paymentTypeId = (IdTitle) paymentTypeComboBox.getSelectedItem();
        // The selection is null after doClearForm sets index -1, so both types must be picked
        // again after every clear or refresh.
        if (paymentTypeId == null) {
            ClientUtils.showErrorMessageDialog("Укажите Тип прихода");
            return;
        }
        config.put("paymentTypeId", paymentTypeId.getId());

        //проверяем тип расхода
        IdTitle chargeTypeId = (IdTitle) chargeTypeComboBox.getSelectedItem();
        if (chargeTypeId == null) {
            ClientUtils.showErrorMessageDialog("Укажите Тип расхода");
            return;
        }
        config.put("chargeTypeId", chargeTypeId.getId());

        // The comment may be empty; it is sent as typed.
        config.put("comment", comment.getText());

        try {
            // The utility is named by its fully qualified class name. The config goes as JSON
            // text, for example parameterId 7, date, paymentTypeId 2, chargeTypeId 4 and comment,
            // with the file text as a separate argument. Errors from the call are shown, and no
            // message is shown on success.
            getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderBalanceUpdateUtil", data, config.toString());
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Resets the parameter selection, the date and both type combos. The comment text, the file
     * text in data and the selected tab are left as they are.
     */
    @Override
    protected void doClearForm() {
        contractParameter.getList().clearSelection();
        controlPanelDate.setLocalDate(null);
        chargeTypeComboBox.setSelectedIndex(-1);
        paymentTypeComboBox.setSelectedIndex(-1);
    }

    protected void initActions() {
        // The types are loaded directly in the refresh listener, unlike the async module loading
        // in the Voice transfer panel.
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // Emptying each combo before refilling keeps entries from an earlier refresh from
            // being duplicated.
            paymentTypeComboBox.removeAllItems();

            getContext().getPort(PaymentService.class).paymentTypeList(null, 0).forEach(i -> {
                paymentTypeComboBox.addItem(new IdTitle(i.getId(), i.getTitle()));
            });

            chargeTypeComboBox.removeAllItems();

            getContext().getPort(ChargeService.class).chargeTypeList(null, 0, false).forEach(i -> {
                chargeTypeComboBox.addItem(new IdTitle(i.getId(), i.getTitle()));
            });

            // Clearing after the refill leaves both types unselected, so the user must choose them
            // explicitly before doUtil passes its checks.
            doClearForm();
        });
    }
}
