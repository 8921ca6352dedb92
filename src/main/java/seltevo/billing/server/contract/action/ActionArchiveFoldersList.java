/*
 * Lists the contract archive folders as a tree. The DAO's top-level folders go under one new
 * folder_list element, and addFolders recurses into each folder's children, so every child item is
 * nested inside its parent's item.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractArchiveDao;

/**
 * Папки архива договоров: &lt;folder_list&gt; с элементами &lt;item id title&gt;, вложенные папки -
 * внутри своих.
 */
public class ActionArchiveFoldersList extends ActionBase {

    @Override
    public void doAction() throws Exception {
        addFolders( createElement( rootNode, "folder_list" ), new ContractArchiveDao( con ).folders() );
    }

    private void addFolders( Element parent, List<ContractArchiveDao.Folder> folders ) {
        for( ContractArchiveDao.Folder folder : folders ) {
            // The item just added becomes the parent of the folder's children, and recursion stops
            // at any folder whose children list is empty.
            addFolders( addListItem( parent, String.valueOf( folder.id ), folder.title ), folder.children );
        }
    }
}
