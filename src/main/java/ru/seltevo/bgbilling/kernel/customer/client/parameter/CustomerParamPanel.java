/*
 * Shows and edits the parameters of the customer linked to the contract in the panel's context.
 * The refresh action reads the customer JSON from the context and picks the FIZ_CUSTOMER or
 * JUR_CUSTOMER subpanel from its "personType". It builds that subpanel only while this panel is
 * empty, then fills it through setData. A CustomerPanelReinitEvent for the same contract clears
 * the panel on the Swing thread, so the next refresh builds it again. The update methods send
 * edits to CustomerService and replace the "customer" entry of the context's customer JSON with
 * the "customer" object from the server's reply.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.AbstractBGUPanel;

public class CustomerParamPanel extends BGUPanel implements
		EventSubscriber<CustomerPanelReinitEvent>
{

	/**
	 * Starts as FIZ_CUSTOMER, but every refresh overwrites it, and it becomes null when the
	 * context holds no customer JSON.
	 */
	private Customer.CustomerType customerType = Customer.CustomerType.FIZ_CUSTOMER;

	/**
	 * Only the subpanel matching customerType is created on a build, so the other one can be null
	 * or left over from an earlier build.
	 */
	private CustomerParamFPanel customerFParamPanel = null;
	private CustomerParamUPanel customerUParamPanel = null;

	private CustomerService customerService = null;
	private ContractParameterService contractParameterService = null;

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		EventBus.subscribe(CustomerPanelReinitEvent.class, this);
	}

	public void onEvent(CustomerPanelReinitEvent event)
	{
		// Events for other contracts are ignored, so each open customer panel reacts only to its
		// own contract.
		if (event.getContractId() == getContext()
				.getContractId())
		{
			// The rebuild is queued on the event dispatch thread because reinit removes, adds and
			// repaints Swing components.
			SwingUtilities.invokeLater(this::reinit);
		}
	}

	private void reinit()
	{
		// Emptying the panel makes getComponentCount() return 0, which is the only condition under
		// which the refresh action creates a new subpanel. Without it, refresh would only reload
		// data into the old subpanel, even if the person type had changed.
		removeAll();
		refresh();

		revalidate();
		repaint();
	}

	ContractParameterService getContractParameterService()
	{
		// The port is fetched from the context on first use and cached for later calls.
		if (contractParameterService == null)
		{
			contractParameterService = getContext()
					.getPort(ContractParameterService.class);
		}
		return contractParameterService;
	}

	CustomerService getCustomerService()
	{
		if (customerService == null)
		{
			customerService = getContext()
					.getPort(CustomerService.class);
		}
		return customerService;
	}

	public boolean updateCustomerValue(String fieldKey, String text)
	{
		try
		{
			JSONObject customer = getContext().getCustomer();

			// The server returns a JSON string. Only its "customer" object is kept, and it is
			// written into the object returned by getContext().getCustomer().
			customer.put("customer", new JSONObject(getCustomerService()
					.customerParameterUpdate(getContext()
							.getCustomerId(), fieldKey, text))
							.getJSONObject("customer"));

			// Only this kind of update publishes a contract-tree event. On success it returns
			// true; on any exception it shows an error dialog and returns false, so the caller can
			// tell whether the value was stored.
			EventBus.publish(new UpdateContractTreeEvent(0,
					getContext().getContractId()));

			return true;
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		return false;
	}

	public void updateCustomerContact(CustomerContactType contactType,
			JSONArray data)
	{
		try
		{
			JSONObject customer = getContext().getCustomer();

			customer.put("customer", new JSONObject(getCustomerService()
					.customerContactUpdate(getContext()
							.getCustomerId(), contactType, data.toString()))
							.getJSONObject("customer"));

			// After the cached customer JSON is replaced, every contact widget of the active
			// subpanel re-reads its data.
			switch (customerType)
			{
				case FIZ_CUSTOMER:
					customerFParamPanel.contacts.forEach(a -> a.setData());
					break;
				case JUR_CUSTOMER:
					customerUParamPanel.contacts.forEach(a -> a.setData());
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	public void updateCustomerBank(JSONArray data)
	{
		try
		{
			JSONObject customer = getContext().getCustomer();

			// A bank update only refreshes the cached customer JSON. It reloads no widgets and
			// publishes no event.
			customer.put("customer", new JSONObject(getCustomerService()
					.customerBankUpdate(
							getContext().getCustomerId(),
							data.toString())).getJSONObject("customer"));
			
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	private void refresh()
	{
		performAction("refresh");
	}

	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.BGActionRefresh(this, e -> {
			try
			{
				JSONObject customer = getContext()
						.getCustomer();
				// A null customer gives a null type, and a null type falls through to the
				// FIZ_CUSTOMER branch below.
				customerType = customer == null ? null : Customer.CustomerType
						.defineType(customer.optString("personType"));

				int customerId = getContext().getCustomerId();
				// The subpanel is built once per empty panel and only for a positive customer id.
				// Later refreshes skip this block and just reload data.
				if (getComponentCount() == 0 && customerId > 0)
				{
					if (customerType == Customer.CustomerType.JUR_CUSTOMER)
					{
						customerUParamPanel = new CustomerParamUPanel(this);
					}
					else
					{
						customerFParamPanel = new CustomerParamFPanel(this);
					}
					add(customerType == Customer.CustomerType.JUR_CUSTOMER ? customerUParamPanel
							: customerFParamPanel, new GridBagConstraints(0, 0,
							1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 0, 0,
									0), 0, 0));
				}
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
			// This runs even if building the subpanel failed above. It then fills whichever
			// subpanel exists, and the null checks cover a subpanel that was never created.
			if (getContext().getCustomerId() > 0)
			{
				if (customerType == Customer.CustomerType.JUR_CUSTOMER
						&& customerUParamPanel != null)
				{
					customerUParamPanel.setData();
				}
				else if (customerFParamPanel != null)
				{
					customerFParamPanel.setData();
				}
			}
		});
	}

}
