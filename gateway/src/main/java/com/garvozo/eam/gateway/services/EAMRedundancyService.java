package com.garvozo.eam.gateway.services;

public interface EAMRedundancyService
{
    /**
     * Message returned as a success from the service
     */
    String SUCCESS = "SUCCESS";

    /**
     * Message returned on failure of the service (formats with additional information when prepended) ex.
     * String.format(EAMRedundancyService.FAIL_FORMATTED, "additional info");
     */
    String FAIL = "FAIL";
    /**
     * For example, String.format(FAIL_FORMATTED, "peer offline") gives "FAIL: peer offline", so
     * every formatted failure begins with FAIL.
     */
    String FAIL_FORMATTED = FAIL + ": %s";

    /**
     * Returns SUCCESS or a FAIL_FORMATTED message.
     */
    String forceFailover();

}
