/*
 * Shows a contract pattern's general settings as a two-column name and value table, with a
 * master-settings panel below it. A double-click on a row opens a dialog that depends on that row:
 * a two-button toggle, a regex-checked text field, or a combo box filled from a supplier. Each row
 * is a Param that holds its value as a string key. The table turns that key into a display title
 * through the fixed KeyValue lists or through Async lookups that setData builds from server
 * suppliers. setPatternData copies a loaded ContractPattern into the Params, setRequestData writes
 * them out as request attributes, and resetData restores the defaults. The lookup-backed rows read
 * Async fields that setData creates, so setData is expected to run before those rows render.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class PatternGeneralPanel extends PatternBaseTabPanel
{
	/**
	 * Request attribute name under which the selected comment-pattern id is sent as an int.
	 */
	private static final String TITLE_PATTERN_ID = "title_pattern_id";

	private PatternData patternData;
	/**
	 * Each fixed choice list pairs a stored key with a display title. The table shows the title
	 * whose key equals the Param's value, and the two-button editor uses elements 0 and 1 as its
	 * two buttons.
	 */
	private List<KeyValue> faceValues = Arrays.asList(new KeyValue("0", "Физическое"), new KeyValue("1", "Юридическое"));
	private List<KeyValue> modeValues = Arrays.asList(new KeyValue("0", "Кредит"), new KeyValue("1", "Дебет"));
	private List<KeyValue> limitModeLKValues = Arrays.asList(new KeyValue("on", "Разблокировано"),
																												new KeyValue("off", "Заблокировано"));
	private List<KeyValue> patternModeValues = Arrays.asList(new KeyValue("basic", "Базовый"), new KeyValue("master", "Мастер"));
	/**
	 * These lookups are recreated on every setData from the suppliers below. The table model calls
	 * get() on them to turn stored ids into titles.
	 */
	private Async<List<KeyValue>> statusValues;
	private Async<List<KeyValue>> domainValues;
	private Async<List<KeyValue>> webMenuValues;
	private Async<List<KeyValue>> parameterValues;
	private Async<List<KeyValue>> commentPatternValues;
	private Async<List<KeyValue>> patternGeneratorValues;
	private Async<List<IdTitle>> contractParameterValues;
	/**
	 * The Async lookups and the list editors share these suppliers, so the table and the combo
	 * boxes see the same key format: ids as decimal strings.
	 */
	private ThrowingSupplier<List<KeyValue>> domainSupplier;
	private ThrowingSupplier<List<KeyValue>> statusSupplier;
	private ThrowingSupplier<List<KeyValue>> webMenuSupplier;
	private ThrowingSupplier<List<KeyValue>> parameterSupplier;
	private ThrowingSupplier<List<KeyValue>> commentPatternSupplier;
	private ThrowingSupplier<List<KeyValue>> patternGeneratorSupplier;

	/**
	 * Each Param starts with a default string key. resetData writes the same defaults except for
	 * the name pattern, which it clears to an empty string instead of "0".
	 */
	private Param paramPatternName = new Param("Шаблон имени", "0");
	private Param paramLifetime = new Param("Время жизни (дни, 0 - неограничено)", "0");
	private Param paramLimit = new Param("Лимит", "0");
	private Param paramLimitModeLK = new Param("Режим управления лимитом в ЛК", "off");
	private Param paramFace = new Param("Лицо", "0");
	private Param paramMode = new Param("Режим договора", "0");
	private Param paramStatus = new Param("Статус договора", "0");
	private Param paramDomain = new Param("Домен", "0");
	private Param paramCommentPattern = new Param("Шаблон комментария договора", "0");
	private Param paramParameter = new Param("Группа параметров договора", "0");
	private Param paramWebMenu = new Param("Web-меню", "-1");
	private Param paramPatternMode = new Param("Режим шаблона", "basic");

	/**
	 * Sets the table row order. openEditor and getValue choose the editor and the lookup by
	 * comparing these object references, not by name.
	 */
	private List<Param> params = Arrays.asList(paramPatternName, paramLifetime, paramLimit, paramLimitModeLK, paramFace,
																							paramMode, paramStatus, paramCommentPattern, paramParameter, paramDomain,
																							paramWebMenu, paramPatternMode);
	private PatternMasterPanel patternMasterPanel;
	private GeneralParamTableModel paramTableModel;

	public PatternGeneralPanel(Document moduleDoc)
	{
		patternMasterPanel = new PatternMasterPanel();
		paramTableModel = new GeneralParamTableModel();
		// Each supplier passes any Throwable on through rethrowUnchecked, because the lambda body
		// cannot declare checked exceptions. The exception reaches whoever calls the supplier
		// without being wrapped.
		statusSupplier = () -> {
			try
			{
				// Status ids become string keys, for example id 3 becomes key "3", so they compare
				// equal to the Param value that setPatternData stores.
				return getKernelContext().getWebService(ContractStatusService.class).getStatusList(false).stream()
																				 .map(a -> new KeyValue(String.valueOf(a.getId()), a.getTitle()))
																				 .toList();
			}
			catch (Throwable exception)
			{
				throw rethrowUnchecked(exception);
			}
		};
		webMenuSupplier = () -> {
			try
			{
				List<KeyValue> values = new ArrayList<>();
				// The "-1" entry goes first so that the web-menu default of "-1", from both the
				// Param and resetData, resolves to a title and can be chosen again in the editor.
				values.add(new KeyValue("-1", "По умолчанию"));
				getKernelContext().getWebService(BGWebService.class).webMenuList(false)
												.forEach(a -> values.add(new KeyValue(String.valueOf(a.getId()), a.getGuiTitle())));
				return values;
			}
			catch (Throwable exception)
			{
				throw rethrowUnchecked(exception);
			}
		};
		parameterSupplier = () -> {
			try
			{
				return getKernelContext().getWebService(ContractPatternService.class).contractParameterGroupList();
			}
			catch (Throwable exception)
			{
				throw rethrowUnchecked(exception);
			}
		};
		commentPatternSupplier = () -> {
			try
			{
				return getKernelContext().getWebService(ContractPatternService.class).contractCommentPatternList();
			}
			catch (Throwable exception)
			{
				throw rethrowUnchecked(exception);
			}
		};
		domainSupplier = () -> {
			try
			{
				// Every domain gets an entry whose title is its full path from the root, built by
				// buildDomainPath. The leading "0" entry uses the NO_SELECT title so the default
				// domain value "0" still shows a title.
				List<Domain> domains = getContext().getDirectory(Domain.class, 0).list();
				// The extra slot in the capacity is for the "0" entry added just below.
				List<KeyValue> domainsWithoutParents = new ArrayList<>(domains.size() + 1);
				domainsWithoutParents.add(new KeyValue("0", KeyValue.NO_SELECT.getValue()));
				domains.forEach(a -> {
					KeyValue keyValue = new KeyValue(String.valueOf(a.getId()), null);
					buildDomainPath(domains, a.getId(), keyValue);
					domainsWithoutParents.add(keyValue);
				});
				return domainsWithoutParents;
			}
			catch (Throwable exception)
			{
				throw rethrowUnchecked(exception);
			}
		};
		patternGeneratorSupplier = () -> {
			try
			{
				List<KeyValue> values = new ArrayList<>();
				// The "0" entry with an empty title matches the name-pattern Param default of "0".
				// The generator ids that follow are mapped to string keys in the same way as the
				// other lookups.
				values.add(new KeyValue("0", ""));
				values.addAll(getContext().getWebService(ContractPatternService.class, 0).patternGeneratorTitles().stream()
																				 .map(a -> new KeyValue(String.valueOf(a.getId()), a.getTitle())).toList());
				return values;
			}
			catch (Throwable exception)
			{
				throw rethrowUnchecked(exception);
			}
		};
		// The table font is the look-and-feel table font made two points larger. Rows are that
		// font's line height plus 3 pixels, so the larger text fits.
		FontUIResource font = (FontUIResource) UIManager.get("Table.font");
		font = new FontUIResource(new Font(font.getName(), font.getStyle(), font.getSize() + 2));
		int fontHeight = getFontMetrics(font).getHeight() + 3;
		BGUTable table = new BGUTable(paramTableModel);
		table.setFont(font);
		table.setRowHeight(fontHeight);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a left-button double-click opens the editor, and it edits the currently
				// selected row.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
				{
					openEditor();
				}
			}
		});
		paramTableModel.setData(params);
		setLayout(new GridBagLayout());
		// The table takes all extra height (weighty 1). The master panel below takes none (weighty
		// 0) and is given 300 by 400 through setDimension.
		add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST,
																												GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(BGSwingUtilites.setDimension(patternMasterPanel, 300, 400), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
																							1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private void openEditor()
	{
		// The selected row's reference picks the editor. The four two-choice rows get toggle
		// buttons, lifetime and limit get regex-checked text, and the remaining rows get a combo
		// box fed by their own supplier.
		Param param = paramTableModel.getSelectedRow();

		if (param == paramLimitModeLK)
		{
			new EditorWithTwoButton(param.name, param, limitModeLKValues.get(0), limitModeLKValues.get(1)).open();
		}
		else if (param == paramFace)
		{
			new EditorWithTwoButton(param.name, param, faceValues.get(0), faceValues.get(1)).open();
		}
		else if (param == paramMode)
		{
			new EditorWithTwoButton(param.name, param, modeValues.get(0), modeValues.get(1)).open();
		}
		else if (param == paramPatternMode)
		{
			new EditorWithTwoButton(param.name, param, patternModeValues.get(0), patternModeValues.get(1)).open();
		}
		else if (param == paramPatternName)
		{
			new EditorList(param.name, param, patternGeneratorSupplier).open();
		}
		else if (param == paramLifetime)
		{
			// Lifetime accepts digits only. For example, "30" passes, while "-1" and "3.5" fail.
			new EditorText(param.name, param, "^\\d+$").open();
		}
		else if (param == paramLimit)
		{
			// The limit editor accepts optionally negative numbers with a '.' or ',' fraction.
			// Lifetime above accepts only non-negative digits, and an empty string fails both.
			new EditorText(param.name, param, "^-?\\d+([.,]\\d+)?$").open();
		}
		else if (param == paramStatus)
		{
			new EditorList(param.name, param, statusSupplier).open();
		}
		else if (param == paramDomain)
		{
			new EditorList(param.name, param, domainSupplier).open();
		}
		else if (param == paramCommentPattern)
		{
			new EditorList(param.name, param, commentPatternSupplier).open();
		}
		else if (param == paramParameter)
		{
			new EditorList(param.name, param, parameterSupplier).open();
		}
		else if (param == paramWebMenu)
		{
			new EditorList(param.name, param, webMenuSupplier).open();
		}

		// After any branch, or when no branch matched, setData runs with the same patternData. It
		// rebuilds every Async lookup and reloads the master panel's parameter list.
		setData(patternData);
	}

	@Override
	public void setData(PatternData patternData)
	{
		// Every call replaces all seven Async lookups, so later table renders read new ones. The
		// master panel receives the contract parameter list at once through get().
		this.patternData = patternData;
		this.statusValues = Async.of(statusSupplier);
		this.domainValues = Async.of(domainSupplier);
		this.webMenuValues = Async.of(webMenuSupplier);
		this.parameterValues = Async.of(parameterSupplier);
		this.commentPatternValues = Async.of(commentPatternSupplier);
		this.patternGeneratorValues = Async.of(patternGeneratorSupplier);
		// Only attributes with a type above 0 are offered, each titled as "title [typeName]".
		this.contractParameterValues = Async.of(() -> {
			List<IdTitle> values = new ArrayList<>();
			getContext().getWebService(ContractParameterService.class, 0).contractParameterGroupAttrList().stream()
									.filter(a -> a.getType() > 0)
									.forEach(a -> values.add(new IdTitle(a.getId(), a.getTitle() + " [" + a.getTypeName() + "]")));
			return values;
		});
		patternMasterPanel.setData(contractParameterValues.get());
	}

	private void buildDomainPath(List<Domain> domains, int id, KeyValue value)
	{
		// Finds the domain with this id. Recursion goes on through its parent id and stops when an
		// id matches no domain in the list, so each parent chain must end at such an id.
		Domain domain = domains.stream().filter(a -> a.getId() == id).findFirst().orElse(null);

		if (domain != null)
		{
			// Puts the found title in front of what is already there. Tracing a child "B" whose
			// parent is "A": the value starts null, becomes "B", then becomes "A => B" when the
			// parent is reached.
			value.setValue(domain.getGuiTitle() + (value.getValue() == null ? "" : " => " + value.getValue()));
			buildDomainPath(domains, domain.getParentId(), value);
		}
	}

	@Override
	public void setPatternData(ContractPattern contractPattern)
	{
		// Each field is stored as a string. Where the getter returns an int, setValue(int)
		// converts it, so the value compares against the lookup keys.
		paramPatternName.setValue(contractPattern.getNamePatternId());
		paramLifetime.setValue(contractPattern.getDaysToLive());
		// The pattern "####.##" drops trailing zeros and keeps at most two decimals, e.g. 1500.50
		// gives "1500.5" and 1500.0 gives "1500". The separator follows the default locale; the
		// limit editor and the server accept both '.' and ','.
		paramLimit.setValue(new DecimalFormat("####.##").format(contractPattern.getClosesumma()));
		paramLimitModeLK.setValue(contractPattern.getLimitMode());
		paramFace.setValue(contractPattern.getFc());
		paramMode.setValue(contractPattern.getMode());
		paramStatus.setValue(contractPattern.getStatus());
		paramDomain.setValue(contractPattern.getDomainId());
		paramCommentPattern.setValue(contractPattern.getPatternId());
		paramParameter.setValue(contractPattern.getParamsGroupId());
		paramWebMenu.setValue(contractPattern.getWebMenuId());
		paramPatternMode.setValue(contractPattern.getPatternMode());
		// Tells the table that all rows changed so it redraws the new values. The master panel is
		// filled separately on the next line.
		paramTableModel.fireTableDataChanged();
		patternMasterPanel.setValue(contractPattern);
	}

	@Override
	public boolean setRequestData(Request request)
	{
		// Every row and the master panel settings are written as attributes first. A failing check
		// further down returns false, but the attributes already set stay on the request.
		request.setAttribute("dtl", paramLifetime.getValue());
		request.setAttribute("name_pattern_id", paramPatternName.getValue());
		request.setAttribute("domainId", paramDomain.getValue());
		request.setAttribute("limit", paramLimit.getValue());
		request.setAttribute("status", paramStatus.getValue());
		request.setAttribute("limitMode", paramLimitModeLK.getValue());
		request.setAttribute("mode", paramMode.getValue());
		request.setAttribute("face", paramFace.getValue());
		request.setAttribute("patternMode", paramPatternMode.getValue());
		request.setAttribute("web_menu_id", paramWebMenu.getValue());
		request.setAttribute("pattern_mode", paramPatternMode.getValue());
		request.setAttribute("masterHandlerClass", patternMasterPanel.getHandlerClass());
		// Each list of master parameter ids is turned into one string by Utils.toString before it
		// is sent.
		request.setAttribute("masterRequiredParameterIds", Utils.toString(patternMasterPanel.getMasterRequiredParameterIds()));
		request.setAttribute("masterOptionalParameterIds", Utils.toString(patternMasterPanel.getMasterOptionalParameterIds()));
		request.setAttribute("masterTariffMode", patternMasterPanel.getMasterTariffMode());
		// The comment pattern and the parameter group are sent as ints rather than strings. Any
		// value of -1 or more passes, for example "0" is sent as 0; a value below -1 shows an
		// error and returns false.
		int value = Utils.parseInt(paramCommentPattern.getValue());

		if (value < -1)
		{
			ClientUtils.showErrorMessageDialog("Не выбран шаблон комментария!");
			return false;
		}
		else
		{
			request.setAttribute(TITLE_PATTERN_ID, value);
		}

		value = Utils.parseInt(paramParameter.getValue());

		if (value < -1)
		{
			ClientUtils.showErrorMessageDialog("Не выбрана группа параметров договора!");
			return false;
		}
		else
		{
			request.setAttribute("parameter", value);
		}

		return true;
	}

	@Override
	public void resetData()
	{
		// Only the Param values change here. No table change event is fired and the master panel
		// is not touched.
		paramPatternName.setValue("");
		paramLifetime.setValue("0");
		paramLimit.setValue("0");
		paramLimitModeLK.setValue("off");
		paramFace.setValue("0");
		paramMode.setValue("0");
		paramStatus.setValue("0");
		paramDomain.setValue("0");
		paramCommentPattern.setValue("0");
		paramParameter.setValue("0");
		paramWebMenu.setValue("-1");
		paramPatternMode.setValue("basic");
	}

	/**
	 * Пробрасывает любое исключение без объявления в сигнатуре.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at each call, so callers need no throws clause. The
		// cast is erased at runtime, so the original Throwable is thrown unchanged. The
		// RuntimeException return type lets callers write "throw rethrowUnchecked(e)", which ends
		// the branch for the compiler, even though the method never returns normally.
		throw (T) thrown;
	}

	/**
	 * TableModel для отображения общих параметров шаблона.
	 */
	class GeneralParamTableModel extends BGTableModel<Param>
	{
		public GeneralParamTableModel()
		{
			super(GeneralParamTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			// The column identifiers "name" and "value" are what getValue checks. Only "value" is
			// intercepted there; every other column falls through to the base model.
			addColumn("Параметр", 300, 400, 500, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 200, 300, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(Param val, int column) throws Exception
		{
			// For the value column, rows with a choice list show the title whose key matches the
			// stored value instead of the raw key. Lifetime and limit rows, and the name column,
			// fall through to the base model.
			String identifier = getIdentifier(column);

			if ("value".equals(identifier))
			{
				if (val == paramFace)
				{
					return getVal(val, faceValues);
				}
				else if (val == paramMode)
				{
					return getVal(val, modeValues);
				}
				else if (val == paramLimitModeLK)
				{
					return getVal(val, limitModeLKValues);
				}
				else if (val == paramPatternMode)
				{
					return getVal(val, patternModeValues);
				}
				else if (val == paramStatus)
				{
					return getVal(val, statusValues.get());
				}
				else if (val == paramCommentPattern)
				{
					return getVal(val, commentPatternValues.get());
				}
				else if (val == paramParameter)
				{
					return getVal(val, parameterValues.get());
				}
				else if (val == paramWebMenu)
				{
					return getVal(val, webMenuValues.get());
				}
				else if (val == paramDomain)
				{
					// The domain and name-pattern rows use an empty list until setData has created
					// their lookups, so they render even before setData runs.
					return getVal(val, domainValues != null ? domainValues.get() : Collections.emptyList());
				}
				else if (val == paramPatternName)
				{
					return getVal(val, patternGeneratorValues != null ? patternGeneratorValues.get() : Collections.emptyList());
				}

				return super.getValue(val, column);
			}

			return super.getValue(val, column);
		}

		/**
		 * Получение значения для отображения параметра в таблице.
		 */
		private String getVal(Param param, List<KeyValue> values)
		{
			// Keys compare by exact string equality, so "03" would not match key "3". When no key
			// matches, the title of a new empty KeyValue is returned.
			return values.stream().filter(a -> a.getKey().equals(param.getValue())).findFirst().orElse(new KeyValue()).getGuiTitle();
		}
	}

	/**
	 * Параметр для отображения в таблице.
	 */
	public class Param
	{
		/**
		 * The name is the fixed row label and is also used as the editor dialog title.
		 */
		private final String name;
		private String value;

		public Param(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public void setValue(int value)
		{
			// Stores the decimal form of the int, for example 7 becomes "7", so it matches the
			// lookup keys.
			this.value = String.valueOf(value);
		}
	}

	/**
	 * Редактор для параметра с текстовым значением. 
	 */
	class EditorText extends BGEditorDialog<Param>
	{
		/**
		 * The regexp defaults to ".*" and the constructor replaces it. String.matches needs the
		 * whole text to match, so "12a" fails "^\\d+$".
		 */
		private String regexp = ".*";
		private BGTextField value = new BGTextField(40);

		public EditorText(String title, Param data, String regexp)
		{
			super(title, data);
			this.regexp = regexp;
		}

		public void doDialogPanel()
		{
			value.setHorizontalAlignment(SwingConstants.CENTER);
			panel.add(value, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			// The field is filled with the Param's current value, so the user edits the existing
			// text.
			value.setText(data.getValue());
		}

		public boolean doApply() throws Exception
		{
			if (!value.getText().matches(regexp))
			{
				ClientUtils.showErrorMessageDialog("Некорректное значение параметра");
				return false;
			}

			// The Param changes only after validation passes. A failed check shows an error and
			// returns false, leaving the Param as it was.
			data.setValue(value.getText());
			return true;
		}
	}

	/**
	 * Редактор параметра со списочным значением. 
	 */
	class EditorList extends BGEditorDialog<Param>
	{
		/**
		 * Supplies the combo box through refresh, so every open of the dialog fetches the list
		 * from the server again.
		 */
		private ThrowingSupplier<List<KeyValue>> supplier = null;
		private BGUComboBoxRefresh<KeyValue> list = new BGUComboBoxRefresh<>();

		public EditorList(String title, Param data, ThrowingSupplier<List<KeyValue>> supplier)
		{
			super(title, data);
			this.supplier = supplier;
		}

		public void doDialogPanel()
		{
			Dimension dimension = new Dimension(500, 32);
			panel.add(list, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));
			list.setMinimumSize(dimension);
			list.setPreferredSize(dimension);
			list.setSupplier(supplier);
			List<KeyValue> values = list.refresh();
			list.setData(values);
			// Preselects the entry whose key equals the current value, or else the first entry.
			// This relies on the supplier returning at least one entry.
			list.setSelectedItem(values.stream().filter(a -> a.getKey().equals(data.getValue())).findFirst().orElse(values.get(0)));
		}

		public boolean doApply() throws Exception
		{
			// getSelectedItem is used without a null check, so applying with nothing selected
			// throws.
			data.setValue(list.getSelectedItem().getKey());
			return true;
		}
	}

	/**
	 * Редактор параметра с двумя возможными значениями.
	 */
	class EditorWithTwoButton extends BGEditorDialog<Param>
	{
		/**
		 * The two KeyValues become the two buttons: each value is the button label and each key is
		 * its action command.
		 */
		private KeyValue value1;
		private KeyValue value2;
		private ButtonGroup buttonGroup = new ButtonGroup();
		private JToggleButton button1 = new JToggleButton();
		private JToggleButton button2 = new JToggleButton();

		public EditorWithTwoButton(String title, Param data, KeyValue value1, KeyValue value2)
		{
			super(title, data);
			this.value1 = value1;
			this.value2 = value2;
		}

		@Override
		public void doDialogPanel()
		{
			Dimension dimension = new Dimension(175, 32);
			button1.setText(value1.getValue());
			button1.setActionCommand(value1.getKey());
			button1.setMinimumSize(dimension);
			button1.setPreferredSize(dimension);
			buttonGroup.add(button1);
			button2.setText(value2.getValue());
			button2.setActionCommand(value2.getKey());
			button2.setMinimumSize(dimension);
			button2.setPreferredSize(dimension);
			buttonGroup.add(button2);
			panel.add(button1, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
																								GridBagConstraints.BOTH, new Insets(10, 0, 10, 0), 0, 0));
			panel.add(button2, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
																								GridBagConstraints.BOTH, new Insets(10, 0, 10, 0), 0, 0));
			// Selects the button whose action command equals the current value. The ButtonGroup
			// keeps at most one button selected, and if neither key matches, neither button starts
			// selected.
			Enumeration<AbstractButton> enumeration = buttonGroup.getElements();

			while (enumeration.hasMoreElements())
			{
				AbstractButton abstractButton = enumeration.nextElement();
				abstractButton.setSelected(abstractButton.getActionCommand().equals(data.getValue()));
			}
		}

		@Override
		public boolean doApply() throws Exception
		{
			// The group returns the selected button's model, whose action command is the key set
			// in doDialogPanel, and that key is written to the Param.
			data.setValue(buttonGroup.getSelection().getActionCommand());
			return true;
		}
	}
}
