/*
 * Shows the server's logs of recorded user actions in a table and lets the operator start a
 * recording for a chosen user, end an open one, delete a log, and view or remove single actions of
 * a log. Every list comes from the RoleService port, which is fetched once and cached, and every
 * change is sent to the server before the table is reloaded from it. Right-clicking a row or using
 * the toolbar actions drives those flows. Choosing a row's actions fills a hidden panel below the
 * table and makes it visible; the refresh action hides it again.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class UserRightMonitoringRecordPanel extends BGUPanel
{
	private RoleService roleService;
	private final BGUComboBox<IdTitle> filter;
	/**
	 * Starts hidden. It is shown only when a selected log has at least one action to list.
	 */
	private RequestLogActionsPanel requestLogActionsPanel;
	private RequestRecordLogTable recordLogTable;

	public UserRightMonitoringRecordPanel(ClientContext context)
	{
		super(context);

		filter = new BGUComboBox<IdTitle>();
	}

	@Override
	protected void jbInit() throws Exception
	{
		requestLogActionsPanel = new RequestLogActionsPanel(getContext());
		recordLogTable = new RequestRecordLogTable(getContext());
		// The context menu appears only on a right click over a selected row, so it never opens
		// for an empty selection.
		recordLogTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (mouseEvent.getButton() == MouseEvent.BUTTON3)
				{
					if (recordLogTable.getSelectedRequest() != null)
					{
						popupMenu = new JPopupMenu();
						popupMenu.add("Показать действия").addActionListener(e -> showActionsPanel());
						// Only logs without an end time are still recording, so only they get the
						// menu item that ends recording. That item passes the action name "edit"
						// instead of stopping the recording here.
						if(recordLogTable.getSelectedRequest().getEndRecordingTime() == null)
						{
							popupMenu.add("Завершить запись действий").addActionListener(e -> performAction("edit"));
						}
						popupMenu.show(recordLogTable, mouseEvent.getX(), mouseEvent.getY());
					}
				}
			}
		});
		BGButton createUserActionsRecord = new BGButton("Создать запись");
		// Building the dialog is enough: its constructor lays it out and makes it visible.
		createUserActionsRecord.addActionListener(e -> new CreateUserActionsRecordDialog());

		// Id 0 means every log, and id 1 means only logs whose end time is still null. The
		// listener below checks the id being greater than 0, not the exact value.
		filter.addItem(new IdTitle(0, "Все"));
		filter.addItem(new IdTitle(1, "В процессе"));

		filter.addItemListener(e ->
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				// Each change of selection fetches the whole list from the server again and
				// filters it on the client. Nothing is cached between choices.
				tryCall(() ->
				{
					if (filter.getSelectedItem() != null && filter.getSelectedItem().getId() > 0)
					{
						recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList().stream()
								.filter(requestRecordLog -> requestRecordLog.getEndRecordingTime() == null)
								.collect(Collectors.toList()));
					}
					else
					{
						recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
					}
				});
			}
		});

		setLayout(new GridBagLayout());
		add(createUserActionsRecord, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		// This label is the only cell on row 0 with horizontal weight, so it takes the spare width
		// and pushes the filter to the right edge.
		add(new JLabel("Показать:"), new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 0, 5), 0, 0));
		add(filter, new GridBagConstraints(2, 0, 1, 1, 0d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 0, 5), 0, 0));
		add(new JScrollPane(recordLogTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// The table and the actions panel both have vertical weight 1. They split the extra height
		// while the panel is visible, and the table gets all of it while the panel is hidden.
		add(requestLogActionsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	private void showActionsPanel()
	{
		Set<RecordAction> actions = recordLogTable.getSelectedRequest().getActions();
		// A log with a null or empty action set leaves the panel as it was, including any actions
		// it showed before.
		if (Utils.isEmptyCollection(actions))
		{
			return;
		}
		requestLogActionsPanel.showPanel(actions);
	}

	private RoleService getRoleService()
	{
		// The port is requested on first use and reused afterwards.
		if (roleService == null)
			roleService = getContext().getPort(RoleService.class);

		return roleService;
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e ->
		{
			// Loads the full list whatever the filter currently shows, and hides the actions panel
			// so it does not keep listing actions of a log that may have changed.
			recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
			if(requestLogActionsPanel.isVisible())
			{
				requestLogActionsPanel.setVisible(false);
			}
		});
		new BGActionNew(this, e -> new CreateUserActionsRecordDialog());
		new BGActionEdit(this, e ->
		{
			RequestRecordLog requestRecordLog = recordLogTable.getSelectedRequest();
			if (requestRecordLog != null)
			{
				if(requestRecordLog.getEndRecordingTime() == null)
				{
					if(ClientUtils.confirm("Завершить запись действий пользователя?", "Завершить запись"))
					{
						// Recording is stopped by the log's user id, not by the log itself. A
						// finished log gets a message and is left unchanged.
						getRoleService().stopRecordingActions(requestRecordLog.getUserId());
						performAction("refresh");
					}
				}
				else
				{
					ClientUtils.showMessageDialog("Данная запись завершена и не подлежит изменению");
				}
			}
		});
		new BGActionDelete(this, e ->
		{
			RequestRecordLog record = recordLogTable.getSelectedRequest();
			if (record == null)
			{
				ClientUtils.showMessageDialog("Выберите запись для удаления");
				return;
			}
			if (ClientUtils.confirmDelete(record.getTitle()))
			{
				// Deletion goes through a web service obtained here, not through the cached port.
				getContext().getWebService(RoleService.class, 0).deleteRequestRecordLog(record);
				performAction("refresh");
			}
		});
	}

	private final class CreateUserActionsRecordDialog extends BGDialog
	{
		public CreateUserActionsRecordDialog()
		{
			getContentPane().setLayout(new GridBagLayout());

			Dimension dimension = new Dimension(500, 300);
			setSize(dimension);
			setMaximumSize(dimension);
			setPreferredSize(dimension);
			// Closing only hides the dialog, and a successful apply hides it as well. Each click
			// on "create" builds a new dialog.
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			setTitle("Запись действий");

			add(createSettingsPanel(),
					new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

			pack();
			moveWindowToCenterScreen();
			setVisible(true);
		}

		private JPanel createSettingsPanel()
		{
			JTextField title = new JTextField();
			BGUComboBox<User> users = new BGUComboBox<>();
			// A failure to load users is handled by tryCall, and the dialog still opens with an
			// empty combo box.
			tryCall(() -> users.setData(getContext().getPort(UserService.class).listUsers()));
			BGButton apply = new BGButton("Начать запись действий");
			// Checks the user first and then the title, and shows only the first problem found. A
			// title made only of blanks counts as missing. Only when both checks pass is recording
			// started for that user id with the typed title, the dialog hidden and the list
			// refreshed.
			apply.addActionListener(e -> tryCall(() ->
                    {
                        User selectedUser = users.getSelectedItem();
                        if (selectedUser == null)
                        {
	                        BGToolTip.showErrorMessage(users, "Не выбран пользователь!");
	                        return;
                        }
	                    if (Utils.isBlankString(title.getText()))
	                    {
		                    BGToolTip.showErrorMessage(title, "Не указано название");
		                    return;
	                    }
	                    getRoleService().startRecordingActions(selectedUser.getId(), title.getText());
	                    setVisible(false);
	                    performAction("refresh");
                    }
			));

			// One constraints object is shared by every row. GridBagLayout copies constraints when
			// a component is added, and the RELATIVE row places each component below the previous
			// one.
			GridBagConstraints constraints = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0,
					0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(3, 3, 0, 3), 0, 0);
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Укажите название"), constraints);
			panel.add(title, constraints);
			panel.add(new JLabel("Выберите пользователя"), constraints);
			panel.add(users, constraints);
			// These changes reach only the button added after them. It takes all extra height and
			// sits at the bottom-left.
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.SOUTHWEST;
			panel.add(apply, constraints);

			return panel;
		}
	}

	private final class RequestLogActionsPanel extends JPanel
	{
		private final ActionsTableModel actionsTableModel;

		public RequestLogActionsPanel(ClientContext clientContext)
		{
			actionsTableModel = new ActionsTableModel(clientContext);
			setLayout(new GridBagLayout());
			setVisible(false);
			BGSwingUtilites.wrapEmptyBorder(this);
			BGToolBar toolBar = new BGToolBar();

			toolBar.add(new BGUAction("remove", "Удалить действие", ClientUtils.getIcon("delete"))
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Removes the selected action from the currently selected log and saves the
					// whole log to the server. It then reloads the log table and refills this
					// panel from the same local log object, not from the reloaded list.
					tryCall(() ->
					{
						RequestRecordLog openedRecordLog = recordLogTable.getSelectedRequest();
						openedRecordLog.getActions().remove(actionsTableModel.getSelectedRow());
						getRoleService().updateRequestLog(openedRecordLog);
						recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
						actionsTableModel.setData(new ArrayList<>(openedRecordLog.getActions()));
					});
				}
			});
			BGButton hidePanel = new BGButton("Закрыть");
			hidePanel.addActionListener(e -> setVisible(false));
			BGUTable actionsTable = new BGUTable(actionsTableModel);
			// Single selection means the remove action deletes exactly one action at a time.
			actionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(new JScrollPane(actionsTable), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			add(hidePanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		}

		private void showPanel(Set<RecordAction> actions)
		{
			actionsTableModel.setData(new ArrayList<>(actions));
			setVisible(true);
		}
	}

	private static final class ActionsTableModel extends BGTableModel<RecordAction>
	{
		/**
		 * Both lists are loaded once, when the model is built. If that load fails, an error dialog
		 * is shown and they keep no value, so module ids are then not replaced by titles.
		 */
		private List<BGModule> moduleList;
		private List<BGInstalledModule> pluginList;

		public ActionsTableModel(ClientContext clientContext)
		{
			super("Actions");
			try
			{
				ModuleService moduleService = clientContext.getWebService(ModuleService.class);
				moduleList = moduleService.moduleList();
				pluginList = moduleService.installedPluginList();
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}

		@Override
		protected void initColumns()
		{
			addColumn("Описание", -1, -1, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Модуль", 50, 50, -1, "moduleId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Сервис", 150, 150, -1, "service", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Действие", 150, 150, -1, "operation", false, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValueAt(RecordAction val, int column) throws Exception
		{
			// Column 1 is the module column. Its raw id is turned into a title here, and every
			// other column uses the default lookup.
			if (column == 1)
			{
				String moduleName = "";
				String moduleId = Utils.maskBlank(val.getModuleId(), "");
				if("0".equals(moduleId))
				{
					moduleName = "Ядро";
				}
				else
				{
					// plugin ids carry a "p" prefix
					if(moduleId.contains("p") && Utils.notEmptyCollection(pluginList))
					{
						// Every "p" is removed before parsing. For example, "p3" becomes 3 and
						// shows the title of the installed plugin with id 3, or "p3" itself if no
						// plugin has that id.
						String pluginId = moduleId.replace("p", "");
						Optional<BGInstalledModule> plugin = pluginList.stream().filter(p -> p.getId() == Utils.parseInt(pluginId, 0)).findFirst();
						return plugin.isPresent() ? plugin.get().getTitle() : moduleId;
					}
					else if(Utils.notEmptyCollection(moduleList))
					{
						// Here ids without a "p" are looked up as module ids, and so are plugin
						// ids when the plugin list is empty. For example, "5" shows the title of
						// module 5, or "5" if no module matches.
						Optional<BGModule> module = moduleList.stream().filter(m -> m.getId() == Utils.parseInt(moduleId, 0)).findFirst();
						return module.isPresent() ? module.get().getTitle() : moduleId;
					}
				}
				// Reached with the kernel label for id "0", or with an empty string when neither
				// list has entries.
				return moduleName;
			}
			return super.getValueAt(val, column);
		}
	}
}
