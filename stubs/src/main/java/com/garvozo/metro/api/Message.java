// Stand-in for the platform's gateway-network message: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

public class Message {
    private final String intentName;
    private final Object data;
    private final DiagnosticIdentifier diagnosticId;
    private final int timeoutMs;

    private Message(String intentName, Object data, DiagnosticIdentifier diagnosticId, int timeoutMs) {
        this.intentName = intentName;
        this.data = data;
        this.diagnosticId = diagnosticId;
        this.timeoutMs = timeoutMs;
    }

    public static Message buildWithDiagnosticMsg(String intentName, Class<?> intentClass, Object data) {
        return buildWithDiagnosticMsg(intentName, intentClass, data, MessageQueue.DEFAULT_TIMEOUT_MS);
    }

    public static Message buildWithDiagnosticMsg(String intentName, Class<?> intentClass, Object data, int timeoutMs) {
        return MessageBuilder.newMessage(intentName).data(data).timeout(timeoutMs)
            .diagnosticId(DiagnosticIdentifier.forIntent(intentName, intentClass)).build();
    }

    public String getIntentName() {
        return intentName;
    }

    public Object getData() {
        return data;
    }

    public DiagnosticIdentifier getDiagnosticId() {
        return diagnosticId;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public static class MessageBuilder {
        private final String intentName;
        private Object data;
        private DiagnosticIdentifier diagnosticId;
        private int timeoutMs = MessageQueue.DEFAULT_TIMEOUT_MS;

        private MessageBuilder(String intentName) {
            this.intentName = intentName;
        }

        public static MessageBuilder newMessage(String intentName) {
            return new MessageBuilder(intentName);
        }

        public MessageBuilder data(Object data) {
            this.data = data;
            return this;
        }

        public MessageBuilder diagnosticId(DiagnosticIdentifier diagnosticId) {
            this.diagnosticId = diagnosticId;
            return this;
        }

        public MessageBuilder timeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Message build() {
            return new Message(intentName, data,
                diagnosticId == null ? DiagnosticIdentifier.create().implementation(intentName) : diagnosticId, timeoutMs);
        }
    }
}
