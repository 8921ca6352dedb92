package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

/**
 * Запись хранилища сертификатов: алиас, тип записи и число сертификатов в её цепочке.
 */
public class AliasEntry {

    public enum EntryType {
        /** Доверенный сертификат. */
        CERTIFICATE,
        /** Закрытый ключ с цепочкой сертификатов. */
        KEY,
        /** Секретный ключ. */
        SECRET_KEY
    }

    private String alias;
    private EntryType entryType;
    private int chainSize;

    public AliasEntry() {
    }

    public AliasEntry( String alias, EntryType entryType, int chainSize ) {
        this.alias = alias;
        this.entryType = entryType;
        this.chainSize = chainSize;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias( String alias ) {
        this.alias = alias;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public void setEntryType( EntryType entryType ) {
        this.entryType = entryType;
    }

    public int getChainSize() {
        return chainSize;
    }

    public void setChainSize( int chainSize ) {
        this.chainSize = chainSize;
    }
}
