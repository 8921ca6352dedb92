package ru.seltevo.bgbilling.kernel.tariff.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифные планы.
 */
@WebService
public interface TariffService {

    public List<IdTitle> tariffPlanTitles() throws BGException;
}
