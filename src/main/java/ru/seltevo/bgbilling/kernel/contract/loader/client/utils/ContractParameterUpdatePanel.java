/*
 * Swing form for a regexp replace in one text contract parameter. It shows a parameter picker
 * limited to text-type parameters, plus fields for the pattern and its replacement. doUtil
 * requires a selected parameter and a non-blank pattern, then sends the parameter id, pattern and
 * replacement as JSON to the loader service, naming the server utility to run. Unlike the merge
 * form, it asks for no confirmation before sending.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractParameterUpdatePanel extends UtilPanel {

    public static final String TITLE = "Изменение текст. параметра договора";

    public static final String CARD_NAME = "updateParameter";

    private BGTextField textFromField = new BGTextField(50);

    private BGTextField textToField = new BGTextField(50);

    private PanelContractParameter contractParameter = null;

    protected void jbInit() throws Exception {

        // A null label is passed, and the list is limited to the TEXT attribute type code.
        contractParameter = getContractParameterPanel(null, new int[]{EntitySpecAttrType.TEXT.getCode()});

        int gridy = 0;

        this.setLayout(new GridBagLayout());

        this.add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        this.add(contractParameter, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(getTextPanel("Что менять (regexp):", textFromField), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(getTextPanel("На что менять:", textToField), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        // Only the glue row has weighty 1.0, so it absorbs the extra height and keeps the buttons
        // at the bottom.
        this.add(Box.createGlue(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(getButtonPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));

    }

    @Override
    protected void doUtil() {
        // A null selection stops the run with an error before any request is built.
        IdTitle parameterId = contractParameter.getList().getSelectedValue();
        if (parameterId == null) {
            ClientUtils.showErrorMessageDialog("Выберите параметр");
            return;
        }

        // Only the pattern must be non-blank; the replacement may be empty and is sent as typed.
        if (Utils.isBlankString(textFromField.getText())) {
            ClientUtils.showErrorMessageDialog("Введите, что менять");
            return;
        }

        // The server utility receives just these three keys, because the data argument below is
        // null.
        JSONObject config = new JSONObject();
        config.put("parameterId", parameterId.getId());
        config.put("textFrom", textFromField.getText());
        config.put("textTo", textToField.getText());

        try {
            getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterUpdateUtil", null, config.toString());
        }
        catch (Exception e) {
            // Service failures are shown in a dialog and not rethrown.
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    @Override
    protected void doClearForm() {
        // Clearing resets the parameter selection and both text fields.
        contractParameter.getList().clearSelection();
        textFromField.setText("");
        textToField.setText("");
    }

    @Override
    protected void initActions() {
        // Empty refresh handler: refreshing leaves the form unchanged.
        new AbstractBGUPanel.BGActionRefresh(this, (ActionEvent event) -> {
        });
    }

}
