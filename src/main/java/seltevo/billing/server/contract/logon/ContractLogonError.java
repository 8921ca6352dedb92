/*
 * Adds what a failed attempt stores to the shared logon fields; LogonManager reads these three
 * from columns 3 to 5 of contract_logon_error.
 */
package seltevo.billing.server.contract.logon;

/**
 * Неудачный вход в веб-кабинет: введённый логин, код ошибки и данные запроса.
 */
public class ContractLogonError extends ContractLogonBase {

    private String login;
    /**
     * Read with getInt, so an SQL NULL error_code arrives here as 0.
     */
    private int errorCode;
    private String requestData;

    public String getLogin() {
        return login;
    }

    public void setLogin( String login ) {
        this.login = login;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode( int errorCode ) {
        this.errorCode = errorCode;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData( String requestData ) {
        this.requestData = requestData;
    }
}
