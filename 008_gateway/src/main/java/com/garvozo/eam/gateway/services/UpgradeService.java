/*
 * Declares the remote service contract for agent upgrades: reporting installation info, streaming
 * an upgrade zip to an agent either whole or resumed from a byte offset, passing an alternate
 * download URL, starting the upgrade, and sending results back to the controller. The string
 * constants are the shared result values and format patterns that go with these calls.
 * Trial-period protection and the service descriptions are attached by annotation.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.PartialFileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.io.IOException;

import org.json.JSONException;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
    name = "EAM Upgrade Service",
    description = "Manages agent system upgrades"
)
public interface UpgradeService {
    String UPGRADE_STARTED = "UPGRADE_STARTED";
    /**
     * Unlike the other constants, this value starts with a comma.
     */
    String NEEDS_COMMISSIONING = ",NEEDS_COMMISSIONING";
    String FAIL = "FAIL";
    /**
     * Format pattern with one %s detail; for example, "timeout" gives "FAIL: timeout".
     */
    String FAIL_FORMATTED = "FAIL: %s";
    String SUPPORTS_ALTERNATE_ZIP_URL = "supportsAlternateZipUrl";
    String DOWNLOAD_SUCCESS = "SUCCESS";
    String DOWNLOAD_EXCEPTION = "Exception thrown:%s";
    /**
     * Open-ended HTTP Range header value; an offset of 1024 gives "bytes=1024-", which asks for
     * byte 1024 through the end of the file.
     */
    String HTTP_RANGE = "bytes=%d-";
    String IA_WEBSITE = "garvozo.com";
    String IA_WEBSITE_REFERER = "https://" + IA_WEBSITE + "/*";

    @ServiceDescription(
        description = "Returns agent installation information"
    )
    String getInstallationInfo() throws JSONException;

    @ServiceDescription(
        description = "Deletes upgrade zip on an agent after remote upgrade is complete"
    )
    void deleteAgentUpgradeZip();

    /**
     * filePathField = 0 points the file-stream handling at the first parameter, absoluteFilePath,
     * and the call is dispatched on longWaitQueue.
     */
    @FileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(
        description = "Streams a gateway upgrade zip file to an agent"
    )
    void sendUpgradeZip(String absoluteFilePath);

    /**
     * Same path binding and queue as sendUpgradeZip; the partial-stream annotation adds the offset
     * so a transfer can resume mid-file.
     */
    @PartialFileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(
        description = "Streams a gateway upgrade zip file to an agent, can resume a previous transfer"
    )
    void sendUpgradeZipPartial(String absoluteFilePath, long offset) throws IOException;

    @ServiceDescription(
        description = "Sends an Ignition download URL to an agent"
    )
    void downloadUpgradeAlternateUrl(String url, ServerId controllerId, boolean supportsAlternateZipUrl);

    @Deprecated(since = "8.0.3")
    String triggerUpgrade();

    @ServiceDescription(
        description = "Sends agent remote upgrade results to the controller"
    )
    void sendUpgradeResult(String result, ServerId agentId);

    @ServiceDescription(
        description = "Triggers a remote upgrade on an agent"
    )
    void triggerUpgradeAsync();

    @ServiceDescription(
        description = "Sends remote upgrade status to the controller"
    )
    void reportTriggerResults(ServerId serverId, String result);
}
