// Stand-in for the platform's user-facing response: collected info and error messages.
// Not the platform's code.
package com.garvozo.ignition.common.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UIResponse {
    private final Locale locale;
    private final List<String> infos = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public UIResponse(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public void error(String message) {
        errors.add(message);
    }

    public void error(String message, String detail) {
        errors.add(detail == null ? message : message + ": " + detail);
    }

    public void info(String message, String detail) {
        infos.add(detail == null ? message : message + ": " + detail);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getInfos() {
        return infos;
    }

    @Override
    public String toString() {
        return "UIResponse{infos=" + infos + ", errors=" + errors + "}";
    }
}
