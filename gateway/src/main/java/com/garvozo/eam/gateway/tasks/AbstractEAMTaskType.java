/*
 * Holds the fixed metadata of a task type and serves it through the TaskType methods. Display keys
 * are built from the owner, type and bundle identifiers. All subclasses are private and refuse the
 * controller as a target unless they override those methods.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.tasks.api.TaskType;
import com.garvozo.ignition.common.i18n.LocalizedString;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractEAMTaskType implements TaskType {

    String ownerId;
    String typeId;
    String bundleKey;
    boolean canCancel;
    boolean canSuspend;
    /**
     * Transient, so it is left out of the serialized form.
     */
    transient EAMTaskListener taskListener;

    protected AbstractEAMTaskType(String ownerId, String typeId, String bundleKey, boolean canCancel, boolean canSuspend, EAMTaskListener taskListener) {
        this.ownerId = ownerId;
        this.typeId = typeId;
        this.bundleKey = bundleKey;
        this.canCancel = canCancel;
        this.canSuspend = canSuspend;
        this.taskListener = taskListener;
    }

    public String ownerId() {
        return this.ownerId;
    }

    public String typeId() {
        return this.typeId;
    }

    public String getBaseBundleKey() {
        return this.bundleKey;
    }

    public LocalizedString getOwnerName() {
        return new LocalizedString(this.ownerId + ".tasks.Owner");
    }

    public LocalizedString getTypeName() {
        // Example: bundle key "eam" and type "backup" give "eam.backup.Name"; a blank bundle key
        // gives a raw empty name.
        return StringUtils.isBlank(this.bundleKey) ? LocalizedString.createRaw("") : new LocalizedString(this.bundleKey + "." + this.typeId + ".Name");
    }

    public boolean canCancel() {
        return this.canCancel;
    }

    public boolean canSuspend() {
        return this.canSuspend;
    }

    public boolean isPrivate() {
        return true;
    }

    public boolean allowControllerAsTarget() {
        return false;
    }

    protected EAMTaskListener getTaskListener() {
        return this.taskListener;
    }
}
