/*
 * A Swing editor for a list of tariff option activation modes: a table with a toolbar, and a
 * dialog that edits one mode at a time. The table model shows each mode's period, title,
 * deactivation and reactivation labels, charge type and cost. The dialog splits the mode's
 * activation-period string into form controls, and on apply it checks the controls, rebuilds that
 * string and writes every field back into the mode. New modes are added to the table's row list
 * only when their dialog is applied, and the table is then told to redraw. Callers load rows with
 * setData and read them back with getData.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Panel that holds the modes table and its toolbar; the nested dialog class reaches back into this
 * instance's model to add rows and refresh the view.
 */
public class TariffOptionActivateModesEditor
		extends BGUPanel
{
	/**
	 * Shared by the toolbar actions, getData/setData and the edit dialog, so every change made
	 * through any of them lands in one row list.
	 */
	private TariffOptionActivateModeTableModel model;
	private BGUTable table;

	public TariffOptionActivateModesEditor()
	{
		super( new GridBagLayout() );

		init();
	}

	@Override
	protected void jbInit()
	{
		model = new TariffOptionActivateModeTableModel();
		// The table is built on the model created just above, so model must be assigned before
		// this line.
		table = new BGUTable( model );

		BGSwingUtilites.handleEdit( "mode", table, this );

		BGDialogToolBar toolBar = new BGDialogToolBar();

		add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 0 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

		// Uses the same "mode" prefix as the action ids registered in initActions (mode.new,
		// mode.edit, mode.delete).
		BGSwingUtilites.buildToolBar( toolBar, this, "mode" );
		toolBar.setFloatable( false );
		toolBar.compact();
	}

	/**
	 * Replaces the table contents with the given list through the model; getData later returns the
	 * model's rows, including any modes added by the dialog.
	 */
	public void setData( List<TariffOptionActivateMode> modeList )
	{
		model.setData( modeList );
	}

	@Override
	protected void initActions()
	{
		// Opens the dialog on a fresh mode that is not yet in the table; the row is appended only
		// if the user applies the dialog.
		new AbstractBGUPanel.DefaultAction( this, "mode.new", "Добавить режим", ICON_NEW )
		{
			@Override
			public void actionPerformedImpl( ActionEvent event )
					throws BGException
			{
				TariffOptionActivateMode tariffOptionActivateMode = new TariffOptionActivateMode();
				// Defaults: starts today, with a period count of 1, so until applied the mode has
				// periodCol 1 and no activation-period string.
				tariffOptionActivateMode.setDateFrom( new Date() );
				tariffOptionActivateMode.setPeriodCol( 1 );
				new TariffOptionActivateModeEditor( "Добавить режим", tariffOptionActivateMode ).open();
			}

			// Passes true whatever is requested, so this action stays enabled even when no row is
			// selected.
			@Override
			public void setEnabled( boolean enabled )
			{
				super.setEnabled( true );
			}
		};

		new AbstractBGUPanel.DefaultAction( this, "mode.edit", "Редактировать режим", ICON_EDIT )
		{
			@Override
			public void actionPerformedImpl( ActionEvent event )
					throws BGException
			{
				// With no selected row the action does nothing, so an always-enabled edit button
				// is harmless.
				TariffOptionActivateMode mode = model.getSelectedRow();
				if( mode == null )
					return;

				new TariffOptionActivateModeEditor( "Редактирование режима", mode ).open();
			}

			// Kept enabled unconditionally, like the other two actions.
			@Override
			public void setEnabled( boolean enabled )
			{
				super.setEnabled( true );
			}
		};

		new AbstractBGUPanel.DefaultAction( this, "mode.delete", "Удалить режим", ICON_DELETE )
		{
			@Override
			public void actionPerformedImpl( ActionEvent event )
					throws BGException
			{
				// Removes every selected row from the model; there is no confirmation step here.
				model.deleteSelectedRows();
			}

			@Override
			public void setEnabled( boolean enabled )
			{
				super.setEnabled( true );
			}
		};
	}

	/**
	 * Returns the model's current rows, which include modes added through the dialog and reflect
	 * edits made in place.
	 */
	public List<TariffOptionActivateMode> getData()
	{
		return model.getRows();
	}

	/**
	 * Table model for the modes; columns are matched by string identifier in getValue, and
	 * anything not handled there goes to the base class.
	 */
	class TariffOptionActivateModeTableModel
			extends BGTableModel<TariffOptionActivateMode>
	{
		public TariffOptionActivateModeTableModel()
		{
			super( TariffOptionActivateModeTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			// The "period" column has fixed width 180; the identifier strings here must match the
			// cases in getValue.
			addColumn( "Период", 180, 180, 180, "period", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Название", -1, 150, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Деактивация", -1, 150, 150, "deactivate", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Реактивация", -1, 150, 150, "reactivate", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Тип расхода", -1, 200, 300, "chargeTypeTitle", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Стоимость", 100, 100, 100, "chargeSumma", false, DecimalTableCellRenderer.DEFAULT() );
		}

		/**
		 * Builds the cell value from the column identifier rather than its position, so reordering
		 * columns in initColumns does not break the mapping.
		 */
		@Override
		public Object getValue( TariffOptionActivateMode val, int column )
				throws Exception
		{
			String identifier = getIdentifier( column );

			switch( identifier )
			{
				case "period":
					// The two dates are wrapped into one Period object, so the column shows a
					// single range instead of two cells.
					return new Period( val.getDateFrom(), val.getDateTo() );
				case "title":
					return val.getTitle();
				case "deactivate":
					// Deactivation is shown only for modes with periodCol 0; a mode that still
					// uses a period count shows an empty cell. doApply always sets periodCol to 0,
					// so every applied mode shows this column.
					if( val.getPeriodCol() != 0 )
					{
						return "";
					}

					// Stored codes run 0..5 but are not in order of delay (4 is "end of hour");
					// any other code returns null.
					switch( val.getDeactivationMode() )
					{
						case 0:
							return "моментально";
						case 1:
							return "до конца дня";
						case 2:
							return "до конца недели";
						case 3:
							return "до конца месяца";
						case 4:
							return "до конца часа";
						case 5:
							return "до конца года";
					}
					return null;
				case "reactivate":
					// Same periodCol rule as deactivation: a non-zero count blanks the cell.
					if( val.getPeriodCol() != 0 )
					{
						return "";
					}

					switch( val.getReactivationMode() )
					{
						case 0:
							return "запрещена";
						case 1:
							return "разрешена";
					}
					return null;
			}
			// "chargeTypeTitle" and "chargeSumma" are not handled above and go to the base model.
			return super.getValue( val, column );
		}
	}

	/**
	 * Modal-style editor for one mode. doDialogPanel builds the controls and loads the mode into
	 * them; doApply validates and writes them back. The enable-state helpers keep each control
	 * active only when the selected start and end options use it.
	 */
	class TariffOptionActivateModeEditor
			extends BGEditorDialog<TariffOptionActivateMode>
	{
		private BGTextField title = new BGTextField( 40 );
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

		/**
		 * Controls for the activation start: value, unit and alignment are used only when the
		 * start is "now+".
		 */
		private IntTextField periodFromValue = new IntTextField( 5 );
		private BGUComboBox<KeyValue> periodFromStart = new BGUComboBox<>();
		private BGUComboBox<KeyValue> periodFromUnit = new BGUComboBox<>();
		private BGUComboBox<KeyValue> periodFromMode = new BGUComboBox<>();

		/**
		 * Controls for the "on" end option: a count and a unit.
		 */
		private IntTextField periodDurationValue = new IntTextField( 5 );
		private BGUComboBox<KeyValue> periodDurationUnit = new BGUComboBox<>();

		/**
		 * Controls for the "end" option: a reference point, and for "start+" or "now+" also a
		 * value, unit and alignment.
		 */
		private IntTextField periodToValue = new IntTextField( 5 );
		private BGUComboBox<KeyValue> periodToStart = new BGUComboBox<>();
		private BGUComboBox<KeyValue> periodToUnit = new BGUComboBox<>();
		private BGUComboBox<KeyValue> periodToMode = new BGUComboBox<>();

		private BGUComboBox<IdTitle> deactivationModeCB = new BGUComboBox<>();
		private BGUComboBox<IdTitle> reactivationModeCB = new BGUComboBox<>();

		private BGComboBox<ComboBoxItem> chargeTypeCB = new BGComboBox<>();

		private BGUComboBox<IdTitle> deleteModeCB = new BGUComboBox<>();
		private BGUComboBox<IdTitle> deleteChargeModeCB = new BGUComboBox<>();

		private FloatTextField chargeSummTF = new FloatTextField( 8 );

		/**
		 * Groups the "on" and "end" radio buttons; their action commands are exactly the first
		 * token of the end part of the activation string.
		 */
		private ButtonGroup periodEndButtonGroup = new ButtonGroup();

		/**
		 * Unit keys shared by the three unit combos; the first entry, "min", is the fallback
		 * whenever a stored unit key is not found.
		 */
		List<KeyValue> periodUnitData = Arrays.asList(
				new KeyValue( "min", "минута" ),
				new KeyValue( "hour", "час" ),
				new KeyValue( "day", "день" ),
				new KeyValue( "week", "неделя" ),
				new KeyValue( "month", "месяц" ),
				new KeyValue( "year", "год" ) );

		public TariffOptionActivateModeEditor( String title, TariffOptionActivateMode data )
		{
			super( title, data );
		}

		/**
		 * Order matters here: the sub-panel builders fill the combos' item lists and add the radio
		 * buttons to their group, and the loading code below looks up items in those lists and
		 * iterates that group, so the panels must be added first.
		 */
		@Override
		public void doDialogPanel()
		{
			panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
			panel.add( title, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

			panel.add( new JLabel( "Период:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 5, 0, 0 ), 0, 0 ) );
			panel.add( period, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 3, 5, 0, 3 ), 0, 0 ) );

			panel.add( new JLabel( "Активация:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 5, 0, 0 ), 0, 0 ) );
			panel.add( getPeriodModePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

			panel.add( getDeactivatePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

			panel.add( getDeletePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

			panel.add( new JLabel( "Стоимость активации тарифной опции (расход):" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 5, 0, 0 ), 0, 0 ) );
			panel.add( getChargePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

			// A failure to load charge types only shows an error; the combo then stays empty, and
			// doApply refuses to save until a type is selected.
			try
			{
				DefaultComboBoxModel<ComboBoxItem> comboBoxModel = new DefaultComboBoxModel<>();
				for( ChargeType type : TariffOptionActivateModesEditor.this.getContext().getPort( ChargeService.class ).chargeTypeList( 1, 0, false ) )
				{
					comboBoxModel.addElement( new ComboBoxItem( type.getId(), type.getTitle() ) );
				}
				chargeTypeCB.setModel( comboBoxModel );
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}

			title.setText( data.getTitle() );
			period.setDateFrom( data.getDateFrom() );
			period.setDateTo( data.getDateTo() );
			// The activation string has the form start-end. Start is "now" or
			// "now+_value_unit_alignment". End is "on_count_unit", "end_unlim" or
			// "end_start+|now+_value_unit_alignment".
			String activatePeriod = data.getActivatePeriod();
			// no activate period string yet: build it from period mode and period count
			if( activatePeriod == null )
			{
				// Both maps are keyed by modeValue[0]; an unknown code falls back to month and
				// monthStart.
				final Map<Integer, String> unitByCode = Map.of( 1, "min", 2, "hour", 3, "day", 4, "week", 5, "month", 6, "year" );
				final Map<Integer, String> unitStartByCode = Map.of( 1, "minStart", 2, "hourStart", 3, "dayStart", 4, "weekStart", 5, "monthStart", 6, "yearStart" );

				int[] modeValue = TariffOptionActivateMode.mode( data.getPeriodMode() );
				// Only modeValue[1] is tested here: 1 gives a plain "now", 2 gives an offset of 0,
				// any other value an offset of 1, and 4 forces the unit to hour.
				if( modeValue[1] == 1 )
				{
					activatePeriod = "now";
				}
				else
				{
					// Example: modeValue {5, 2} with periodCol 3 gives "now+_0_month_monthStart",
					// and the periodCol branch then appends "-on_3_month".
					activatePeriod = "now+_" + ( modeValue[1] == 2 ? "0" : "1" ) + "_"
							+ ( modeValue[1] == 4 ? "hour" : unitByCode.getOrDefault( modeValue[0], "month" ) ) + "_"
							+ unitStartByCode.getOrDefault( modeValue[0], "monthStart" );
				}

				// A period count of 0 becomes an unlimited end; otherwise the count becomes an
				// "on" duration in the same unit as the start.
				int periodCol = data.getPeriodCol();
				if( periodCol == 0 )
				{
					activatePeriod = activatePeriod + "-end_unlim";
				}
				else
				{
					activatePeriod = activatePeriod + "-on_" + periodCol + "_" + unitByCode.getOrDefault( modeValue[0], "month" );
				}
			}

			// Splits once on "-" into start and end, then each half on "_"; the indexes used below
			// follow the token layout described above.
			String[] startEnd = activatePeriod.split( "-" );
			String[] start = startEnd[0].split( "_" );
			String[] end = startEnd[1].split( "_" );

			// Chooses the start option by its first token, falling back to the first option
			// ("now") when no key matches.
			periodFromStart.setSelectedItem( periodFromStart.getData().stream().filter( p -> p.getKey().equals( start[0] ) )
					.findFirst().orElse( periodFromStart.getData().get( 0 ) ) );
			// The offset tokens exist only for "now+", so indexes 1..3 are read only in this
			// branch.
			if( "now+".equals( start[0] ) )
			{
				periodFromValue.setText( start[1] );
				periodFromUnit.setSelectedItem( periodUnitData.stream().filter( p -> p.getKey().equals( start[2] ) )
						.findFirst().orElse( periodUnitData.get( 0 ) ) );
				periodFromMode.setSelectedItem( periodFromMode.getData().stream().filter( p -> p.getKey().equals( start[3] ) )
						.findFirst().orElse( periodFromMode.getData().get( 0 ) ) );
			}

			// Selects the radio button whose action command equals the end token. If none matches,
			// the default "on" button stays selected.
			periodEndButtonGroup.getElements().asIterator().forEachRemaining( b -> {
				if( b.getActionCommand().equals( end[0] ) )
				{
					b.setSelected( true );
				}
			} );

			// For "on", end[1] is the count and end[2] the unit; otherwise end[1] is the reference
			// point of the "end" option.
			if( "on".equals( end[0] ) )
			{
				periodDurationValue.setText( end[1] );
				periodDurationUnit.setSelectedItem( periodUnitData.stream().filter( p -> p.getKey().equals( end[2] ) )
						.findFirst().orElse( periodUnitData.get( 0 ) ) );
			}
			else
			{
				periodToStart.setSelectedItem( periodToStart.getData().stream().filter( p -> p.getKey().equals( end[1] ) )
						.findFirst().orElse( periodToStart.getData().get( 0 ) ) );
				// "unlim" has no further tokens, so value, unit and alignment are read only for
				// "start+" and "now+".
				if( !"unlim".equals( end[1] ) )
				{
					periodToValue.setText( end[2] );
					periodToUnit.setSelectedItem( periodUnitData.stream().filter( p -> p.getKey().equals( end[3] ) )
							.findFirst().orElse( periodUnitData.get( 0 ) ) );
					periodToMode.setSelectedItem( periodToMode.getData().stream().filter( p -> p.getKey().equals( end[4] ) )
							.findFirst().orElse( periodToMode.getData().get( 0 ) ) );
				}
			}

			deactivationModeCB.setSelectedItem( data.getDeactivationMode() );
			reactivationModeCB.setSelectedItem( data.getReactivationMode() );
			deleteModeCB.setSelectedItem( data.getDeleteMode() );
			deleteChargeModeCB.setSelectedItem( data.getDeleteChargeMode() );
			// The first charge type is selected before the stored id is looked up, so a type is
			// preselected as soon as the list is not empty.
			if( chargeTypeCB.getItemCount() > 0 )
			{
				chargeTypeCB.setSelectedIndex( 0 );
			}
			chargeTypeCB.setSelectedId( Integer.toString( data.getChargeTypeId() ) );
			// The cost is shown with two decimal places.
			chargeSummTF.setText( Utils.formatBigDecimal( data.getChargeSumma(), 2 ) );

			// Control values were set directly, so the enable rules are applied once here to match
			// the loaded state.
			setEnabledPeriodFrom();
			setEnabledPeriodDuration();
			setEnabledPeriodTo();
			setEnableDeactivate();
		}

		/**
		 * Returns false and leaves the mode unchanged when a check fails. Otherwise it writes
		 * every field, switches the mode to the string form and refreshes the table.
		 */
		@Override
		public boolean doApply()
				throws Exception
		{
			ComboBoxItem chargeType = (ComboBoxItem)chargeTypeCB.getSelectedItem();
			if( chargeType == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите тип расхода!" );
				return false;
			}

			// Example: "now+" with value 2, unit hour and alignment hourStart gives the start part
			// "now+_2_hour_hourStart".
			String start = periodFromStart.getSelectedItem().getKey();
			if( "now+".equals( start ) )
			{
				// Only blank text is rejected here; the value field itself limits input to
				// integers.
				if( Utils.isBlankString( periodFromValue.getText() ) )
				{
					ClientUtils.showErrorMessageDialog( "Не корректное значение начала Активации" );
					return false;
				}
				start = start + "_"
						+ periodFromValue.getText() + "_"
						+ periodFromUnit.getSelectedItem().getKey() + "_"
						+ periodFromMode.getSelectedItem().getKey();
			}

			// Example: "end" with "now+", 1, day and dayEnd gives "end_now+_1_day_dayEnd", so the
			// whole string becomes "now+_2_hour_hourStart-end_now+_1_day_dayEnd".
			String end = periodEndButtonGroup.getSelection().getActionCommand();
			if( "on".equals( end ) )
			{
				if( Utils.isBlankString( periodDurationValue.getText() ) )
				{
					ClientUtils.showErrorMessageDialog( "Не корректное значение продолжительности Активации" );
					return false;
				}

				end = end + "_"
						+ periodDurationValue.getText() + "_"
						+ periodDurationUnit.getSelectedItem().getKey();
			}
			else if( "end".equals( end ) )
			{
				// "unlim" stops the end part at "end_unlim"; the other reference points need a
				// value and add three more tokens.
				String endStart = periodToStart.getSelectedItem().getKey();
				end = end + "_" + endStart;
				if( !"unlim".equals( endStart ) )
				{
					if( Utils.isBlankString( periodToValue.getText() ) )
					{
						ClientUtils.showErrorMessageDialog( "Не корректное значение окончания Активации" );
						return false;
					}

					end = end + "_"
							+ periodToValue.getText() + "_"
							+ periodToUnit.getSelectedItem().getKey() + "_"
							+ periodToMode.getSelectedItem().getKey();
				}
			}

			// The mode is changed only once every check above has passed. Id 0 marks a mode created
			// by "mode.new". It is marked -1 and appended to the table rows once, so a second apply
			// on the same dialog does not add it twice. Rows that are already present are edited in
			// place.
			if( data.getId() == 0 )
			{
				data.setId( -1 );
				TariffOptionActivateModesEditor.this.model.getRows().add( data );
			}

			data.setTitle( title.getText() );
			data.setDateFrom( period.getDateFrom() );
			data.setDateTo( period.getDateTo() );

			// Clearing periodCol and periodMode means later loads take the activation string
			// instead of rebuilding it from the older fields, and the table then shows the
			// deactivation columns.
			data.setPeriodCol( 0 );
			data.setPeriodMode( 0 );
			data.setActivatePeriod( start + "-" + end );
			data.setDeactivationMode( deactivationModeCB.getSelectedItem().getId() );
			data.setReactivationMode( reactivationModeCB.getSelectedItem().getId() );
			data.setDeleteMode( deleteModeCB.getSelectedItem().getId() );
			data.setDeleteChargeMode( deleteChargeModeCB.getSelectedItem().getId() );

			// The combo item carries the charge type id as an object; it is turned into text and
			// parsed back to int.
			data.setChargeTypeId( Utils.parseInt( String.valueOf( chargeType.getObject() ) ) );
			data.setChargeTypeTitle( chargeType.toString() );
			// A blank or unparsable cost is stored as zero.
			data.setChargeSumma( Utils.parseBigDecimal( chargeSummTF.getText(), BigDecimal.ZERO ) );

			// Redraws the table for both new and edited rows.
			TariffOptionActivateModesEditor.this.model.fireTableDataChanged();
			return true;
		}

		private JPanel getChargePanel()
		{
			JPanel panel = new JPanel( new GridBagLayout() );

			panel.add( chargeSummTF, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( chargeTypeCB, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

			return panel;
		}

		/**
		 * Fills the deactivation and reactivation combos and lays them out side by side; whether
		 * they are enabled is decided by setEnableDeactivate.
		 */
		private JPanel getDeactivatePanel()
		{
			// Listed by length of delay, so the ids are out of order; the id, not the list
			// position, is what gets saved.
			List<IdTitle> deactivationModeData = Arrays.asList(
					new IdTitle( 0, "моментально" ),
					new IdTitle( 4, "до конца часа" ),
					new IdTitle( 1, "до конца дня" ),
					new IdTitle( 2, "до конца недели" ),
					new IdTitle( 3, "до конца месяца" ),
					new IdTitle( 5, "до конца года" ) );

			deactivationModeCB.setData( deactivationModeData );

			List<IdTitle> reactivationModeData = Arrays.asList(
					new IdTitle( 0, "запрещена" ),
					new IdTitle( 1, "разрешена" ) );
			reactivationModeCB.setData( reactivationModeData );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Деактивация:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
			panel.add( new JLabel( "Реактивация (отмена деактивации):" ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
			panel.add( deactivationModeCB, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			panel.add( reactivationModeCB, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 10, 0, 3 ), 0, 0 ) );
			return panel;
		}

		/**
		 * Deactivation and reactivation apply only to an unlimited activation: the "end" radio
		 * must be selected with the "unlim" reference point.
		 */
		private void setEnableDeactivate()
		{
			boolean isEnabled = "end".equals( periodEndButtonGroup.getSelection().getActionCommand() );
			isEnabled &= "unlim".equals( periodToStart.getSelectedItem().getKey() );

			deactivationModeCB.setEnabled( isEnabled );
			reactivationModeCB.setEnabled( isEnabled );
		}

		private JPanel getDeletePanel()
		{
			// The charge-removal combo is usable only when deleting the option is allowed (id not
			// 0). The listener is added before setData, so loading the items already fires it.
			deleteModeCB.addActionListener( actionEvent -> {
				deleteChargeModeCB.setEnabled( deleteModeCB.getSelectedItem().getId() != 0 );
			} );

			List<IdTitle> deleteModeData = Arrays.asList(
					new IdTitle( 0, "запрещено" ),
					new IdTitle( 1, "разрешено для оператора" ),
					new IdTitle( 2, "разрешено" ) );
			deleteModeCB.setData( deleteModeData );

			List<IdTitle> deleteChargeModeData = Arrays.asList(
					new IdTitle( 0, "не удалять" ),
					new IdTitle( 1, "удалять если время действия не наступило" ),
					new IdTitle( 2, "удалять" ) );
			deleteChargeModeCB.setData( deleteChargeModeData );
			// Default of "delete if not yet in effect". doDialogPanel then replaces it with the
			// mode's stored value.
			deleteChargeModeCB.setSelectedIndex( 1 );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Удаление тарифной опции:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( new JLabel( "Удаление расхода:" ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
			panel.add( deleteModeCB, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			panel.add( deleteChargeModeCB, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 10, 0, 3 ), 0, 0 ) );
			return panel;
		}

		/**
		 * Stacks the start, "on" and "end" rows vertically.
		 */
		private JPanel getPeriodModePanel()
		{
			JPanel panel = new JPanel( new GridBagLayout() );

			panel.add( getPeriodFromPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			panel.add( getPeriodDurationPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			panel.add( getPeriodToPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			return panel;
		}

		/**
		 * Builds the start row and fills its combos; the alignment list begins with an empty "no"
		 * entry.
		 */
		private JPanel getPeriodFromPanel()
		{
			List<KeyValue> data = Arrays.asList( new KeyValue( "now", "с текущего момента" ),
					new KeyValue( "now+", "с текущего момента +" ) );
			periodFromStart.setData( data );
			// Reacts only to SELECTED events, so each change of choice updates the enable state
			// once.
			periodFromStart.addItemListener( ( e ) -> {
				if( e.getStateChange() == ItemEvent.SELECTED )
				{
					setEnabledPeriodFrom();
				}
			} );

			periodFromUnit.setData( periodUnitData );

			data = Arrays.asList(
					new KeyValue( "no", "" ),
					new KeyValue( "minStart", "с начала минуты" ),
					new KeyValue( "hourStart", "с начала часа" ),
					new KeyValue( "dayStart", "с начала дня" ),
					new KeyValue( "weekStart", "с начала недели" ),
					new KeyValue( "monthStart", "с начала месяца" ),
					new KeyValue( "yearStart", "с начала года" ) );
			periodFromMode.setData( data );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Начало " ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( periodFromStart, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodFromValue, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodFromUnit, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodFromMode, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			return panel;
		}

		/**
		 * The value, unit and alignment controls are enabled only for "now+", which is the only
		 * start option that writes them to the string.
		 */
		private void setEnabledPeriodFrom()
		{
			final boolean isEnabled = "now+".equals( periodFromStart.getSelectedItem().getKey() );
			periodFromValue.setEnabled( isEnabled );
			periodFromUnit.setEnabled( isEnabled );
			periodFromMode.setEnabled( isEnabled );
		}

		/**
		 * Builds the "on" row. Its radio button is created selected, so the button group always
		 * has a selection and getSelection() in the enable helpers is not null.
		 */
		private JPanel getPeriodDurationPanel()
		{
			JRadioButton radio = new JRadioButton( "на", true );
			radio.setActionCommand( "on" );
			// Both radio buttons run all three enable helpers, because switching the end option
			// affects the duration, end and deactivation controls.
			radio.addActionListener( ( e ) -> {
				setEnabledPeriodDuration();
				setEnabledPeriodTo();
				setEnableDeactivate();
			} );
			periodEndButtonGroup.add( radio );

			periodDurationUnit.setData( periodUnitData );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( radio, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( periodDurationValue,
					new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodDurationUnit,
					new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			return panel;
		}

		private void setEnabledPeriodDuration()
		{
			final boolean isEnabled = "on".equals( periodEndButtonGroup.getSelection().getActionCommand() );
			periodDurationValue.setEnabled( isEnabled );
			periodDurationUnit.setEnabled( isEnabled );
		}

		/**
		 * Builds the "end" row; its radio button joins the same group as "on", so only one end
		 * option can be chosen.
		 */
		private JPanel getPeriodToPanel()
		{
			JRadioButton radio = new JRadioButton( "до" );
			radio.setActionCommand( "end" );
			radio.addActionListener( ( e ) -> {
				setEnabledPeriodDuration();
				setEnabledPeriodTo();
				setEnableDeactivate();
			} );
			periodEndButtonGroup.add( radio );

			List<KeyValue> data = Arrays.asList( new KeyValue( "unlim", "бессрочно" ),
					new KeyValue( "start+", "начало +" ),
					new KeyValue( "now+", "с текущего момента +" ) );
			periodToStart.setData( data );
			// Runs on every item event, deselect as well as select, so both the deactivation and
			// end controls follow the reference point.
			periodToStart.addItemListener( ( e ) -> {
				setEnableDeactivate();
				setEnabledPeriodTo();
			} );

			periodToUnit.setData( periodUnitData );

			data = Arrays.asList(
					new KeyValue( "no", "" ),
					new KeyValue( "minEnd", "до конца минуты" ),
					new KeyValue( "hourEnd", "до конца часа" ),
					new KeyValue( "dayEnd", "до конца дня" ),
					new KeyValue( "weekEnd", "до конца недели" ),
					new KeyValue( "monthEnd", "до конца месяца" ),
					new KeyValue( "yearEnd", "до конца года" ) );
			periodToMode.setData( data );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( radio, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( periodToStart, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodToValue, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodToUnit, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( periodToMode, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			return panel;
		}

		/**
		 * The reference-point combo follows the "end" radio alone; value, unit and alignment also
		 * need "start+" or "now+", the options that carry those tokens.
		 */
		private void setEnabledPeriodTo()
		{
			boolean isEnabled = "end".equals( periodEndButtonGroup.getSelection().getActionCommand() );
			periodToStart.setEnabled( isEnabled );
			isEnabled &= "start+".equals( periodToStart.getSelectedItem().getKey() ) || "now+".equals( periodToStart.getSelectedItem().getKey() );
			periodToValue.setEnabled( isEnabled );
			periodToUnit.setEnabled( isEnabled );
			periodToMode.setEnabled( isEnabled );
		}
	}
}
