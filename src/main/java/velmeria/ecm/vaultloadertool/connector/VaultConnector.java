/*
 * Picks the VaultConnection implementation from the configured connection type. Every branch
 * builds a VaultApiConnection on the singleton configuration, which needs open before use.
 */
package velmeria.ecm.vaultloadertool.connector;

import velmeria.ecm.vaultloadertool.config.Configuration;

public class VaultConnector {
    public static VaultConnection getConnection() {
        Configuration config = Configuration.getInstance();

        switch (config.getConnectionType()) {
            case "API":
                return new VaultApiConnection();
            default:
                return new VaultApiConnection();
        }
    }
}
