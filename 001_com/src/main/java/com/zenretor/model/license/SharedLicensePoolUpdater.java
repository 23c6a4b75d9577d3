/*
 * Reconciles the stored license generators and pooled licenses with the configured ones, running
 * as a locking database task. init compares the stored generators with the configured ones by type
 * to sort them into additions, updates and deletions, and computes a per-type difference between
 * stored and configured license counts. doExecute applies the generator changes first, then
 * removes surplus licenses and records who held them. It sorts those records, creates the missing
 * licenses and hands the recorded holders new licenses before auto-assigning. The per-run fields
 * are rebuilt by init, and init dereferences the config, manager and every store, so each fluent
 * setter must be called before execution.
 */
package com.zenretor.model.license;

import com.zenretor.OnPremiseConfiguration;
import com.zenretor.db.migration.LockingDbExecutor;
import com.zenretor.model.Organization;
import com.zenretor.model.license.configuration.LicenseProfile.GeneratorConfig;
import com.zenretor.model.license.configuration.LicenseProfile.LicenseConfig;
import com.zenretor.product.db.stores.LicenseGeneratorStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.mongodb.DB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedLicensePoolUpdater extends LockingDbExecutor {
	private final static Logger log = LoggerFactory.getLogger(SharedLicensePoolUpdater.class);
	private OnPremiseConfiguration config = null;
	private OrganizationStore organizationStore = null;
	private LicenseStore licenseStore;
	private LicenseGeneratorStore licenseGeneratorStore;
	
	public SharedLicensePoolUpdater config(OnPremiseConfiguration config) {
		this.config = config;
		return this;
	}
	
	public SharedLicensePoolUpdater db(DB db) {
		this.db = db;
		return this;
	}
	
	public SharedLicensePoolUpdater manager(LicenseManager manager) {
		this.manager = manager;
		return this;
	}
	
	public SharedLicensePoolUpdater organizationStore(OrganizationStore store) {
		this.organizationStore = store;
		return this;
	}
	
	public SharedLicensePoolUpdater licenseStore(LicenseStore store) {
		this.licenseStore = store;
		return this;
	}
	
	public SharedLicensePoolUpdater licenseGeneratorStore(LicenseGeneratorStore store) {
		this.licenseGeneratorStore = store;
		return this;
	}
	
	private LicenseManager manager = null;
	
	private List<GeneratorConfig> generatorAdditions;
	private Map<GeneratorConfig, LicenseGenerator> generatorUpdates;
	private List<LicenseGenerator> generatorDeletions;
	private List<ObjectId> admins;
	private Map<String, LicenseGenerator> generatorsByType;
	private List<LicenseGenerator> newGenerators;
	private Map<String, List<License>> licensesByType;
	private List<LicenseRemovalRecord> records;
	private Map<String, Long> licenseDiff;
	
	/**
	 * The order matters. The generator steps fill generatorsByType and the license steps fill
	 * licensesByType, and reassignUsers reads both. The sort puts admin records ahead of other
	 * users, and other users ahead of invitee-only records, so scarce replacements reach admins
	 * first.
	 */
	@Override
	protected void doExecute() throws Exception {		
		init();
		
		log.info("Starting generator update");
		removeOldGenerators();
		updateExistingGenerators();
		addNewGenerators();

		log.info("Starting license update");
		removeOldLicenses();
		Collections.sort(records,new LicenseRemovalRecordComparator());
		updateExistingLicenses();
		addNewLicenses();
		reassignUsers();
		autoAssignLicenses();
	}
	
	/**
	 * Each list is rebuilt here, so nothing carries over from an earlier run. A stored generator
	 * whose type matches a configured one becomes an update. A stored generator with no match
	 * becomes a deletion, and a configured one with no match stays an addition.
	 */
	private void init() {		
		// find admin members
		admins = organizationStore.findDistinctAdminIds();
		
		// find existing generators
		List<LicenseGenerator> existing = licenseGeneratorStore.findAll();
		
		// find defined generators
		List<GeneratorConfig> defined = config.getGeneratorConfigurations();
		// A missing generator configuration counts as an empty one, so every stored generator is
		// scheduled for deletion.
		if (defined == null)
			defined = new LinkedList<>();
		
		// calculate diff of defined vs existing generators
		this.generatorAdditions = new ArrayList<>(defined);
		this.generatorUpdates = new HashMap<>();
		this.generatorDeletions = new ArrayList<>();
		
		for (LicenseGenerator gen : existing) {
			boolean found = false;
			for (GeneratorConfig conf : defined) {
				if (conf.getType().equals(gen.type)) {
					this.generatorUpdates.put(conf, gen);
					found = true;
					break;
				}
			}
			if (!found) {
				this.generatorDeletions.add(gen);
			}
		}
		
		// This leaves only the configs that matched no stored generator.
		this.generatorAdditions.removeAll(this.generatorUpdates.keySet());
		
		this.generatorsByType = new HashMap<>();
		this.newGenerators = new ArrayList<>();
		this.licensesByType = new HashMap<>();
		this.records = new LinkedList<>();
		// Positive values mean licenses must be created and negative ones mean licenses must be
		// removed, for example stored 5 and configured 3 gives -2.
		this.licenseDiff = createLicenseDiff(licenseStore.getLicenseTypeNumberMapping(manager.getSystemLicenseTypes()),config.getLicenseTypeNumberMapping());
	}
	
	private void removeOldGenerators() {
		log.info("Removing old generators");
		for (LicenseGenerator gen : this.generatorDeletions) {
			List<License> licenses = licenseStore.findLicensesByGenerator(gen.id);
			for (License l : licenses) {
				// Unheld licenses are dropped without a record, since there is nobody to give a
				// replacement to.
				if (l.userId == null && l.invitee == null) {
					continue;
				}
				boolean isAdmin = l.userId != null && admins.contains(l.userId);
				records.add(new LicenseRemovalRecord(l.type, l.organizationId, l.userId, l.invitee, isAdmin));
			}
			// The holders are recorded before the generator and its generated licenses are
			// deleted, so they can be reassigned later.
			licenseGeneratorStore.delete(gen);
			manager.deleteGeneratedLicenses(gen);
		}
	}
	
	private void updateExistingGenerators() {
		log.info("Updating existing generators");
		for (Entry<GeneratorConfig, LicenseGenerator> update : this.generatorUpdates.entrySet()) {
			GeneratorConfig conf = update.getKey();
			LicenseGenerator gen = update.getValue();
			// Only changed generators are saved and registered in generatorsByType. An unchanged
			// generator is therefore not offered to removed holders.
			if (!gen.matches(conf)) {
				gen.packages(conf.getPackages())
				   .expirationDate(conf.getExpirationDate())
				   .autoAssign(conf.autoAssign() ? conf.autoAssign() : null);
				licenseGeneratorStore.save(gen);
				this.manager.updateGeneratedLicenses(gen);
				this.generatorsByType.put(gen.type, gen);
			}
		}
	}
	
	private void addNewGenerators() {
		log.info("Adding new generators");
		for (GeneratorConfig conf : this.generatorAdditions) {
			LicenseGenerator gen = this.manager.createGenerator(null, conf);
			// Registering the new generator lets tryToAssign regenerate licenses of its type, and
			// newGenerators drives autoAssignLicenses.
			this.generatorsByType.put(gen.type, gen);
			this.newGenerators.add(gen);
		}
	}
	
	private void removeOldLicenses() {
		log.info("Removing old licenses");
		for (Entry<String, Long> entry : licenseDiff.entrySet()) {
			// The count is negated before the call, so -2 asks the store to remove 2 licenses. The
			// records the store returns are added.
			if (entry.getValue() < 0) {
				records.addAll(licenseStore.removeExistingLicenses(entry.getKey(), -1*entry.getValue(), admins));
			}
		}
	}
	
	private void updateExistingLicenses() {
		log.info("Updating existing licenses");
		if (config.getLicenseConfigurations() != null) {
			for (LicenseConfig conf : config.getLicenseConfigurations()) {
				licenseStore.updateExistingLicenses(conf);
			}
		}
	}
	
	private void addNewLicenses() {
		log.info("Creating missing licenses");
		for (Entry<String,Long> entry : licenseDiff.entrySet()) {
			if (entry.getValue() > 0) {
				// The configured settings are copied, but the number is replaced by the diff, so
				// configured 5 with stored 3 creates 2.
				LicenseConfig lc = config.getLicenseConfigurationByType(entry.getKey());
				// An empty array leaves packages null in the rebuilt config.
				String[] packages = (lc.getPackages() != null ? lc.getPackages().toArray(new String[lc.getPackages().size()]) : new String[0]);
				lc = new LicenseConfig(lc.getType(), entry.getValue(), lc.getExpirationDate(), lc.assignOnActivation(), packages);
				List<License> licenses = this.manager.createLicenses(new Organization(), lc);
				// These fresh licenses are consumed one by one by tryToAssign.
				this.licensesByType.put(entry.getKey(), licenses);
			}
		}
	}
	
	/**
	 * The first pass tries each record with its own type. Leftovers are then tried against each
	 * public type, in the manager's sorted order, that has a generator or remaining pooled
	 * licenses. Records that fit no type stay in records.
	 */
	private void reassignUsers() {
		List<LicenseRemovalRecord> unassigned = new LinkedList<>();
		if (!records.isEmpty()) {
			for (LicenseRemovalRecord record : records) {
				tryToAssign(record, record.type, generatorsByType, licensesByType, unassigned);
			}
		}
		this.records = unassigned;
		unassigned = new LinkedList<>();
		
		if (!this.records.isEmpty()) {
			Set<String> types = new HashSet<String>();
			types.addAll(generatorsByType.keySet());
			types.addAll(licensesByType.keySet());
			List<String> supportedTypes = manager.getSortedPublicLicenseTypes();
			supportedTypes.retainAll(types);
			for (String type : supportedTypes) {
				for (LicenseRemovalRecord record : records) {
					tryToAssign(record, type, this.generatorsByType, licensesByType, unassigned);
				}
				// Only the records still unassigned move on to the next type.
				records = unassigned;
				unassigned = new LinkedList<>();
	
			}
		}
	}
	
	/**
	 * Every organization gets auto-assigned licenses from each newly created generator. Then, for
	 * configs marked assignOnActivation, licenses go to all members. This happens only when
	 * licenses of that type were created and not all were used up by reassignment, because emptied
	 * types are removed from licensesByType.
	 */
	private void autoAssignLicenses() {
		if (!this.newGenerators.isEmpty()) {
			for (Organization org : organizationStore.findAll()) {
				for (LicenseGenerator gen : newGenerators) {
					manager.assignAutoAssignLicenses(org, gen);
				}
			}
		}
						
		if (config.getLicenseConfigurations() != null) {
			for (LicenseConfig licenseConfig : config.getLicenseConfigurations()) {
				if (Boolean.TRUE.equals(licenseConfig.assignOnActivation()) && this.licensesByType.containsKey(licenseConfig.getType())) {
					for (Organization org : organizationStore.findAll())
						this.manager.assignToAllMembers(org, licenseConfig.toLicenseInfo(), null);
				}
			}			
		}
	}
	
	/**
	 * A generator is preferred, since it produces a fresh license for the holder. Otherwise the
	 * first pooled license of the type is taken. If neither exists, the record goes to unassigned.
	 */
	private void tryToAssign(LicenseRemovalRecord record, String type, Map<String, LicenseGenerator> generatorsByType, Map<String, List<License>> licensesByType, List<LicenseRemovalRecord> unassigned) {
		if (generatorsByType.containsKey(type)) {
			LicenseGenerator gen = generatorsByType.get(type);
			License l = gen.generate(record.organizationId, record.userId, record.invitee);
			licenseStore.save(l);
		} else if (licensesByType.containsKey(type)) {
			License l = licensesByType.get(type).remove(0);
			// Removing the emptied list keeps containsKey true only while a license is still
			// available.
			if (licensesByType.get(type).isEmpty()) {
				licensesByType.remove(type);
			}
			
			l.organizationId(record.organizationId);
			// A user id takes precedence over an invitee, and a record with both gets only the
			// user id.
			if (record.userId != null) {
				l.userId(record.userId);
			} else if (record.invitee != null) {
				l.invitee(record.invitee);
			}
			
			licenseStore.save(l);
		} else {
			unassigned.add(record);
		}
	}
		
	/**
	 * The type is taken from the union of both maps, with a missing count treated as 0. For
	 * example, existing {a:5} and defined {a:3, b:2} give {a:-2, b:2}.
	 */
	private Map<String, Long> createLicenseDiff(Map<String, Long> existing, Map<String, Long> defined) {
		Set<String> types = new HashSet<String>(existing.keySet());
		types.addAll(defined.keySet());
		Map<String, Long> diff = new HashMap<>();
		for (String type : types) {
			long existingCount = existing.containsKey(type) ? existing.get(type) : 0l;
			long definedCount = defined.containsKey(type) ? defined.get(type) : 0l;
			diff.put(type, definedCount - existingCount);
		}
		return diff;
	}
	
	@Override
	protected void doPostExecution() {
		log.info("Finished license update.");
	}
	
	/**
	 * Describes a holder that lost a license, and is used to give them a replacement.
	 */
	public static class LicenseRemovalRecord {
		public String type;
		public ObjectId organizationId, userId;
		public String invitee;
		public boolean isAdmin;
		
		public LicenseRemovalRecord(String type, ObjectId orgId, ObjectId userId,String invitee, boolean isAdmin) {
			this.type = type;
			this.organizationId = orgId;
			this.userId = userId;
			this.invitee = invitee;
			this.isAdmin = isAdmin;
		}
	}
	
	/**
	 * Orders admin records first, then records with a user id, then the rest. Records in the same
	 * group compare equal, and the sort is stable, so they keep their order.
	 */
	public static class LicenseRemovalRecordComparator implements Comparator<LicenseRemovalRecord> {
		@Override
		public int compare(LicenseRemovalRecord r1, LicenseRemovalRecord r2) {
			if (r1.isAdmin) {
				return r2.isAdmin ? 0 : -1;
			} else {
				if (r2.isAdmin) {
					return 1;
				} else {
					if (r1.userId != null) {
						return r2.userId != null ? 0 : -1;
					} else {
						return (r2.userId != null ? 1 : 0);
					}
				}
			}
		}
	}
	
	/**
	 * Orders licenses as follows: held by nobody first, then invitee-only, then non-admin users,
	 * then admin users.
	 */
	public static class LicenseRemovalComparator implements Comparator<License> {

		private Set<ObjectId> admins;
		
		public LicenseRemovalComparator(Collection<ObjectId> admins) {
			// The admins are copied into a set for constant-time lookups.
			this.admins = new HashSet<>(admins);
		}
		
		@Override
		public int compare(License l1, License l2) {
			if (l1.userId == null) {
				if (l2.userId == null) {
					if (l1.invitee == null)
						return (l2.invitee == null ? 0 : -1);
					else
						return (l2.invitee == null ? 1 : 0);
				} else {
					return -1;
				}
			} else {
				if (l2.userId == null) {
					return 1;
				} else {
					if (admins.contains(l1.userId)) {
						return admins.contains(l2.userId) ? 0 : 1;
					} else {
						return admins.contains(l2.userId) ? -1 : 0;
					}
				}
			}
		}
		
	}

}
