package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

import java.util.Map;

/**
 * Названия известных OID: атрибутов имени, расширений сертификата, алгоритмов и назначений
 * ключа.
 */
public class OidMap {

    public static final Map<String, String> oidMap = Map.ofEntries(
        // атрибуты имени (X.500)
        Map.entry( "2.5.4.3", "CN" ),
        Map.entry( "2.5.4.4", "SURNAME" ),
        Map.entry( "2.5.4.5", "SERIALNUMBER" ),
        Map.entry( "2.5.4.6", "C" ),
        Map.entry( "2.5.4.7", "L" ),
        Map.entry( "2.5.4.8", "ST" ),
        Map.entry( "2.5.4.9", "STREET" ),
        Map.entry( "2.5.4.10", "O" ),
        Map.entry( "2.5.4.11", "OU" ),
        Map.entry( "2.5.4.12", "T" ),
        Map.entry( "2.5.4.42", "GIVENNAME" ),
        Map.entry( "2.5.4.43", "INITIALS" ),
        Map.entry( "1.2.840.113549.1.9.1", "EMAILADDRESS" ),
        Map.entry( "0.9.2342.19200300.100.1.1", "UID" ),
        Map.entry( "0.9.2342.19200300.100.1.25", "DC" ),
        Map.entry( "1.2.643.3.131.1.1", "ИНН" ),
        Map.entry( "1.2.643.100.1", "ОГРН" ),
        Map.entry( "1.2.643.100.3", "СНИЛС" ),
        Map.entry( "1.2.643.100.5", "ОГРНИП" ),
        // расширения сертификата
        Map.entry( "2.5.29.14", "SubjectKeyIdentifier" ),
        Map.entry( "2.5.29.15", "KeyUsage" ),
        Map.entry( "2.5.29.16", "PrivateKeyUsagePeriod" ),
        Map.entry( "2.5.29.17", "SubjectAlternativeName" ),
        Map.entry( "2.5.29.18", "IssuerAlternativeName" ),
        Map.entry( "2.5.29.19", "BasicConstraints" ),
        Map.entry( "2.5.29.30", "NameConstraints" ),
        Map.entry( "2.5.29.31", "CRLDistributionPoints" ),
        Map.entry( "2.5.29.32", "CertificatePolicies" ),
        Map.entry( "2.5.29.33", "PolicyMappings" ),
        Map.entry( "2.5.29.35", "AuthorityKeyIdentifier" ),
        Map.entry( "2.5.29.36", "PolicyConstraints" ),
        Map.entry( "2.5.29.37", "ExtendedKeyUsage" ),
        Map.entry( "2.5.29.46", "FreshestCRL" ),
        Map.entry( "2.5.29.54", "InhibitAnyPolicy" ),
        Map.entry( "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess" ),
        Map.entry( "1.3.6.1.5.5.7.1.11", "SubjectInfoAccess" ),
        Map.entry( "2.16.840.1.113730.1.1", "NetscapeCertType" ),
        Map.entry( "2.16.840.1.113730.1.13", "NetscapeComment" ),
        Map.entry( "1.2.643.100.111", "SubjectSignTool" ),
        Map.entry( "1.2.643.100.112", "IssuerSignTool" ),
        // назначения ключа и способы доступа
        Map.entry( "1.3.6.1.5.5.7.3.1", "serverAuth" ),
        Map.entry( "1.3.6.1.5.5.7.3.2", "clientAuth" ),
        Map.entry( "1.3.6.1.5.5.7.3.3", "codeSigning" ),
        Map.entry( "1.3.6.1.5.5.7.3.4", "emailProtection" ),
        Map.entry( "1.3.6.1.5.5.7.3.8", "timeStamping" ),
        Map.entry( "1.3.6.1.5.5.7.3.9", "OCSPSigning" ),
        Map.entry( "1.3.6.1.5.5.7.48.1", "ocsp" ),
        Map.entry( "1.3.6.1.5.5.7.48.2", "caIssuers" ),
        Map.entry( "2.5.29.32.0", "anyPolicy" ),
        // алгоритмы
        Map.entry( "1.2.840.113549.1.1.1", "RSA" ),
        Map.entry( "1.2.840.113549.1.1.5", "SHA1withRSA" ),
        Map.entry( "1.2.840.113549.1.1.11", "SHA256withRSA" ),
        Map.entry( "1.2.840.113549.1.1.12", "SHA384withRSA" ),
        Map.entry( "1.2.840.113549.1.1.13", "SHA512withRSA" ),
        Map.entry( "1.2.840.10045.2.1", "EC" ),
        Map.entry( "1.2.840.10045.4.3.2", "SHA256withECDSA" ),
        Map.entry( "1.2.840.10045.4.3.3", "SHA384withECDSA" ),
        Map.entry( "1.2.840.10040.4.1", "DSA" ),
        Map.entry( "1.2.643.7.1.1.1.1", "ГОСТ Р 34.10-2012 256" ),
        Map.entry( "1.2.643.7.1.1.1.2", "ГОСТ Р 34.10-2012 512" ),
        Map.entry( "1.2.643.7.1.1.3.2", "ГОСТ Р 34.11-2012/34.10-2012 256" ),
        Map.entry( "1.2.643.7.1.1.3.3", "ГОСТ Р 34.11-2012/34.10-2012 512" ) );
}
