/*
 * Declares four integer system properties for this module, each with two key names, a description
 * key and a default, and hands them out as one list through get(). A static initializer registers
 * a resource bundle under the "eam" prefix, which every description key here shares.
 */
package com.garvozo.eam;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProp;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SystemProps {

    static {
        // Static initializers run in textual order, so the bundle is registered before any of the
        // property constants below are built.
        BundleUtil.get().addBundle("eam", SystemProps.class, "EAMCommon");
    }

    public static final SystemProp<Integer> FREE_SPACE_TIMEOUT = SystemProp.forInteger(
        "ignition.eam.freeSpaceTimeoutMillis",
        "ignition.eam.freeSpace.timeout.millis",
        "eam.props.desc.freeSpaceTimeoutMillis",
        10000
    );
    public static final SystemProp<Integer> BACKUP_CLEANUP_INTERVAL = SystemProp.forInteger(
        "ignition.eam.backupCleanupIntervalMinutes",
        "ignition.eam.gwbkCleanup.interval.minutes",
        "eam.props.desc.backupCleanupIntervalMinutes",
        60
    );
    /**
     * TimeUnit.HOURS.toMillis(1L) is 3,600,000, well inside int range, so the int cast keeps the
     * value exactly.
     */
    public static final SystemProp<Integer> TASK_COLLECT_BACKUP_TIMEOUT = SystemProp.forInteger(
        "ignition.eam.collectBackupTimeout",
        "ignition.eam.task.collectBackup.transferTimeout",
        "eam.props.desc.collectBackupTimeout",
        (int) TimeUnit.HOURS.toMillis(1L)
    );
    public static final SystemProp<Integer> TASK_SEND_PROJECT_TIMEOUT = SystemProp.forInteger(
        "ignition.eam.sendProjectTimeout",
        "ignition.eam.task.sendProject.transferTimeout",
        "eam.props.desc.sendProjectTimeout",
        (int) TimeUnit.HOURS.toMillis(1L)
    );

    private SystemProps() {
    }

    /**
     * Builds a new immutable list of all four properties on each call, in declaration order.
     */
    public static List<SystemProp<?>> get() {
        return List.of(
            FREE_SPACE_TIMEOUT,
            BACKUP_CLEANUP_INTERVAL,
            TASK_COLLECT_BACKUP_TIMEOUT,
            TASK_SEND_PROJECT_TIMEOUT
        );
    }

}
