package com.garvozo.eam.gateway.module;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Abstract class that defines extension points for a specific mode of operation.
 * We use this as a sort of poor man's inheritance or interface to specify how controller mode and agent mode become
 * installed and how various lifecycle events take place or do not take place in regards to the module.
 *
 */
public abstract class InstallTypeHook {

    protected GatewayContext context;

    protected PersistentRecord settings;

    protected LoggerEx logger;

    private volatile LicenseState licenseState;
    private volatile LicenseState previousLicenseState;

    protected InstallTypeHook() {
        // This runs before subclass field initializers, so getInstallType must not depend on
        // subclass instance state. The logger is named "EAM." plus the install type.
        logger = LoggerEx.newBuilder().build("EAM." + getInstallType().name());
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    public GatewayContext getGatewayContext() {
        return context;
    }

    public abstract InstallType getInstallType();

    public void updateSettings(PersistentRecord settings) {
        this.settings = settings;
    }

    public void setup(GatewayContext context) {
        this.context = context;
    }

    public void startup() {}

    public void shutdown() {}

    /**
     * Returns true only when the trial-expired flag differs between the last two license updates.
     * It stays false until at least two updates have arrived.
     */
    public boolean trialModeChanged() {
        boolean stateChange = false;
        if (previousLicenseState != null) {
            if (previousLicenseState.isTrialExpired() && !licenseState.isTrialExpired()) {
                stateChange = true;
            } else if (!previousLicenseState.isTrialExpired() && licenseState.isTrialExpired()) {
                stateChange = true;
            }
        }
        return stateChange;
    }

    public boolean isTrialExpired() {

        // Before any license update arrives, the state is read directly from the license manager.
        // This requires setup to have supplied the context first.
        if (licenseState == null) {
            return context
                .getLicenseManager()
                .getLicenseState("com.garvozo.eam")
                .isTrialExpired();
        }

        return licenseState.isTrialExpired();
    }

    protected void registerServices() {}

    public void licenseStateUpdated(LicenseState currentState) {
        // The old state is kept so trialModeChanged can compare the last two states.
        previousLicenseState = licenseState;
        licenseState = currentState;
    }

}
