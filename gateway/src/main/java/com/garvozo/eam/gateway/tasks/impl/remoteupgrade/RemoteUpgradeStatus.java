/*
 * Lists the states a remote agent upgrade can be in. Each state is shown through a bundle key
 * built from its constant name, and fromString parses a name back into its constant. canRunUpgrade
 * marks the six states from which an upgrade may be run.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum RemoteUpgradeStatus implements Localized {
    Unknown,
    PrepZip,
    PrepFail,
    QueueZip,
    QueueDownloads,
    TaskException,
    RemoteError,
    AgentNotFound,
    AgentNotConnected,
    SendZip,
    SendFail,
    DownloadFail,
    WaitBackupUpgrade,
    ReadyToUpgrade,
    TransferNodeResponsibility,
    SendUpgradeRequest,
    UpgradeInProgress,
    NeedsCommissioning,
    UpgradeSuccess,
    UpgradeFailed,
    TrialExpired;

    /**
     * Fixed set of states from which an upgrade may run. For example, UpgradeFailed and
     * AgentNotConnected give true, while UpgradeInProgress and UpgradeSuccess give false.
     */
    private static final List<RemoteUpgradeStatus> canRunUpgrade = Arrays.asList( RemoteError, ReadyToUpgrade, UpgradeFailed, TransferNodeResponsibility, AgentNotConnected, TrialExpired );
    /**
     * Translate an enum value into its corresponding string in the specified locale.
     *
     * @param locale the desired locale
     * @return a locale-specific string
     */
    public String toString(Locale locale) {
        // The key is the prefix plus the constant name, so UpgradeSuccess looks up
        // "eam.tasks.remoteUpgrade.status.UpgradeSuccess".
        return BundleUtil.get().getStringLenient(locale, "eam.tasks.remoteUpgrade.status." + name());
    }

    @Override
    public String toString() {
        // Uses the JVM's default locale, so the plain string differs between hosts with different
        // locale settings.
        return toString(Locale.getDefault());
    }

    /**
     * Matches exact, case-sensitive constant names. Any other text, such as "upgradesuccess",
     * gives Unknown, and a null argument throws NullPointerException from the string switch.
     */
    public static RemoteUpgradeStatus fromString(String string){
        switch(string){
            case "PrepZip":
                return PrepZip;
            case "PrepFail":
                return PrepFail;
            case "QueueZip":
                return QueueZip;
            case "QueueDownloads":
                return QueueDownloads;
            case "TaskException":
                return TaskException;
            case "RemoteError":
                return RemoteError;
            case "AgentNotFound":
                return AgentNotFound;
            case "AgentNotConnected":
                return AgentNotConnected;
            case "SendZip":
                return SendZip;
            case "SendFail":
                return SendFail;
            case "DownloadFail":
                return DownloadFail;
            case "WaitBackupUpgrade":
                return WaitBackupUpgrade;
            case "ReadyToUpgrade":
                return ReadyToUpgrade;
            case "TransferNodeResponsibility":
                return TransferNodeResponsibility;
            case "SendUpgradeRequest":
                return SendUpgradeRequest;
            case "UpgradeInProgress":
                return UpgradeInProgress;
            case "NeedsCommissioning":
                return NeedsCommissioning;
            case "UpgradeSuccess":
                return UpgradeSuccess;
            case "UpgradeFailed":
                return UpgradeFailed;
            case "TrialExpired":
                return TrialExpired;
            default:
                return Unknown;
        }
    }

    /**
     * Checks membership in the fixed six-state list; any state outside it, including Unknown,
     * gives false.
     */
    public boolean canRunUpgrade() {
        return canRunUpgrade.contains(this);
    }
}
