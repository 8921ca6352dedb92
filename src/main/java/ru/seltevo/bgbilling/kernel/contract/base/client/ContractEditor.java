/*
 * Builds the editor tab for one contract. It uses a tabbed pane of panel containers: the
 * Parameters, Report and Cards panels, plus any tabs that client plugins declare for this editor's
 * class. The constructor picks the starting tab from panelClassName. It then attaches a change
 * listener, so each tab switch loads the selected container's panel and fills it with data.
 * newItem, copyItem, editItem, deleteItem and actionPerformed are all forwarded to the panel of
 * the selected tab. For this reason every tab component is cast to ContractPanelContainer.
 * deleteContract asks for confirmation and, if archiving is wanted, for a folder before it calls
 * the contract service.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор договора.
 */
public class ContractEditor
    extends BGTabPanel
{
    /**
     * Holds only ContractPanelContainer components, because getPanel, tabChanged, actionPerformed
     * and chooseTab cast them to that type.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractEditor(int cid)
    {
        this( cid, null );
    }

    public ContractEditor(int contractId, String panelClassName)
    {
        // The first argument is "contract_" plus the id, so contract 42 gives "contract_42".
        super( "contract_" + contractId, "UNDEF" );

        // Set before any container is built or any data is loaded, because those later steps read
        // the contract id.
        setContractId( contractId );

        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            // A layout failure is only shown to the user, and construction goes on to add the
            // tabs.
            ClientUtils.showErrorMessageDialog( ex );
        }

        JPanel container;
        // With no requested panel, JTabbedPane selects the first tab added, which is Parameters.
        if( panelClassName == null )
        {
            tabbedPane.add( new ContractPanelContainer( this, ContractPanel_Parameters.class.getName() ), "Параметры" );
            tabbedPane.add( new ContractPanelContainer( this, ContractPanel_Report.class.getName() ), "Отчет" );
            tabbedPane.add( new ContractPanelContainer( this, ContractPanel_Card.class.getName() ), "Карточки" );
        }
        else
        {
            container = new ContractPanelContainer( this, ContractPanel_Parameters.class.getName() );
            tabbedPane.add( container, "Параметры" );
            tabbedPane.setSelectedComponent( container );
            // When a different panel is requested, the Parameters data is loaded here. The later
            // selection changes happen before the change listener exists, and the calls at the end
            // of the constructor load only the finally selected tab.
            if( !ContractPanel_Parameters.class.getName().equals( panelClassName ) )
                setData();

            tabbedPane.add( container = new ContractPanelContainer( this, ContractPanel_Report.class.getName() ), "Отчет" );
            if( ContractPanel_Report.class.getName().equals( panelClassName ) )
                tabbedPane.setSelectedComponent( container );

            tabbedPane.add( container = new ContractPanelContainer( this, ContractPanel_Card.class.getName() ), "Карточки" );
            if( ContractPanel_Card.class.getName().equals( panelClassName ) )
                tabbedPane.setSelectedComponent( container );
        }

        // Each plugin extension may list several tab elements. Each one becomes a container built
        // from its class attribute, with a title resolved through the plugin's resources. A
        // failing tab is reported and skipped, and the remaining tabs are still added.
        for( BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions( ContractEditor.class.getCanonicalName(), true ) )
        {
            Element extensionElement = extension.getElement();
            BGPluginClient plugin = (BGPluginClient)extension.getPlugin();
            NodeList list = extensionElement.getElementsByTagName( "tab" );

            for( int index = 0; index < list.getLength(); index++ )
            {
                Element tab = (Element)list.item( index );
                try
                {
                    String name = plugin.getResourceString( tab.getAttribute( "name" ) );
                    String className = tab.getAttribute( "class" );
                    // When panelClassName is null, equals returns false, so a plugin tab never
                    // takes the selection.
                    boolean eq = className.equals( panelClassName );

                    container = new ContractPanelContainer( this, className );
                    tabbedPane.add( container, name );
                    if ( eq )
                        tabbedPane.setSelectedComponent( container );
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }
        }

        // Attached only after all tabs exist, so building and pre-selecting tabs triggers no
        // loads.
        tabbedPane.addChangeListener( e -> { tabChanged(); setData();} );
        // No change event fires for the initial selection, so the first load is done by hand.
        tabChanged();
        setData();
    }

    private void jbInit()
        throws Exception
    {
        setLayout( new GridBagLayout() );

        add( tabbedPane, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    public void setData()
    {
        getPanel().trySetData();
    }

    public void newItem()
    {
        getPanel().newItem();
    }

    public void copyItem()
    {
        getPanel().copyItem();
    }

    public void editItem()
    {
        getPanel().editItem();
    }

    public void deleteItem()
    {
        getPanel().deleteItem();
    }

    private ContractPanel getPanel()
    {
        return ((ContractPanelContainer)tabbedPane.getSelectedComponent()).getPanel();
    }

    private void tabChanged()
    {
        ContractPanelContainer container = (ContractPanelContainer) tabbedPane.getSelectedComponent();
        // The returned panel is discarded, so only the container's own getPanel handling matters
        // here.
        container.getPanel();
    }

    public void actionPerformed(ActionEvent e)
    {
        ContractPanel panel = ((ContractPanelContainer)tabbedPane.getSelectedComponent()).getPanel();
        // The container may return no panel, and then the action is dropped.
        if( panel != null )
            panel.actionPerformed( e );
    }

    public void setContractTitle(String title)
    {
        setTabTitle( title );
    }

    public String getContractTitle()
    {
        return tabTitle;
    }

    public boolean deleteContract()
        throws Exception
    {
        if( !ClientUtils.confirmDelete( tabTitle ) )
            return false;

        int save = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Сохранить копию договора в архиве?",
            "Сообщение", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE );
        // The chosen answer decides whether an archive folder is needed. Declining the archive
        // keeps the folder as an empty string.
        boolean needSave = (save == JOptionPane.YES_OPTION);
        String deleteFolder = "";
        if( needSave )
        {
            deleteFolder = getDeleteFolder();
            // A blank folder cancels the deletion. This also happens when the folder list request
            // fails its status check, because getDeleteFolder then returns "".
            if( Utils.isBlankString( deleteFolder ) )
                return false;
        }
        try {
            getContext().getPort(ContractService.class).contractDelete(getContractId(), needSave, deleteFolder);
            return true;
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
            return false;
        }
    }

    private String getDeleteFolder()
        throws Exception
    {
        String result = "";

        Request request = new Request();
        request.setModule( "contract" );
        request.setAction( "ArchiveFoldersList" );

        // The folder list comes from the contract module's ArchiveFoldersList action. The choice
        // is made in a FolderSelect built on a combo filled from folder_list.
        Document doc = TransferManager.getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            ComboBoxModel<ComboBoxItem> model = ClientUtils.buildComboBox( XMLUtils.selectElement( doc, "//folder_list" ), "/" );
            FolderSelect fs = new FolderSelect( new JComboBox<ComboBoxItem>( model ) );
            result = fs.getFolder();
        }

        return result;
    }

    public ContractPanel chooseTab( String tabClass )
    {
        // Searches the tabs in order by container class name. Selecting a match fires the change
        // listener, so its data is loaded before the panel is returned. Returns null when no tab
        // matches.
        for( int i = 0; i < tabbedPane.getComponentCount(); i++ )
            if( tabClass.equals( ((ContractPanelContainer)tabbedPane.getComponentAt( i )).getClassName()) )
            {
                tabbedPane.setSelectedComponent( tabbedPane.getComponentAt( i ) );
                return ((ContractPanelContainer)tabbedPane.getComponentAt( i )).getPanel();
            }
        return null;
    }
}
