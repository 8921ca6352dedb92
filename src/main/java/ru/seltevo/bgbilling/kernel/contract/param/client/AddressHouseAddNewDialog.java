/*
 * A Swing dialog that creates one house record in the address directory and returns its id to the
 * parent address editor. doDialogPanel builds a two-column form and loads the city list. Picking a
 * city refills the street, area and quarter lists for that city, and picking a street asks
 * AddressService for a post index. doApply checks the required fields, copies the form into the
 * House bean, saves it through houseUpdate, and has the parent editor select the saved house;
 * doCancel drops the bean.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

public class AddressHouseAddNewDialog extends BGEditorDialog<House> {
	/**
	 * Supplies both the directory lists (cities, streets, areas, quarters) and the AddressService
	 * used to look up the post index and save the house.
	 */
	private final ClientContext context;
	private final BGUComboBox<IdTitle> city = new BGUComboBox<IdTitle>();
	private final BGUComboBox<IdTitle> street = new BGUComboBox<IdTitle>();
	private final BGUComboBox<IdTitle> area = new BGUComboBox<IdTitle>();
	private final BGUComboBox<IdTitle> quarter = new BGUComboBox<IdTitle>();
	private final JTextField house = new JTextField(20);
	private final IntTextField postIndex = new IntTextField();
	private final IntTextField flatAmount = new IntTextField();
	private final BGTextArea comment = new BGTextArea(3, 20);
	/**
	 * The parent editor that is told the id of the saved house, so the new house becomes its
	 * selection.
	 */
	private final ContractParamAddressEditorDialog addressEditorDialog;
	
	public AddressHouseAddNewDialog(String title, ContractParamAddressEditorDialog addressEditorDialog, ClientContext context) {
		super(title, new House());
		this.context = context;
		this.addressEditorDialog = addressEditorDialog;
	}
	
	public void doDialogPanel() {		
		// A RELATIVE gridx places each panel to the right of the one added before, giving
		// left and right columns.
		panel.add(BGSwingUtilites.setDimension(getLeftPanel(), 500, 200), 
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1, 
						GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		panel.add(getRightPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
		
		// The city listener is added before the first selection so that this selection can fill
		// the street, area and quarter lists; a failed directory load shows an error, and the rest
		// of the form is still set up.
		try {
			List<IdTitle> cityList = new ArrayList<>();
			// Id 0 marks "nothing chosen"; checkAddress rejects a city or street whose selected id
			// is 0.
			cityList.add(new IdTitle(0, "=== не выбран ==="));
			cityList.addAll(context.getDirectory(City.class, 0).list().stream().map(IdTitle::toIdTitle).toList());
			city.setData(cityList);
			city.addActionListener(e -> {
				setAddressToEditor();
			});
			// If the bean has no city, as with the new House() from the constructor, nothing
			// matches, and the id 0 placeholder at index 0 is chosen.
			city.setSelectedItem(cityList.stream()
					.filter(a -> data.getCity() == null ? false : a.getId() == data.getCity().getId())
					.findFirst()
					.orElse(cityList.get(0)));
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
		flatAmount.setText(String.valueOf(data.getAmount()));
		// Each street change asks for a new post index, using whatever house text has been typed
		// by then.
		street.addActionListener(e -> setIndex());
	}
	
	private JPanel getLeftPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		// A RELATIVE gridy stacks each label and its field in one column, in the order
		// they are added.
		panel.add(new JLabel("Город"), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(city, 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Улица"), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(street, 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Район (опционально)"), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(area, 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Квартал (опционально)"), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(quarter, 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		
		return panel;
	}
	
	private JPanel getRightPanel() {
		comment.setOpaque(true);
		
		JPanel panel = new JPanel(new GridBagLayout());
		// The house, index and flat-count block takes only its natural height, because weighty is
		// 0; the comment area below has weighty 1 and takes any extra vertical space.
		panel.add(getSubRightPanel(), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, 
						GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Комментарий"), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(new JScrollPane(comment), 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
		
		return panel;
	}
	
	private JPanel getSubRightPanel() {
		house.setHorizontalAlignment(JTextField.CENTER);
		postIndex.setColumns(6);
		postIndex.setHorizontalAlignment(JTextField.CENTER);
		flatAmount.setColumns(3);
		
		JPanel panel = new JPanel(new GridBagLayout());

		// The house field spans both columns, and below it the post index (column 0) and flat
		// count (column 1) sit side by side.
		panel.add(new JLabel("Дом/Дробь"), 
				new GridBagConstraints(0, 0, 2, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(house, 
				new GridBagConstraints(0, 1, 2, 1, 1, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Почтовый индекс"), 
				new GridBagConstraints(0, 2, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(postIndex, 
				new GridBagConstraints(0, 3, 1, 1, 0.5, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Количество квартир"), 
				new GridBagConstraints(1, 2, 1, 1, 0, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));
		panel.add(flatAmount, 
				new GridBagConstraints(1, 3, 1, 1, 0, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 0), 0, 0));
		
		return panel;
	}
	
	@Override
	public boolean doApply() throws Exception {
		// Checks run before any field is copied, so a rejected apply leaves the bean and the
		// server untouched.
		if (!checkAddress())
			return false;
		
		// Element 0 is cast to Integer as the house number and element 1 to String as the
		// fraction, so getHouseAndFrac must return them in that order and with those types.
		Object[] houseAndFrac = House.getHouseAndFrac(house.getText());
		data.setCityId(city.getSelectedItem().getId());
		data.setStreetId(street.getSelectedItem().getId());
		// Area and quarter are optional and not checked, so the id 0 placeholder can be saved
		// here.
		data.setAreaId(area.getSelectedItem().getId());
		data.setQuarterId(quarter.getSelectedItem().getId());
		data.setHouse((Integer) houseAndFrac[0]);
		data.setFrac((String) houseAndFrac[1]);
		data.setPostIndex(postIndex.getText());
		// checkAddress has already ensured the trimmed flat count is not empty.
		data.setAmount(Utils.parseInt(flatAmount.getText().trim()));
		data.setComment(comment.getText().trim());
		// houseUpdate returns the id of the saved record, which replaces the bean's id.
		data.setId(context.getWebService(AddressService.class, 0).houseUpdate(data));
		
		// The parent editor is told only when the returned id is positive.
		if (data.getId() > 0)
			addressEditorDialog.setSelectedHouse(data.getId());
		
		return true;
	}
	
	@Override
	public void doCancel() {
		// Clearing the bean leaves the dialog with no house after a cancel.
		data = null;
	}
	
	/**
	 * Rebuilds the three city-dependent lists from the full directory lists, keeping only items
	 * whose city id equals the selected one, and puts the shared id 0 placeholder first in each.
	 * With the placeholder city (id 0) chosen, only items whose city has id 0 pass the filter. If
	 * a directory load fails, the error is shown and the lists already refilled keep their new
	 * content.
	 */
	private void setAddressToEditor() {
		int cityId = city.getSelectedItem().getId();
		try {
			IdTitle noSelectItem = new IdTitle(0, "=== не выбран ===");
			List<IdTitle> items = new ArrayList<>();
			List<Street> streets = context.getDirectory(Street.class, 0).list();
			items.add(noSelectItem);
			items.addAll(streets.stream()
					.filter(a -> a.getCity().getId() == cityId)
					.map(IdTitle::toIdTitle)
					.toList());
			street.setData(items);
			
			items = new ArrayList<>();
			List<Area> areas = context.getDirectory(Area.class, 0).list();
			items.add(noSelectItem);
			items.addAll(areas.stream()
					.filter(a -> a.getCity().getId() == cityId)
					.map(IdTitle::toIdTitle)
					.toList());
			area.setData(items);
			
			items = new ArrayList<>();
			List<Quarter> quarters = context.getDirectory(Quarter.class, 0).list();
			items.add(noSelectItem);
			items.addAll(quarters.stream()
					.filter(a -> a.getCity().getId() == cityId)
					.map(IdTitle::toIdTitle)
					.toList());
			quarter.setData(items);
			
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	/**
	 * Looks up the post index from the selected street id and the trimmed house text, passing 0
	 * and null for the last two arguments, and puts the result in the post index field. An error
	 * from the service is shown in a dialog, and the field keeps its old text.
	 */
	private void setIndex() {
		try {
			Object item = street.getSelectedItem();
			if (item instanceof IdTitle) {
				int streetId = item != null ? ((IdTitle) item).getId() : -1;
				postIndex.setText(context
						.getWebService(AddressService.class, 0)
						.houseIndexGet(streetId, house.getText().trim(), 0, null));
			}
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/**
	 * Checks city, street, house text and flat count in that order, and shows the message for the
	 * first missing one only. Post index, area and quarter are not required here.
	 */
	public boolean checkAddress() {
		if (city.getSelectedItem().getId() == 0) {
			ClientUtils.showErrorMessageDialog("Не выбран город");
			return false;
		} else if (street.getSelectedItem().getId() == 0) {
			ClientUtils.showErrorMessageDialog("Не выбрана улица");
			return false;
		} else if ("".equals(house.getText().trim())) {
			ClientUtils.showErrorMessageDialog("Не введено обязательное поле: дом");
			return false;
		} else if ("".equals(flatAmount.getText().trim())) {
			ClientUtils.showErrorMessageDialog("Не введено обязательное поле: количество");
			return false;
		}
		return true;
	}
}
