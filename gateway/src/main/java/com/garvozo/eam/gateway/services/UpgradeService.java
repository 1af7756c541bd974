/*
 * Declares the remote service through which upgrades are run on agents. Its calls read
 * installation info, stream an upgrade zip either whole or from an offset, send an alternate
 * download URL, trigger the upgrade, report its outcome and delete the zip afterwards. The string
 * constants are the status values and formats these calls share.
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
        description = "Manages agent system upgrades")
public interface UpgradeService
{
    String UPGRADE_STARTED = "UPGRADE_STARTED";
    /**
     * Starts with a comma so it can be appended to another status, giving for example
     * UPGRADE_STARTED,NEEDS_COMMISSIONING.
     */
    String NEEDS_COMMISSIONING = ",NEEDS_COMMISSIONING";
    String FAIL = "FAIL";
    /**
     * Formatting with a reason such as "disk full" gives "FAIL: disk full".
     */
    String FAIL_FORMATTED = FAIL + ": %s";
    String SUPPORTS_ALTERNATE_ZIP_URL = "supportsAlternateZipUrl";
    String DOWNLOAD_SUCCESS = "SUCCESS";
    String DOWNLOAD_EXCEPTION = "Exception thrown:%s";
    /**
     * HTTP Range header value that asks for everything from a byte offset to the end; formatting
     * with 1048576 gives bytes=1048576-.
     */
    String HTTP_RANGE = "bytes=%d-";
    String IA_WEBSITE = "software-vendor.example";
    /**
     * Built by putting the HTTPS scheme before the host constant and a wildcard path after it.
     */
    String IA_WEBSITE_REFERER = "https://" + IA_WEBSITE + "/*";

    @ServiceDescription(description = "Returns agent installation information")
    String getInstallationInfo() throws JSONException;

    @ServiceDescription( description = "Deletes upgrade zip on an agent after remote upgrade is complete")
    void deleteAgentUpgradeZip();

    @FileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Streams a gateway upgrade zip file to an agent")
    void sendUpgradeZip(String absolutePath);

    /**
     * Takes a starting offset so that an interrupted transfer can continue instead of starting
     * over; it runs on the same long-wait queue as the whole-file stream.
     */
    @PartialFileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Streams a gateway upgrade zip file to an agent, can resume a previous transfer")
    void sendUpgradeZipPartial(String absolutePath, long rangeOffset) throws IOException;

    @ServiceDescription(description = "Sends an Ignition download URL to an agent")
    void downloadUpgradeAlternateUrl(String url, ServerId controllerId, boolean remoteUpgrade);

    @ServiceDescription(description = "Sends agent remote upgrade results to the controller")
    void sendUpgradeResult(String result, ServerId agentServer);

    @ServiceDescription(description = "Triggers a remote upgrade on an agent")
    void triggerUpgradeAsync();

    @ServiceDescription(description = "Sends remote upgrade status to the controller")
    void reportTriggerResults(ServerId agentServerId, String result);
}
