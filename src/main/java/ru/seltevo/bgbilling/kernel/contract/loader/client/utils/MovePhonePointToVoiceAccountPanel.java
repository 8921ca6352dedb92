/*
 * Collects the settings for moving Phone module accounts to Voice accounts: a Phone module, a
 * Voice module, a Voice account type and a start date. These sit in a left column beside the
 * import-result panel, with OK and Cancel buttons below. The refresh action fills both module
 * lists asynchronously. Choosing a Voice module reloads the account-type list for that module,
 * discarding results that arrive after the user has picked another module. OK runs doUtil and
 * Cancel runs doClearForm; neither is defined in this class.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;

public class MovePhonePointToVoiceAccountPanel extends UtilPanel
{
    public static final String TITLE = "Phone: Перенос аккаунтов в Voice";
    public static final String CARD_NAME = "movePhonePointToVoiceAccount";


    private BGUComboBox<IdTitle> phoneModules;
    private BGUComboBox<IdTitle> voiceModules;
    private BGUComboBox<IdTitle> voiceAccountSpecs;
    private BGControlPanelDateNoB moveWithDate;
    private JTabbedPane tabbedPane;


    /**
     * The layout helpers add these same instances, and the async loaders write into them, so each
     * field holds one component for the life of the panel.
     */
    public MovePhonePointToVoiceAccountPanel()
    {
        super();

        phoneModules = new BGUComboBox<>();
        voiceModules = new BGUComboBox<>();
        voiceAccountSpecs = new BGUComboBox<>();
        moveWithDate = new BGControlPanelDateNoB();
        tabbedPane = new JTabbedPane();
    }


    /**
     * Stacks the title, the two-column area and the buttons in one GridBag column. Only the column
     * area has vertical weight 1.0, so it takes all extra height.
     */
    protected void jbInit()
        throws Exception
    {
        setLayout(new GridBagLayout());

        add(new PanelTitleLabel(TITLE),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        add(getColumnPanel(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

        add(getButtonPanel(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }


    private JPanel getColumnPanel()
    {
        // Two equal-width columns with a 10 px gap: the parameters on the left and the base
        // class's import-result panel on the right.
        JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));

        panel.add(getParamPanel());
        panel.add(getImportResultPanel());

        return panel;
    }


    private JPanel getParamPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // The module row keeps its preferred height. The contract filter below it has weighty 1.0
        // and takes the spare space.
        panel.add(getModulePanel(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(getContractFilterPanel(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }


    private JPanel getModulePanel()
    {
        // Only SELECTED events trigger a reload; a selection change also fires a DESELECTED event
        // for the previous item, which would otherwise start a second load.
        this.voiceModules.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                loadVoiceAccountSpecs();
        });

        this.voiceAccountSpecs.addItemListener(e -> {
        });

        // Runs before any Voice module is chosen, so the account-type box starts with only the
        // placeholder entry.
        loadVoiceAccountSpecs();

        JPanel panel = new JPanel(new GridBagLayout());

        // Two rows: labels in row 0 and their controls in row 1 at the same x. Only the
        // account-type combo in column 2 has weightx 1.0, so it absorbs extra width.
        panel.add(new JLabel("Модуль Phone:"),
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(new JLabel("Модуль Voice:"),
            new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(new JLabel("Тип аккаунта Voice:"),
            new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(new JLabel("Переносить с даты:"),
            new GridBagConstraints(3, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(this.phoneModules,
            new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));

        panel.add(this.voiceModules,
            new GridBagConstraints(1, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));

        panel.add(this.voiceAccountSpecs,
            new GridBagConstraints(2, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));

        // NONE fill and no top inset keep the date control at its preferred size.
        panel.add(this.moveWithDate,
            new GridBagConstraints(3, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }


    private JPanel getContractFilterPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Фильтр договоров:"),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(this.tabbedPane,
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }

    @Override
    protected JPanel getButtonPanel()
    {
        BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();

        // The "ok" command runs doUtil; any other command from the OK/Cancel panel clears the form
        // instead.
        okCancelPanel.addActionListener(actionEvent -> {
            if (actionEvent.getActionCommand().equals("ok"))
                doUtil();
            else
                doClearForm();
        });

        JPanel panelWrap = new JPanel(new GridBagLayout());

        panelWrap.add(okCancelPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panelWrap;
    }

    private void loadVoiceAccountSpecs()
    {
        // The account types are fetched asynchronously so the remote call does not block the UI
        // thread. The list is set on the UI thread, and only while the module it was loaded for is
        // still selected.
        Async.of(() -> {
            List<IdTitle> items = new ArrayList<>();
            // The id-0 placeholder always comes first, so the box has a "nothing chosen" entry
            // even when the remote call fails.
            items.add(new IdTitle(0, "--- не выбран ---"));

            IdTitle module = this.voiceModules.getSelectedItem();
            // A null selection or the placeholder (id 0) skips the remote call.
            if (module != null && module.getId() > 0) {
                try {
                    // The service is looked up by module id, so each Voice module returns its own
                    // account types.
                    items.addAll(this.getContext().getWebService(
                        VoiceAccountService.class, module.getId()).voiceAccountSpecTitleList());
                } catch (Exception ex) {
                    // On failure the error is shown and the list still holds the placeholder,
                    // which is then applied.
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            SwingUtilities.invokeLater(() -> {
                // Example: the user picks module 3, then module 5 before the first call returns.
                // The list for 3 arrives while 5 is selected and is dropped; the load started for
                // 5 sets the data.
                if (module == this.voiceModules.getSelectedItem())
                    this.voiceAccountSpecs.setData(items);
            });
        });
    }

    /**
     * Builds the placeholder plus every module whose name matches type, as returned by the module
     * service looked up with id 0. Each is converted to IdTitle, and the combo's data is replaced
     * in one setData call.
     */
    private void initModules(BGUComboBox<IdTitle> modules, String type)
    {
        Async.of(() -> {
            List<IdTitle> moduleItems = new ArrayList<>();
            moduleItems.add(new IdTitle(0, "--- не выбран ---"));
            this.getContext().getWebService(ModuleService.class, 0).moduleByNameList(type)
                .stream().map(IdTitle::toIdTitle).forEach(moduleItems::add);

            modules.setData(moduleItems);
        });
    }


    protected void initActions()
    {
        // Refresh reloads both module lists, the Phone list with type "phone" and the Voice list
        // with "voice".
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            initModules(this.phoneModules, "phone");
            initModules(this.voiceModules, "voice");
        });
    }
}
