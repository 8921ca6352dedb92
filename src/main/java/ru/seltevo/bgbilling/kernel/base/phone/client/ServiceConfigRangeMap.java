/*
 * Manages range maps in the same layout: an outer BGEditor switches between a table of range maps
 * and a tree editor. An inline form creates, renames and deletes maps through a RangeMapService
 * port. Unlike the cost-map panel, this class is concrete, sends a whole RangeMap bean when saving
 * and edits the title from the table row without reading it again. GeographicCodeParser is a SAX
 * handler that rebuilds a GeographicCode tree under a given parent from nested "n" elements.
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
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ServiceConfigRangeMap
	extends ServiceConfigTabbedPanel
{
	/**
	 * Field initializers run before the constructor body, so the port already exists when jbInit
	 * builds the forms and their actions.
	 */
	RangeMapService rangeMapService = getContext().getPort( RangeMapService.class );
	private BGEditor bgEditor;
	RangeMapTable table;
	private RangeMapTreeEditor rangeMapTreeEditor;

	private class RangeMapEditor
		extends BGUPanel
	{
		private int currentId;
		private BGTextField title;

		protected void jbInit()
		{
			setLayout( new GridBagLayout() );
			title = new BGTextField();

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
				public void actionPerformedImpl( ActionEvent ie )
					throws Exception
				{
					// currentId is -1 after New. Exceptions are not caught here, so a failed
					// update skips performActionClose and leaves the form open.
					RangeMap update = new RangeMap();
					update.setId( currentId );
					update.setTitle( title.getText() );
					rangeMapService.rangeMapUpdate( update );
					performActionClose();
				}
			};

			new BGActionNew( this, e -> {
				currentId = -1;
				title.setText( "" );
				performActionOpen();
			} );
			new BGActionEdit( this, e -> {
				RangeMap rec = table.model.getSelectedRow();
				if( rec != null )
				{
					currentId = rec.getId();
					// The title comes from the row already loaded in the table, so a change made
					// elsewhere since the last reload is not seen.
					title.setText( rec.getTitle() );
					performActionOpen();
				}
			} );
			new BGActionDelete( this, e -> {
				RangeMap rec = table.model.getSelectedRow();
				// Deletion needs both a selected row and the user's confirmation; the list is then
				// reloaded through the outer panel.
				if( rec != null && BGSwingUtilites.confirmDelete( "группу диапазонов" ) )
				{
					rangeMapService.rangeMapDelete( rec.getId() );
					ServiceConfigRangeMap.this.setData();
				}
			} );
		}
	}

	class RangeMapTable
		extends BGUPanel
	{
		BGTableModel<RangeMap> model;
		private BGUTable table;
		private BGEditor bgEditor;
		private RangeMapEditor rangeMapEditor;

		public RangeMapTable()
		{
			super( new GridBagLayout() );
			setName( "table" );
			build();
		}

		@Override
		protected void jbInit()
		{
			model = new BGTableModel<>( "rangeMap" )
			{
				@Override
				protected void initColumns()
				{
					addColumnId();
					addColumn( "Группа диапазонов", -1, 150, -1, "title", true );
				}
			};

			table = new BGUTable( model );
			table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			rangeMapEditor = new RangeMapEditor();
			bgEditor = new BGEditor();
			bgEditor.setBorder( new BGTitleBorder( " Редактор " ) );
			bgEditor.addForm( rangeMapEditor, "editor" );
			bgEditor.setVisible( false );

			bgEditor.addPropertyChangeListener( "edit", e -> {
				// Reusing the old edit flag disables the table while the inline form is editing
				// and enables it again when editing ends.
				table.setEnabled( (Boolean)e.getOldValue() );
				if( Boolean.FALSE.equals( e.getNewValue() ))
				{
					ServiceConfigRangeMap.this.setData();
				}
			} );

			add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
			add( bgEditor, new GridBagConstraints( 0, 1, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
			// A double click on the table calls the tree editor's setData whether or not a row is
			// selected.
			table.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked( MouseEvent e )
				{
					if( e.getClickCount() == 2 )
					{
						rangeMapTreeEditor.setData();
					}
				}
			} );
		}

		public void setData()
		{
			List<RangeMap> result = null;
			try
			{
				// If the call fails, result stays null and the model keeps its current rows.
				result = rangeMapService.rangeMapList( "id" );
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
			if( result != null )
			{
				model.setData( result );
			}
		}
	}

	public ServiceConfigRangeMap()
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

		bgEditor.addPropertyChangeListener( "edit", e -> {
			if( Boolean.FALSE.equals( e.getNewValue() ))
			{
				setData();
			}
		} );

		bgEditor.addForm( table = new RangeMapTable() );
		bgEditor.addForm( rangeMapTreeEditor = new RangeMapTreeEditor( this ) );
	}

	// actions =============================================================================================
	public void setData()
	{
		table.setData();
	}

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

	/**
	 * The path array works as a stack of open nodes. path[level] is the node that receives the
	 * next child, and slot 0 holds the parent given to the constructor.
	 */
	final class GeographicCodeParser
		extends DefaultHandler
		implements ContentHandler
	{
		/**
		 * Twenty slots hold the parent plus at most nineteen levels of nested "n" elements.
		 */
		private GeographicCode[] path = new GeographicCode[20];
		private int level = 0;

		public GeographicCodeParser( GeographicCode parent )
		{
			path[level] = parent;
		}

		@Override
		public void startElement( final String uri, final String localName, final String qName,
								  final Attributes attributes )
			throws SAXException
		{
			// Only "n" elements create nodes; any other element changes neither the tree nor the
			// depth. For <n c="7"><n c="71"/></n>, node 7 is added under the parent and pushed to
			// level 1. Then 71 is added under 7 at level 2, and the two end tags pop back to level
			// 0.
			if( qName.equals( "n" ) )
			{
				GeographicCode curr = new GeographicCode();
				curr.setCode( attributes.getValue( "c" ) );
				curr.setDestination( attributes.getValue( "t" ) );
				curr.setDestinationId( Utils.parseInt( attributes.getValue( "d" ) ) );
				curr.setStartLevel( Utils.parseInt( attributes.getValue( "sl" ) ) );
				curr.setEndLevel( Utils.parseInt( attributes.getValue( "el" ) ) );
				path[level].addChild( curr );
				// The node is attached to the current top first, then pushed, so that its own
				// children attach to it.
				path[++level] = curr;
			}
		}

		@Override
		public void endElement( final String uri, final String localName, final String qName )
			throws SAXException
		{
			if( qName.equals( "n" ) )
			{
				// Popping on the matching end tag returns to the enclosing node, so the next
				// sibling attaches to the correct parent.
				level--;
			}
		}
	}
}
