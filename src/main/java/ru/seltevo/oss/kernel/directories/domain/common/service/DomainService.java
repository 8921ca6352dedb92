package ru.seltevo.oss.kernel.directories.domain.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Домены.
 */
@WebService
public interface DomainService {

    public List<Domain> domainList() throws BGException;
}
