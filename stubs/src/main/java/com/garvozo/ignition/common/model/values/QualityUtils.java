// Stand-in for the platform's quality code helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.model.values;

public class QualityUtils {
    public static QualityCode makeInternalError(Exception e) {
        return QualityCode.Error_Exception.withDiagnosticMessage(String.valueOf(e));
    }
}
