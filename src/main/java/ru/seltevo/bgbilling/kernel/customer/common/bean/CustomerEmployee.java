/*
 * Mutable bean for one contact person of a customer. It holds five string fields, each with a
 * plain getter and setter and no validation.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Сотрудник (контактное лицо) клиента; uuid пустой у нового.
 */
public class CustomerEmployee {

    /**
     * Per the class comment, an empty uuid marks an employee not yet stored.
     * CustomerService.customerEmployeeUpdate uses this to choose between adding and changing.
     */
    private String uuid;
    private String name;
    private String position;
    private String phone;
    private String email;

    public String getUuid() {
        return uuid;
    }

    public void setUuid( String uuid ) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition( String position ) {
        this.position = position;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone( String phone ) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }
}
