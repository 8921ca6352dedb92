package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор вкладки 'Объекты' шаблона договоров
 */
public class ContractPatternObjectsTabPanel extends PatternBaseTabPanel {

	/**
	 * Root element name for the objects section; the same string is the request attribute name in
	 * setRequestData.
	 */
	private static final String	OBJECTS_NODE				= "objects";

	private ContractObjectPatternTable objectTableModel = new ContractObjectPatternTable();

	/**
	 * Cached on first use by getObjectTypes; stays null if loading fails, and resetData clears it
	 * so the next refresh loads it again.
	 */
	private List<ObjectType> objectTypes = null;
	/**
	 * The single list of rows on this tab: the table, the editor dialog and setRequestData all
	 * read it, and add and delete change it in place.
	 */
	private List<ContractPatternObjectItem> contractPatternObjectItems = new ArrayList<>();

	public ContractPatternObjectsTabPanel(Document moduleDoc) {

	}

	@Override
	protected void jbInit() throws Exception {

		// Панель с кнопками
		BGToolBar toolBar = new BGToolBar(true, true);
		toolBar.add(getActionMap().get("item.add"));
		toolBar.add(getActionMap().get("item.edit"));
		toolBar.add(getActionMap().get("item.delete"));

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(toolBar,
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));
		topPanel.add(Box.createHorizontalGlue(),
				new GridBagConstraints(
						GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));

		BGUTable table = new BGUTable(objectTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		setLayout( new GridBagLayout() );
		add(topPanel,
				new GridBagConstraints(
						0, 0, 1, 1, 1, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		add( new JScrollPane(table),
				new GridBagConstraints(
						0, 1, 1, 1, 1, 1,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		BGSwingUtilites.handleEdit(table, this, "item.edit");
	}

	/**
	 * Получение списка типов объектов
	 */
	private List<ObjectType> getObjectTypes() {
		// A failed load shows an error dialog and returns null; callers treat null as an empty
		// list, and the next call tries to load again.
		if (objectTypes == null) {
			try {
				objectTypes = getContext().getWebService(ContractObjectService.class, 0).objectTypeList(false);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		return objectTypes;
	}

	@Override
	public void setPatternData(Element pattern) throws Exception {
		List<ContractPatternObjectItem> items = new ArrayList<>();
		// The "//" path matches an objects element at any depth, not only a direct child of
		// pattern.
		Element objects = XMLUtils.selectElement(pattern, "//" + OBJECTS_NODE);
		if (objects != null) {
			NodeList objectNodes = objects.getElementsByTagName("object");
			// Each object element gives one row. Non-numeric type or amount attributes go through
			// Utils.parseInt, and duplicate types are kept as separate rows.
			for (int i = 0; i < objectNodes.getLength(); i++) {
				Element child = (Element) objectNodes.item(i);
				items.add( new ContractPatternObjectItem(
					Utils.parseInt(child.getAttribute("type")),
					Utils.parseInt(child.getAttribute("amount"))));
			}
		}
		// The list is replaced rather than cleared, so the table still shows the old rows until
		// the next refresh.
		this.contractPatternObjectItems = items;
	}

	@Override
	public void resetData() {
		// A new pattern starts with no objects: the rows, the table and the type cache are cleared.
		contractPatternObjectItems.clear();
		objectTableModel.deleteRows();
		objectTypes = null;
	}

	@Override
	public boolean setRequestData(Request request) {
		// Items are encoded as "typeId:amount" joined by commas, so types 3 and 7 with amounts 2
		// and 1 give "3:2,7:1". An empty list gives an empty string.
		request.setAttribute(OBJECTS_NODE,
				contractPatternObjectItems.stream().map(
					item -> item.getTypeId() + ":" + item.getAmount()).collect(Collectors.joining(",")));
		return true;
	}

	@Override
	public void initUI() {
		performAction("refresh");
	}

	@Override
	protected void initActions() {

		// ==========================================================================================================
		//  Обновление таблицы с объектами
		// ==========================================================================================================
		new AbstractBGUPanel.BGActionRefresh(this, actionEvent -> {
			// Types are loaded before the rows are set, because the type column looks up titles in
			// objectTypes.
			objectTypes = getObjectTypes();
			objectTableModel.setData(contractPatternObjectItems);
		});

		// ==========================================================================================================
		//  Добавление шаблоны объекта
		// ==========================================================================================================
		new AbstractBGUPanel.BGActionItemAdd(this, actionEvent -> {
			// Открыть редактор с пустым объектом для добавление объекта
			(new ContractPatternObjectEditor("Редактор шаблона объектов", new ContractPatternObjectItem(0, 0))).open();
		});

		// ==========================================================================================================
		//  Редактирование шаблона объекта
		// ==========================================================================================================
		new AbstractBGUPanel.BGActionItemEdit(this, actionEvent -> {
			// Editing passes the selected row itself, so doApply can give it the type chosen in the
			// dialog.
			objectTableModel.optSelectedRow().ifPresentOrElse(
				item -> (new ContractPatternObjectEditor("Редактор шаблона объектов", item)).open(),
				() -> ClientUtils.showErrorMessageDialog("Выберите записть в таблице"));
		});

		// ==========================================================================================================
		//  Удаление шаблона объекта
		// ==========================================================================================================
		new AbstractBGUPanel.BGActionItemDelete(this, actionEvent -> {

			objectTableModel.optSelectedRow().ifPresentOrElse(item -> {
				if (ClientUtils.confirmDelete("выбранный элемент таблицы")) {
					// List.remove uses the item's identity because ContractPatternObjectItem does
					// not override equals.
					contractPatternObjectItems.remove(item);
					objectTableModel.setData(contractPatternObjectItems);
				}
			}, () -> ClientUtils.showErrorMessageDialog("Выберите строку!"));

		});
	}

	/**
	 * Класс реализует диалоговое окно редактирования шаблона объекта
	 */
	 public class ContractPatternObjectEditor extends BGEditorDialog<ContractPatternObjectItem> {

		// Выбор типа объекта
		private BGUComboBox<IdTitle> objectsCB = new BGUComboBox<>();

		//  Текстовое поле для ввода количества объектов
		private IntTextField amountTF  = new IntTextField(30);

		/**
		 * Диалоговое окно редактирования шаблона объектов
		 *
		 * @param title Заголовок диалогового окна
		 * @param dataObject Объект для редактирования
		 */
		 public ContractPatternObjectEditor(String title, ContractPatternObjectItem dataObject) {
			super(title, dataObject);
		}

		@Override
		public void doDialogPanel() {
			// Добавляем выбор объектов
			panel.add(new JLabel("Тип объекта:"),
					new GridBagConstraints(
					0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(objectsCB,
					new GridBagConstraints(
					0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Количество:"),
					new GridBagConstraints(
					0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(amountTF,
					new GridBagConstraints(
					0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

			// getObjectTypes returns null after a failed load; the dialog then offers no types.
			List<IdTitle> list = new ArrayList<>();
			// Добавляем все существующие типы объектов
			list.addAll(Objects.requireNonNullElse(getObjectTypes(), List.<ObjectType>of()));
			// Добавляем пункт 'не выбран' в начало списка
			list.add(0, new IdTitle(0, "===== не выбран ====="));

			// Id 0 is reserved for the "not selected" entry. An item whose type is missing from
			// the list falls back to it.
			objectsCB.setData(list);
			// Выбор нужного типа
			objectsCB.setSelectedItem(
					objectsCB.getData().stream().filter(
						objectType -> objectType.getId() == data.getTypeId()).
							findFirst().orElse(objectsCB.getData().get(0)));
			// Выбор количества объектов
			amountTF.setText(String.valueOf(data.getAmount()));
		}

		@Override
		public boolean doApply() throws Exception {
			IdTitle idTitle = objectsCB.getSelectedItem();
			// Id 0 means no type was chosen, so the dialog stays open.
			if (idTitle != null && idTitle.getId() != 0) {
				// The field text is parsed with Utils.parseInt, and only a result above zero is
				// accepted.
				int amount = Utils.parseInt(amountTF.getText());
				if (amount <= 0) {
					ClientUtils.showErrorMessageDialog("Введите значение количества больше нуля!");
					return false;
				}

				IdTitle type = objectsCB.getSelectedItem();
				// An edited row takes the chosen type, or gives way to the row that already has it.
				if (contractPatternObjectItems.contains(data) && data.getTypeId() != type.getId()) {
					if (contractPatternObjectItems.stream().anyMatch(e -> e.getTypeId() == type.getId())) {
						contractPatternObjectItems.remove(data);
					} else {
						data.setTypeId(type.getId());
					}
				}
				// Each type has at most one row: an existing row for the chosen type only gets its
				// amount changed, and otherwise a new row is added.
				contractPatternObjectItems.stream().
					filter(e -> e.getTypeId() == type.getId()).findFirst().ifPresentOrElse(
						i -> i.setAmount(amount), () -> {
							contractPatternObjectItems.add(new ContractPatternObjectItem(type.getId(), amount));
						});

				// Запоминаем выделенную строку
				ContractPatternObjectItem item = objectTableModel.getSelectedRow();
				// Обновляем таблицу с объектами
				objectTableModel.setData(contractPatternObjectItems);
				objectTableModel.fireTableDataChanged();
				// The selection is captured before setData and restored afterwards, so the
				// reloaded table keeps the same row highlighted.
				objectTableModel.setSelectedRow(item);
				return true;
			}

			ClientUtils.showErrorMessageDialog("Выберите тип объекта");
			return false;
		}
	}

	/**
	 * Класс реализует правила работы с таблицей в которой работаем с объектами
	 */
	class ContractObjectPatternTable extends BGTableModel<ContractPatternObjectItem> {
		public ContractObjectPatternTable() {
			// The class name serves as the model key passed to the BGTableModel constructor.
			super(ContractObjectPatternTable.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Тип объекта",200, 500,-1, "typeId", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Количество", 200, 200,200, "amount", false, DecimalTableCellRenderer.INTEGER());
		}

		@Override
		public Object getValue(ContractPatternObjectItem val, int column) throws Exception {
			String identifier = getIdentifier(column);

			// Для типов отображаем название и также код
			if ("typeId".equals(identifier)) {
				// A type id missing from objectTypes, or every type when they failed to load, shows
				// as "??? [ID#5]" for type 5.
				return Objects.requireNonNullElse(objectTypes, List.<ObjectType>of()).stream()
					.filter(objectType -> objectType.getId() == val.getTypeId())
					.findFirst()
					.map(objectType -> objectType.getGuiTitle())
					.orElse("???") + " [ID#" + val.getTypeId() + "]";
			}

			return super.getValue(val, column);
		}
	}

	/**
	 * Класс описывающий одну запись, настройку типа объект и его количества
	 */
	 public class ContractPatternObjectItem {

		// Идентификатор типа объекта
		private int typeId = 0;

		// Количество объектов
		private int amount = 0;

		public ContractPatternObjectItem(int typeId, int amount) {
			this.typeId = typeId;
			this.amount = amount;
		}

		// Получить код типа объекта
		public int getTypeId() {
			return typeId;
		}

		// Назначить код типа объекта
		public void setTypeId(int typeId) {
			this.typeId = typeId;
		}

		// Получить количество объектов
		public int getAmount() {
			return amount;
		}

		// Назначить количество объектов
		public void setAmount(int amount) {
			this.amount = amount;
		}
	}
}
