/*
 * Implements the CustomerService web service endpoint over CustomerDao and ContractDao, each
 * created per call on getConnection(). Writes pass the inherited userId to the DAO. Updates,
 * creation and deletion publish CustomerChanged, Created or Deleted events through EventProcessor,
 * and only after the DAO call returns without throwing. Several methods exchange JSON strings,
 * whose "customer" object is what the client panels read and replace. Besides the DAO write, a
 * parameter update also regenerates the comments of every contract currently linked to the
 * customer.
 */
package ru.seltevo.bgbilling.kernel.customer.server.service;

import seltevo.billing.server.contract.bean.CommentPatternManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

@WebService(
		endpointInterface = "ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService")
public class CustomerServiceImpl extends AbstractService implements
		CustomerService
{
	@Override
	public List<CustomerEmployee> customerEmployeeList(int customerId)
			throws Exception
	{
		return new CustomerDao(getConnection()).customerEmployeeList(customerId);
	}

	@Override
	public String customerEmployeeUpdate(int customerId,
			CustomerEmployee customerEmployee) throws Exception
	{
		return new CustomerDao(getConnection()).customerEmployeeUpdate(
				customerId, customerEmployee, userId);
	}

	@Override
	public String customerEmployeeDelete(int customerId,
			String customerEmployeeUUID) throws Exception
	{
		return new CustomerDao(getConnection()).customerEmployeeDelete(
				customerId, customerEmployeeUUID, userId);
	}

	@Override
	public Customer customerByAccount(
			long account) throws Exception
	{
		return new CustomerDao(getConnection()).customerByCustomerAccount(account);
	}

	@Override
	public SearchResult<Customer> searchCustomerList(
			Customer.CustomerType customerType, List<KeyValue> filters,
			Page page, String[] sort) throws Exception
	{
		// The page and sort go into the SearchResult, which searchCustomer fills in place and
		// which is then returned.
		SearchResult<Customer> searchResult = 
				new SearchResult<Customer>(page, sort);

		new CustomerDao(getConnection()).searchCustomer(searchResult,
				customerType, filters);

		return searchResult;
	}

	@Override
	public List<CustomerAccount> customerAccounts(int customerId)
			throws Exception
	{
		return new CustomerDao(getConnection()).customerAccounts(customerId);
	}

	@Override
	public CustomerAccount customerAccountAdd(int customerId, long account)
			throws Exception
	{
		return new CustomerDao(getConnection()).customerAccountAdd(customerId,
				account, userId);
	}

	@Override
	public void customerAccountSet(int customerId, int contractId, long account)
			throws Exception
	{
		new CustomerDao(getConnection()).customerAccountSet(customerId,
				contractId, account);
	}

	@Override
	public void customerAccountDelete(int customerId, long account)
			throws Exception
	{
		new CustomerDao(getConnection()).customerAccountDelete(customerId,
				account);
	}

	@Override
	public String customerParameterGet(int contractId) throws Exception
	{
		// Returns "{}" when the contract is not found. The customer fields are added only when a
		// customer link exists at the current time.
		JSONObject customer = new JSONObject();

		try (ContractDao contractDao = new ContractDao(getConnection(), userId))
		{
			Contract contract = contractDao.get(contractId);

			if (contract != null)
			{
				// A person type of 0 is reported as "f" and any other value as "u"; the client's
				// defineType reads this field.
				customer.put("personType",
						contract.getPersonType() == 0 ? "f" : "u");
				customer.put("domainId", contract.getDomainId());

				CustomerDao customerDao = new CustomerDao(getConnection());

				Optional<CustomerLink> customerLink = customerDao
						.getCustomerLink(contractId, LocalDateTime.now());

				if (customerLink.isPresent()) {
				    int customerId = customerLink.get().getCustomerId();

					customer.put("customerId", customerId);
					customer.put("customerAccount", customerLink.get().getCustomerAccount());
					customer.put("customer", customerDao
							.getCustomerDataJson(customerId)
							.optJSONObject("customer"));
				}
			}
		}

		return customer.toString();
	}

	@Override
	public String customerParameterUpdate(int customerId, String fieldKey,
			String fieldValue) throws Exception
	{
		Connection con = getConnection();
		CustomerDao customerDao = new CustomerDao(con);
		// The DAO writes first. If it throws, no event is published and no contract comment is
		// touched.
		String value = customerDao.updateCustomerFieldValue(
				customerId, fieldKey, fieldValue, userId);
		EventProcessor.getInstance().publish(
				new CustomerChangedEvent(customerId, userId, fieldKey,
						fieldValue));

		// Each contract linked right now gets its comment regenerated through
		// CommentPatternManager. A failure for one contract is logged and skipped, and the update
		// still returns the DAO's value.
		List<CustomerContract> contracts = customerDao.getCustomerContracts(customerId, LocalDateTime.now());
		if (!contracts.isEmpty())
		{
			CommentPatternManager commentPatternManager = new CommentPatternManager(con);

			contracts.forEach(contract -> {
				try
				{
					commentPatternManager.updateContractComment(contract.getContractId());
				}
				catch (Exception ex)
				{
                    logError(ex);
				}
			});
		}

		return value;
	}

	@Override
	public String customerContactUpdate(int customerId,
			CustomerContactType contactType, String text) throws Exception
	{
		String result = new CustomerDao(getConnection()).updateCustomerContact(
				customerId, contactType, text, userId);

		// The event carries contactType.key as the field key and the raw JSON array text as the
		// value.
		EventProcessor.getInstance().publish(
				new CustomerChangedEvent(customerId, userId, contactType.key,
						text));

		return result;
	}

	@Override
	public String customerBankUpdate(int customerId, String text)
			throws Exception
	{
		String result = new CustomerDao(getConnection()).updateCustomerBank(
				customerId, text, userId);

		EventProcessor.getInstance().publish(
				new CustomerChangedEvent(customerId, userId, "/customer/bank",
						text));

		return result;
	}

	@Override
	public int customerNewSet(int contractId) throws Exception
	{
		CustomerDao customerDao = new CustomerDao(getConnection());

		// If the contract already has a current customer link, that customer id is returned and
		// nothing is created, so repeated calls give the same id.
		Optional<CustomerLink> customerLink = customerDao.getCustomerLink(contractId,LocalDateTime.now());

		if (customerLink.isPresent())
		{
			return customerLink.get().getCustomerId();
		}

		try (ContractDao contractDao = new ContractDao(getConnection(), userId))
		{
			Contract contract = contractDao.get(contractId);

			// A missing contract returns 0 instead of a customer id.
			if (contract == null)
			{
				return 0;
			}

			// The new customer's type follows the contract: a person type of 0 gives FIZ_CUSTOMER,
			// anything else JUR_CUSTOMER. The created event is published before the link is
			// stored.
			int customerId = customerDao.getNewCustomerId(contract.getPersonType() == 0 ? Customer.CustomerType.FIZ_CUSTOMER
		            : Customer.CustomerType.JUR_CUSTOMER);
			EventProcessor.getInstance().publish(
					new CustomerCreatedEvent(customerId, userId));

			// The link starts now and has no end time.
			CustomerLink newCustomerLink = CustomerLink.builder()
					.setContractId(contractId)
					.setCustomerId(customerId)
					.setPeriod(new PeriodWithTime(LocalDateTime.now(), null))
					.build();

			customerDao.addCustomerLink(newCustomerLink);

			return customerId;
		}
	}

	@Override
	public void customerDelete(int customerId) throws Exception
	{
		CustomerDao customerDao = new CustomerDao(getConnection());

		Customer customer = customerDao.getCustomer(customerId);

		// Deletion is refused with a message while any contract is still counted for the customer.
		if (customer.getContractCount() > 0)
		{
			throw new BGMessageException("К клиенту привязанны договора");
		}
		
		customerDao.deleteCustomer(customerId);

		EventProcessor.getInstance().publish(new CustomerDeletedEvent(customerId, userId));
	}

	@Override
	public String customerSearch(Customer.CustomerType customerType, String text) throws Exception
	{
		// Null or blank text returns the empty JSON array without touching the database.
		if (text == null || text.isBlank())
		{
			return "[]";
		}

		JSONArray array = new JSONArray();

		CustomerDao customerDao = new CustomerDao(getConnection());

		text = text.trim();

		// The pattern is checked in the order below. A JUR_CUSTOMER with 10 digits is searched by
		// INN. A FIZ_CUSTOMER with 12 digits is searched by INN, with 6 digits by passport number,
		// and with 4 plus 6 digits by series and number. Any other text returns "[]".
		if (customerType == Customer.CustomerType.JUR_CUSTOMER && text.matches("^([0-9]{10}|[0-9]{10})$"))
		{
			array = customerDao.searchByKey(Customer.CustomerType.JUR_CUSTOMER, Customer.Keys.INN.key(), text);
		}
		else if (customerType == Customer.CustomerType.FIZ_CUSTOMER && text.matches("^[0-9]{12}$"))
		{
			array = customerDao.searchByKey(Customer.CustomerType.FIZ_CUSTOMER, Customer.Keys.INN.key(), text);
		}
		else if (customerType == Customer.CustomerType.FIZ_CUSTOMER && text.matches("^[0-9]{6}$"))
		{
			array = customerDao.searchByKey(Customer.CustomerType.FIZ_CUSTOMER, Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(), text);
		}
		else if (customerType == Customer.CustomerType.FIZ_CUSTOMER && text.matches("^[0-9]{4}\\s*[0-9]{6}$"))
		{
			// For "4510 123456", serial is "4510" and number is "123456". Taking the last six
			// characters works with or without the whitespace between them.
			String serial = text.substring(0, 4);
			String number = text.substring(text.length() - 6);

			array = customerDao.searchByKey(Customer.CustomerType.FIZ_CUSTOMER, Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(), number);

			if (array.length() > 0)
			{
				JSONArray array2 = new JSONArray();
				array.forEach(a -> {
					JSONObject json = (JSONObject)a;
					String passport = json.optString("passport", "");

					// Matches by number are kept only if their "passport" string is longer than 6
					// characters and begins with the series. Records without that field are
					// dropped.
					if (passport.length() > 6 && passport.startsWith(serial))
					{
						array2.put(json);
					}
				});
				array = array2;
			}
		}

		return array.toString();
	}

	@Override
	public void customerLinkSet(int contractId, int customerId) throws Exception
	{
		new CustomerDao(getConnection()).setCustomerLink(contractId,
				customerId, LocalDateTime.now());
	}

	@Override
	public List<CustomerContract> customerContracts(int customerId,
			LocalDateTime onTime) throws Exception
	{
		return new CustomerDao(getConnection()).getCustomerContracts(customerId,
				onTime);
	}

	@Override
	public boolean customerUnlinkContract(int contractId,
			LocalDateTime unlinkTime) throws Exception
	{
		return new CustomerDao(getConnection()).setCustomerUnlinkContract(
				contractId, unlinkTime);
	}

	@Override
	public String customerParameterHistory(int customerId, String fieldKey,
			int lastRecordCount) throws Exception
	{
		return new CustomerDao(getConnection())
				.getCustomerParameterHistory(customerId, fieldKey,
						lastRecordCount);
	}
	
	@Override
	public List<String> customerEmails(int customerId, int contractId) throws Exception
	{
		List<String> list = new ArrayList<String>();

		CustomerDao customerDao = new CustomerDao(getConnection());
		
		// A customerId below 1 means "look it up by contract": the customer linked now is used,
		// and an empty list is returned when there is none.
		if(customerId < 1)
		{
			Optional<CustomerLink> optional = customerDao.getCustomerLink(contractId, LocalDateTime.now());
			
			if(!optional.isPresent())
			{
				return list;
			}
			
			customerId = optional.get().getCustomerId();
		}
		
		JSONObject jsonObject = customerDao.getCustomerDataJson(customerId);

		// The JSON pointer reaches the contact object. Each entry of its "email" array contributes
		// its "value" string.
		JSONObject contact = (JSONObject) jsonObject
				.query("/customer/contact");
		if (contact != null && contact.has("email"))
		{
			contact.optJSONArray("email").forEach(a -> {
				list.add(((JSONObject) a).optString("value"));
			});
		}
		
		return list;
	}

	@Override
	public List<CustomerPropertyParam> customerPropertyParams(int customerId) throws Exception
	{
		Setup setup = Setup.getSetup();

		JSONObject jsonObject = new CustomerDao(getConnection())
				.getCustomerDataJson(customerId);

		// optQuery gives null when the path is absent, and then an empty object stands in, so
		// every configured key gets the value "".
		JSONObject properties = (JSONObject)jsonObject.optQuery("/customer/properties");

		if(properties == null)
		{
			properties = new JSONObject();
		}

		List<CustomerPropertyParam> params = new ArrayList<>();

		// Only keys listed in setup become parameters, in setup order. For a key k, the type comes
		// from customer.properties.k.type (default "string") and the title from
		// customer.properties.k.title (default k).
		for(String key : Utils.toList(setup.get("customer.properties.keys")))
		{
			CustomerPropertyParam param = new CustomerPropertyParam();

			param.setKey(key);
			param.setType(setup.get("customer.properties." + key + ".type", "string"));
			param.setTitle(setup.get("customer.properties." + key + ".title", key));
			param.setValue(properties.optString(key, ""));

			params.add(param);
		}

		return params;
	}
}
