// Stand-in for the platform's value quality code: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.model.values;

import java.util.Objects;

public final class QualityCode {
    public enum Level { Good, Uncertain, Bad, Error }

    public static final QualityCode Good = new QualityCode("Good", Level.Good, null);
    public static final QualityCode Bad_NotFound = new QualityCode("Bad_NotFound", Level.Bad, null);
    public static final QualityCode Bad_Stale = new QualityCode("Bad_Stale", Level.Bad, null);
    public static final QualityCode Bad_TrialExpired = new QualityCode("Bad_TrialExpired", Level.Bad, null);
    public static final QualityCode Bad_Failure = new QualityCode("Bad_Failure", Level.Bad, null);
    public static final QualityCode Error_IO = new QualityCode("Error_IO", Level.Error, null);
    public static final QualityCode Error_Exception = new QualityCode("Error_Exception", Level.Error, null);

    private final String name;
    private final Level level;
    private final String diagnosticMessage;

    private QualityCode(String name, Level level, String diagnosticMessage) {
        this.name = name;
        this.level = level;
        this.diagnosticMessage = diagnosticMessage;
    }

    public QualityCode withDiagnosticMessage(String message) {
        return new QualityCode(name, level, message);
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    public boolean isGood() {
        return level == Level.Good;
    }

    public boolean isNotGood() {
        return !isGood();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityCode q && q.name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return diagnosticMessage == null ? name : name + "(\"" + diagnosticMessage + "\")";
    }
}
