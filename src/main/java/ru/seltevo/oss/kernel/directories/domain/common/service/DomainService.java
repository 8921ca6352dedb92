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
     * Корень дерева доменов (код 0) с доменами в children.
     */
    public Domain domainTree() throws BGException;
}
