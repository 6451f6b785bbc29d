/*
 * Parsed form of a service token: top-level token, category, status and kind values plus nested
 * info and device objects, with the device pointing at a relay interface. The nested classes
 * expose their snake_case fields through camelCase getters and have no setters, so their contents
 * are filled outside the shown methods. Status is stored as a nullable Boolean but can also be set
 * and read as an int.
 */
package com.galsario.fulong.json;

public class FulongServiceTokenJson {
    private String token;
    private Integer category;
    private Boolean status;
    private Integer kind;
    private FulongTokenInfoJson info;
    private FulongTokenDeviceJson device;

    /**
     * Non-static inner class, so each instance belongs to an enclosing FulongServiceTokenJson; the
     * same holds for the other two nested classes.
     */
    public class FulongTokenInfoJson {
        private String name;
        private String desc;
        private String start_time;
        private Integer duration;
        private String host_name;
        private String credential;

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getStartTime() {
            return start_time;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getHostName() {
            return host_name;
        }

        public String getCredential() {
            return credential;
        }
    }

    /**
     * Network endpoint of the device's relay: host name, address, port and the relay_key_smx
     * value, which getRelayKey returns unchanged.
     */
    public class FulongTokenInterfaceJson {
        private String fqdn;
        private String ip_addr;
        private int port;
        private String relay_key_smx;

        public String getFqdn() {
            return fqdn;
        }

        public String getIpAddr() {
            return ip_addr;
        }

        public int getPort() {
            return port;
        }

        public String getRelayKey() {
            return relay_key_smx;
        }
    }

    public class FulongTokenDeviceJson {
        private String name;
        private String dev_uuid;
        private String version;
        /**
         * Links the device to its relay endpoint; null when the parsed data has none.
         */
        private FulongTokenInterfaceJson relay_interface;

        public String getName() {
            return name;
        }

        public String getDevUuid() {
            return dev_uuid;
        }

        public String getVersion() {
            return version;
        }

        public FulongTokenInterfaceJson getRelayInterface() {
            return relay_interface;
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    /**
     * Any nonzero int counts as true, so setStatus(5) followed by getStatusToInt() yields 1, not
     * 5.
     */
    public void setStatus(int status) {
        this.status = status != 0;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public String getToken() {
        return this.token;
    }

    public Integer getCategory() {
        return this.category;
    }

    public Boolean getStatus() {
        return this.status;
    }

    /**
     * Reverses the int form three ways: null stays null, true gives 1 and false gives 0.
     */
    public Integer getStatusToInt() {
        return (this.status != null)? ((this.status)? 1 : 0) : null;
    }

    public Integer getKind() {
        return this.kind;
    }

    public FulongTokenInfoJson getInfo() {
        return this.info;
    }

    public FulongTokenDeviceJson getDevice() {
        return this.device;
    }

}
