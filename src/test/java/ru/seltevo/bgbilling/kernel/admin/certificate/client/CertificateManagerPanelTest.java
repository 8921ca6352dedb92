package ru.seltevo.bgbilling.kernel.admin.certificate.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.common.BGSelectFilePanel;

/**
 * Экран "Сертификаты", открытый из меню: хранилище создаётся по запросу, в него загружаются
 * файл PKCS#12 и сертификат в PEM, сертификат просматривается, запись удаляется.
 */
public class CertificateManagerPanelTest extends ClientTestBase {

    private static Path dir;
    private static CertificateManagerPanel screen;

    @BeforeAll
    public static void open() throws Exception {
        dir = Files.createTempDirectory( "certificates" );
        // удостоверяющий центр с ключом в PKCS#12 и его сертификат в PEM
        keytool( "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA, O=Billing, C=RU",
                 "-ext", "bc:c=ca:true", "-validity", "30", "-storetype", "PKCS12", "-keystore", "source.p12", "-storepass", "secret1" );
        keytool( "-exportcert", "-rfc", "-alias", "ca", "-keystore", "source.p12", "-storepass", "secret1", "-file", "ca.pem" );
        System.setProperty( "keystore.file", dir.resolve( "data/keystore.p12" ).toString() );

        var create = answer( "Файл keystore.p12 не найден. Создать новый?", "Да" );
        screen = edt( () -> {
            BGClient.createFrame().setVisible( true );
            JMenuBar menu = BGClient.getFrame().getJMenuBar();
            for( int i = 0; i < menu.getMenuCount(); i++ ) {
                if( "Администрирование".equals( menu.getMenu( i ).getText() ) ) {
                    menu.getMenu( i ).getItem( 1 ).doClick();
                }
            }
            return (CertificateManagerPanel)((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getSelectedComponent();
        } );
        await( create );
        assertTrue( Files.exists( dir.resolve( "data/keystore.p12" ) ) );
    }

    private static void keytool( String... args ) throws Exception {
        List<String> command = new java.util.ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString() ) );
        command.addAll( List.of( args ) );
        assertEquals( 0, new ProcessBuilder( command ).directory( dir.toFile() ).inheritIO().start().waitFor() );
    }

    private static List<String> aliases() throws Exception {
        BGTableModel<AliasEntry> model = field( screen, "aliasTableModel" );
        return edt( () -> model.getRows().stream().map( a -> a.getAlias() + " " + a.getEntryType() + " " + a.getChainSize() )
                               .collect( Collectors.toList() ) );
    }

    private static void select( String alias ) throws Exception {
        BGTableModel<AliasEntry> model = field( screen, "aliasTableModel" );
        edt( () -> model.setSelectedRow( model.getRows().stream().filter( a -> a.getAlias().equals( alias ) ).findFirst().orElseThrow() ) );
    }

    @Test
    public void loadP12AndViewCertificate() throws Exception {
        var load = answer( "Алиас:", w -> {
            Field file = BGSelectFilePanel.class.getDeclaredField( "selectedFile" );
            file.setAccessible( true );
            file.set( component( w, BGSelectFilePanel.class ), new File( dir.toFile(), "source.p12" ) );
        }, "OK" ).thenCompose( v -> answer( "Пароль", w -> edt( () -> fieldAfter( w, null ).setText( "secret1" ) ), "OK" ) );
        edt( () -> screen.performAction( "new" ) );
        await( load );
        assertTrue( aliases().contains( "ca KEY 1" ) );
        BGUList<KeyValue> caList = field( screen, "caCertList" );
        assertEquals( List.of( "CN=Test CA,O=Billing,C=RU" ), edt( () -> List.of( caList.getModel().get( 0 ).getValue() ) ) );

        select( "ca" );
        // таблица алиасов - первая в панели: слева от карточки сертификата
        BGUTable table = edt( () -> component( screen, BGUTable.class ) );
        assertEquals( field( screen, "aliasTableModel" ), table.getModel() );
        edt( () -> table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1 ) ) );

        Object panel = field( screen, "certificatePanel" );
        BGTableModel<KeyValue> subject = field( panel, "subjectTableModel" );
        assertEquals( List.of( "C=RU", "O=Billing", "CN=Test CA" ),
                      edt( () -> subject.getRows().stream().map( r -> r.getKey() + "=" + r.getValue() ).collect( Collectors.toList() ) ) );
        BGUList<?> extensions = field( panel, "extensionList" );
        assertEquals( "BasicConstraints [OID=2.5.29.19; Criticality=true]", edt( () -> String.valueOf( extensions.getModel().get( 0 ) ) ) );
        String key = field( panel, "privateKey" );
        assertTrue( key.startsWith( "-----BEGIN PRIVATE KEY-----" ) && ((JButton)field( panel, "privateKeyData" )).isVisible() );
    }

    @Test
    public void loadPemRefusesEmptyFieldsAndDelete() throws Exception {
        String pem = Files.readString( dir.resolve( "ca.pem" ), StandardCharsets.US_ASCII );
        var load = answer( "Алиас:", "OK", "Введите алиас", "OK" )
            .thenCompose( v -> answer( "Алиас:", w -> edt( () -> fieldAfter( w, "Алиас:" ).setText( "trusted" ) ), "OK" ) )
            .thenCompose( v -> answer( "Введите сертификат (цепочку)", "OK" ) )
            .thenCompose( v -> answer( "Алиас:", w -> edt( () -> fieldAfter( w, "Сертификат (цепочка) в PEM формате:" ).setText( pem ) ), "OK" ) );
        edt( () -> screen.performAction( "new" ) );
        await( load );
        assertTrue( aliases().contains( "trusted CERTIFICATE 1" ) );

        select( "trusted" );
        var yes = answer( "Удалить выбранную сущность?", "Да" );
        edt( () -> screen.performAction( "delete" ) );
        await( yes );
        assertTrue( aliases().stream().noneMatch( a -> a.startsWith( "trusted" ) ) );

        // файл PEM с ключом и сертификатом заполняет пустые поля
        KeyStore source = KeyStore.getInstance( dir.resolve( "source.p12" ).toFile(), "secret1".toCharArray() );
        Files.writeString( dir.resolve( "key.pem" ), "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
            source.getKey( "ca", "secret1".toCharArray() ).getEncoded() ) + "\n-----END PRIVATE KEY-----\n" + pem );
        var file = answer( "Алиас:", w -> {
            Field selected = BGSelectFilePanel.class.getDeclaredField( "selectedFile" );
            selected.setAccessible( true );
            selected.set( component( w, BGSelectFilePanel.class ), new File( dir.toFile(), "key.pem" ) );
            edt( () -> fieldAfter( w, "Алиас:" ).setText( "pem" ) );
        }, "OK" );
        edt( () -> screen.performAction( "new" ) );
        await( file );
        assertTrue( aliases().contains( "pem KEY 1" ) );
    }
}
