/*
 * Builds an abstract settings panel for cost maps: an outer BGEditor switches between a table of
 * maps and a tree editor for the map picked there. Subclasses supply the map list and the tree.
 * The table reloads whenever either editor leaves edit mode. A hidden inline form under the table
 * creates, renames and deletes maps through PhoneService and then refreshes the list. The public
 * newItem, editItem and deleteItem methods only pass action names on to the outer editor.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.modules.phone.common.service.PhoneService;
import ru.seltevo.common.client.table.BGTableModel;

public abstract class ServiceConfigCostMap
	extends ServiceConfigTabbedPanel
{
	private BGEditor bgEditor;
	CostMapTable table;
	private CostMapTreeEditor costMapTreeEditor;

	/**
	 * Build errors are shown in a dialog instead of being thrown, so construction always returns.
	 */
	public ServiceConfigCostMap()
	{
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	protected void jbInit()
	{
		bgEditor = new BGEditor( "table" );

		setLayout( new BorderLayout() );
		add( bgEditor, BorderLayout.CENTER );

		// A false new value means editing has just ended, so the map list is reloaded to show any
		// saved change.
		bgEditor.addPropertyChangeListener( "edit", e -> {
			if( Boolean.FALSE.equals( e.getNewValue() ))
			{
				setData();
			}
		} );

		bgEditor.addForm( table = new CostMapTable() );
		// getCostMapTree runs inside this class's constructor, before a subclass's own field
		// initializers have run, so an implementation must not depend on its instance fields.
		bgEditor.addForm( costMapTreeEditor = new CostMapTreeEditor( this, getCostMapTree() ) );
	}

	// actions =============================================================================================
	public void setData()
	{
		table.setData();
	}

	/**
	 * These three methods fire the named action on the outer editor; the action itself is handled
	 * by whichever form registered it.
	 */
	public void deleteItem()
	{
		bgEditor.performAction( "delete" );
	}

	public void editItem()
	{
		bgEditor.performAction( "edit" );
	}

	public void newItem()
	{
		bgEditor.performAction( "new" );
	}

	// abstract methods ====================================================================================
	protected abstract List<CostMap> getCostMapList();

	protected abstract CostMapTree getCostMapTree();

	/**
	 * An id of -1 marks a map not yet saved; it is passed unchanged to costMapUpdate.
	 */
	private class CostMapEditor
		extends BGUPanel
	{
		private int currentId;
		private BGTextField title;

		protected void jbInit()
		{
			title = new BGTextField();
			setLayout( new GridBagLayout() );
			add( new JLabel( "Название" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 5 ), 0, 0 ) );
			add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 3, 3 ), 0, 0 ) );
		}

		protected void initActions()
		{
			new DefaultAction( this, "ok", "OK" )
			{
				@Override
				public void actionPerformedImpl( ActionEvent e )
					throws BGException
				{
					try
					{
						PhoneService phoneService =
							getContext().getWebService( PhoneService.class );
						// With -1 set by New, the service gets -1 and the typed title. The form is
						// closed only if the update succeeds; on an error the dialog is shown and
						// the form stays open.
						phoneService.costMapUpdate( currentId, title.getText() );
						performActionClose();
					}
					catch( Exception ex )
					{
						ClientUtils.showErrorMessageDialog( ex );
					}
				}
			};

			new BGActionNew( this, e -> {
				currentId = -1;
				title.setText( "" );
				performActionOpen();
			} );

			new BGActionEdit( this, e -> {
				// Only the id is taken from the table row; the map is fetched again from the
				// service. If the service returns null, the form is not opened.
				CostMap rec = table.model.getSelectedRow();
				if( rec != null )
				{
					currentId = rec.getId();
					try
					{
						PhoneService phoneService =
							getContext().getWebService( PhoneService.class );
						rec = phoneService.costMapGet( currentId );
						if( rec != null )
						{
							title.setText( rec.getTitle() );
							performActionOpen();
						}
					}
					catch( Exception ex )
					{
						ClientUtils.showErrorMessageDialog( ex );
					}
				}
			} );

			new BGActionDelete( this, e -> {
				CostMap rec = table.model.getSelectedRow();
				if( rec != null )
				{
					// Only an explicit Yes deletes. After deleting, the outer panel reloads the
					// whole list.
					int yes = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
						"Вы уверены, что хотите удалить карту цен?",
						"Подтверждение удаления", JOptionPane.YES_NO_OPTION );
					if( yes == JOptionPane.YES_OPTION )
					{
						try
						{
							PhoneService phoneService =
								getContext().getWebService( PhoneService.class );
							phoneService.costMapDelete( rec.getId() );
							ServiceConfigCostMap.this.setData();
						}
						catch( Exception ex )
						{
							ClientUtils.showErrorMessageDialog( ex );
						}
					}
				}
			} );
		}
	}

	class CostMapTable
		extends BGUPanel
	{
		BGTableModel<CostMap> model;
		private BGUTable table;
		private BGEditor bgEditor;
		private CostMapEditor costMapEditor;

		public CostMapTable()
		{
			super( new GridBagLayout() );
			setName( "table" );
			build();
		}

		@Override
		protected void jbInit()
		{
			model = new BGTableModel<>( "costMap" )
			{
				@Override
				protected void initColumns()
				{
					addColumnId();
					addColumn( "Карта цен", -1, 150, -1, "title", true );
				}
			};

			table = new BGUTable( model );
			table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			table.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked( MouseEvent e )
				{
					// Any double click reaches the tree editor's setData; no selected-row check is
					// made here.
					if( e.getClickCount() == 2 )
					{
						costMapTreeEditor.setData();
					}
				}
			} );

			costMapEditor = new CostMapEditor();
			bgEditor = new BGEditor();
			bgEditor.setBorder( new BGTitleBorder( " Редактор " ) );
			bgEditor.addForm( costMapEditor, "editor" );
			bgEditor.setVisible( false );

			bgEditor.addPropertyChangeListener( "edit", e -> {
				// The old edit flag becomes the table's enabled state. When editing starts (false
				// to true) the table is disabled. When it ends (true to false) the table is
				// enabled again. The cast expects Boolean values in the event.
				table.setEnabled( (Boolean)e.getOldValue() );
				if( Boolean.FALSE.equals( e.getNewValue() ))
				{
					ServiceConfigCostMap.this.setData();
				}
			} );

			add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
			add( bgEditor, new GridBagConstraints( 0, 1, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
		}

		public void setData()
		{
			try
			{
				// If getCostMapList throws, the model is left with its previous rows and only the
				// error dialog appears.
				model.setData( getCostMapList() );
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		}
	}
}
