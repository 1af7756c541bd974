// Stand-in for the platform's resource validation errors: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.ArrayList;
import java.util.List;

public final class ValidationErrors {
    private final List<String> messages;

    private ValidationErrors(List<String> messages) {
        this.messages = List.copyOf(messages);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public String toString() {
        return String.join("; ", messages);
    }

    public static final class Builder {
        private final List<String> messages = new ArrayList<>();

        public Builder addMessage(String message) {
            messages.add(message);
            return this;
        }

        public Builder addFieldMessage(String field, String message) {
            return addMessage(field + ": " + message);
        }

        public Builder check(boolean ok, String message) {
            return ok ? this : addMessage(message);
        }

        public Builder checkField(boolean ok, String field, String message) {
            return ok ? this : addFieldMessage(field, message);
        }

        public Builder requireNotEmpty(String field, String value) {
            return checkField(value != null && !value.isEmpty(), field, "must not be empty");
        }

        public ValidationErrors build() {
            return new ValidationErrors(messages);
        }
    }
}
