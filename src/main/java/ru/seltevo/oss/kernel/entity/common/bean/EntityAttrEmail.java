/*
 * An e-mail list parameter value that keeps an ordered list of contacts, each an address with an
 * optional name. getTitle renders them as one comma-separated line for display.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Значение параметра-списка адресов e-mail: адреса с именами получателей.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class EntityAttrEmail
    extends EntityAttr {

    private List<EmailContact> contacts = new ArrayList<>();

    public EntityAttrEmail() {
    }

    public EntityAttrEmail( int entityId, int entityAttrSpecId ) {
        super( entityId, entityAttrSpecId );
    }

    /**
     * Returns the live list, so any change made through it also shows in getTitle.
     */
    public List<EmailContact> getContactList() {
        return contacts;
    }

    public void addContact( String name, String address ) {
        contacts.add( new EmailContact( name, address ) );
    }

    /**
     * Адреса через запятую, с именем перед адресом, если оно есть: "Иван &lt;ivan@mail.ru&gt;".
     */
    @Override
    public String getTitle() {
        // A null or blank name gives just the address. For example, contacts (blank, A) and (N, B)
        // give "A, N <B>", and an empty list gives "".
        return contacts.stream()
            .map( c -> c.getName() == null || c.getName().isBlank() ? c.getAddress() : c.getName() + " <" + c.getAddress() + ">" )
            .collect( Collectors.joining( ", " ) );
    }

    /**
     * Адрес e-mail и имя получателя.
     */
    @XmlAccessorType( XmlAccessType.FIELD )
    public static class EmailContact {

        /**
         * Optional display name; it may be null.
         */
        private String name;
        private String address;

        /**
         * No-argument constructor for binding; there are no setters, so field access fills in both
         * fields.
         */
        public EmailContact() {
        }

        public EmailContact( String name, String address ) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }
}
