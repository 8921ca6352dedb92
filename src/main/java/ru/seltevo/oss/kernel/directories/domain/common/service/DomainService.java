package ru.seltevo.oss.kernel.directories.domain.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Домены.
 */
@WebService
public interface DomainService {

    /**
     * Дерево доменов: корень с кодом 0, под ним домены верхнего уровня.
     */
    public Domain domainTree() throws BGException;
}
