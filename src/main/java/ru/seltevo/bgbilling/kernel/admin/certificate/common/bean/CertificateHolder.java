package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

/**
 * Сертификат для передачи: тип (для CertificateFactory, например "X.509") и кодированный вид.
 */
public class CertificateHolder {

    private String type;
    private byte[] encoded;

    public CertificateHolder() {
    }

    public CertificateHolder( String type, byte[] encoded ) {
        this.type = type;
        this.encoded = encoded;
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public void setEncoded( byte[] encoded ) {
        this.encoded = encoded;
    }
}
