// Stand-in for the platform's leased-licence sessions of this gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.SessionTerminationResponse;
import org.apache.commons.io.FileUtils;

/**
 * Keeps the configured leased licences (in a JSON file) and tries to open a session for each
 * through the current activation channel. The licence server grants no lease, so every session
 * stays Inactive with the server's refusal as its problem, and is tried again every minute, as
 * leases are renewed.
 */
public class LeasedActivationStrategy {
    private static final LoggerEx log = LoggerEx.newBuilder().build("Licensing.LeasedActivation");

    public static class LicenseLeaseState {
        public enum Status {
            Active, Inactive
        }

        private final String licenseKey;
        private final Status status;
        private final Date nextCheck;
        private final Date exp;
        private final String sid;
        private final String problem;

        public LicenseLeaseState(String licenseKey, Status status, Date nextCheck, Date exp, String sid, String problem) {
            this.licenseKey = licenseKey;
            this.status = status;
            this.nextCheck = nextCheck;
            this.exp = exp;
            this.sid = sid;
            this.problem = problem;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public Status getStatus() {
            return status;
        }

        public Optional<Date> getNextCheck() {
            return Optional.ofNullable(nextCheck);
        }

        public Optional<Date> getExp() {
            return Optional.ofNullable(exp);
        }

        public Optional<String> getSid() {
            return Optional.ofNullable(sid);
        }

        public Optional<String> getProblem() {
            return Optional.ofNullable(problem);
        }
    }

    private final File configFile;
    private final ScheduledExecutorService executor;
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(LeasedActivationStrategyConfig.LeasedLicenseConfig.class,
            new LeasedActivationStrategyConfig.GsonAdapter(true))
        .create();
    private final Map<String, LicenseLeaseState> states = new ConcurrentHashMap<>();
    private volatile LeasedActivation activation;
    private volatile LeasedActivationStrategyConfig config;

    public LeasedActivationStrategy(File configFile, LeasedActivation activation, ScheduledExecutorService executor) throws IOException {
        this.configFile = configFile;
        this.activation = activation;
        this.executor = executor;
        if (configFile.exists()) {
            config = gson.fromJson(FileUtils.readFileToString(configFile, StandardCharsets.UTF_8),
                LeasedActivationStrategyConfig.class);
            executor.execute(() -> recreateLeasedSessions(keys()));
        }
        executor.scheduleWithFixedDelay(() -> recreateLeasedSessions(keys()), 1, 1, TimeUnit.MINUTES);
    }

    /** The configured licences' sessions are tried again through the new channel. */
    void setActivation(LeasedActivation activation) {
        this.activation = activation;
        executor.execute(() -> recreateLeasedSessions(keys()));
    }

    public Optional<LeasedActivationStrategyConfig> getConfig() {
        return Optional.ofNullable(config);
    }

    /** Stores the config (null removes it) and tries sessions for its licences. */
    public void setConfig(LeasedActivationStrategyConfig config) throws IOException {
        if (config == null) {
            FileUtils.deleteQuietly(configFile);
        } else {
            FileUtils.writeStringToFile(configFile, gson.toJson(config), StandardCharsets.UTF_8);
        }
        this.config = config;
        Set<String> keys = keys();
        states.keySet().retainAll(keys);
        executor.execute(() -> recreateLeasedSessions(keys));
    }

    public Collection<LicenseLeaseState> getLeasedLicenseStates() {
        return List.copyOf(states.values());
    }

    public void recreateLeasedSessions(Set<String> licenseKeys) {
        for (String key : licenseKeys) {
            String problem;
            try {
                activation.createNonce(key.getBytes(StandardCharsets.UTF_8));
                problem = "The licence server granted no lease";
            } catch (Exception e) {
                problem = e.getMessage();
            }
            log.warnf("No leased session for licence '%s': %s", key, problem);
            LicenseLeaseState state = new LicenseLeaseState(key, LicenseLeaseState.Status.Inactive, null, null, null, problem);
            states.put(key, state);
            activation.onAfterActivation(state);
        }
    }

    public SessionTerminationResponse.Wrapper terminateSession(String licenseKey) {
        try {
            activation.terminateSession(licenseKey.getBytes(StandardCharsets.UTF_8));
            states.remove(licenseKey);
            return new SessionTerminationResponse.Wrapper(true, null);
        } catch (Exception e) {
            return new SessionTerminationResponse.Wrapper(false, new SessionTerminationResponse(e.getMessage()));
        }
    }

    public String testLeasedLicenseServerConnectivity() {
        try {
            return activation.testLicenseServerConnectivity();
        } catch (IOException e) {
            return "Fail. " + e.getMessage();
        }
    }

    private Set<String> keys() {
        Set<String> keys = ConcurrentHashMap.newKeySet();
        getConfig().ifPresent(c -> c.getLicenses().forEach(l -> keys.add(l.getLicenseKey())));
        return keys;
    }
}
