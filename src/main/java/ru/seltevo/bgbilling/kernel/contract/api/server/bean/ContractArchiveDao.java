/*
 * Reads the archive folder tree and writes contract copies into contract_archive on a connection
 * supplied by the caller. folders loads every folder row in one query and links the rows into a
 * tree in memory. folderPaths walks that tree to build slash-separated paths, and add inserts one
 * copy row. Apart from the connection the class keeps no state, so each call queries the database
 * afresh.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Архив удалённых договоров: папки (contract_archive_folder, вложенные через parent_id) и копии
 * договоров (contract_archive) с путём папки через "/".
 */
public class ContractArchiveDao {

    /**
     * Папка архива: код, название и вложенные папки.
     */
    public static class Folder {

        public final int id;
        public final String title;
        /**
         * Starts empty and is filled by folders() after all rows are read.
         */
        public final List<Folder> children = new ArrayList<>();

        Folder( int id, String title ) {
            this.id = id;
            this.title = title;
        }
    }

    private final Connection con;

    public ContractArchiveDao( Connection con ) {
        this.con = con;
    }

    /**
     * Папки верхнего уровня с вложенными, по названию.
     */
    public List<Folder> folders() throws SQLException {
        // LinkedHashMap keeps the title order of the query, so the roots and every children list
        // come out sorted by title.
        Map<Integer, Folder> folders = new LinkedHashMap<>();
        Map<Integer, Integer> parents = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_id, title FROM contract_archive_folder ORDER BY title" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                folders.put( rs.getInt( 1 ), new Folder( rs.getInt( 1 ), rs.getString( 3 ) ) );
                // A NULL parent_id is read as 0 by getInt.
                parents.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        List<Folder> roots = new ArrayList<>();
        for( Folder folder : folders.values() ) {
            // A parent id with no matching folder, 0 for example, gives null here, so that folder
            // is added to the roots.
            Folder parent = folders.get( parents.get( folder.id ) );
            (parent != null ? parent.children : roots).add( folder );
        }
        return roots;
    }

    /**
     * Пути всех папок через "/".
     */
    public List<String> folderPaths() throws SQLException {
        List<String> result = new ArrayList<>();
        addPaths( folders(), "", result );
        return result;
    }

    /**
     * Goes depth-first and writes each folder before its children: a root A with a child B yields
     * "A" and then "A/B".
     */
    private static void addPaths( List<Folder> folders, String prefix, List<String> result ) {
        for( Folder folder : folders ) {
            result.add( prefix + folder.title );
            addPaths( folder.children, prefix + folder.title + "/", result );
        }
    }

    /**
     * Сохраняет копию договора (XML его данных) в папку folder.
     */
    public void add( String folder, int contractId, String title, String data ) throws SQLException {
        // The copy date comes from the database clock through NOW(), not from this JVM.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_archive (folder, cid, title, date, data) VALUES (?, ?, ?, NOW(), ?)" ) ) {
            ps.setString( 1, folder );
            ps.setInt( 2, contractId );
            ps.setString( 3, title );
            ps.setString( 4, data );
            ps.executeUpdate();
        }
    }
}
