/*
 * Publishes AddressService as a web service endpoint. Each method builds a new AddressDao on the
 * connection from AbstractService.getConnection() and returns the DAO's result. Only SQLException
 * is caught, and error(e) turns it into a BGException that is thrown. Any other exception from the
 * DAO, such as the BGMessageException from houseUpdate, passes through unchanged. houseIndexGet is
 * the only method that reshapes its input: it splits the house text into a number and a frac
 * before the lookup.
 */
package ru.seltevo.oss.kernel.directories.address.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressDao;

@WebService( endpointInterface = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService" )
public class AddressServiceImpl
    extends AbstractService
    implements AddressService {

    @Override
    public List<City> cityList() throws BGException {
        try {
            // A new DAO is created for every call, and the connection is not closed in this class.
            return new AddressDao( getConnection() ).cityList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<Street> streetList() throws BGException {
        try {
            return new AddressDao( getConnection() ).streetList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<Area> areaList() throws BGException {
        try {
            return new AddressDao( getConnection() ).areaList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<Quarter> quarterList() throws BGException {
        try {
            return new AddressDao( getConnection() ).quarterList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<Street> streetSearch( int cityId, String streetMask, String cityMask, Page page ) throws BGException {
        try {
            return new AddressDao( getConnection() ).streetSearch( cityId, streetMask, cityMask, page );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public int houseUpdate( House house ) throws BGException {
        try {
            return new AddressDao( getConnection() ).houseUpdate( house );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String houseIndexGet( int streetId, String house, int houseId, String frac ) throws BGException {
        // Element 0 is used as the Integer house number and element 1 as the frac string.
        Object[] houseAndFrac = House.getHouseAndFrac( house );
        try {
            // An explicit frac argument takes priority over the frac parsed from the house text;
            // null means the parsed one is used. The DAO takes its arguments in a different order
            // from this interface method: frac comes before houseId.
            return new AddressDao( getConnection() ).houseIndexGet( streetId, (Integer)houseAndFrac[0],
                                                                     frac != null ? frac : (String)houseAndFrac[1], houseId );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
