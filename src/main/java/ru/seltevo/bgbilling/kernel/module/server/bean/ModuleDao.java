/*
 * Reads module instances from the module table, and installed modules or plugins from
 * installed_module, over a connection that the caller supplies and this DAO never closes. Each
 * method prepares its own statement and closes it and its result set before returning.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Экземпляры модулей (module) и установленные модули и плагины (installed_module).
 */
public class ModuleDao {

    /**
     * Owned by the caller; every query of this instance runs on it.
     */
    private final Connection con;

    public ModuleDao( Connection con ) {
        this.con = con;
    }

    /**
     * Rows come in ascending id order; an empty table gives an empty list, not null.
     */
    public List<BGModule> moduleList() throws SQLException {
        List<BGModule> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title FROM module ORDER BY id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( new BGModule( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
            }
        }
        return result;
    }

    /**
     * Экземпляр модуля по коду, либо null.
     */
    public BGModule getModule( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title FROM module WHERE id=?" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                // The WHERE clause filters on id, so only the first row is read; with no match the
                // method returns null and callers must check for it.
                return rs.next() ? new BGModule( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) : null;
            }
        }
    }

    /**
     * Установленные модули или плагины по типу (BGInstalledModule.TYPE_*).
     */
    public List<BGInstalledModule> installedList( String type ) throws SQLException {
        // Only rows whose type equals the given string exactly are returned, ordered by id; an
        // unknown type gives an empty list.
        List<BGInstalledModule> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title, type FROM installed_module WHERE type=? ORDER BY id" ) ) {
            ps.setString( 1, type );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( new BGInstalledModule( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ), rs.getString( 4 ) ) );
                }
            }
        }
        return result;
    }
}
