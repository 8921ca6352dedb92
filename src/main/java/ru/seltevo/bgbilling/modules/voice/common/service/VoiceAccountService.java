package ru.seltevo.bgbilling.modules.voice.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Аккаунты экземпляра модуля Voice.
 */
@WebService
public interface VoiceAccountService {

    /**
     * Типы аккаунтов модуля.
     */
    public List<IdTitle> voiceAccountSpecTitleList() throws BGException;
}
