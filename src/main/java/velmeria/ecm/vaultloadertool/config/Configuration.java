/*
 * Holds the tool's connection settings (Vault DNS, username, password, debug flag and connection
 * type) along with the active VaultConnection. It is shared as a lazily built singleton, or built
 * directly with explicit values. The singleton path reads vl-config.xml from the working directory
 * on first access. A missing file leaves the fields at their defaults, while a read or parse
 * failure ends the JVM. Connections later read their credentials from here and register themselves
 * through setConnection.
 */
package velmeria.ecm.vaultloadertool.config;

import java.io.File;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class Configuration {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private String configFile = "vl-config.xml";
    private String username;
    private String password;
    private String dns;
    /**
     * No setter exists, so VaultConnector always sees "API".
     */
    private String connectionType = "API";
    private VaultConnection vaultConnection;
    private boolean debug = false;
    private boolean configFileExists;

    private static final Logger LOGGER = Logger.getLogger(Configuration.class);

    /**
     * Package-private so that only the holder builds the singleton. Any failure prints a message
     * and exits with status -1 rather than returning a half-set instance.
     */
    Configuration() {
        try {
            setupConfig();
        } catch (VDLException vdle) {
            LOGGER.warn("Error parsing configuration file.", vdle);
            System.out.println(vdle.getMessage());
            System.exit(-1);
        } catch (Exception ex) {
            LOGGER.warn("An unexpected error occurred", ex);
            System.out.println("An unexpected error occurred.");
            System.exit(-1);
        }
    }

    /**
     * Skips the config file entirely, so configFileExists stays false and the connection type
     * stays "API".
     */
    public Configuration(String dns, String username, String password) {
        setDNS(dns);
        setUsername(username);
        setPassword(password);
    }

    /**
     * Initialization-on-demand holder: JVM class initialization runs the constructor once, on the
     * first getInstance call, without explicit locking.
     */
    private static class ConfigurationHolder {
        private static final Configuration INSTANCE = new Configuration();
    }

    public static Configuration getInstance() {
        return Configuration.ConfigurationHolder.INSTANCE;
    }

    private void setupConfig() throws VDLException {
        Document doc = null;

        try {
            File configFile = new File(getConfigFile());
            // Recorded before the early return so callers can tell a missing file from one that
            // loaded.
            configFileExists = configFile.exists();

            if (!configFileExists) {
                return;
            }

            String configXml = Util.readFile(getConfigFile());
            doc = Util.getXmlFromString(configXml);
        } catch (Exception ex) {
            LOGGER.warn("Error parsing configuration file.", ex);
            // Read and parse errors of every kind collapse into one INVALID_FILE_FORMAT error; the
            // cause goes only to the log.
            throw new VDLException(VDLError.INVALID_FILE_FORMAT, "Error parsing configuration file.");
        }

        Element configuration = doc.getRootElement();
        setupDNS(configuration);
        setupCredentials(configuration);
    }

    private void setupDNS(Element configuration) throws VDLException {
        Element dnsElem = configuration.getChild("dns");

        if (dnsElem != null) {
            String dnsParam = dnsElem.getText();

            if (!dnsParam.contains("https://")) {
                dnsParam = "https://" + dnsParam;
            }

            dns = dnsParam;
        }
    }

    private void setupCredentials(Element configuration) throws VDLException {
        // Only the username element is read here; the password field keeps whatever setPassword
        // gave it.
        Element usernameElem = configuration.getChild("username");

        if (usernameElem != null) {
            username = usernameElem.getText();
        }
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDNS() {
        return dns;
    }

    public void setDNS(String dns) {
        this.dns = dns;
    }

    public boolean isDebugOn() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean configFileExists() {
        return configFileExists;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public VaultConnection getConnection() {
        return vaultConnection;
    }

    public void setConnection(VaultConnection vaultConnection) {
        this.vaultConnection = vaultConnection;
    }
}
