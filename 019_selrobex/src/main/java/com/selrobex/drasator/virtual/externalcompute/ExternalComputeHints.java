/*
 * Declares three registered query hints that take plain string values under fixed names sharing
 * the "external.compute" prefix, plus a bean that the cache-target hint's JSON value is read into.
 * ExternalComputeOptions builds option keys from these hints' names, and the optimizer copies any
 * hint with that prefix into plan-node options. The sink executor later parses the cache-target
 * text into TargetCacheDetails and reads its host URL, user and password.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Base64;

public class ExternalComputeHints {

    /**
     * Shared instances whose names ExternalComputeOptions reads to build its option keys, so
     * changing a NAME constant also changes the matching option key.
     */
    public static final ExternalComputeName EXTERNAL_COMPUTE_NAME = new ExternalComputeName();
    public static final ExternalComputePartitionColumn EXTERNAL_COMPUTE_PARTITION_COLUMN = new ExternalComputePartitionColumn();
    public static final ExternalComputeCacheTargetDetails EXTERNAL_COMPUTE_CACHE_TARGET_DETAILS = new ExternalComputeCacheTargetDetails();

    public static final class ExternalComputeName extends RegisteredHint.Abstract<String> {

        private static final String NAME = "external.compute.name";

        public ExternalComputeName() {
            super(NAME, "Use external compute for vg materialization");
        }

        /**
         * Wraps the raw string under this hint's name with no parsing or checking of its own, so
         * any text, including an empty one, gets through here.
         */
        @Override
        public Hint<String> create(String theValue) throws InvalidHintValue {
            return new BaseHint<>(NAME, theValue);
        }

    }

    public static final class ExternalComputePartitionColumn extends RegisteredHint.Abstract<String> {

        private static final String NAME = "external.compute.partition.column";

        public ExternalComputePartitionColumn() {
            super(NAME, "Use partition columns for external vg materialization");
        }

        @Override
        public Hint<String> create(String theValue) throws InvalidHintValue {
            return new BaseHint<>(NAME, theValue);
        }

    }

    public static final class ExternalComputeCacheTargetDetails extends RegisteredHint.Abstract<String> {

        private static final String NAME = "external.compute.cache.target";

        /**
         * Filled by Jackson through its setters from the cache-target JSON; fields absent from the
         * JSON stay null, and port keeps 5820.
         */
        public static class TargetCacheDetails implements Serializable {

            private String host;
            private String userName;
            /**
             * Holds the Base64 form of the text passed to setPassword, not that text itself.
             */
            private String password;
            private int port = 5820;
            private String targetDatabase;
            private String cacheTargetName;

            public String getHost() {
                return host;
            }

            public void setHost(String theHost) {
                host = theHost;
            }

            public String getUserName() {
                return userName;
            }

            public void setUserName(String theUserName) {
                userName = theUserName;
            }

            /**
             * Decodes the stored form back to the original text with the platform default charset,
             * matching setPassword; a password must have been set first, because decoding a null
             * field throws.
             */
            public String getPassword() {
                byte[] decodedPassword = java.util.Base64.getDecoder().decode(password);
               return new String(decodedPassword);
            }

            public void setPassword(String thePassword) {
                password = Base64.getEncoder().encodeToString(thePassword.getBytes());
            }

            public int getPort() {
                return port;
            }

            /**
             * A port of -1 means "not given" and leaves the current value, so setPort(-1) on a
             * fresh bean keeps 5820.
             */
            public void setPort(int thePort) {
                if (thePort != -1) {
                    port = thePort;
                }
            }

            public String getTargetDatabase() {
                return targetDatabase;
            }

            public void setTargetDatabase(String theTargetDatabase) {
                targetDatabase = theTargetDatabase;
            }

            public String getCacheTargetName() {
                return cacheTargetName;
            }

            public void setCacheTargetName(String theCacheTargetName) {
                cacheTargetName = theCacheTargetName;
            }

            @JsonIgnore
            public String getHostUrl() {
                return String.format("http://%s:%s", host, port);
            }

        }

        public ExternalComputeCacheTargetDetails() {
            super(NAME, "Cache target details for VG cache creation process using external compute");
        }

        @Override
        public Hint<String> create(String theValue) throws InvalidHintValue {
            return new BaseHint<>(NAME, theValue);
        }

    }

}
