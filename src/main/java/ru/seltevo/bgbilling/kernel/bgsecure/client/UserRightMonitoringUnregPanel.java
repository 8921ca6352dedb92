/*
 * Swing panel that lists unregistered request records, loaded page by page from RoleService, and
 * lets the user delete selected or all records, ask the server to recheck them, and build a text
 * report. jbInit builds the table and a control row. Pager property changes whose name starts with
 * "to" run "refresh", which reloads the current page and updates the pager and the count label.
 * The delete, clear and recheck actions call the service and then run "refresh". The table model
 * formats the module and user columns itself, resolving user ids through a user directory that is
 * loaded on first use and kept in a field.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель мониторинга незарегистрированных запросов
 *
 */
public class UserRightMonitoringUnregPanel extends BGUPanel {

    /**
     * Shows the total record count; only the refresh action sets its text.
     */
    private final JLabel recordCountLabel = new JLabel("");
    /**
     * The pager's current page is sent with each search and then replaced by the page the server
     * returns.
     */
    private final BGControlPanelPages pages = new BGControlPanelPages();

    /**
     * Created in jbInit; refresh and the delete actions read it, so they depend on jbInit having
     * run.
     */
    private UnregRequestLogTableModel logTableModel = null;
    /**
     * Cached user directory; stays null until getUserDirectory loads it successfully.
     */
    private Directory<UserInfo> userDirectory;

    protected void jbInit() throws Exception {

        logTableModel = new UnregRequestLogTableModel();
        BGUTable table = new BGUTable(logTableModel);
        // The popup item is looked up by action name, so "deleteRecords" must already be
        // registered by initActions.
        table.getPopupMenu().add(this.getActionMap().get("deleteRecords"));

        this.setLayout(new GridBagLayout());
        // The control row gets weighty 0 and keeps its height; the table below gets weighty 1 and
        // takes the remaining space.
        this.add(getUnregRequestControlPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    private JPanel getUnregRequestControlPanel() {
        // Only pager property changes whose name starts with "to" trigger a reload; all other
        // property changes are ignored.
        pages.addPropertyChangeListener(e -> {
            if (e.getPropertyName().startsWith("to")) {
                performAction("refresh");
            }
        });

        javax.swing.JButton recheck = new javax.swing.JButton(getActionMap().get("recheck"));
        javax.swing.JButton delete = new javax.swing.JButton(getActionMap().get("deleteAllRecords"));
        javax.swing.JButton devReport = new javax.swing.JButton(getActionMap().get("devReport"));

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.add(recheck, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        controlPanel.add(delete, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        controlPanel.add(devReport, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        // The label is the only cell with weightx 1, so it takes the spare width and keeps the
        // pager at the right edge.
        controlPanel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        controlPanel.add(pages, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 5), 0, 0));

        return controlPanel;
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, (var e) -> {
            // The result carries both the records for the table and the page info, including the
            // total count shown in the label.
            SearchResult<UnregRequestRecord> result = getContext().getWebService(RoleService.class, 0).searchUnregRequestRecordList(pages.getPage());
            logTableModel.setData(result.getList());
            pages.setPage(result.getPage());
            recordCountLabel.setText("Всего записей: " + Utils.formatInteger(result.getPage().getRecordCount()));
        });

        // New, Edit and Delete are registered with empty handlers.
        new AbstractBGUPanel.BGActionNew(this, e -> {
        });

        new AbstractBGUPanel.BGActionEdit(this, e -> {
        });

        new AbstractBGUPanel.BGActionDelete(this, e -> {
        });

        new AbstractBGUPanel.BGDefaultAction(this, "deleteRecords", "Удалить выбранные записи", e -> {
            List<UnregRequestRecord> list = logTableModel.getSelectedRows();
            if (!list.isEmpty()) {
                // Each record becomes a key: "service_<service>_<operation>" when service is set,
                // else "action_<moduleId>_<action>"; e.g. service "X" with operation "get" gives
                // "service_X_get".
                getContext().getWebService(RoleService.class, 0).clearUnregRequestRecordList(list.stream().map(i -> i.getService() != null ? "service_" + i.getService() + "_" + i.getOperation() : "action_" + i.getModuleId() + "_" + i.getAction()).toList());
                performAction("refresh");
            }
        });

        new AbstractBGUPanel.BGDefaultAction(this, "deleteAllRecords", "Очистить", e -> {
            if (ClientUtils.confirmDelete("все записи")) {
                tryCall(() -> {
                    // Passes null instead of a key list, after the user confirms deleting all
                    // records.
                    getContext().getWebService(RoleService.class, 0).clearUnregRequestRecordList(null);
                    performAction("refresh");
                });
            }
        });

        new AbstractBGUPanel.BGDefaultAction(this, "devReport", "Отчет разработчикам", e -> {
            tryCall(() -> {
                StringBuilder sb = new StringBuilder();

                // The about data is parsed as JSON so version strings can be read by JSON pointer
                // below.
                JSONObject json = new JSONObject(getContext().getWebService(LicenseService.class, 0).aboutGet());

                // Called with null instead of a page, unlike refresh.
                SearchResult<UnregRequestRecord> result = getContext().getWebService(RoleService.class, 0).searchUnregRequestRecordList(null);

                // Distinct module ids; a HashSet, so the order of report sections is not defined.
                Set<String> moduleSet = new HashSet<>();
                result.getList().forEach(i -> moduleSet.add(i.getModuleId()));
                for (String id : moduleSet) {
                    // The name comes from the first record with this id, with "?" as the fallback.
                    String moduleName = result.getList().stream().filter(i -> i.getModuleId().equals(id)).findFirst().map(UnregRequestRecord::getModuleName).orElse("?");
                    // The "0" section opens with server and client version lines instead of a
                    // module-name header.
                    if ("0".equals(id)) {
                        sb.append("server " + json.query("/server/versionstring") + "\n");
                        sb.append("client " + json.query("/client/versionstring") + "\n\n");
                    } else {
                        sb.append("################### " + moduleName + " ###################\n\n");
                    }

                    // A fresh copy is sorted for each module; records with a null service sort
                    // first.
                    List<UnregRequestRecord> exList = new ArrayList<>(result.getList());
                    exList.sort(Comparator.comparing(UnregRequestRecord::getService, Comparator.nullsFirst(Comparator.naturalOrder())));
                    exList.stream().filter(i -> id.equals(i.getModuleId())).forEach(i -> {
                        // Records with an action give a module/action mask entry; the others give
                        // a service/operation entry.
                        if (i.getAction() != null) {
                            sb.append("\t<service id=\"\" mask=\"module=").append(i.getModuleName()).append(";action=").append(i.getAction()).append("\" title=\"").append(i.getAction()).append("\"/>\n");
                        } else {
                            sb.append("\t<service id=\"\" name=\"").append(i.getService()).append("\" operation=\"").append(i.getOperation()).append("\" title=\"").append(i.getOperation()).append("\"/>\n");
                        }
                    });
                    sb.append("\n");
                }

                // The report is shown in a 30x80 text area inside a scrolling message dialog.
                BGTextArea ta = new BGTextArea(30, 80);
                ta.setText(sb.toString());
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), new JScrollPane(ta), "Отчет разработчикам", JOptionPane.INFORMATION_MESSAGE);
            });
        });

        new AbstractBGUPanel.BGDefaultAction(this, "recheck", "Перепроверить", e -> tryCall(() -> {
            // The server rechecks the records, then the list is reloaded to show the result.
            getContext().getWebService(RoleService.class, 0).recheckUnregRequestRecordList();
            performAction("refresh");
        }));
    }

    /**
     * Loads the directory lazily; if the load fails inside tryCall the field stays null, so the
     * next call tries again.
     */
    private Directory<UserInfo> getUserDirectory() {
        if (userDirectory == null) {
            tryCall(() -> userDirectory = getContext().getDirectory(UserInfo.class));
        }
        return userDirectory;
    }


    /**
     * Inner class so that getValueAt can reach the panel's getUserDirectory.
     */
    class UnregRequestLogTableModel extends BGTableModel<UnregRequestRecord> {
        public UnregRequestLogTableModel() {
            super(UnregRequestLogTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            // Each column is bound to an identifier; getValueAt formats "moduleId" and "userId"
            // itself.
            addColumn("Дата регистрации", 180, 190, 200, "lastTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("moduleId", 200, 300, 300, "moduleId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Action", 200, 250, 300, "action", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Service", 200, 250, 300, "service", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Operation", 300, 350, 400, "operation", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("contractId", 100, 100, 100, "contractId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пользователь", 100, 100, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(UnregRequestRecord val, int col) throws Exception {
            // The identifier chooses the formatting branch below.
            String id = getIdentifier(col);
            Object result;

            switch (id) {
                case "moduleId": {
                    String moduleId = val.getModuleId();
                    // Example: "0" gives "Kernel", "p12" gives "Плагин: <name> [#12]", "3" gives
                    // "Модуль: <name> [#3]".
                    if ("0".equals(moduleId)) {
                        result = "Kernel";
                    } else if (val.getModuleId().startsWith("p")) {
                        int pluginId = Utils.parseInt(moduleId.substring(1));
                        result = "Плагин: " + val.getModuleName() + " [#" + pluginId + "]";
                    } else {
                        int moduleNumber = Utils.parseInt(moduleId);
                        result = "Модуль: " + val.getModuleName() + " [#" + moduleNumber + "]";
                    }
                    break;
                }

                case "userId": {
                    // Falls back to "#" plus the id, e.g. "#15", when the directory has no such
                    // user.
                    UserInfo userInfo = getUserDirectory().get(val.getUserId());
                    result = userInfo != null ? userInfo.getGuiTitle() : "#" + val.getUserId();
                    break;
                }

                default: {
                    // All other columns use the base model's value for the column's identifier.
                    result = super.getValueAt(val, col);
                    break;
                }
            }

            return result;
        }
    }
}
