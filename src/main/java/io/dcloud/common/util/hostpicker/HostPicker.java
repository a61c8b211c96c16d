package io.dcloud.common.util.hostpicker;

public class HostPicker {
    /**
     * Wraps one host name; getRealHost returns it exactly as it was passed in.
     */
    public static class Host {
        public enum PriorityEnum {
            FIRST
        }

        private final String host;

        public Host(String host, PriorityEnum priority) {
            this.host = host;
        }

        /**
         * The host as it was given: a hidden host is not decoded here.
         */
        public String getRealHost() {
            return host;
        }
    }
}
