package ru.seltevo.oss.kernel.directories.address.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Справочник адресов: города, улицы, районы, кварталы и дома.
 */
@WebService
public interface AddressService {

    /**
     * All cities, sorted by title.
     */
    public List<City> cityList() throws BGException;

    /**
     * Улицы всех городов с их городами.
     */
    public List<Street> streetList() throws BGException;

    /**
     * Areas of all cities with their cities, sorted by area title, then city title.
     */
    public List<Area> areaList() throws BGException;

    /**
     * Quarters of all cities with their cities, sorted by quarter title, then city title.
     */
    public List<Quarter> quarterList() throws BGException;

    /**
     * Улицы с городами, название которых содержит streetMask, а название города - cityMask
     * (пустая или null маска - любое название), по названию улицы.
     *
     * @param cityId город, 0 - любой
     * @param page страница (pageSize 0 - все); число найденных записей сервер не возвращает
     */
    public List<Street> streetSearch( int cityId, String streetMask, String cityMask, Page page ) throws BGException;

    /**
     * Сохраняет дом: id &lt;= 0 - новый.
     *
     * @return код дома
     * @throws BGException если улица не задана или такой дом на улице уже есть
     */
    public int houseUpdate( House house ) throws BGException;

    /**
     * Почтовый индекс дома улицы streetId: дома с кодом houseId, если он больше 0, иначе дома с
     * номером и дробью из house (дробь frac, если она не null); если такого дома нет или индекс у
     * него не задан - индекс, чаще всего встречающийся на улице, либо пустая строка.
     */
    public String houseIndexGet( int streetId, String house, int houseId, String frac ) throws BGException;
}
