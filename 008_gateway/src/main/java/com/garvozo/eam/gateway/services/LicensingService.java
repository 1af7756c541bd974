package com.garvozo.eam.gateway.services;

import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.Queue;

/**
 * Every method runs on longWaitQueue as a call that waits for its result. LicensingServiceImpl
 * reports failures as "FAIL: <reason>" strings, or as an empty array for retrieveLicense, rather
 * than throwing.
 */
@ServiceDescription(name = "EAM Licensing Service",
        description = "Handles EAM agent license activation and unactivation requests")
public interface LicensingService {

    /**
     * Message returned as a success from the service
     */
    String SUCCESS_MSG = "SUCCESS";

    /**
     * Message returned on failure of the service
     */
    String FAIL_MSG = "FAIL";

    /**
     * Queries a gateway for the activation data for the specified license key.
     * @param licenseKey the license key
     * @return the activation data
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Returns license activation data from an agent")
    String requestActivationData(final String licenseKey);

    /**
     * Queries a gateway for the activation data of its currently installed license.
     * @return the activation data
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Returns license update data from an agent")
    String getActivationDataForUpdate();

    /**
     * Sends a zipped license byte array to a gateway to be activated.
     *
     * @param licenseFile zipped license file
     * @return result of the call
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Sends a license to an agent")
    String sendLicense(final byte[] licenseFile);

    /**
     * Retrieves the license installed on the remote gateway
     *
     * @return the contents of the remote license file
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Returns an agent's license")
    byte[] retrieveLicense();

    /**
     * Sends a request to a gateway to unactivate licensing. The remote gateway returns the unactivation
     * confirmation data.
     *
     * @return the confirmation string
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Unactivates an agent's license")
    String unactivateLicense();
}
