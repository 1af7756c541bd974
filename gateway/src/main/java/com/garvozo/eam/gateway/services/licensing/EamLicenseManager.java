/*
 * Keeps the stored hardware and leased license-key resources in line with the keys each agent
 * reports, and records the leased activation results that agents send back. maybeUpdateLicense
 * takes one snapshot through getAssignedUnassignedLicenses and works out the added and removed
 * keys of each kind. It hands these to the two process methods, which release removed keys, reuse
 * unassigned resources for added keys or create new ones, and fall back to the createUnique
 * methods when a name conflicts. Ownership of a resource is stored as the agent's ServerId
 * descriptive string in the resource's agent name, which postLeasedActivationResult also uses to
 * find where to attach results.
 */
package com.garvozo.eam.gateway.services.licensing;

import com.google.common.collect.Sets;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.EamHardwareLicense;
import com.garvozo.eam.gateway.module.controller.EamLeasedLicense;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class EamLicenseManager
{

    /**
     * JSON member names that postLeasedActivationResult reads from the agent's activation
     * callback.
     */
    public static final String LEASED_LICENSE_KEY = "licenseKey";
    public static final String LEASED_LICENSE_STATUS = "status";
    public static final String LEASED_LICENSE_NEXTCHECK = "nextCheck";
    public static final String LEASED_LICENSE_EXPIRATION = "expiration";
    public static final String LEASED_LICENSE_SESSIONID = "sessionId";
    public static final String LEASED_LICENSE_PROBLEM = "problem";
    public static final String LEASED_LICENSE_TERMINATION_SUCCESS = "terminationSuccess";
    public static final String LEASED_LICENSE_TERMINATION_ERR_MSG = "terminationErrMsg";

    public static final String AGENT_SERVER_ID = "agentServerId";

    /**
     * Hardware keys are three word characters, an optional hyphen, then three more, for example
     * ABC-DEF or ABCDEF; the trailing possessive quantifier does not change what matches.
     */
    public static final String HARDWARE_CDKEY_EXPR = "^\\w{3}-?\\w{3}+$";
    public static final Pattern HARDWARE_CDKEY_pattern = Pattern.compile(HARDWARE_CDKEY_EXPR);

    /**
     * Leased keys have the same shape with four characters per group, for example ABCD-EFGH, so a
     * key shaped like a hardware key does not match.
     */
    public static final String LEASED_CDKEY_EXPR = "^\\w{4}-?\\w{4}+$";
    public static final Pattern LEASED_CDKEY_pattern = Pattern.compile(LEASED_CDKEY_EXPR);

    private final ControllerHook controllerHook;
    /**
     * Stored license-key resources. Each resource's agent name records which agent holds it, and a
     * blank agent name marks it unassigned and free for reuse.
     */
    private final NamedResourceHandler<EamHardwareLicense> hwLicenseHandler;
    private final NamedResourceHandler<EamLeasedLicense> leasedLicenseHandler;
    /**
     * Default-locale date-time format, used only to show timestamps in the debug log.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance();

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.LicenseManager");

    public EamLicenseManager(
            ControllerHook controllerHook,
            NamedResourceHandler<EamHardwareLicense> hwLicenseHandler,
            NamedResourceHandler<EamLeasedLicense> leasedLicenseHandler) {
        this.controllerHook = controllerHook;
        this.hwLicenseHandler = hwLicenseHandler;
        this.leasedLicenseHandler = leasedLicenseHandler;
    }


    /** Callback from Agent indicating the result of the leased activation API call on the Agent. */
    public void postLeasedActivationResult(JsonObject json) throws LeasedActivationException {
        // Logs and throws LeasedActivationException when the license key or agent server id is
        // blank or the id cannot be parsed. Otherwise it stores the reported status, renewal and
        // expiration times, session id and problem on the agent. Nothing is stored when the agent
        // model does not know the agent or no leased resource matches both key and agent name.
        String licenseKey = json.get(LEASED_LICENSE_KEY).getAsString();

        if (StringUtils.isBlank(licenseKey)) {
            LeasedActivationException le = new LeasedActivationException("Leased license key is empty");
            logger.error("Cannot update agent leased license status", le);
            throw le;
        }

        String agentServerIdStr = json.get(AGENT_SERVER_ID).getAsString();
        if (StringUtils.isBlank(agentServerIdStr)) {
            LeasedActivationException le = new LeasedActivationException("Agent serverId is empty");
            logger.error("Cannot update agent leased license status", le);
            throw le;
        }

        ServerId agentServerId = ServerId.fromString(agentServerIdStr);
        if (agentServerId == null) {
            LeasedActivationException le = new LeasedActivationException("Agent serverId is null");
            logger.error("Cannot update agent leased license status", le);
            throw le;
        }

        // values passed from agent
        String theResult = json.get(LEASED_LICENSE_STATUS).getAsString();
        // Timestamps are epoch milliseconds. Zero or negative values show as UNKNOWN in the debug
        // log but are stored unchanged.
        long nextRenewalTimestamp = json.get(LEASED_LICENSE_NEXTCHECK).getAsLong();
        long expirationTimestamp = json.get(LEASED_LICENSE_EXPIRATION).getAsLong();
        String sessionId = json.get(LEASED_LICENSE_SESSIONID).getAsString();
        String problem = json.get(LEASED_LICENSE_PROBLEM).getAsString();

        if (logger.isDebugEnabled()) {
            String nextRenewalFormatted;
            if (nextRenewalTimestamp > 0) {
                nextRenewalFormatted = dateFormat.format(new Date(nextRenewalTimestamp));
            } else {
                nextRenewalFormatted = "UNKNOWN";
            }

            String expirationFormatted;
            if (expirationTimestamp > 0) {
                expirationFormatted = dateFormat.format(new Date(expirationTimestamp));
            } else {
                expirationFormatted = "UNKNOWN";
            }

            logger.debugf("Received agent leased license activation result: licenseKey='%s', theResult='%s', nextRenewal=%s, expiration=%s, sessionId='%s', problem='%s'",
                    licenseKey, theResult, nextRenewalFormatted, expirationFormatted, sessionId, problem);
        }

        AgentImpl agent = (AgentImpl) controllerHook.getAgentModel().getAgent(agentServerId, false);

        // populate resource iff agent is known to eam-module
        if (agent != null) {
            String agentName = agentServerId.toDescriptiveString();

            // Key and agent name are compared ignoring case here, while the assignment maps use an
            // exact match; only the first matching resource receives the properties.
            Optional<String> resourceName = leasedLicenseHandler.getResources().stream()
                    .filter(res -> licenseKey.equalsIgnoreCase(res.config().getLicenseKey()) &&
                            agentName.equalsIgnoreCase(res.config().getAgentName()))
                    .map(DecodedResource::name)
                    .findFirst();

            resourceName.ifPresent(name -> {
                BasicPropertySet leasedProps = new BasicPropertySet();
                leasedProps.set(AgentProperty.LeasedLicenseStatus, theResult);
                // Last check is set to the gateway's current time on receipt, not to a value sent
                // by the agent.
                leasedProps.set(AgentProperty.LeasedLicenseLastCheck, new Date().getTime());
                leasedProps.set(AgentProperty.LeasedLicenseNextCheck, nextRenewalTimestamp);
                leasedProps.set(AgentProperty.LeasedLicenseExpiration, expirationTimestamp);
                leasedProps.set(AgentProperty.LeaseSessionId, sessionId);
                leasedProps.set(AgentProperty.LeaseLastKnownActivationProblem, problem);
                agent.setLeasedLicenseProps(name, leasedProps);
            });
        }
    }


    /**
     * Compares the keys the agent reports with the resources currently assigned to it and pushes
     * only the differences. For example, if resources assign keys A and B to the agent and it now
     * sends B and C, A is released, C is assigned and B is left alone. Returns early, with no
     * resource writes, when nothing differs. Exceptions from the unique-name fallback are not
     * caught here and reach the caller.
     */
    public void maybeUpdateLicense(AgentSystemInfo systemInfo) {
        logger.debugf("Will update license information for agent. AgentSystemInfo=%s", systemInfo);
        ServerId agentId = systemInfo.getServerId();

        String agentName = agentId.toDescriptiveString();

        UnassignedAssigned items = getAssignedUnassignedLicenses(agentName);

        Set<String> sentHw = new HashSet<>();
        Set<String> sentLeased = new HashSet<>();

        // Populate these here so the differences are easily calculated
        if (systemInfo.getLicenseKey() != null) {
            // The primary key and the supplemental hardware keys go into one set, so both are
            // reconciled the same way.
            sentHw.add(systemInfo.getLicenseKey());
        }

        if (!systemInfo.getSupplementalHardwareLicenseKeys().isEmpty()) {
            sentHw.addAll(systemInfo.getSupplementalHardwareLicenseKeys());
        }

        if (!systemInfo.getLeasedLicenseKeys().isEmpty()) {
            sentLeased.addAll(systemInfo.getLeasedLicenseKeys());
        }

        Set<String> assignedHwLocal = items.hwAssigned.keySet();
        // Guava set differences are live views over the two sets; neither set changes afterwards,
        // so the views stay stable while they are iterated.
        Set<String> removedHw = Sets.difference(assignedHwLocal, sentHw);
        Set<String> addedHw = Sets.difference(sentHw, assignedHwLocal);

        Set<String> assignedLeasedLocal = items.leasedAssigned.keySet();
        Set<String> removedLeased = Sets.difference(assignedLeasedLocal, sentLeased);
        Set<String> addedLeased = Sets.difference(sentLeased, assignedLeasedLocal);

        if (removedHw.isEmpty() && addedHw.isEmpty() &&
                removedLeased.isEmpty() && addedLeased.isEmpty()) {
            logger.debug("No added licenses or removed licenses found for agent '%s'".formatted(agentId.toDescriptiveString()));
            return;
        }

        logger.debugf("For agent '%s', added hardware licenses='%s', removed hardware licenses='%s', " +
                        "added leased licenses='%s', removed leased licenses='%s'", agentId.toDescriptiveString(),
                                                                                    addedHw,
                                                                                    removedHw,
                                                                                    addedLeased,
                                                                                    removedLeased);

        // Hardware keys are processed before leased ones; ordinary push failures are logged per
        // license and do not stop the rest.
        processHardwareLicenses(agentId, items, addedHw, removedHw);

        processLeasedLicenses(agentId, items, addedLeased, removedLeased);
    }


    /**
     * Releases each removed key by clearing the agent name on its resource. For each added key it
     * reuses an unassigned resource with that key if one exists, and otherwise creates a resource
     * named with a random UUID.
     */
    private void processHardwareLicenses(ServerId agentId,
                                         UnassignedAssigned items,
                                         Set<String> addedHw,
                                         Set<String> removedHw) {

        for (String license : removedHw) {
            DecodedResource<EamHardwareLicense> r = items.hwAssigned.get(license);
            // Clearing the agent name makes the resource unassigned, so a later reconciliation for
            // any agent can reuse it.
            EamHardwareLicense config = r.config().setAgentName(null);
            try {
                hwLicenseHandler.modify(r.name(), config, "EAM");
            } catch (PushException e) {
                logger.error("Could not update resource for hardware license '%s'".formatted(license), e);
            }
        }

        for (String license : addedHw) {
            LinkedList<DecodedResource<EamHardwareLicense>> licenseList = items.hwUnassigned.get(license);

            if ((licenseList != null) && !licenseList.isEmpty()) {
                // pop takes the first unassigned resource with this key and removes it from the
                // snapshot list.
                DecodedResource<EamHardwareLicense> r = licenseList.pop();
                logger.debugf("Using unassigned hardware license resource '%s' for agent '%s'", r.name(), agentId.toDescriptiveString());
                EamHardwareLicense config = r.config().setAgentName(agentId.toDescriptiveString());
                try {
                    hwLicenseHandler.modify(r.name(), config, "EAM");
                } catch (PushException e) {
                    logger.error("Could not update resource for hardware license '%s'".formatted(license), e);
                }
            } else {
                EamHardwareLicense newConfig = new EamHardwareLicense(license, agentId.toDescriptiveString());
                try {
                    logger.debugf("Creating new hardware license resource for agent '%s' and license '%s'",
                            agentId.toDescriptiveString(), license);
                    hwLicenseHandler.create(UUID.randomUUID().toString(), newConfig, "EAM");
                } catch (PushConflictException e) {
                    createUniqueHwLicense(license, newConfig);
                } catch (PushException e) {
                    logger.error("Could not create new hardware license resource for license '%s'".formatted(license), e);
                }
            }
        }
    }


    /**
     * Same flow as processHardwareLicenses, applied to leased keys, with one extra step: releasing
     * a key also clears the agent's cached activation properties for that resource.
     */
    private void processLeasedLicenses(ServerId agentId,
                                       UnassignedAssigned items,
                                       Set<String> addedLeased,
                                       Set<String> removedLeased) {

        for (String license : removedLeased) {
            DecodedResource<EamLeasedLicense> r = items.leasedAssigned.get(license);
            EamLeasedLicense config = r.config().setAgentName(null);
            try {
                leasedLicenseHandler.modify(r.name(), config, "EAM");
            } catch (PushException e) {
                logger.error("Could not update resource for leased license '%s'".formatted(license), e);
            }

            // see if cached leased license activation stats should be cleared
            logger.debugf("License stats being cleared for license key '%s'", license);
            // Runs even when the modify above failed, because it sits outside the try block.
            clearLeasedLicenseStats(r.name(), agentId);
        }

        for (String license : addedLeased) {
            LinkedList<DecodedResource<EamLeasedLicense>> licenseList = items.leasedUnassigned.get(license);

            if ((licenseList != null) && !licenseList.isEmpty()) {
                DecodedResource<EamLeasedLicense> r = licenseList.pop();
                logger.debugf("Using unassigned leased license resource '%s' for agent '%s'", r.name(), agentId.toDescriptiveString());
                EamLeasedLicense config = r.config().setAgentName(agentId.toDescriptiveString());
                try {
                    leasedLicenseHandler.modify(r.name(), config, "EAM");
                } catch (PushException e) {
                    logger.error("Could not update resource for leased license '%s'".formatted(license), e);
                }
            } else {
                EamLeasedLicense newConfig = new EamLeasedLicense(license, agentId.toDescriptiveString());
                try {
                    logger.debugf("Creating new leased license resource for agent '%s' and license '%s'",
                            agentId.toDescriptiveString(), license);
                    leasedLicenseHandler.create(UUID.randomUUID().toString(), newConfig, "EAM");
                } catch (PushConflictException e) {
                    createUniqueLeasedLicense(license, newConfig);
                } catch (PushException e) {
                    logger.error("Could not create new leased license resource for license '%s'".formatted(license), e);
                }
            }
        }
    }


    /**
     * Snapshots both handlers once per reconciliation. Unassigned resources are grouped by key
     * into lists because several may share a key. Resources assigned to this agent are mapped by
     * key, and a later resource replaces an earlier one with the same key. Resources held by other
     * agents are ignored, and agent names are compared exactly.
     */
    private UnassignedAssigned getAssignedUnassignedLicenses(String agentName) {
        // Build up collection of unassigned hardware licenses
        // Map<HardwareLicenseKey, LinkedList<Resource>>
        Map<String, LinkedList<DecodedResource<EamHardwareLicense>>> hwUnassigned = new HashMap<>();
        // Map<HardwareLicenseKey, Resource>
        Map<String, DecodedResource<EamHardwareLicense>> hwAssigned = new HashMap<>();
        List<DecodedResource<EamHardwareLicense>> hwResources = hwLicenseHandler.getResources();
        for (DecodedResource<EamHardwareLicense> resource : hwResources) {
            EamHardwareLicense theLicense = resource.config();
            if (StringUtils.isBlank(theLicense.getAgentName())) {
                hwUnassigned.computeIfAbsent(
                        theLicense.getLicenseKey(),
                        (key) -> new LinkedList<>()).add(resource);
            } else {
                if (agentName.equals(theLicense.getAgentName())) {
                    hwAssigned.put(theLicense.getLicenseKey(), resource);
                }
            }
        }

        // Build up collection of unassigned leased licenses
        Map<String, LinkedList<DecodedResource<EamLeasedLicense>>> leasedUnassigned = new HashMap<>();
        Map<String, DecodedResource<EamLeasedLicense>> leasedAssigned = new HashMap<>();
        List<DecodedResource<EamLeasedLicense>> leasedResources = leasedLicenseHandler.getResources();
        for (DecodedResource<EamLeasedLicense> resource : leasedResources) {
            EamLeasedLicense theLicense = resource.config();
            if (StringUtils.isBlank(theLicense.getAgentName())) {
                leasedUnassigned.computeIfAbsent(
                        theLicense.getLicenseKey(),
                        (key) -> new LinkedList<>()).add(resource);
            } else {
                if (agentName.equals(theLicense.getAgentName())) {
                    leasedAssigned.put(theLicense.getLicenseKey(), resource);
                }
            }
        }

        return new UnassignedAssigned(hwUnassigned, hwAssigned, leasedUnassigned, leasedAssigned);
    }


    /**
     * Carries the four maps from one snapshot so that both process methods read the same data.
     */
    private record UnassignedAssigned(
            Map<String, LinkedList<DecodedResource<EamHardwareLicense>>> hwUnassigned,
            Map<String, DecodedResource<EamHardwareLicense>> hwAssigned,
            Map<String, LinkedList<DecodedResource<EamLeasedLicense>>> leasedUnassigned,
            Map<String, DecodedResource<EamLeasedLicense>> leasedAssigned
            ) {}


    /**
     * Tries the names KEY 1 through KEY 999 in order and creates the resource under the first one
     * that findResource reports as free. For example, if ABC-DEF 1 exists and ABC-DEF 2 does not,
     * ABC-DEF 2 is used. Throws IllegalStateException when all 999 names are taken or when the
     * create fails; in the second case it wraps the PushException.
     */
    void createUniqueHwLicense(String license, EamHardwareLicense newConfig) {
        int counter = 1;
        int max = 1000;

        String uniqueName = null;
        do {
            String nextName = "%s %d".formatted(license, counter);

            Optional<DecodedResource<EamHardwareLicense>> opt = hwLicenseHandler.findResource(nextName);
            if (opt.isEmpty()) {
                uniqueName = nextName;
                break;
            }

            counter += 1;
        } while (counter < max);

        if (uniqueName == null) {
            throw new IllegalStateException("Could not find a unique resource name for license '%s'".formatted(license));
        }

        try {
            hwLicenseHandler.create(uniqueName, newConfig, "EAM");
        } catch (PushException e2) {
            throw new IllegalStateException("Could not insert resource for license '%s'".formatted(license), e2);
        }
    }


    /**
     * Leased counterpart of createUniqueHwLicense, with the same naming and failure rules.
     */
    void createUniqueLeasedLicense(String license, EamLeasedLicense newConfig) {
        int counter = 1;
        int max = 1000;

        String uniqueName = null;
        do {
            String nextName = "%s %d".formatted(license, counter);

            Optional<DecodedResource<EamLeasedLicense>> opt = leasedLicenseHandler.findResource(nextName);
            if (opt.isEmpty()) {
                uniqueName = nextName;
                break;
            }

            counter += 1;
        } while (counter < max);

        if (uniqueName == null) {
            throw new IllegalStateException("Could not find a unique resource name for leased license '%s'".formatted(license));
        }

        try {
            leasedLicenseHandler.create(uniqueName, newConfig, "EAM");
        } catch (PushException e2) {
            throw new IllegalStateException("Could not insert resource for leased license '%s'".formatted(license), e2);
        }
    }


    /**
     * The pattern is anchored at both ends, so find accepts only a whole-string match: ABCD-EFGH
     * and ABCDEFGH count as leased, ABC-DEF does not. Word characters include digits and
     * underscore.
     */
    public static boolean isLicenseLeased(@NotNull String licenseKey) {
        return LEASED_CDKEY_pattern.matcher(licenseKey).find();
    }


    /**
     * Does nothing when the agent model does not know the server id.
     */
    void clearLeasedLicenseStats(String leasedLicenseResource, ServerId serverId) {
        AgentImpl agent = (AgentImpl) controllerHook.getAgentModel().getAgent(serverId, false);
        if (agent != null) {
            agent.clearAllLeasedLicenseProps(leasedLicenseResource);
        }
    }
}
