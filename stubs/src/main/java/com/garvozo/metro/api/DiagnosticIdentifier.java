// Stand-in for the platform's label of a gateway-network message for logs: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

public class DiagnosticIdentifier {
    private String system = "";
    private String task = "";
    private String description = "";
    private String implementation = "";

    public static DiagnosticIdentifier create() {
        return new DiagnosticIdentifier();
    }

    static DiagnosticIdentifier forIntent(String intentName, Class<?> intentClass) {
        IntentInfo info = intentClass == null ? null : intentClass.getAnnotation(IntentInfo.class);
        DiagnosticIdentifier id = create().implementation(intentName);
        return info == null ? id : id.system(info.system()).task(info.task()).description(info.description());
    }

    public DiagnosticIdentifier system(String system) {
        this.system = system;
        return this;
    }

    public DiagnosticIdentifier task(String task) {
        this.task = task;
        return this;
    }

    public DiagnosticIdentifier description(String description) {
        this.description = description;
        return this;
    }

    public DiagnosticIdentifier implementation(String implementation) {
        this.implementation = implementation;
        return this;
    }

    public String toFriendlyName() {
        return system.isEmpty() ? implementation : system + "/" + task + " (" + implementation + ")";
    }

    @Override
    public String toString() {
        return toFriendlyName();
    }
}
