package ru.seltevo.bgbilling.kernel.admin.license.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Сведения о сервере.
 */
@WebService
public interface LicenseService {

    /**
     * Сведения "О программе" в JSON: server и client - {version, versionstring}, java, os.
     */
    public String aboutGet() throws BGException;
}
