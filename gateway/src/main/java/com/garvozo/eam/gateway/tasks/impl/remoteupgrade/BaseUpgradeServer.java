package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.metro.api.ServerId;

/**
 * Base functionality for models that represent an Agent/Server.
 */
public class BaseUpgradeServer {

  /**
   * Both fields are final and set only in the constructor, and neither is checked for null.
   */
  public final ArchType arch;
  public final ServerId serverId;

  public BaseUpgradeServer(ArchType arch, ServerId serverId) {
    this.arch = arch;
    this.serverId = serverId;
  }
}
