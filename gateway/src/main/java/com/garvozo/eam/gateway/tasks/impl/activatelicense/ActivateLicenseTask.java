/*
 * Activates licenses on remote agent gateways. queueOperation groups the configured license keys
 * by encoded server id and indexes the activation tokens by license key. It then sorts each
 * available server's keys into hardware keys and leased keys. For each hardware key the agent is
 * asked for activation data, this gateway forwards that data to the activation server, and the
 * returned license is pushed back to the agent and archived. All leased tokens for an agent are
 * resolved from secrets and sent in one batch call. Every asynchronous call's Future is registered
 * through addServiceCall, and outcomes arrive per server through reportSuccess or reportFailure.
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseRecord;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.ActivateLicenseTaskSettings;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.TaskActivationToken;
import com.garvozo.eam.gateway.tasks.TaskLicenseKey;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretException;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class ActivateLicenseTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "activateLicense";

    public static final String SETTINGS_KEY = "licenseSettings";
    public static final String SETTINGS_SERVERID = "serverId";
    public static final String SETTINGS_ACTIVATION_TOKEN = "activationToken";
    public static final String SETTINGS_LICENSE_KEY = "licenseKey";

    /**
     * This is the only source of keys and tokens. Targets are handed to the superclass in the
     * constructor.
     */
    private final ActivateLicenseTaskSettings settings;
    private final String updateMsg;
    /**
     * The lock belongs to one task instance, so activation requests are serialized only within
     * this task.
     */
    private final Object activationLock = new Object();

    public ActivateLicenseTask(
            UUID id, ActivateLicenseTaskSettings settings,
            EAMTaskListener taskListener,
            GatewayTaskConfig profile,
            String taskName,
            String resourceName,
            @Nullable JsonObject retrySettings) {
        super(profile, taskName, TASK_TYPE, id, taskListener, settings.getTargetGateways(), settings.getTargetGroups(), resourceName, retrySettings);
        this.settings = settings;

        // The text is read once and later used as a String.format pattern with the completed and
        // total server counts.
        updateMsg = BundleUtil.get().getString("eam.tasks.activatelicense.update.msg");
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.ActivateLicense";
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        List<TaskLicenseKey> taskLicenses = settings.getLicenseSettings();
        List<TaskActivationToken> taskActivationTokens = settings.getActivationTokens();

        // The values are sets, so a key listed twice for one server is attempted only once. In
        // leasedTokenMap, a later token for the same license key replaces an earlier one.
        HashMap<String, Set<String>> licenseMap = new HashMap<>();
        HashMap<String, TaskActivationToken> leasedTokenMap = new HashMap<>();
        for (TaskLicenseKey taskLicense : taskLicenses) {
            String serverId = taskLicense.getServerId();
            licenseMap.computeIfAbsent(serverId, x -> new HashSet<>()).add(taskLicense.getLicenseKey());
        }
        for (TaskActivationToken taskActivationToken : taskActivationTokens) {
            String licenseKey = taskActivationToken.getLicenseKey();
            leasedTokenMap.put(licenseKey, taskActivationToken);
        }

        getLogger().infof("Starting activate license task for %d server(s). Servers: %s", servers.size(), servers.toString());

        // A server can end up with several outcomes. Each hardware key and the leased batch report
        // separately for the same server.
        for (int i = 0; i < servers.size(); i++) {
            ServerId svr = servers.get(i);
            if (!isAgentAvailable(context, svr)) continue;

            // The lookup uses toEncodedString, so the serverId strings in the settings must be in
            // that encoded form to match.
            if (!licenseMap.containsKey(svr.toEncodedString())) {
                reportFailure(context, svr, new Exception(String.format("Server '%s' was not in the license keys list in the settings record. License will not be applied", svr)));
                continue;
            }

            Set<String> licenseKeys = licenseMap.get(svr.toEncodedString());
            List<String> hwLicenseKeys = new ArrayList<>();
            List<TaskActivationToken> tokensForThisAgent = new ArrayList<>();
            for (String licenseKey : licenseKeys) {
                // The hardware pattern is tested first, so a key matching both patterns is treated
                // as hardware. find() matches anywhere in the key. Unrecognised keys and leased
                // keys without a token are only logged; an agent left with no key fails below.
                if (LicenseRecord.HARDWARE_CDKEY_pattern.matcher(licenseKey).find()) {
                    hwLicenseKeys.add(licenseKey);
                } else if (LicenseRecord.LEASED_CDKEY_pattern.matcher(licenseKey).find()) {
                    TaskActivationToken token = leasedTokenMap.get(licenseKey);
                    if (token == null) {
                        getLogger().errorf("Activation token could not be found for license key '%s'",licenseKey);
                    } else {
                        tokensForThisAgent.add(token);
                    }
                } else {
                    getLogger().errorf("License key '%s' is neither a hardware license key or a leased license key", licenseKey);
                }
            }

            // Example: keys {H1, X} where X matches neither pattern leaves one hardware key, so
            // the agent proceeds. Keys {X} alone fail here.
            if (hwLicenseKeys.isEmpty() && tokensForThisAgent.isEmpty()) {
                reportFailure(context, svr, new Exception("No license key for this agent can be activated"));
                continue;
            }

            for (String licenseKey : hwLicenseKeys) {
                initHardwareActivation(context, svr, licenseKey);
            }

            if (!tokensForThisAgent.isEmpty()) {
                List<String> stringified = new ArrayList<>();
                for (TaskActivationToken token : tokensForThisAgent) {
                    // A SecretException is not caught here. It leaves queueOperation and stops
                    // processing the remaining servers, while hardware calls already started for
                    // this server stay queued.
                    stringified.add(extractActivationData(token));
                }

                initLeasedActivations(context, svr, stringified);
            }
        }
    }

    /**
     * Resolves the token's SecretConfig through the gateway context and reads the plaintext as
     * UTF-8. The plaintext buffer is cleared in finally even if decoding throws. The result is a
     * JSON string with the properties "activationToken" and "licenseKey".
     */
    private String extractActivationData(TaskActivationToken token) throws SecretException {
        String activationToken;
        SecretConfig secretConfig = token.getActivationToken();
        Secret<?> secret = Secret.create(getCurrentContext().getGatewayContext(), secretConfig);

        Plaintext plaintext = secret.getPlaintext();
        try {
            activationToken = plaintext.getAsString(StandardCharsets.UTF_8);
        } finally {
            plaintext.clear();
        }

        JsonObject json = new JsonObject();
        json.addProperty(SETTINGS_ACTIVATION_TOKEN, activationToken);
        json.addProperty(SETTINGS_LICENSE_KEY, token.getLicenseKey());
        return json.toString();
    }

    /**
     * Asks the agent's LicensingService for activation data for one key. The callback runs later,
     * when the remote call completes.
     */
    private void initHardwareActivation(TaskContext context, ServerId svr, String licenseKey) {
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        Future<?> future = sm.invokeAsync(svr,
                LicensingService.class,
                "requestActivationData",
                new Object[]{licenseKey},
                (returnObj, throwable) -> {
                    try {
                        // Results that arrive after the task has stopped are dropped without
                        // reporting.
                        if (isStopped()) return;

                        if (throwable != null) {
                            // Cancelled calls are ignored instead of being reported as failures
                            // for the server.
                            if (!(throwable instanceof CancellationException)) {
                                reportFailure(context, svr, (Exception) throwable);
                            }
                        } else {
                            String activationEncoded = (String) returnObj;

                            if (activationEncoded == null) {
                                reportFailure(context, svr, new Exception(String.format("No result returned when requesting activation data from server %s", svr)));
                            } else if (activationEncoded.startsWith("FAIL")) {
                                reportFailure(context, svr, new Exception(activationEncoded));
                            } else {
                                handleHardwareActivationResponse(context, sm, svr, activationEncoded);
                            }
                        }
                    } catch (Exception t) {
                        reportFailure(context, svr, t);
                    }
                });

        addServiceCall(future);
    }

    /**
     * A null, empty or "FAIL" response is turned into an IOException so that one catch block logs
     * and reports every activation-server problem. The licenseValid flag keeps
     * dispatchHardwareLicenseBytes outside that try. Its exceptions are therefore not logged as
     * activation-server errors and instead reach the callback's catch.
     */
    private void handleHardwareActivationResponse(TaskContext context, ServiceManager sm, ServerId svr, String activationEncoded) throws IOException {
        String licenseData = null;

        boolean licenseValid = true;

        try {
            IgnitionGateway gateway = IgnitionGateway.get();
            synchronized (activationLock) {
                // only one activation request is sent to the activation server at a time
                licenseData = gateway.sendActivation(activationEncoded);
            }

            if (licenseData == null || licenseData.isEmpty()) {
                throw new IOException("No response returned from IA activation server");
            } else if (licenseData.startsWith("FAIL")) {
                throw new IOException(licenseData);
            }

        } catch (Exception e) {
            licenseValid = false;
            getLogger().error("Exception thrown when attempting to contact IA activation server", e);
            reportFailure(context, svr, e);
        }

        if (licenseValid) {
            dispatchHardwareLicenseBytes(context, sm, svr, licenseData);
        }
    }

    /**
     * Fetches the agent's LicensingService proxy synchronously and sends it the Base64-decoded
     * license bytes. A null, empty or "FAIL" result is a failure. Otherwise the still-encoded
     * license text is archived for this server, and success is reported only if that write
     * succeeds.
     */
    private void dispatchHardwareLicenseBytes(TaskContext context, ServiceManager sm, ServerId svr, String licenseData) {
        String licenseResult = sm.getService(svr, LicensingService.class)
                .get()
                .sendLicense(Base64.decode(licenseData));

        if (licenseResult == null || licenseResult.isEmpty()) {
            reportFailure(context, svr, new Exception(String.format("No result was returned when installing license on server %s", svr)));
        } else if (licenseResult.startsWith("FAIL")) {
            reportFailure(context, svr, new Exception(licenseResult));
        } else {
            boolean writeSuccess = true;
            try {
                Archiver.getInstance().saveLicenseFile(licenseData, svr);
            } catch (IOException e) {
                writeSuccess = false;
                reportFailure(context, svr, e);
            }

            if (writeSuccess) {
                reportSuccess(context, svr);
                // The status line is refreshed only on this hardware path. Leased installs report
                // success without updating it.
                context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
            }
        }
    }

    /**
     * Sends all leased activation strings for one agent in a single installLeasedLicenses call.
     * Wrapping the list in an Object[] makes it one argument.
     */
    private void initLeasedActivations(TaskContext context, ServerId svr, List<String> licenses) {
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        Future<?> future = sm.invokeAsync(svr,
                LicensingService.class,
                "installLeasedLicenses",
                new Object[]{ licenses },
                (returnObj, throwable) -> {
                    // The return value is not inspected, so any call that completes without an
                    // exception counts as success.
                    if (throwable != null) {
                        if (!(throwable instanceof CancellationException)) {
                            reportFailure(context, svr, (Exception) throwable);
                        }
                    } else {
                        reportSuccess(context, svr);
                    }
                });

        addServiceCall(future);
    }

    public static class ActivateLicenseTaskType extends AbstractEAMTaskType {

        public ActivateLicenseTaskType(EAMTaskListener taskListener) {
            super("eam",
                "activateLicense",
                "eam.tasks.activatelicense",
                true, true, taskListener);
        }

        /**
         * Builds a task from the extension point config, giving each instance a random UUID. Empty
         * settings raise an IllegalStateException. Settings of another class fail at the cast with
         * a ClassCastException instead.
         */
        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            ActivateLicenseTaskSettings settings;

            settings = config.settings()
                .map(s -> (ActivateLicenseTaskSettings) s)
                .orElseThrow(
                    () -> new IllegalStateException("Settings record is not class ActivateLicenseTaskSettings"));

            return new ActivateLicenseTask(UUID.randomUUID(), settings, getTaskListener(), config.profile(), taskName, resourceName, retrySettings);
        }
    }
}
