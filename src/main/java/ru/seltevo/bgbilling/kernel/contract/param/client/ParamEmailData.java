/*
 * Mutable row holding an e-mail address and a recipient name, read and changed in place by the
 * e-mail table model as cells are edited.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Строка таблицы адресов e-mail: адрес и имя получателя.
 */
public class ParamEmailData {

    private String email;
    private String name;

    /**
     * Both values are stored as given, with no check, so null is kept too.
     */
    public ParamEmailData( String email, String name ) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }
}
