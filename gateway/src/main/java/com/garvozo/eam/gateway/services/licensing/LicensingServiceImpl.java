/*
 * Serves licensing requests on a gateway in two roles. On any gateway it drives local hardware
 * activation: offline activation requests, applying license bytes, reading license files from the
 * data directory and unactivation. These report failures as "FAIL: " strings or per-key JSON
 * results instead of throwing. The leased-activation endpoints (nonce, activate, terminate,
 * connectivity test, result posting) work only when the service was built with an
 * EamLicenseManager, and each checks the controller flag and then the class security config before
 * delegating. The remaining leased methods add or remove leased license entries by rebuilding a
 * LeasedActivationStrategyConfig and setting it back on the strategy.
 */
package com.garvozo.eam.gateway.services.licensing;

import com.garvozo.eam.gateway.module.controller.agentstatus.HardwareLicense;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.SessionTerminationResponse;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;

/**
 * The two factories named here describe and build the security config that the leased methods
 * later cast to LicensingSecurityConfigValues when they call getClassSecurityConfig().
 */
@SecuredEntity(id = "eam-licensing-services",
               nameKey = "eam.services.security.licensing.name",

               configPropDescriptionFactory = LicensingSecurityDescriptorFactory.class,
               configFactory = LicensingSecurityConfigFactory.class)

public class LicensingServiceImpl implements LicensingService
        , SecuredEntityImplementation<LicensingSecurityConfigValues, Void> {

    /**
     *  Concrete implementation of the Licensing Service Interface. This class is the endpoint for Leased license
     *  activation handshake. An unselected controller will be configured with a null for EamLicenseManager. A
     *  controller that has been selected will have the EamLicenseManager set before the gateway context is set.
     */

    private static final String NOT_CONTROLLER = "Gateway is not an EAM controller";
    /**
     * Both constructors fill this from IgnitionGateway.get(), and every license manager and data
     * directory lookup below goes through it.
     */
    private final IgnitionGateway context;
    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.LicensingService");

    /**
     * Instance of the EamLicenseManager class that gets set at service registration time
     */
    private EamLicenseManager eamLicenseManager = null;

    /**
     * This boolean is set when the service is constructed with an EamLicenseManager, i.e. on a controller.
     */
    private boolean isController = false;

    /**
     * Only installLeasedLicenses uses this instance, to parse LeasedLicenseConfig JSON; the JWK
     * adapters are set to emit public key parts only.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(JsonWebKey.class,
                    new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
            .registerTypeHierarchyAdapter(PublicJsonWebKey.class,
                    new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
            .registerTypeAdapter(LeasedActivationStrategyConfig.LeasedLicenseConfig.class,
                    new LeasedActivationStrategyConfig.GsonAdapter(false))
            .create();

    /**
     * This constructor will be used on agent gateways. In this case the EAM license manger will be null so there
     * will be several operations that assume we are not on a controller throughout this class.
     */
    public LicensingServiceImpl() {
        // The agent path leaves eamLicenseManager null and isController false, so the
        // controller-only methods reject calls before they touch the manager.
        this.context = IgnitionGateway.get();
    }

    /**
     * This constructor will be used on gateways that have been identified as a controller and had the
     * EamLicenseManager set prior to this service coming online.
     * @param licenseMgr
     */
    public LicensingServiceImpl(EamLicenseManager licenseMgr) {
        // isController is set together with the manager, so a true flag means
        // postLeasedActivationResult can dereference eamLicenseManager.
        this.eamLicenseManager = licenseMgr;
        this.isController = true;
        this.context = IgnitionGateway.get();
    }

    @Override
    public String requestActivationData(String licenseKey) {
        String result;
        // Any exception from createOfflineActivation becomes a "FAIL: " plus message string, so
        // callers must inspect the text rather than catch.
        try {
            result = context.createOfflineActivation(licenseKey);
        } catch (Exception e) {
            result = "FAIL: " + e.getMessage();
            logger.error("Exception thrown when attempting to retrieve activation request from gateway getGatewayContext", e);
        }
        return result;
    }

    @Override
    public String getActivationDataForUpdate() {
        LicenseManagerImpl licenseManager = context.getLicenseManager();
        // Only the primary hardware license is refreshed, and with none installed a FAIL string
        // comes back without any activation request.
        License license = licenseManager.getHardwareActivation().getPrimaryLicense().orElse(null);
        if (license == null)
            return "FAIL: this Gateway does not have a license installed!";
        return requestActivationData(license.getCDKey().getCDKey());
    }

    /**
     * Recreates leased license sessions and requests activation data for all hardware licenses.
     */
    @Override
    public List<String> reactivateLicenses() {

        LicenseManagerImpl licenseManager = context.getLicenseManager();

        // Lease states are read before the config check, but they are used only when a leased
        // config is present.
        Collection<LeasedActivationStrategy.LicenseLeaseState> leaseStates =
                licenseManager.getLeasedActivation().getLeasedLicenseStates();

        Optional<LeasedActivationStrategyConfig> leasedConfig =
                licenseManager.getLeasedActivation().getConfig();

        // Session recreation is skipped when no leased config exists. Collecting into a Set drops
        // duplicate keys, so two leases for the same key recreate one session.
        if (leasedConfig.isPresent()) {
            logger.debug("Reactivating leased license sessions");
            Set<String> licenseKeys = leaseStates.stream().map(lease -> lease.getLicenseKey())
                    .collect(Collectors.toSet());
            licenseManager.getLeasedActivation().recreateLeasedSessions(licenseKeys);
        }

        logger.debug("Reactivating hardware licenses");
            // Produces one activation request per hardware license, in the collection's order. A
            // failure for one license appears as a FAIL string inside the list and does not stop
            // the rest.
            Collection<License> licenses = licenseManager.getHardwareActivation().getLicenses();
            return licenses.stream().map(license ->
                    requestActivationData(license.getCDKey().getCDKey())).toList();

    }

    @Override
    public String sendLicense(byte[] license) {
        String result;
        try {
            // "SUCCESS" is returned only when activate completes without an exception; otherwise
            // the message is prefixed with "FAIL: ".
            context.activate(license);
            result = "SUCCESS";
        } catch (Exception e) {
            result = "FAIL: " + e.getMessage();
            logger.error("Exception thrown when attempting to activate license", e);
        }
        return result;
    }

    @Override
    public byte[] retrieveLicense() {

        //We can't take it as granted that the ignition datadir is ./data, use the api to find it
        byte[] licenseContents = new byte[0];
        // The path is the gateway data directory plus "license.ipl". A missing file or a read
        // error is logged and yields the zero-length array, so callers see empty bytes rather than
        // an exception.
        File licenseFile = new File(context.getSystemManager().getDataDir().getPath() + File.separator + "license.ipl");

        if (licenseFile.exists()) {
            try {
                licenseContents = FileUtils.readFileToByteArray(licenseFile);
            } catch (IOException e) {
                logger.error(String.format("IOException when trying to read %s", licenseFile.getAbsolutePath()));
            }
        } else {

            logger.error(String.format("License file not found at '%s'", licenseFile.getAbsolutePath()));
        }

        return licenseContents;
    }

    @Override
    public Set<HardwareLicense> retrieveHardwareLicenses(Set<String> licenseKeys) {

        Set<HardwareLicense> licenses = new HashSet<>();

        for (String licenseKey : licenseKeys) {

            // Blank keys are logged and skipped, so they add nothing to the result.
            if (StringUtils.isBlank(licenseKey)) {
                logger.error("retrieveHardwareLicenses(): a licenseKey was empty");
                continue;
            }
            CDKey cdKey = new CDKey(licenseKey);
            // The file name is built from the CDKey's normalized form. If getCDKey() returns XYZ,
            // the file looked up is licenseXYZ.ipl in the data directory.
            File licenseFile =
                    new File(context.getSystemManager().getDataDir(), String.format("license%s.ipl",
                            cdKey.getCDKey()));

            if (licenseFile.exists()){

                try {
                    byte[] licenseContents = FileUtils.readFileToByteArray(licenseFile);
                    // The HardwareLicense carries the normalized key string, which may differ from
                    // the caller's input key.
                    licenses.add(new HardwareLicense(cdKey.getCDKey(), licenseContents));

                } catch (IOException e) {
                    logger.error(String.format("IOException when trying to read '%s'", licenseFile.getAbsolutePath()));
                }
            } else {
                logger.error(String.format("retrieveHardwareLicense(): license file not found at '%s'",
                        licenseFile.getAbsolutePath()));
            }
        }
        // Keys whose file is missing or unreadable are only logged, so the returned set can be
        // smaller than the input and callers must compare keys.
        return licenses;
    }

    @Override
    public String unactivateLicense() {
        String result;
        try {
            // A null result is turned into an exception, so the catch below reports it as a FAIL
            // string with the hint to check the local log.
            result = context.sendOfflineUnactivation();
            if (result == null)
                throw new Exception("Unactivation did not return any results, check the local log");
        } catch (Exception e) {
            result = "FAIL: " + e.getMessage();
            logger.error("Exception thrown when attempting to unactivate license", e);
        }
        return result;
    }


    /**
     * This and the following leased activation methods should only be called on a controller. They throw if called
     * on an agent.
     */
    @Override
    public byte[] createNonce(byte[] bytes) throws LeasedActivationException {

        // This guard runs before any delegation. It throws LeasedActivationException on an agent
        // and SecurityException when the controller disallows leased forwarding.
        checkLeaseSecuritySettings();

        logger.debug("LicensingService.createNonce() called on controller");
        try {
            return context.getLicenseManager().createNonceForRemote(bytes);
        } catch (LeasedActivationException e) {
            logger.error("createNonce(): LeasedActivationException thrown", e);
            // The exception is logged here and rethrown unchanged, so the remote caller still
            // receives it.
            throw e;
        }
    }

    @Override
    public byte[] activate(byte[] bytes) throws LeasedActivationException {

        checkLeaseSecuritySettings();

        logger.debug("LicensingService.activate() called on controller");
        try {
            return context.getLicenseManager().activateForRemote(bytes);
        } catch (LeasedActivationException e) {
            logger.error("activate(): LeasedActivationException thrown", e);
            throw e;
        }
    }


    @Override
    public byte[] terminateSession(byte[] bytes) throws LeasedActivationException {

        checkLeaseSecuritySettings();

        logger.debug("LicensingService.terminateSession() called on controller");
        try {
            return context.getLicenseManager().terminateSessionForRemote(bytes);
        } catch (LeasedActivationException e) {
            logger.error("terminateSession(): LeasedActivationException thrown", e);
            throw e;
        }
    }

    /**
     * This method is only called from an agent to trigger a test of the leased license server connectivity.
     */
    @Override
    public String testLeasedLicenseServerConnectivity() {

        // Unlike the other controller endpoints, this one returns a "Fail: Gateway is not an EAM
        // controller" string on an agent instead of throwing.
        if ( !this.isController) {
            return String.format("Fail: %s", NOT_CONTROLLER);
        }

        ((LicensingSecurityConfigValues)getClassSecurityConfig()).checkAgentLeasedAllowed();

        logger.debug("LicensingService.testLeasedLicenseServerConnectivity() called on controller");
        // The connectivity result string from the leased activation strategy is passed back
        // unchanged.
        return context.getLicenseManager().getLeasedActivation().testLeasedLicenseServerConnectivity();
    }

    /**
     *
     * @param jsonStr
     * @throws LeasedActivationException when this gateway is not a controller.
     */
    @Override
    public void postLeasedActivationResult(String jsonStr) throws LeasedActivationException {
        // On an agent eamLicenseManager is null, so this flag check must come before the
        // dereference below.
        if ( !this.isController) throw new LeasedActivationException(NOT_CONTROLLER);

        ((LicensingSecurityConfigValues)getClassSecurityConfig()).checkAgentLeasedAllowed();

        // The JSON must be an object, because an array or primitive fails the cast with
        // ClassCastException.
        JsonObject json = (JsonObject) JsonParser.parseString(jsonStr);
        this.eamLicenseManager.postLeasedActivationResult(json);
    }

    /**
     *
     * @throws LeasedActivationException when this gateway is not a controller.
     * @throws SecurityException when this (controller) gateway does not allow leased forwarding
     */
    private void checkLeaseSecuritySettings() throws LeasedActivationException {
        // Shared by createNonce, activate and terminateSession so that all three apply the same
        // controller and permission checks in the same order.
        if (!this.isController) throw new LeasedActivationException(NOT_CONTROLLER);

        ((LicensingSecurityConfigValues)getClassSecurityConfig()).checkAgentLeasedAllowed();

    }

    @Override
    public String unactivateHardwareLicenses(Set<String> licenseKeys) {

        // Each key gets one JSON object holding licenseKey and result; a successful unactivation
        // also adds a base64 unactivationNotice for the controller.
        JsonArray results = new JsonArray();
        LicenseManagerImpl mgr = context.getLicenseManager();

        for (String licenseKey : licenseKeys) {
            CDKey cdKey = new CDKey(licenseKey);
            JsonObject json = new JsonObject();
            json.addProperty("licenseKey", licenseKey);
            try {
                // An empty Optional means no local license matched the key, and it is reported as
                // a FAIL entry rather than an exception.
                Optional<License> theLicenseOpt = mgr.getHardwareActivation().unactivate(cdKey);
                if (theLicenseOpt.isEmpty()) {

                    String msg = String.format("%s: License file for key '%s' not found on this agent",
                            "FAIL", licenseKey);
                    logger.error(msg);
                    json.addProperty("result", msg);
                } else {
                    logger.debugf("License key '%s' has been unactivated locally, the unactivation file will now be sent to the controller",
                            licenseKey);
                    // Create an unactivation notice, serialize it to the controller and that will complete the
                    // unactivation handshake
                    License theLicense = theLicenseOpt.get();
                    // The notice pairs the license's CDKey with this system's id and details, and
                    // base64 lets it travel inside the JSON string.
                    UnactivationNotice un = new UnactivationNotice(theLicense.getCDKey(),
                            SystemInfo.get().getSystemId(), SystemInfo.get().getSystemDetails());

                    json.addProperty("unactivationNotice", un.toBase64());
                    json.addProperty("result", "SUCCESS");
                }
            } catch (Exception e) {
                String msg = String.format("%s: Exception thrown when attempting to unactivate license " +
                        "key '%s': %s", "FAIL", licenseKey, e.getMessage());
                logger.error(msg);
                json.addProperty("result", msg);
            }
            results.add(json);
        }
        // A result looks like [{"licenseKey":"K1","result":"SUCCESS","unactivationNotice":"..."}].
        return results.toString();
    }

    @Override
    public void installLeasedLicenses(List<String> licenseKeyJson) throws LeasedActivationException {

        // An empty list is rejected before any parsing or config change.
        if (licenseKeyJson.isEmpty()) throw new LeasedActivationException("Empty license list received");

        List<LeasedActivationStrategyConfig.LeasedLicenseConfig> newLicenses = new ArrayList<>(licenseKeyJson.size());

        // Each string is parsed on its own. A Gson parse exception escapes here, before the
        // strategy config is touched.
        licenseKeyJson.forEach(json -> {
            LeasedActivationStrategyConfig.LeasedLicenseConfig newLicenseConfig =
                    gson.fromJson(json, LeasedActivationStrategyConfig.LeasedLicenseConfig.class);
            newLicenses.add(newLicenseConfig);
        });

        LicenseManagerImpl mgr = context.getLicenseManager();
        LeasedActivationStrategy strategy = mgr.getLeasedActivation();

        // Existing entries keep their order and new ones are appended unless their key already
        // appears, using an exact, case-sensitive match. For example, existing [A] plus new [A, B]
        // gives [A, B] with a warning for A. With no config yet, the new list becomes the whole
        // config.
        LeasedActivationStrategyConfig updatedConfig =
                strategy.getConfig()
                        .map(config -> {
                            List<LeasedActivationStrategyConfig.LeasedLicenseConfig> existingLicenses =
                                    config.getLicenses();
                            List<String> existingKeys = existingLicenses.stream()
                                    .map(theConfig -> theConfig.getLicenseKey()).toList();
                            List<LeasedActivationStrategyConfig.LeasedLicenseConfig> merged =
                                    new ArrayList<>(existingLicenses);

                            for (LeasedActivationStrategyConfig.LeasedLicenseConfig newLicense : newLicenses) {
                                if (existingKeys.contains(newLicense.getLicenseKey())) {
                                    logger.warnf("License key '%s' is already installed! It will not be installed " +
                                            "again.", newLicense.getLicenseKey());
                                    continue;
                                }
                                merged.add(newLicense);
                            }
                            return new LeasedActivationStrategyConfig(merged);
                        })
                        .orElseGet(() -> new LeasedActivationStrategyConfig(newLicenses));

        try {
            // A setConfig failure is wrapped together with the raw JSON list the controller sent,
            // to help trace the offending input.
            strategy.setConfig(updatedConfig);
        } catch (Exception e) {
            throw new LeasedActivationException(
                    String.format("Exception thrown when adding leased licenses. Controller sent: '%s'",
                            licenseKeyJson), e);
        }
    }

    @Override
    public String unactivateLeasedLicenses(Set<String> licenseKeys) {

        JsonArray results = new JsonArray();
        LicenseManagerImpl mgr = context.getLicenseManager();
        LeasedActivationStrategy strategy = mgr.getLeasedActivation();

        for (String licenseKey : licenseKeys) {

            JsonObject json = new JsonObject();
            json.addProperty("licenseKey", licenseKey);

            // A session is terminated for each key. Whether or not that succeeds, the key is still
            // removed from the config below.
            SessionTerminationResponse.Wrapper result = strategy.terminateSession(licenseKey);

            // getErrorResponse() is read only when termination failed, so a success never touches
            // it.
            logger.debugf("Session termination result: success='%b', error msg='%s'", result.isSuccess(),
                    result.isSuccess() ? "n/a" : result.getErrorResponse().getMessage());

            if (result.isSuccess()) {
                json.addProperty("result", "SUCCESS");
            } else {
                String msg = String.format("%s: Could not unactivate leased license '%s': %s", "FAIL",
                        licenseKey, result.getErrorResponse().getMessage());
                logger.error(msg);

                json.addProperty("result", msg);
            }

            // calculate the new list of licenses...
            List<LeasedActivationStrategyConfig.LeasedLicenseConfig> newLicenseList =
                    strategy.getConfig()
                            .map(LeasedActivationStrategyConfig::getLicenses)
                            .map(licenses -> licenses.stream()
                                    .filter(license -> !org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
                                            license.getLicenseKey(), licenseKey))
                                    .toList())
                    .orElse(Collections.emptyList());
            // The config is reread on each pass, so removals from earlier keys carry over, and
            // keys match case-insensitively. For example, config [A, B] with keys {a} leaves [B],
            // and a later key B leaves an empty list, which clears the config with null. A missing
            // config also ends in setConfig(null).
            try {
                if (newLicenseList.isEmpty()) {
                    strategy.setConfig(null);
                } else {
                    strategy.setConfig(new LeasedActivationStrategyConfig(newLicenseList));
                }
            } catch (Exception e) {
                String msg = String.format("Exception thrown for license key '%s' when attempting to remove from " +
                        "license configuration: %s", licenseKey, e.getMessage());
                logger.error(msg);
                // A removal failure overwrites this key's result, even when the session
                // termination itself succeeded.
                json.addProperty("result", msg);
            }
            results.add(json);
        }
        return results.toString();
    }



    /**
     * Declares no members of its own and relies entirely on the VersionAdapter defaults.
     */
    public static class LicensingServiceAdapter implements VersionAdapter {}
}
