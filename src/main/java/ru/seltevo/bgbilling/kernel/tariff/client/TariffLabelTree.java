/*
 * Check-box tree of tariff labels built from a flat list. setData links each item under its parent
 * by id and puts top-level and orphan items under a hidden synthetic root. It then checks the
 * items flagged selected and expands the tree. The flat list is kept so getSelectedItems can map
 * checked ids back to items, and updateData reloads while keeping the current check marks.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;

/**
 * Дерево меток тарифов с флажками; отмечены метки с selected.
 */
@SuppressWarnings( "serial" )
public class TariffLabelTree
    extends BGUCheckTree<TariffLabelItem> {

    /**
     * Last flat list given to setData. It is empty until the first load, so getSelectedItems
     * returns nothing before then.
     */
    private List<TariffLabelItem> items = List.of();

    public TariffLabelTree() {
        super( new BGCheckTreeModel<>( TariffLabelTree.class.getName(), TariffLabelItem.class ) );
        setRootVisible( false );
    }

    public void setPopupMenu( JPopupMenu menu ) {
        setComponentPopupMenu( menu );
    }

    public void setData( List<TariffLabelItem> items ) {
        this.items = items;
        // Items are attached by appending to their parent's children list, so each call expects
        // items whose children lists start empty, such as freshly fetched ones.
        Map<Integer, TariffLabelItem> byId = new HashMap<>();
        TariffLabelItem root = new TariffLabelItem();
        // Key 0 maps to the synthetic root, so items with parentId 0 and items whose parent is not
        // in the list both end up at the top level.
        byId.put( 0, root );
        // All ids are registered before any item is attached, so a child listed before its parent
        // still finds it.
        items.forEach( item -> byId.put( item.getId(), item ) );
        items.forEach( item -> byId.getOrDefault( item.getParentId(), root ).getChildren().add( item ) );
        setData( root );
        setChecked( items.stream().filter( TariffLabelItem::isSelected ).map( TariffLabelItem::getId ).toList() );
        expand();
    }

    /**
     * Меняет метки дерева, сохраняя отметки.
     */
    public void updateData( List<TariffLabelItem> items ) {
        // The checks are read before setData, because setData resets them from the selected flags.
        Set<Integer> checked = getChecked();
        setData( items );
        setChecked( checked );
    }

    /**
     * Отмеченные метки (с selected).
     */
    public List<TariffLabelItem> getSelectedItems() {
        Set<Integer> checked = getChecked();
        // Only items from the last list whose id is checked are returned. Each one is flagged
        // selected, because the service takes a plan's labels to be the selected items of the list
        // it is given.
        List<TariffLabelItem> result = items.stream().filter( item -> checked.contains( item.getId() ) ).toList();
        result.forEach( item -> item.setSelected( true ) );
        return result;
    }

    /**
     * Выбранная (не отмеченная) метка, либо null.
     */
    public TariffLabelItem getSelectedItem() {
        // This is the highlighted node, which is separate from the check marks. It is null when
        // nothing is highlighted or the node is not a label.
        Object node = getLastSelectedPathComponent();
        return node instanceof TariffLabelItem ? (TariffLabelItem)node : null;
    }
}
