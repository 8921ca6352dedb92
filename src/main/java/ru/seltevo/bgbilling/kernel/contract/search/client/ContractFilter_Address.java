/*
 * Provides the address search condition for contracts: street, house, flat and room, plus the
 * inherited parameter list. Text typed into the street box triggers a server street search, and
 * each result item stores its city id. Choosing a street records selectedStreetId and loads that
 * street's houses into houses with an "admin"/"FilterHouse" request. Typing into the house box
 * then filters that cached list locally, so a street has to be entered before house suggestions
 * appear. doFilter turns the current state into a parameter map for openPanel, and getFilter
 * builds a FilterEntityAttrAddress. A "resetAllText" event clears the ids, the cache and the
 * dependent fields.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

/**
 * Фильтр по адресу договора.
 */
public class ContractFilter_Address extends ContractFilter_Default {
    /**
     * Компонент для улицы.
     */
    protected BGComboBoxWithSearch street = new BGComboBoxWithSearch(2);
    /**
     * Компонент для дома.
     */
    protected BGComboBoxWithSearch house = new BGComboBoxWithSearch(0);
    protected IntTextField pod_TF = new IntTextField();

    protected BGTextField flat_TF = new BGTextField();
    protected BGTextField room_TF = new BGTextField();
    /**
     * -1 means nothing is chosen. Other non-positive values can also appear, for example after an
     * unparsable street id, and every check in this class tests for greater than 0.
     */
    protected int selectedStreetId = -1;
    protected int selectedHouseId = -1;

    public ContractFilter_Address(String type) {
        // type is stored before jbInit and is later passed to openPanel.doFilter and
        // setParameters.
        this.type = type;
        jbInit();

        addComponentListener(new FocusComponentListener());
    }

    private void jbInit() {
        //Поле улицы
        street.addActionListener(e -> {
            // Only action events with this modifier bit set commit the street here. Committing
            // from the keyboard arrives through the "textEntered" property instead.
            if ((e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) > 0) {
                streetEntered();
            }
        });
        // The combo box signals through three property names: "fillText" asks for suggestions for
        // the typed text, "textEntered" commits the choice, and "resetAllText" clears everything
        // that depends on the street.
        street.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("fillText")) {
                fillStreetList(String.valueOf(e.getNewValue()));
            } else if (e.getPropertyName().equals("textEntered")) {
                streetEntered();
            } else if (e.getPropertyName().equals("resetAllText")) {
                flat_TF.setText("");
                room_TF.setText("");
                selectedHouseId = -1;
                selectedStreetId = -1;
                // With houses cleared, the next fillHouseList offers only the typed text as an
                // item with id 0.
                houses = null;
                house.resetTextFromEditor();
            }
        });
        //Поле дома
        house.addActionListener(e -> {
            if ((e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) > 0) {
                houseEntered();
            }
        });
        // The same three property names are used here. A house reset keeps the street and the
        // cached houses, and clears only the house id, flat and room.
        house.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("fillText")) {
                fillHouseList(String.valueOf(e.getNewValue()));
            } else if (e.getPropertyName().equals("textEntered")) {
                houseEntered();
            } else if (e.getPropertyName().equals("resetAllText")) {
                selectedHouseId = -1;
                flat_TF.setText("");
                room_TF.setText("");
            }

        });
        //Поле квартиры ввода
        flat_TF.setColumns(10);
        flat_TF.addKeyListener(
                new KeyAdapter() {
                    public void keyReleased(KeyEvent e) {
                        // This runs on every key release, including Enter and arrow keys, so the
                        // room field never keeps a value from an earlier flat number.
                        room_TF.setText(""); //При изменении номера квартиры сбрасываем номер комнаты
                        if (e.getKeyChar() == '\n') {
                            FocusManager.getCurrentManager().focusNextComponent();
                            return;
                        }
                    }
                }
        );
        //Поле комнаты
        room_TF.setColumns(10);
        room_TF.addKeyListener(
                new KeyAdapter() {
                    public void keyReleased(KeyEvent e) {
                        if (e.getKeyChar() == '\n') {
                            FocusManager.getCurrentManager().focusNextComponent();
                            return;
                        }
                    }
                }
        );
        //Кнопка заполнения списка улиц без фильтра по названию
        BGButton streetAllButton = new BGButton("*");
        streetAllButton.setFocusable(false);
        streetAllButton.setMargin(new Insets(2, 2, 2, 2));
        // An empty title leaves streetMask empty and cityMask null, so the search is not narrowed
        // by name.
        streetAllButton.addActionListener(
                e -> fillStreetList("")
        );
        //Кнопка начала поиска
        JButton searchButton = new JButton("Найти");
        searchButton.setName("find");
        searchButton.addKeyListener(
                new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        // The name was set to "find" below, so only Enter matters here, and it
                        // starts a new search just as a click does.
                        if (((JButton) e.getComponent()).getName().equals("find")) {
                            if (e.getKeyChar() == '\n') {
                                doFilter(true);
                                return;
                            }
                        }
                    }
                }
        );
        searchButton.addActionListener(
                e -> doFilter(true)
        );
        //Подпанель, содержащая поля ввода адреса
        JPanel addressParams = new JPanel(new GridBagLayout());
        addressParams.setBorder(new BGTitleBorder(" Условие "));
        addressParams.add(new JLabel("Улица:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        addressParams.add(street, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        addressParams.add(streetAllButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        JPanel addressSubPanel = new JPanel(new GridBagLayout());
        addressSubPanel.add(new JLabel("Дом [дробь]:"), new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(house, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        addressSubPanel.add(new JLabel("Квартира, офис:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(new JLabel("Комната, помещение:"), new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(flat_TF, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        addressSubPanel.add(room_TF, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(searchButton, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        addressParams.add(addressSubPanel, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The strut in the last row takes the vertical weight, which keeps the address fields
        // pinned to the top of the border.
        addressParams.add(Box.createVerticalStrut(1), new GridBagConstraints(0, 8, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        street.setEditable(true);
        house.setEditable(true);

        paramsList.setBorder(new BGTitleBorder(" Параметры "));

        setLayout(new GridBagLayout());
        add(addressParams, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    /**
     * Инициализация списка выбора улиц
     *
     * @param streetTitle строка поиска улицы вида Название(Город)
     */
    private void fillStreetList(String streetTitle) {
        // Splits the text at the first '('. For "Main(Spring" the street mask is "Main" and the
        // city mask is "Spring". For "Main(" the '(' is the last character, so the city mask stays
        // null, and for plain "Main" it is null as well.
        String streetMask = null;
        String cityMask = null;
        int pos = streetTitle.indexOf('(');
        if (pos < 0) {
            streetMask = streetTitle.trim();
        } else {
            streetMask = streetTitle.substring(0, pos).trim();
            if (pos < streetTitle.length() - 1) {
                cityMask = streetTitle.substring(pos + 1).trim();
            }
        }

        // The popup is reset to the typed text before items are added. Each item is labelled
        // "title (city)". Only the page described by new Page(1,25) is requested.
        street.initPopup(streetTitle);
        try {
            for (Street s : getContext().getWebService(AddressService.class, 0).streetSearch(0, streetMask, cityMask, new Page(1,25))) {
                ComboBoxItem item = new ComboBoxItem(s.getId(),
                        s.getTitle() +
                            " (" + s.getCity().getTitle() + ")");
                item.put("cityId", String.valueOf(s.getCityId()));  //Кроме id улицы нужно сохранить также id города, в котором эта улица существует. Он используется здесь как индикатор успешного выбора улицы
                street.addItem(item);
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Holds the house elements of the selected street, or null when no street with a positive id
     * has been entered.
     */
    Iterable<Element> houses = null;
    /**
     * Инициализация списка домов
     *
     * @param houseTitle строка поиска дома
     */
    private void fillHouseList(String houseTitle) {

        // Matching is a case-sensitive substring test, while exact matching ignores case. With
        // houses "12", "12A" and "3", typing "12" lists "12" and "12A" and selects "12". Typing
        // "12a" matches nothing, so "12a" is inserted at index 0 with id 0 and selected. That way
        // free text is always kept as a choice.
        house.removeAllItems();
        if (houses != null) {
            ComboBoxItem selected = null;
            for (Element s : houses) {
                String houseItemTitle = XMLUtils.getAttribute(s, "house");
                if (houseTitle != null && houseItemTitle != null)
                    if (houseItemTitle.contains(houseTitle)) {
                        // A missing or non-numeric "id" attribute makes Integer.valueOf throw, and
                        // nothing here catches it.
                        ComboBoxItem comboBoxItem = new ComboBoxItem(Integer.valueOf(XMLUtils.getAttribute(s, "id")), houseItemTitle);
                        house.addItem(comboBoxItem);
                        if(houseItemTitle.equalsIgnoreCase(houseTitle)){
                            selected = comboBoxItem;
                        }
                    }
            }
            if (selected != null) {
                house.setSelectedItem(selected);
            } else {
                house.insertItemAt(new ComboBoxItem(0, houseTitle), 0);
                house.setSelectedIndex(0);
            }
        } else {
            house.addItem(new ComboBoxItem(0, houseTitle));
            house.setSelectedIndex(0);
        }

    }
    /**
     * Действия при задании значения улицы: запоминает id выбранной улицы и загружает список её домов.
     */
    private void streetEntered() {
        try {
            // A non-numeric or missing id yields a value not above 0, which clears the houses of
            // an earlier street.
            selectedStreetId = Utils.parseInt(street.getSelectedId());
            fillListByHouses(selectedStreetId);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
    /**
     * Действия при задании значения дома: запоминает id выбранного дома.
     */
    private void houseEntered() {
        // An empty id gives -1. Otherwise the id is parsed, and a positive result is needed for
        // doFilter to send houseId instead of the house text.
        if (!house.getSelectedId().equals("")) {
            selectedHouseId = Integer.valueOf(house.getSelectedId());
        } else {
            selectedHouseId = -1;
        }
    }
    /**
     * Загрузка списка домов выбранной улицы
     *
     * @param streetId id выбранной улицы
     */
    private void fillListByHouses(int streetId) throws Exception {
        // A non-positive street id only clears the cache. Otherwise each data/list/item element of
        // the response becomes one house, read later through its "house" and "id" attributes.
        if (streetId > 0) {
            Request request = new Request();
            request.setModule("admin");
            request.setAction("FilterHouse");
            request.setAttribute("street", streetId);

            Document doc = getDocument(request);
            houses = XMLUtils.selectElements(doc, "data/list/item");
        } else {
            houses = null;
        }
    }
    /**
     * Запуск поиска по текущим условиям.
     *
     * @param new_page признак "поиск с самого начала" или "поиск со следующей страницы"
     */
    public void doFilter(boolean new_page) {
        // Needs a selected street item and shows an error without one. If neither the street id
        // nor the stored city id is positive, it returns without a message and without searching.
        // A street id of 10 and a city id of 2 with typed house "5/1" (id 0) send city 2, street
        // 10, and house and frac parsed from "5/1". Flat and room are always sent, even when
        // empty.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("parameters", paramsList.getListValues());
        //Валидация полей адреса

        ComboBoxItem comboBoxItem = (ComboBoxItem) street.getSelectedItem();
        if(comboBoxItem == null){
            ClientUtils.showErrorMessageDialog("Необходимо указать улицу");
            return;
        }
        // The fallback 0 is used when the item has no usable "cityId" entry.
        int cityId = Utils.parseInt((String) comboBoxItem.get("cityId"), 0);

        if (selectedStreetId > 0 || cityId > 0) {
            params.put("city", cityId);
            params.put("street", selectedStreetId);
            if (selectedHouseId > 0) {
                params.put("houseId", selectedHouseId);
            } else {
                Object houseItem = house.getSelectedItem();
                if (houseItem != null) {
                    params.put("house", AddressUtil.getHouse(houseItem.toString()));
                    params.put("frac", AddressUtil.getHouseFrac(houseItem.toString()));
                }
            }
        } else {
            return;
        }

        params.put("flat", flat_TF.getText());
        params.put("room", room_TF.getText());

        openPanel.doFilter(params, type, new_page);
    }

    /**
     * Формирует фильтр по адресу из текущих значений полей.
     */
    public FilterEntityAttrAddress getFilter(){
        // Unlike doFilter, this requires a positive city id: a street id alone yields null. House
        // number and fraction are always parsed from the house text, even when a house id is
        // present.
        ComboBoxItem streetItem = (ComboBoxItem) street.getSelectedItem();
        if(streetItem == null){
            return null;
        }

        int cityId = Utils.parseInt((String) streetItem.get("cityId"), 0);

        ComboBoxItem houseItem = (ComboBoxItem) house.getSelectedItem();
        // The house id is taken from the item's object. A missing item gives null, and null or
        // unparsable text falls back to 0.
        int houseId = Utils.parseInt(Optional.ofNullable(houseItem).map(comboItem -> (String.valueOf(comboItem.getObject()))).orElse(null), 0);

        if(cityId > 0) {
            return new FilterEntityAttrAddress(
                    new HashSet<>(paramsList.getListIds()),
                    cityId,
                    selectedStreetId,
                    houseId,
                    AddressUtil.getHouse(house.getSelectedItem() != null ? house.getSelectedItem().toString() : ""),
                    AddressUtil.getHouseFrac(house.getSelectedItem() != null ? house.getSelectedItem().toString() : ""),
                    pod_TF.getValue(),
                    flat_TF.getText(),
                    room_TF.getText()
            );
        }
        return null;
    }

    public void setParametersList(Element el) {
        // Loads the parameter list from the element for this filter's type.
        setParameters(el, String.valueOf(type), true, false);
    }

    class FocusComponentListener implements ComponentListener {
        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Each time the panel is shown, focus goes to the street box so the user can start typing
         * the address right away.
         */
        public void componentShown(ComponentEvent e) {
            street.requestFocus(true);
        }

        public void componentHidden(ComponentEvent e) {
        }
    }
}
