/*
 * Pairs a card template code with its title. It can be built empty and filled through setters, or
 * built directly from both values.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Вид карточки договора: код шаблона и название.
 */
public class ContractCard {

    private String id;
    private String title;

    public ContractCard() {
    }

    public ContractCard( String id, String title ) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    @Override
    public String toString() {
        // String conversion gives the title alone, so a card without a title prints as null.
        return title;
    }
}
