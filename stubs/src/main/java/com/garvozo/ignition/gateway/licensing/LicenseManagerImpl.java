// Stand-in for the platform's licence manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import org.apache.commons.io.FileUtils;

/**
 * Every module runs unlicensed in trial. The trial starts the first time the gateway runs (the
 * start is kept in the data folder), expires after the trial length and stays expired. The
 * licence server behind this manager refuses every activation, reactivation, unactivation and
 * lease, so nothing ever becomes licensed.
 */
public class LicenseManagerImpl {
    public static final Duration DEFAULT_TRIAL_LENGTH = Duration.ofHours(2);
    private static final LoggerEx log = LoggerEx.newBuilder().build("Licensing");
    private static final String REFUSED = "The licence server refused the request";

    /** The licence server as seen from this gateway: it refuses everything. */
    private static final LeasedActivation LICENSE_SERVER = new LeasedActivation() {
        @Override
        public byte[] createNonce(byte[] request) throws LeasedActivationException {
            throw new LeasedActivationException(REFUSED);
        }

        @Override
        public byte[] activate(byte[] request) throws LeasedActivationException {
            throw new LeasedActivationException(REFUSED);
        }

        @Override
        public byte[] terminateSession(byte[] request) throws LeasedActivationException {
            throw new LeasedActivationException(REFUSED);
        }

        @Override
        public String testLicenseServerConnectivity() throws IOException {
            throw new IOException("The licence server refused the connection");
        }
    };

    private final long trialEnd;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "licensing");
        t.setDaemon(true);
        return t;
    });
    private final HardwareActivationStrategy hardwareActivation = new HardwareActivationStrategy();
    private final LeasedActivationStrategy leasedActivation;
    private final List<LicenseStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<LicenseStateUpdateListener>> moduleListeners = new ConcurrentHashMap<>();
    private final Set<String> moduleIds = ConcurrentHashMap.newKeySet();

    public LicenseManagerImpl(File dataDir, Duration trialLength) throws IOException {
        File trialFile = new File(dataDir, "trial-start.txt");
        if (!trialFile.exists()) {
            FileUtils.writeStringToFile(trialFile, String.valueOf(System.currentTimeMillis()), StandardCharsets.UTF_8);
        }
        // A start in the future can't lengthen the trial.
        trialEnd = Math.min(Long.parseLong(FileUtils.readFileToString(trialFile, StandardCharsets.UTF_8).trim()),
            System.currentTimeMillis()) + trialLength.toMillis();
        leasedActivation = new LeasedActivationStrategy(new File(dataDir, "leased-activation.json"), LICENSE_SERVER, scheduler);
        scheduler.schedule(this::fireTrialExpired, Math.max(0, trialEnd - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    private boolean isTrialExpired() {
        return System.currentTimeMillis() >= trialEnd;
    }

    public LicenseState getLicenseState(String moduleId) {
        moduleIds.add(moduleId);
        return new LicenseState(LicenseMode.Trial, isTrialExpired());
    }

    /** Empty: the platform is not licensed. */
    public Optional<LicenseDetails> getPlatformLicense() {
        return Optional.empty();
    }

    public HardwareActivationStrategy getHardwareActivation() {
        return hardwareActivation;
    }

    public LeasedActivationStrategy getLeasedActivation() {
        return leasedActivation;
    }

    /** Lets leased-licence requests go through another channel (e.g. forwarded to a controller). */
    public boolean replaceLeasedActivation(LeasedActivation activation, boolean gatewayStartup) {
        leasedActivation.setActivation(activation);
        return true;
    }

    public void reinstateDefaultLeasedActivation() {
        leasedActivation.setActivation(LICENSE_SERVER);
    }

    public byte[] createNonceForRemote(byte[] request) throws LeasedActivationException {
        return LICENSE_SERVER.createNonce(request);
    }

    public byte[] activateForRemote(byte[] request) throws LeasedActivationException {
        return LICENSE_SERVER.activate(request);
    }

    public byte[] terminateSessionForRemote(byte[] request) throws LeasedActivationException {
        return LICENSE_SERVER.terminateSession(request);
    }

    public String createOfflineActivation(String licenseKey) throws IOException {
        throw new IOException(REFUSED);
    }

    /** The licence data, or a text starting with "FAIL". */
    public String sendActivation(String activationRequest) {
        return "FAIL: " + REFUSED;
    }

    public String reloadActivation(String activationRequest) {
        return "FAIL: " + REFUSED;
    }

    public void activate(byte[] license) throws IOException {
        throw new IOException("The licence could not be verified");
    }

    public String sendOfflineUnactivation() {
        return "FAIL: This gateway has no activated licence";
    }

    public String sendUnactivation(UnactivationNotice notice) {
        return "FAIL: " + REFUSED;
    }

    public void addLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        moduleIds.add(moduleId);
        moduleListeners.computeIfAbsent(moduleId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        List<LicenseStateUpdateListener> list = moduleListeners.get(moduleId);
        if (list != null) {
            list.remove(listener);
        }
    }

    private void fireTrialExpired() {
        log.info("The trial period has expired");
        for (String moduleId : moduleIds) {
            LicenseStateUpdateEvent event = new LicenseStateUpdateEvent(moduleId, getLicenseState(moduleId));
            listeners.forEach(l -> l.licenseStateUpdated(event));
            moduleListeners.getOrDefault(moduleId, List.of()).forEach(l -> l.licenseStateUpdated(event));
        }
    }
}
