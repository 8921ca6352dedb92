package seltevo.billing.server.contract.logon;

/**
 * Успешный вход в веб-кабинет: код открытой сессии и по какому паролю вошли.
 */
public class ContractLogonOk extends ContractLogonBase {

    /**
     * Filled from columns 3 and 4, in the order "session_id, password_type" that LogonManager
     * passes.
     */
    private String sessionId;
    private String passwordType;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId( String sessionId ) {
        this.sessionId = sessionId;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public void setPasswordType( String passwordType ) {
        this.passwordType = passwordType;
    }
}
