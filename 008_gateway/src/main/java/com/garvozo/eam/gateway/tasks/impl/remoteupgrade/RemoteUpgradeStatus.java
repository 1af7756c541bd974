package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stages of a remote upgrade. Display text is looked up by constant name, so renaming a constant
 * needs a matching bundle key.
 */
public enum RemoteUpgradeStatus implements Localized {
    Unknown,

    PrepZip,            // prepping upgrade zip file
    QueueZip,           // queueing up upgrade zip file.
    TaskException,

    RemoteError,        // unspecified Error
    AgentNotFound,      // couldn't locate agent in queue
    AgentNotConnected,  // agent was not connected; the upgrade can be retried
    SendZip,            // upgrade was sent
    SendFail,           // error sending upgrade zip

    WaitBackupUpgrade,
    ReadyToUpgrade,             // upgrade ready to run, and need to kick it off.
    TransferNodeResponsibility,
    SendUpgradeRequest,
    UpgradeInProgress,
    NeedsCommissioning,
    UpgradeSuccess,
    UpgradeFailed;


    // statuses from which an upgrade may be started
    private static final List<RemoteUpgradeStatus> canRunUpgrade = Arrays.asList(RemoteError, ReadyToUpgrade,
        UpgradeFailed, TransferNodeResponsibility, AgentNotConnected);

    /**
     * For SendZip the key is "eam.tasks.remoteUpgrade.status.SendZip".
     */
    public String toString(Locale locale) {
        BundleUtil bundles = BundleUtil.get();
        return bundles.getStringLenient(locale, "eam.tasks.remoteUpgrade.status." + this.name());
    }

    /**
     * True only for the five statuses listed in canRunUpgrade.
     */
    public boolean canRunUpgrade() {
        return canRunUpgrade.contains(this);
    }

}
