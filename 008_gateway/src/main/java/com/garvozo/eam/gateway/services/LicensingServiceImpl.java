package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;

/**
 * Defines the remotely callable services available for managing licensing in an agent
 */
public class LicensingServiceImpl implements LicensingService
{
    // the gateway context
    private IgnitionGateway context = IgnitionGateway.get();

    // the logger
    private LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM.Services.LicensingService"));

    /**
     * Queries the gateway for the activation data for the specified license key.
     * @param licenseKey the license key
     * @return the activation data
     */
    @Override
    public String requestActivationData(final String licenseKey)
    {
        String result;
        try
        {
            // Any exception becomes "FAIL: " plus its message. A null message gives "FAIL: null".
            result = context.createOfflineActivation(licenseKey);
        }
        catch (Exception e)
        {
            result = FAIL_MSG + ": " + e.getMessage();
            logger.error("Exception thrown when attempting to retrieve activation request from gateway getGatewayContext", e);
        }

        return result;
    }

    @Override
    public String getActivationDataForUpdate()
    {
        LicenseManagerImpl licenseManager = context.getLicenseManager();
        // With no primary license, the empty Optional maps to null and the FAIL reply below.
        License license = licenseManager.getHardwareActivation().getPrimaryLicense().orElse(null);

        if (null == license)
        {
            return FAIL_MSG + ": this Gateway does not have a license installed!";
        }

        // Reuses requestActivationData with the installed CD key, so its failures come back in the
        // same "FAIL: " form.
        return requestActivationData(license.getCDKey().getCDKey());
    }

    /**
     * Activates a license from a zipped license byte array. Uses the activate license method on the gateway context.
     * @return result of the call
     */
    @Override
    public String sendLicense(final byte[] licenseFile)
    {
        String result;
        try
        {
            context.activate(licenseFile);
            // SUCCESS is only reached when activate returned without throwing.
            result = SUCCESS_MSG;
        }
        catch (Exception e)
        {
            result = FAIL_MSG + ": " + e.getMessage();
            logger.error("Exception thrown when attempting to activate license", e);
        }

        return result;
    }

    /**
     * Retrieves license, return the binary data of the installed license in the data dir.
     */
    @Override
    public byte[] retrieveLicense()
    {
        // Stays empty, never null, when the file is missing or cannot be read, so callers must
        // check the length.
        byte[] licenseContents = new byte[0];
        File dataDir = context.getSystemManager().getDataDir();
        // The path is the data directory plus File.separator plus "license.ipl".
        File licenseFile = new File(dataDir.getPath() + File.separator + "license.ipl");

        if (licenseFile.exists())
        {
            try
            {
                licenseContents = FileUtils.readFileToByteArray(licenseFile);
            }
            catch (IOException io)
            {
                // Only the path is logged, and the empty array is returned.
                logger.error(String.format("IOException when trying to read %s", licenseFile.getAbsolutePath()));
            }
        }

        return licenseContents;
    }

    /**
     * Unactivates the license on the gateway, gets back confirmation information back and returns it.
     */
    @Override
    public String unactivateLicense()
    {
        String result;
        try
        {
            result = context.sendOfflineUnactivation();
            // A null reply is turned into an exception so it leaves through the same catch. The
            // caller then gets "FAIL: Unactivation did not return any results, check the local
            // log".
            if (result == null)
            {
                throw new Exception("Unactivation did not return any results, check the local log");
            }
        }
        catch (Exception e)
        {
            result = FAIL_MSG + ": " + e.getMessage();
            logger.error("Exception thrown when attempting to unactivate license", e);
        }

        return result;
    }
}
