/*
 * JAXB adapter that turns LocalDateTime web-service parameters into ISO text and back, mapping
 * null to null in both directions.
 */
package ru.seltevo.bgbilling.kernel.customer.common.service;

import java.time.LocalDateTime;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Передача LocalDateTime в вызовах веб-сервиса строкой ISO (гггг-мм-ддTчч:мм:сс).
 */
public class LocalDateTimeAdapter
    extends XmlAdapter<String, LocalDateTime> {

    @Override
    public LocalDateTime unmarshal( String value ) {
        // Null and empty text both give null. Any other text must be an ISO local date-time, or
        // parse throws DateTimeParseException.
        return value == null || value.isEmpty() ? null : LocalDateTime.parse( value );
    }

    @Override
    public String marshal( LocalDateTime value ) {
        return value == null ? null : value.toString();
    }
}
