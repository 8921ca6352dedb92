package ru.seltevo.bgbilling.kernel.admin.certificate.server.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.CertificateHolder;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService")
public class CertificateServiceImpl extends AbstractService implements CertificateService {

    /** Изменения файла хранилища идут по одному. */
    private static final Object LOCK = new Object();

    /** Работа с хранилищем, которая может бросить ошибку ввода-вывода или криптографии. */
    private interface KeyStoreCall<T> {
        T call() throws IOException, GeneralSecurityException, BGException;
    }

    private static Path path() {
        return Path.of( Setup.getSetup().get( "keystore.file", "data/keystore.p12" ) );
    }

    private static char[] password() {
        return Setup.getSetup().get( "keystore.pswd", "billing" ).toCharArray();
    }

    private static <T> T call( KeyStoreCall<T> call ) throws BGException {
        synchronized( LOCK ) {
            try {
                return call.call();
            }
            catch( IOException | GeneralSecurityException e ) {
                throw new BGException( "Ошибка хранилища сертификатов: " + e.getMessage() );
            }
        }
    }

    private static KeyStore load() throws IOException, GeneralSecurityException, BGException {
        if( !Files.exists( path() ) ) {
            throw new BGException( "Не найден keystore: " + path() );
        }
        KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = Files.newInputStream( path() ) ) {
            keyStore.load( in, password() );
        }
        return keyStore;
    }

    private static void store( KeyStore keyStore ) throws IOException, GeneralSecurityException {
        if( path().getParent() != null ) {
            Files.createDirectories( path().getParent() );
        }
        try( OutputStream out = Files.newOutputStream( path() ) ) {
            keyStore.store( out, password() );
        }
    }

    /**
     * Сертификаты записи: цепочка ключа или доверенный сертификат.
     */
    private static Certificate[] certificates( KeyStore keyStore, String alias ) throws GeneralSecurityException {
        Certificate[] chain = keyStore.getCertificateChain( alias );
        if( chain != null ) {
            return chain;
        }
        Certificate certificate = keyStore.getCertificate( alias );
        return certificate != null ? new Certificate[] { certificate } : new Certificate[0];
    }

    @Override
    public boolean checkKeystore() {
        return Files.exists( path() );
    }

    @Override
    public boolean createKeystore() throws BGException {
        return call( () -> {
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            keyStore.load( null, null );
            store( keyStore );
            return true;
        } );
    }

    @Override
    public List<AliasEntry> aliasEntryList() throws BGException {
        return call( () -> {
            KeyStore keyStore = load();
            List<String> aliases = Collections.list( keyStore.aliases() );
            Collections.sort( aliases );
            List<AliasEntry> result = new ArrayList<>();
            for( String alias : aliases ) {
                AliasEntry.EntryType type = keyStore.isCertificateEntry( alias ) ? AliasEntry.EntryType.CERTIFICATE
                                            : keyStore.entryInstanceOf( alias, KeyStore.PrivateKeyEntry.class ) ? AliasEntry.EntryType.KEY
                                            : AliasEntry.EntryType.SECRET_KEY;
                result.add( new AliasEntry( alias, type, certificates( keyStore, alias ).length ) );
            }
            return result;
        } );
    }

    @Override
    public List<KeyValue> caCertList() throws BGException {
        return call( () -> {
            KeyStore keyStore = load();
            Map<String, KeyValue> result = new LinkedHashMap<>();
            List<String> aliases = Collections.list( keyStore.aliases() );
            Collections.sort( aliases );
            for( String alias : aliases ) {
                for( Certificate certificate : certificates( keyStore, alias ) ) {
                    if( certificate instanceof X509Certificate x509 && x509.getBasicConstraints() >= 0 ) {
                        String subject = x509.getSubjectX500Principal().getName();
                        result.putIfAbsent( subject + "/" + x509.getSerialNumber(), new KeyValue( alias, subject ) );
                    }
                }
            }
            return new ArrayList<>( result.values() );
        } );
    }

    @Override
    public CertificateHolder certificateGet( String alias, int index ) throws BGException {
        return call( () -> {
            Certificate[] certificates = certificates( load(), alias );
            if( index < 0 || index >= certificates.length ) {
                throw new BGException( "Нет сертификата " + alias + " [" + index + "]" );
            }
            return new CertificateHolder( certificates[index].getType(), certificates[index].getEncoded() );
        } );
    }

    @Override
    public String keyGet( String alias ) throws BGException {
        return call( () -> {
            Key key = load().getKey( alias, password() );
            if( key == null ) {
                throw new BGException( "Нет ключа " + alias );
            }
            return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder( 64, "\n".getBytes( StandardCharsets.US_ASCII ) ).encodeToString( key.getEncoded() )
                   + "\n-----END PRIVATE KEY-----";
        } );
    }

    @Override
    public void aliasEntryDelete( String alias ) throws BGException {
        call( () -> {
            KeyStore keyStore = load();
            keyStore.deleteEntry( alias );
            store( keyStore );
            return null;
        } );
    }

    @Override
    public void certificateSetP12( String base64, String password ) throws BGException {
        call( () -> {
            char[] sourcePassword = password == null ? new char[0] : password.toCharArray();
            KeyStore source = KeyStore.getInstance( "PKCS12" );
            source.load( new ByteArrayInputStream( Base64.getMimeDecoder().decode( base64 ) ), sourcePassword );
            KeyStore keyStore = load();
            for( String alias : Collections.list( source.aliases() ) ) {
                if( source.isKeyEntry( alias ) ) {
                    keyStore.setKeyEntry( alias, source.getKey( alias, sourcePassword ), password(), source.getCertificateChain( alias ) );
                }
                else {
                    keyStore.setCertificateEntry( alias, source.getCertificate( alias ) );
                }
            }
            store( keyStore );
            return null;
        } );
    }

    @Override
    public void certificateSet( String alias, String type, String keyPem, String certChainPem ) throws BGException {
        call( () -> {
            List<Certificate> chain = new ArrayList<>( CertificateFactory.getInstance( type )
                .generateCertificates( new ByteArrayInputStream( certChainPem.trim().getBytes( StandardCharsets.US_ASCII ) ) ) );
            if( chain.isEmpty() ) {
                throw new BGException( "Сертификат не найден" );
            }
            KeyStore keyStore = load();
            if( Utils.isBlankString( keyPem ) ) {
                keyStore.setCertificateEntry( alias, chain.get( 0 ) );
            }
            else {
                // PKCS#8: base64 между строками BEGIN и END
                String base64 = keyPem.replaceAll( "-----[^-]+-----", "" ).replaceAll( "\\s", "" );
                PrivateKey key = KeyFactory.getInstance( chain.get( 0 ).getPublicKey().getAlgorithm() )
                    .generatePrivate( new PKCS8EncodedKeySpec( Base64.getDecoder().decode( base64 ) ) );
                keyStore.setKeyEntry( alias, key, password(), chain.toArray( new Certificate[0] ) );
            }
            store( keyStore );
            return null;
        } );
    }
}
