package seltevo.billing.server.contract.bean;

/**
 * Функции работы с договорами для серверных классов.
 */
public class ContractUtils
{
}
