// Stand-in for the platform's gateway-network part of a setup wizard's data: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan;

import java.io.Serializable;

/** The module only carries it along in its setup data. */
public class GanSetupItem implements Serializable {
}
