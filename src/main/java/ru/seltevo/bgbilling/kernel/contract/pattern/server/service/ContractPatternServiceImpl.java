/*
 * Serves the contract-pattern web service: most methods build a DAO or manager on the request's
 * connection and pass the call through, and each call uses a new instance. contractPatternlist
 * limits patterns for non-admin users to the domains reachable from their role's permission kits,
 * and can put a built-in default pattern with id 0 at the front. The lists meant for choosers
 * (parameter groups, comment patterns, tariff groups) begin with a placeholder entry whose id or
 * key is 0. The list methods for sequences and generators return only the CONTRACT type, and the
 * update methods reject beans of any other type. contractPatternTariffList resolves tariffs only
 * for the "selectTariffFromGroup" mode and otherwise returns null.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.service;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPatternNamedNumberDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.bgbilling.kernel.sequence.server.bean.BGSequenceDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

/**
 * Publishes this class as the SOAP endpoint for the ContractPatternService interface.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService")
public class ContractPatternServiceImpl extends AbstractService implements ContractPatternService {
	@Override
	public List<ContractPatternNamedNumber> numedNumberPatternList() throws Exception {
		return new ContractPatternNamedNumberDao(getConnection()).list();
	}

	@Override
	public void updateNamedNumber(ContractPatternNamedNumber namedNumber) throws Exception {
		new ContractPatternNamedNumberDao(getConnection()).update(namedNumber);
	}

	@Override
	public int getNextNamedNumberIndex(String title) throws Exception {
		return new ContractPatternNamedNumberDao(getConnection()).getNextNamedNumberIndex(title);
	}

	@Override
	public void deleteNamedNumber(int id) throws Exception {
		new ContractPatternNamedNumberDao(getConnection()).delete(id);
	}

	@Override
	public List<ContractPatternInfo> contractPatternlist(String nondef) throws Exception {
		List<ContractPatternInfo> patterns = new ArrayList<>();

		// Admins keep null here, and null is passed on to the DAO; every other user gets a
		// concrete set of domain ids.
		Set<Integer> domainIds = null;
		if(!PermissionOfRoles.isAdmin(userId)) {
			Optional<Role> role = PermissionOfRoles.getRoleByUserId(userId);
			// A user without a role, or with a role that has no permission kits, gets an empty
			// list, without even the default entry.
			if(role.isEmpty())
				return patterns;

			List<PermissionKit> kits = role.get().getPermissionKits();
			if(Utils.isEmptyCollection(kits))
				return patterns;

			// Domain ids from all kits are merged first, so a domain listed in several kits is
			// counted once before it is expanded to its descendants.
			Set<Integer> domainsInKits = new HashSet<>();
			for(PermissionKit kit : kits) {
				domainsInKits.addAll(kit.getDomenIds());
			}
			domainIds = DomainRuntimeMap.getInstance().getAllDescendantDomainIds(domainsInKits);
		}

		// The default entry is added only when nondef is null and the setting is true; the setting
		// counts as true when it is absent. Any non-null nondef, even an empty string, leaves it
		// out.
		if (nondef == null && Setup.getSetup().getBoolean("contract.template.default.enable", true))
			patterns.add(ContractPatternInfo.builder()
					.setId(0)
					.setTitle("По умолчанию")
					.setPatternMode("")
					.setTitlePattern("")
					.build());

		// The stored patterns come after the default entry, so when the default entry is present
		// it is always first.
		patterns.addAll(new ContractPatternDao(getConnection()).getContractPatternList(domainIds));

		return patterns;
	}

	@Override
	public List<ContractParameterData> contractPatternContractParameterList(int contractPatternId) throws Exception {
		return new ContractPatternDao(getConnection()).contractParameterDataList(contractPatternId);
	}

	@Override
	public List<KeyValue> contractParameterGroupList() throws Exception {
		List<KeyValue> values = new ArrayList<>();
		ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao(getConnection());
		// Key "0" comes first and stands for "all parameters", ahead of the real group ids.
		values.add(new KeyValue("0", "По умолчанию (все параметры)"));
		values.addAll(contractParameterGroupNameDao.list()
				.stream().map(item -> new KeyValue(String.valueOf(item.getId()), item.getTitle()))
				.toList());
		return values;
	}

	@Override
	public List<KeyValue> contractCommentPatternList() throws Exception {
		List<KeyValue> values = new ArrayList<>();
		// Key "0" with the NO_SELECT label lets the chooser mean "no comment pattern".
		values.add(new KeyValue("0", KeyValue.NO_SELECT.getValue()));
		values.addAll(new CommentPatternManager(getConnection()).getContractCommentPatternList().stream()
				.map(item -> new KeyValue(String.valueOf(item.getId()), item.getTitle()))
				.toList());
		return values;
	}

	@Override
	public List<ContractTariffData> contractPatternTariffList(int contractPatternId) throws Exception {
		// Null is returned when the pattern does not exist, when its tariff mode is not
		// "selectTariffFromGroup", or when it has no tariff groups.
		ContractPattern contractPattern = new ContractPatternDao(getConnection()).getPattern(contractPatternId);

		if (contractPattern != null) {
			String tariffMode = contractPattern.getMasterTariffMode();
			switch (tariffMode) {
				case "selectTariffFromGroup" -> {
					List<Integer> tariffGroupIds = contractPattern.getTariffGroupList();
					if (tariffGroupIds != null && ! tariffGroupIds.isEmpty()) {

						// Only the first group is used. For example, with groups [5, 8] only the
						// plans of group 5 are listed, each tagged with tariffGroupId 5.
						Integer tariffGroupId = tariffGroupIds.get(0);

						TariffGroup tariffGroup = context.getDirectory(TariffGroup.class, 0).get(tariffGroupId);

						// The group is read from the context directory; a missing group gives
						// null. Otherwise only plans whose date1..date2 range contains the current
						// moment are kept, so expired and future plans are dropped.
						return tariffGroup == null ? null
								: tariffGroup.getPlanList().stream()
								.filter(item -> TimeUtils.dateInRange(new Date(), item.getDate1(), item.getDate2()))
								.map(item -> ContractTariffData.builder()
										.setId(item.getId())
										.setTitle(item.getTitle())
										.setTariffGroupId(tariffGroupId)
										.build())
								.toList();
					}
				}
				default -> {
				}
			}
		}
		// Reached for every case that did not return above, including a "selectTariffFromGroup"
		// pattern with an empty group list.
		return null;
	}

	@Override
	public List<IdTitle> contractPatterns(boolean showHidden) throws Exception {
		return new ContractPatternDao(getConnection()).contractPatternTitles(showHidden);
	}

	@Override
	public PatternData patternDataGet() throws Exception {
		PatternData patternData = new PatternData();
		// The try-with-resources closes the tariff-group DAO after the list is read; id 0 "<не
		// установлена>" goes in front of the real groups.
		try (TariffGroupDao tariffGroupDao = new TariffGroupDao(getConnection())) {
			patternData.getTariffGroupList().add(new IdTitle(0, "<не установлена>"));
			patternData.getTariffGroupList().addAll(tariffGroupDao.list()
					.stream()
					.map(IdTitle::toIdTitle)
					.toList());
		}
		// Scripts get no placeholder entry, unlike the tariff-group list above.
		patternData.setScriptList(new ScriptManager(getConnection()).getScriptList()
				.stream()
				.map(IdTitle::toIdTitle)
				.toList());
		return patternData;
	}

	@Override
	public List<BGSequence> patternSequenceList() throws Exception {
		// Only sequences of type CONTRACT are returned, so sequences of other types never appear
		// in this service.
		return new BGSequenceDao(getConnection()).list(BGSequenceType.CONTRACT);
	}

	@Override
	public List<IdTitle> patternSequenceTitles() throws Exception {
		return new BGSequenceDao(getConnection()).list(BGSequenceType.CONTRACT)
				.stream()
				.map(IdTitle::toIdTitle)
				.toList();
	}

	@Override
	public BGSequence patternSequenceGet(int sequenceId) throws Exception {
		return new BGSequenceDao(getConnection()).get(sequenceId);
	}

	@Override
	public int patternSequenceUpdate(BGSequence sequence) throws Exception {
		// Beans of any type other than CONTRACT are refused with a message exception before the
		// DAO is touched.
		if (sequence.getSequenceType() != BGSequenceType.CONTRACT)
			throw new BGMessageException("BGSequenceType != CONTRACT");

		new BGSequenceDao(getConnection()).update(sequence);
		// The id is read from the bean after the DAO update has run.
		return sequence.getId();
	}

	@Override
	public boolean patternSequenceDelete(int sequenceId) throws Exception {
		// True only when the DAO reports at least one deleted row; a missing id gives false.
		return new BGSequenceDao(getConnection()).delete(sequenceId) > 0;
	}

	@Override
	public List<BGGenerator> patternGeneratorList() throws Exception {
		return new BGGeneratorDao(getConnection()).list(BGGeneratorType.CONTRACT);
	}

	@Override
	public List<IdTitle> patternGeneratorTitles() throws Exception {
		// Each title joins the generator's title and pattern, e.g. title "Main" and pattern "A-1"
		// give "Main => A-1".
		return new BGGeneratorDao(getConnection()).list(BGGeneratorType.CONTRACT)
				.stream()
				.map(item -> new IdTitle(item.getId(), item.getTitle() + " => " + item.getPattern()))
				.toList();
	}

	@Override
	public BGGenerator patternGeneratorGet(int generatorId) throws Exception {
		return new BGGeneratorDao(getConnection()).get(generatorId);
	}

	@Override
	public int patternGeneratorUpdate(BGGenerator generator) throws Exception {
		// As with sequences, only CONTRACT generators may be saved through this service.
		if (generator.getGeneratorType() != BGGeneratorType.CONTRACT)
			throw new BGMessageException("BGGeneratorType != CONTRACT");

		new BGGeneratorDao(getConnection()).update(generator);
		return generator.getId();
	}

	@Override
	public boolean patternGeneratorDelete(int generatorId) throws Exception {
		// Returns true only when the DAO reports more than zero deleted rows.
		return new BGGeneratorDao(getConnection()).delete(generatorId) > 0;
	}
}
