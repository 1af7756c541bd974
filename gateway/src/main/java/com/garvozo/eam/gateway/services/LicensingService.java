/*
 * Declares the versioned remote service that carries license work between the EAM controller and
 * its agents. It covers fetching activation data, sending and retrieving license bytes,
 * unactivating standard, hardware and leased licenses, and relaying leased-activation protocol
 * messages. VersionedEntity ties the service to VERSION and to
 * LicensingServiceImpl.LicensingServiceAdapter. The ten methods from requestActivationData through
 * unactivateLeasedLicenses are queued on longWaitQueue with call dispatch, while the last five
 * carry no annotations. Results travel as strings, byte arrays or sets.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.module.controller.agentstatus.HardwareLicense;
import com.garvozo.eam.gateway.services.licensing.LicensingServiceImpl;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.util.List;
import java.util.Set;

@ServiceDescription(
        name = "EAM Licensing Service",
        description = "Handles license management between EAM agents and the controller")
@VersionedEntity(
        version = LicensingService.VERSION,
        adapter = LicensingServiceImpl.LicensingServiceAdapter.class)
public interface LicensingService {

    /**
     * A configuration property keyed agent-leased-activation-allowed. It is typed Boolean with
     * Boolean.TRUE as its default, so it reads as true until set otherwise.
     */
    DescriptiveProperty<Boolean> PROP_AGENT_LEASED_LICENSE_ALLOWED = new BasicDescriptiveProperty<>(
            "agent-leased-activation-allowed",
            "eam.services.security.licensing.agentLeasedActivationAllowed.name",
            "",
            "eam.services.security.licensing.agentLeasedActivationAllowed.desc",
            Boolean.class,
            Boolean.TRUE
    );

    /**
     * Annotation values must be compile-time constants, which is why VersionedEntity above can
     * refer to this plain int literal.
     */
    int VERSION = 1;

    /**
     * These repeat the text of the BackupService and ModuleService constants of the same names.
     */
    String SUCCESS_MSG = "SUCCESS";
    String FAIL_MSG = "FAIL";
    String LICENSE_KEY = "licenseKey";
    String RESULT = "result";
    String UNACTIVATION_NOTICE = "unactivationNotice";

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Returns license activation data from an agent")
    String requestActivationData(String productCode);

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Returns license update data from an agent")
    String getActivationDataForUpdate();

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Reactivates all licenses on an agent")
    List<String> reactivateLicenses();

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Sends a license to an agent")
    String sendLicense(byte[] licenseBytes);

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Returns an agent's license")
    byte[] retrieveLicense();

    /**
     * The caller passes the ids it wants, and the agent answers with a set of HardwareLicense
     * objects.
     */
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Returns supplemental hardware licenses assigned to an agent")
    Set<HardwareLicense> retrieveHardwareLicenses(Set<String> hardwareLicenseIds);

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Unactivates an agent's license")
    String unactivateLicense();

    /**
     * This is the only queued method here that returns nothing yet uses call dispatch. It reports
     * failure as LeasedActivationException rather than as a status string.
     */
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Installs leased licenses on an agent")
    void installLeasedLicenses(List<String> licenses) throws LeasedActivationException;

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Unactivates one or more hardware licenses on an agent")
    String unactivateHardwareLicenses(Set<String> hardwareLicenseIds);

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Unactivates one or more leased licenses on an agent")
    String unactivateLeasedLicenses(Set<String> leasedLicenseIds);

    /**
     * These three byte-array methods take opaque request bodies, return response bodies, and
     * signal failure with LeasedActivationException.
     */
    byte[] createNonce(byte[] request) throws LeasedActivationException;

    byte[] activate(byte[] request) throws LeasedActivationException;

    byte[] terminateSession(byte[] request) throws LeasedActivationException;

    /**
     * It returns a String outcome and, unlike its leased-activation neighbours, declares no
     * checked exception.
     */
    String testLeasedLicenseServerConnectivity();

    /**
     * This method takes the result as a string and reports problems by throwing
     * LeasedActivationException.
     */
    void postLeasedActivationResult(String result) throws LeasedActivationException;

}
