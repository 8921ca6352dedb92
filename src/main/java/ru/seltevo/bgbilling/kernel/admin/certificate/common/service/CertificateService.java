package ru.seltevo.bgbilling.kernel.admin.certificate.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.CertificateHolder;

/**
 * Хранилище сертификатов сервера: файл PKCS#12 (keystore.file в data/data.properties).
 */
@WebService
public interface CertificateService {

    /**
     * Есть ли файл хранилища.
     */
    public boolean checkKeystore() throws BGException;

    /**
     * Создаёт пустое хранилище; true - создано.
     */
    public boolean createKeystore() throws BGException;

    /**
     * Записи хранилища по алиасу.
     */
    public List<AliasEntry> aliasEntryList() throws BGException;

    /**
     * Сертификаты удостоверяющих центров в хранилище (в записях и цепочках): алиас записи -
     * субъект сертификата.
     */
    public List<KeyValue> caCertList() throws BGException;

    /**
     * Сертификат записи alias с номером index в её цепочке (0 - сертификат самой записи).
     */
    public CertificateHolder certificateGet( String alias, int index ) throws BGException;

    /**
     * Закрытый ключ записи alias в формате PEM.
     */
    public String keyGet( String alias ) throws BGException;

    public void aliasEntryDelete( String alias ) throws BGException;

    /**
     * Добавляет записи файла PKCS#12 (в Base64) с паролем password (null - без пароля).
     */
    public void certificateSetP12( String base64, String password ) throws BGException;

    /**
     * Записывает под алиасом alias цепочку сертификатов certChainPem типа type (PEM) и, если
     * keyPem не пуст, закрытый ключ PKCS#8 в PEM ("BEGIN PRIVATE KEY").
     */
    public void certificateSet( String alias, String type, String keyPem, String certChainPem ) throws BGException;
}
