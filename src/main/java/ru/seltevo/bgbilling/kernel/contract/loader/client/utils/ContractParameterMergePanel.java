/*
 * Swing form for a text-parameter merge utility. It lays out a list of contract parameters, a
 * target picker limited to text-type parameters, a pattern field and a help line with a sample
 * pattern. When run, doUtil checks that a target is selected and the pattern is not blank. It then
 * shows a warning that the parameter will be removed from every contract, and only after the user
 * confirms does it send the target id and pattern as JSON to the loader service. jbInit must run
 * before doUtil or doClearForm, because both use the target panel it creates.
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

public class ContractParameterMergePanel extends UtilPanel {

    public static final String TITLE = "Слияние текст. параметров договора";

    public static final String CARD_NAME = "mergeParameter";

    private BGTextField patternField = new BGTextField(50);

    private PanelContractParameters panelContractParameters = null;

    private PanelContractParameter targetContractParameter = null;

    protected void jbInit() throws Exception {

        panelContractParameters = getPanelContractParameters();

        // The target list is restricted to the TEXT attribute type code.
        targetContractParameter = getContractParameterPanel("Целевой параметр договора:", new int[]{EntitySpecAttrType.TEXT.getCode()});

        // Row counter: each add uses gridy++, so components stack one per row in the order they
        // are added.
        int gridy = 0;

        this.setLayout(new GridBagLayout());

        this.add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        this.add(panelContractParameters, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(targetContractParameter, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(getTextPanel("Шаблон слияния:", patternField), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(getHelpPanel("Пример(ы) шаблона:", "${1} / ${5}"), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        // The glue is the only row with weighty 1.0, so it takes all spare height and keeps the
        // button panel at the bottom.
        this.add(Box.createGlue(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 2, 5), 0, 0));

        this.add(getButtonPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));

    }

    @Override
    protected void doUtil() {
        // A null selection means no target was picked, and the run stops with an error before
        // anything is sent.
        IdTitle parameterId = targetContractParameter.getList().getSelectedValue();
        if (parameterId == null) {
            ClientUtils.showErrorMessageDialog("Выберите параметр");
            return;
        }

        if (Utils.isBlankString(patternField.getText())) {
            ClientUtils.showErrorMessageDialog("Введите шаблон");
            return;
        }

        // Nothing is sent unless the user confirms the warning; declining ends doUtil with no
        // request.
        if (ClientUtils.confirm("Перед слиянием будет удален параметр у ВСЕХ договоров!", "Сообщение")) {

            JSONObject config = new JSONObject();
            config.put("parameterId", parameterId.getId());
            config.put("pattern", patternField.getText());

            try {
                // The server utility is chosen by its class name; the data argument is null, so
                // only the JSON config with parameterId and pattern is passed.
                getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterMergeUtil", null, config.toString());
            }
            catch (Exception e) {
                // Any failure from the service call is shown to the user and not rethrown.
                ClientUtils.showErrorMessageDialog(e);
            }

        }
    }

    @Override
    protected void doClearForm() {
        // Clearing resets only the target selection and the pattern; the source parameter panel
        // keeps its state.
        targetContractParameter.getList().clearSelection();
        patternField.setText("");
    }

    @Override
    protected void initActions() {
        // The refresh action is registered with an empty handler, so refreshing leaves the form
        // unchanged.
        new AbstractBGUPanel.BGActionRefresh(this, (ActionEvent event) -> {
            return;
        });
    }

}
