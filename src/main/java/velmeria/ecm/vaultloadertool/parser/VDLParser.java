/*
 * Command-line entry point that parses arguments with Apache Commons CLI, loads credentials into
 * the shared Configuration, opens a Vault connection and then runs at most one requested command.
 * main parses against the option set built by addOptions and answers help and version before any
 * connection is made. It then walks a chain of hasOption checks in which the first match runs and
 * returns. Document, record, user, group, export and job commands become an Operation plus a
 * parameter map from getOptionalParams, run through the shared OperationsController and checked by
 * handleOperationResult. File staging commands go to their own processor classes instead, and
 * VDLException failures are printed by main.
 */
package velmeria.ecm.vaultloadertool.parser;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;

import velmeria.ecm.vaultloadertool.config.Configuration;
import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.connector.VaultConnector;
import velmeria.ecm.vaultloadertool.engine.OperationsController;
import velmeria.ecm.vaultloadertool.engine.result.OperationResult;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.fsa.processor.FSACommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.FSAMultiItemCommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.GetCommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.LSCommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.MoveCommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.PutCommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.RMCommandProcessor;
import velmeria.ecm.vaultloadertool.fsa.processor.RenameCommandProcessor;
import velmeria.ecm.vaultloadertool.types.Action;
import velmeria.ecm.vaultloadertool.types.Item;
import velmeria.ecm.vaultloadertool.types.Operation;
import velmeria.ecm.vaultloadertool.util.Util;

/**
 * Every member is static, so main, the handlers and the option builders share one Configuration,
 * one OperationsController and one OptionsWrapper for the whole run.
 */
public class VDLParser {

    /**
     * Shared settings object: main writes the debug flag, username, DNS and password into it, and
     * buildConfigParams reads the DNS and username back out when creating vl-config.xml.
     */
    private static final Configuration config;
    /**
     * Single controller for the run; every Operation-based handler sends its work through it, and
     * printHelp and printVersion read the version string from it.
     */
    private static final OperationsController operationsController;

    /**
     * Obtained through the log4j 1.x Logger API, which only works here because of the
     * compatibility property set first in the static block.
     */
    private static final Logger LOGGER;

    /**
     * Built last in the static block; its constructor fills both option sets, and its printHelp
     * reads from operationsController, so that field must already be assigned.
     */
    private static final OptionsWrapper optionsWrapper;

    static {
        // These properties are set before the Logger lookup further down so that they are already
        // present when the logging library reads its settings; moving them after getLogger would
        // leave them unseen.
        System.setProperty("log4j2.disable.jmx", "true");
        System.setProperty("log4j1.compatibility", "true");
        List<String> packages = Arrays.asList("org.apache.log4j", "org.apache.logging.log4j.core");
        // Registers the log4j package names with the log4j2 plugin manager, so plugins from those
        // packages can be found during configuration.
        PluginManager.addPackages(packages);
        config = Configuration.getInstance();
        operationsController = new OperationsController();
        LOGGER = Logger.getLogger(VDLParser.class);
        optionsWrapper = new OptionsWrapper();
    }

    /**
     * Keeps two separate Options sets: one used for parsing the real command line and one used
     * only to print help.
     */
    private static class OptionsWrapper {

        /**
         * Parsing set: argument options, the command group, the FSA flags, plus -d, -validate,
         * -ftp and -filecheck, which are accepted but not shown in the help text.
         */
        private final Options options = new Options();

        /**
         * Help set: the same argument options, command group and FSA flags, but without -d,
         * -validate, -ftp and -filecheck, so those four never appear in the printed usage.
         */
        private final Options helpOptions = new Options();

        public OptionsWrapper() {
            // Both sets are filled in one call so they share the same command and output
            // OptionGroup instances.
            addOptions(options, helpOptions);
        }

        public void printHelp() {
            HelpFormatter help = new HelpFormatter();
            String version = operationsController.getVersion();
            // A null version yields an empty suffix; otherwise a "v" is prefixed, so a version of
            // 1.2 gives the header "Vault Loader v1.2".
            version = (version == null) ? "" : "v" + version;
            // The 500-column width keeps the long usage strings in the option descriptions from
            // being wrapped across lines.
            help.printHelp(500, "Vault Loader " + version, "", helpOptions, "");
        }

        public CommandLine parseOptions(CommandLineParser parser, String[] args) throws Exception {
            // Parsing always uses the full set, never helpOptions; a ParseException is thrown for
            // unknown options, missing required arguments, or two options from the same
            // OptionGroup, and main turns that into a help printout and exit code -1.
            return parser.parse(options, args);
        }

    }

	/**
	 * Builds both option sets. Each command sits in one OptionGroup, so Commons CLI rejects a
	 * command line naming two commands, and main's dispatch chain can rely on at most one being
	 * present.
	 */
	private static void addOptions(final Options options, final Options helpOptions) {
        // Declared with an argument, then made optional below, so both "-jobstatus" and
        // "-jobstatus <JOB-ID>" parse; handleJobStatusOption only adds a jobId when a value was
        // given.
        final Option jobStatus = new Option("jobstatus", true,
                "Print job status for all actions or a specific job; Usage: \"-jobstatus [<JOB-ID>]\"");
        jobStatus.setOptionalArg(true);

        // Mutually exclusive group holding every command, including help and version; selecting a
        // second member during parsing raises an exception instead of running either.
        OptionGroup commandOptions = new OptionGroup();
        // The help and version options carry long names, which is why main can test for "help" and
        // "version" rather than "h" and "v".
        commandOptions.addOption(new Option("h", "help", false, "Print this message"))
                .addOption(new Option("createdocuments", false,
                        "Create documents; Usage: \"-createdocuments -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("createrelationships", false,
                        "Create relationships; Usage: \"-createrelationships -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("createdvr", false,
                        "Create documents, document versions, role assignments; Usage \"-createdvr -csv <CSV>\""))
                .addOption(new Option("updatedocuments", false,
                        "Update documents; Usage: \"-updatedocuments -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("createdocumentattachments", false,
                        "Create document attachments; Usage: \"-createdocumentattachments -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("deletedocumentattachments", false,
                        "Delete document attachments; Usage: \"-deletedocumentattachments -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("updateroles", false,
                        "Update document role assignments; Usage: \"-updateroles -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("v", "version", false, "Print version information"))
                .addOption(new Option("createversions", false,
                        "Create versions for an existing document; Usage: \"-createversions -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("createrenditions", false,
                        "Create renditions for an existing document; Usage: \"-createrenditions -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("create", true,
                        "Create object records; Usage: \"-create <OBJECT_NAME> -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("update", true,
                        "Update object records; Usage: \"-update <OBJECT_NAME> -csv <CSV> [-idParam <EXTERNAL_ID>] [-m <MAPPING>]\""))
                .addOption(new Option("delete", true,
                        "Delete object records; Usage: \"-delete <OBJECT_TYPE> [-csv <CSV>] [-all] [-idParam <EXTERNAL_ID>] [-m <MAPPING>]\""))
                .addOption(new Option("createattachments", true,
                        "Create object attachments; Usage: \"-createattachments <OBJECT_NAME> -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("deleteattachments", true,
                        "Delete object attachments; Usage: \"-deleteattachments <OBJECT_NAME> -csv <CSV> [-idParam <EXTERNAL_ID>] [-m <MAPPING>]\""))
                .addOption(new Option("deleterelationships", false,
                        "Delete Relationships; Usage: \"-deleterelationships -csv <CSV>\""))
                .addOption(new Option("deleteroles", false,
                        "Delete document role assignments; Usage: \"-deleteroles [-csv <CSV>] [-m <MAPPING>]\""))
                .addOption(new Option("export", true,
                        "Export object records; Usage: \"-export <OBJECT_TYPE> -csv <CSV> [-columns COLUMNS] [-where WHERE] [-headers]\""))
                .addOption(new Option("exportdocuments", false,
                        "Export document; Usage \"-exportdocuments -csv <CSV> [-where WHERE]" +
                                "[-noneditable] [-headers] [-type \"TYPE\"] [-subtype \"SUBTYPE\"] " +
                                "[-classification \"CLASSIFICATION\"] [-source] [-allversions] [-renditions]\""))
                .addOption(new Option("exportrelationships", false,
                        "Export document relationships; Usage \"-exportrelationships -csv <CSV> [-where WHERE] " +
                                "[-noneditable] [-headers] [-type \"TYPE\"] [-subtype \"SUBTYPE\"] " +
                                "[-classification \"CLASSIFICATION\"] [-columns COLUMNS]\""))
                .addOption(new Option("exportdoctypes", false,
                        "Export document type hierarchy; Usage \"-exportdoctypes -csv <CSV> [-type \"TYPE\"] " +
                                "[-subtype \"SUBTYPE\"] [-classification \"CLASSIFICATION\"]\""))
                .addOption(new Option("exportusers", false,
                        "Export users; Usage \"-exportusers -csv <CSV> [-columns COLUMNS] [-where WHERE] " +
                                "[-noneditable] [-headers]\""))
                .addOption(new Option("exportgroups", false,
                        "Export user groups; Usage \"-exportgroups -csv <CSV> [-columns COLUMNS] [-noneditable] " +
                                "[-headers]\""))
                .addOption(new Option("upsert", true,
                        "Upsert object records; Usage: \"-upsert <OBJECT_TYPE> -idParam <EXTERNAL_ID> -csv <CSV> " +
                                "[-m <MAPPING>]\""))
                .addOption(new Option("createusers", false,
                        "Create users; Usage: \"-createusers -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("updateusers", false,
                        "Update users; Usage: \"-updateusers -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("upsertusers", false,
                        "Upsert users; Usage: \"-upsertusers -idParam <EXTERNAL_ID> -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("creategroups", false,
                        "Create groups of users; Usage: \"-creategroups -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("updategroups", false,
                        "Update user groups; Usage: \"-updategroups -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("upsertgroups", false,
                        "Upsert user groups; Usage: \"-upsertgroups -idParam <EXTERNAL_ID> -csv <CSV> [-m <MAPPING>]\""))
                .addOption(new Option("assignobjectroles", true,
                        "Assign users and groups to roles; Usage: \"-assignobjectroles <OBJECT_NAME> " +
                                "-csv <CSV>\""))
                .addOption(new Option("removeobjectroles", true,
                        "Remove users and groups from roles; Usage: \"-removeobjectroles <OBJECT_NAME> " +
                                "-csv <CSV>\""))
                .addOption(getFSACommandOption(
                        "ls",
                        "List directories and files in remote file staging area; Usage: \"-ls [<item>] [-l] [-R] [-output <output> | -outputoverwrite <output>]\"",
                        Option.UNLIMITED_VALUES, true)).addOption(getFSACommandOption(
                        "mkdir",
                        "Create a directory in remote file staging area; Usage: \"-mkdir <item> <item>...\"",
                        Option.UNLIMITED_VALUES, true)).addOption(getFSACommandOption(
                        "rm",
                        "Delete a directory or file in remote file staging area; Usage: \"-rm <item> <item>... [-R]\"",
                        Option.UNLIMITED_VALUES, true)).addOption(getFSACommandOption(
                        "put",
                        "Uploads a directory or file to remote file staging area; Usage: \"-put <item> -parent <parent> "
                                + "[-overwrite] [-R] [-concurrent <number>] "
                                + "[-output <output> | -outputoverwrite <output>]\"",
                        Option.UNLIMITED_VALUES, true)).addOption(getFSACommandOption(
                        "rename",
                        "Rename a directory or file in remote file staging area; Usage: \"-rename <item> <newitem>\"",
                        Option.UNLIMITED_VALUES, true)).addOption(getFSACommandOption(
                        "get",
                        "Downloads a directory or file from remote file staging area; Usage: \"-get <item> <item>... " +
                                "[-downloadpath <folder>] [-overwrite] [-R] [-concurrent <number>] " +
                                "[-output <output> | -outputoverwrite <output>]\"",
                        Option.UNLIMITED_VALUES, true)).addOption(getFSACommandOption(
                        "move",
                        "Move a directory or file in remote file staging area; Usage: \"-move <item> <path> " +
                                "[-overwrite]\"",
                        Option.UNLIMITED_VALUES, true)).addOption(jobStatus)
                .addOption(new Option("jobresults", true, "Download job results; Usage: \"-jobresults <jobId>\""));

        // addArgOptions is called once per set, so each set holds its own Option instances for the
        // argument flags, while the command group object is shared by both sets.
        addArgOptions(options).addOptionGroup(commandOptions).addOption(new Option("d", "debug", false, "Debug flag"))
                .addOption(new Option("validate", false,
                        "Validate a createdocuments CSV; Usage: \"-validate -csv <CSV> [-m <MAPPING>] [-output " +
                                "<OUTPUT_FILE>] [-filecheck]\""))
                .addOption(new Option("ftp", false,
                        "Setting this flag will upload missing files to FTP server. Applicable only to actions " +
                                "that involve use of the FTP server."))
                .addOption(new Option("filecheck", false, "Setting this flag will check for missing files on FTP " +
                        "server."));

        // Same arguments and command group as the parsing set, but without the debug, validate,
        // ftp and filecheck flags added above.
        addArgOptions(helpOptions).addOptionGroup(commandOptions);

        // Puts -output and -outputoverwrite in one exclusive group, so a command line can name
        // only one of the two output targets.
        OptionGroup fsaCommandOutputArgOptions = new OptionGroup();
        fsaCommandOutputArgOptions.addOption(new Option("output", true, "Output file argument")).addOption(
                new Option("outputoverwrite", true, "Output file argument"));

        // File staging flags for the parsing set; -concurrent is taken as free text here and its
        // range is not checked in this class.
        options.addOptionGroup(fsaCommandOutputArgOptions)
                .addOption(new Option("l", false, "List directories and files in details"))
                .addOption(new Option("R", false, "Recurse sub-directories"))
                .addOption(new Option("parent", true, "Parent directory argument"))
                .addOption(new Option("concurrent", true, "Number of concurrent process argument (1 to 10)"))
                .addOption(new Option("downloadpath", true, "Local directory argument"))
                .addOption(new Option("overwrite", false, "Overwrite directory or file"));

        // Same file staging flags again for the help set, since Option objects are created fresh
        // for each set rather than shared.
        helpOptions.addOptionGroup(fsaCommandOutputArgOptions)
                .addOption(new Option("l", false, "List directories and files in details"))
                .addOption(new Option("R", false, "Recurse sub-directories"))
                .addOption(new Option("parent", true, "Parent directory argument"))
                .addOption(new Option("downloadpath", true, "Local directory argument"))
                .addOption(new Option("overwrite", false, "Overwrite directory or file"))
                .addOption(new Option("concurrent", true, "Number of concurrent process argument (1 to 10)"));
    }

	/**
	 * Creates a file staging command option; all calls in addOptions pass Option.UNLIMITED_VALUES
	 * and true, so each such command accepts zero or more values.
	 */
	private static Option getFSACommandOption(final String commandName, final String description, final int argNumber,
			final boolean optionalArg) {
		// Created with hasArg true so that setArgs and setOptionalArg below have an argument to
		// configure.
		final Option option = new Option(commandName, true, description);
    	// With an optional argument, a bare "-ls" still parses, leaving the item list empty.
    	option.setOptionalArg(optionalArg);
    	// UNLIMITED_VALUES lets the option collect every following token until the next option, so
    	// "-mkdir a b c" yields three items.
    	option.setArgs(argNumber);
    	return option;
	}

    /**
     * Adds the shared argument options to the given set and returns that same set so the caller
     * can keep chaining addOption calls.
     */
    private static Options addArgOptions(final Options opts) {
        // The short names "u", "p" and "m" are the keys that getCommandLineCredentials and
        // getOptionalParams read back.
        return opts.addOption(new Option("u", "username", true, "Username argument"))
                .addOption(new Option("p", "password", true, "Password argument"))
                .addOption(new Option("dns", true,
                        "DNS argument, for example, \"-dns https://your-vault.veevavault.com\""))
                .addOption(new Option("csv", true, "CSV filepath argument"))
                .addOption(new Option("m", "mapping", true, "Mapping filepath argument"))
                .addOption(new Option("metadata", false,
                        "Deprecated: This flag is deprecated and will be ignored"))
                .addOption(new Option("all", false,
                        "Setting this flag will delete all object records of the specified object type on a -delete action"))
                .addOption(new Option("columns", true,
                        "Object fields to export in an -export action. Must match format of a VQL select clause."))
                .addOption(new Option("where", true,
                        "Condition that must be true for results in an -export action. Match format of a VQL where clause."))
                .addOption(new Option("idParam", true, "External ID to search records against"))
                .addOption(new Option("noneditable", false, "Include the non-editable fields"))
                .addOption(new Option("headers", false, "Only return the column headings, not data"))
                .addOption(new Option("type", true, "Filter based on Document Type"))
                .addOption(new Option("subtype", true, "Filter based on Document Type: Subtype"))
                .addOption(new Option("classification", true,
                        "Filter based on Document Type: Subtype: Classification"))
                .addOption(new Option("async", false, "Complete operation asynchronously; Usage \"-async\""))
                .addOption(new Option("source", false, "Include source file in output"))
                .addOption(new Option("allversions", false, "Include all document versions"))
                .addOption(new Option("renditions", false,
                        "Include document renditions in output " +
                                "#Is this Viewable Rendition only, or all renditions"))
                .addOption(new Option("includeFields", false, "Include the input fields in the output success log"))
                .addOption(new Option("recordmigrationmode", false, "Record Migration Mode"))
                .addOption(new Option("documentmigrationmode", false, "Document Migration Mode"));
    }

    /**
     * Prints whatever the controller reports, including the text "null" if no version is
     * available, unlike printHelp which substitutes an empty string.
     */
    private static void printVersion() {
        String version = operationsController.getVersion();
        System.out.println("Version: " + version);
    }

    /**
     * Runs in fixed stages: parse, help and version, debug flag, connection and credentials, then
     * a single command dispatch. Help and version are answered before any connection so they work
     * without credentials.
     */
    public static void main(final String[] args) {
        System.out.println("Vault Loader. (c)Acme Corp 2014-2021. All rights reserved.");

        CommandLineParser parser = new DefaultParser();
        // Only assigned when the configuration has no connection yet; it is handed to the file
        // staging processors further down.
        VaultConnection conn = null;

        try {
            CommandLine commandLine = null;
            try {
                // Parse errors are caught here rather than by the outer handlers, so a bad command
                // line always ends with the message, the help text and exit code -1.
                commandLine = optionsWrapper.parseOptions(parser, args);
            } catch (Exception ex) {
                LOGGER.warn("Exception occurred trying to parse options", ex);
                System.out.println(ex.getMessage());
                optionsWrapper.printHelp();
                // System.exit stops the JVM, so commandLine is never used below while still null.
                System.exit(-1);
            }

            if (commandLine.hasOption("help")) {
                optionsWrapper.printHelp();
                return;
            }

            if (commandLine.hasOption("version")) {
                printVersion();
                return;
            }

            // Set before any connection is opened so that later steps run with debug already
            // enabled.
            if (commandLine.hasOption("debug")) {
                config.setDebug(true);
            }

            // Credentials and the connection are only set up when the configuration does not
            // already hold a connection.
            if (config.getConnection() == null) {
                conn = VaultConnector.getConnection();
                // First run without a config file: username and DNS must be given on the command
                // line, and they are then saved to vl-config.xml for later runs.
                if (!config.configFileExists()) {
                    getCommandLineCredentials(commandLine, true);
                    exportConfigFile();
                } else {
                    // A config file exists, so command-line values are optional and only override
                    // what was loaded when supplied.
                    getCommandLineCredentials(commandLine, false);
                }
                // The connection is opened only after credentials have been placed in config, so
                // it sees the username, DNS and password set above.
                conn.open();

            }

            // Runs for every remaining command, whether or not the branch above opened a
            // connection.
            operationsController.establishVaultConnection();

            // The validate and filecheck flags are outside the command group, so they can appear
            // together with a command; because they are checked first, "-validate
            // -createdocuments" runs only the validation.
            if (commandLine.hasOption("validate")) {
                handleValidateOption(commandLine);
                return;
            }

            if (commandLine.hasOption("filecheck")) {
                handleFilecheckOption(commandLine);
                return;
            }

            // From here on each check tests one member of the command group; since the group
            // allows only one member per command line, the order of these checks decides nothing
            // among them.
            if (commandLine.hasOption("createdocuments")) {
                handleCreateDocumentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("updatedocuments")) {
                handleUpdateDocumentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createdocumentattachments")) {
                handleCreateDocumentAttachmentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("deletedocumentattachments")) {
                handleDeleteDocumentAttachmentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("updateroles")) {
                handleUpdateRolesOption(commandLine);
                return;
            }

            if (commandLine.hasOption("deleteroles")) {
                handleDeleteRolesOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createversions")) {
                handleCreateVersionsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createrenditions")) {
                handleCreateRenditionsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("create")) {
                handleCreateRecordsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("upsert")) {
                handleUpsertRecordsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("update")) {
                handleUpdateRecordsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("delete")) {
                handleDeleteRecordsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createattachments")) {
                handleCreateRecordAttachmentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("deleteattachments")) {
                handleDeleteRecordAttachmentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createusers")) {
                handleCreateUsersOption(commandLine);
                return;
            }

            if (commandLine.hasOption("updateusers")) {
                handleUpdateUsersOption(commandLine);
                return;
            }

            if (commandLine.hasOption("upsertusers")) {
                handleUpsertUsersOption(commandLine);
                return;
            }

            if (commandLine.hasOption("creategroups")) {
                handleCreateGroupsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("updategroups")) {
                handleUpdateGroupsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("upsertgroups")) {
                handleUpsertGroupsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("assignobjectroles")) {
                handleAssignObjectRolesOption(commandLine);
                return;
            }

            if (commandLine.hasOption("removeobjectroles")) {
                handleRemoveObjectRolesOption(commandLine);
                return;
            }

            if (commandLine.hasOption("export")) {
                handleExportRecordsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("exportdocuments")) {
                handleExportDocumentsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("exportrelationships")) {
                handleExportRelationshipsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("exportdoctypes")) {
                handleExportDocTypesOption(commandLine);
                return;
            }

            if (commandLine.hasOption("exportusers")) {
                handleExportUsersOption(commandLine);
                return;
            }

            if (commandLine.hasOption("exportgroups")) {
                handleExportGroupsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("jobstatus")) {
                handleJobStatusOption(commandLine);
                return;
            }

            if (commandLine.hasOption("jobresults")) {
                handleJobResultsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createdvr")) {
                handleCreateDocumentsVersionsRolesOption(commandLine);
                return;
            }

            if (commandLine.hasOption("createrelationships")) {
                handleCreateRelationshipsOption(commandLine);
                return;
            }

            if (commandLine.hasOption("deleterelationships")) {
                handleDeleteRelationshipsOption(commandLine);
                return;
            }

            // File staging commands bypass OperationsController and getOptionalParams; each
            // processor reads its own options from the CommandLine and works over conn.
            if (commandLine.hasOption("get")) {
                // Only the get processor also receives the raw argument array in addition to the
                // parsed CommandLine.
                new GetCommandProcessor(commandLine, conn, args).process();
                return;
            }

            if (commandLine.hasOption("put")) {
                new PutCommandProcessor(commandLine, conn).process();
                return;
            }

            if (commandLine.hasOption("ls")) {
                new LSCommandProcessor(commandLine, conn).process();
                return;
            }

            if (commandLine.hasOption("mkdir")) {
                // mkdir has no dedicated class; the generic multi-item processor is told which
                // action to run through the SupportedAction value.
                new FSAMultiItemCommandProcessor(commandLine, conn, FSACommandProcessor.SupportedAction.MKDIR)
                        .process();
                return;
            }

            if (commandLine.hasOption("rm")) {
                new RMCommandProcessor(commandLine, conn).process();
                return;
            }

            if (commandLine.hasOption("rename")) {
                new RenameCommandProcessor(commandLine, conn).process();
                return;
            }

            if (commandLine.hasOption("move")) {
                new MoveCommandProcessor(commandLine, conn).process();
                return;
            }

            // Reached when no command option matched, for example when only -u, -p and -dns were
            // given.
            optionsWrapper.printHelp();
        } catch (MissingArgumentException vdle) {
            LOGGER.warn(vdle.getMessage(), vdle);
            System.out.println(vdle.getMessage());
        } catch (VDLException vdle) {
            LOGGER.warn(vdle.getMessage(), vdle);
            System.out.println(vdle.getMessage());
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            System.out.println("An unexpected error occurred.");
        }
    }

    /**
     * Copies username, DNS and password from the command line into config. With required true, a
     * missing username or DNS throws MISSING_PARAMETER; username is checked first, so when both
     * are missing only the username error is reported. With required false, absent values leave
     * config unchanged.
     */
    private static void getCommandLineCredentials(final CommandLine commandLine, final boolean required)
            throws VDLException {
        String username = commandLine.getOptionValue("u");
        if (!Util.hasValue(username)) {
            if (required) {
                throw new VDLException(VDLError.MISSING_PARAMETER, "Username not provided.");
            }
        } else {
            config.setUsername(username);
        }

        String dns = commandLine.getOptionValue("dns");
        if (!Util.hasValue(dns)) {
            if (required) {
                throw new VDLException(VDLError.MISSING_PARAMETER, "DNS not provided.");
            }
        } else {
            if (!dns.contains("https://")) {
                dns = "https://" + dns;
            }
            config.setDNS(dns);
        }

        String password = commandLine.getOptionValue("p");
        if (!Util.hasValue(password)) {
            // The password is never required as an option; when -p is absent the user is asked for
            // it on the console instead.
            promptForPassword();
        } else {
            config.setPassword(password);
        }
    }

    /**
     * Asks for the password only when an interactive console exists and config does not already
     * hold a password; without a console, for example with redirected input, nothing is set and no
     * error is raised here.
     */
    private static void promptForPassword() {
        Console cnsl = System.console();
        if (cnsl != null && !Util.hasValue(config.getPassword())) {
            // readPassword hides the typed text from the screen; the returned char array is turned
            // into a String for config.
            char[] pwd = cnsl.readPassword("Password: ");
            config.setPassword(new String(pwd));
        }
    }

    /**
     * Writes vl-config.xml in the working directory holding the DNS and username, never the
     * password. An existing file is left untouched, and on an I/O error a partly written file is
     * deleted so the next run does not mistake it for a valid config.
     */
    private static void exportConfigFile() {
        File configFile = new File("vl-config.xml");
        if (!configFile.exists()) {
            Writer configWriter = null;
            try {
                configFile.createNewFile();
                // The file was just created empty, so append mode makes no difference here; the
                // stream is written as UTF-8 to match the encoding declared in the XML header.
                configWriter = new OutputStreamWriter(new FileOutputStream(configFile, true), "UTF-8");
                configWriter.write(buildConfigContents());
                System.out.println("Created configuration file: vl-config.xml");
            } catch (IOException e) {
                LOGGER.warn("Config file can't be created", e);
                // Removes the file that createNewFile may already have made, so a failed write
                // does not leave an empty or partial config behind.
                if (configFile.exists()) {
                    configFile.delete();
                }
            } finally {
                if (configWriter != null) {
                    try {
                        configWriter.close();
                    } catch (IOException e) {
                        // A failure while closing is ignored; the success message has already been
                        // printed by then.
                        return;
                    }
                }
            }
        }
    }

    private static String buildConfigContents() {
        StringBuilder configBuilder = new StringBuilder();
        configBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator()
                + System.lineSeparator());
        configBuilder.append("<config>" + System.lineSeparator());
        configBuilder.append(buildConfigParams());
        configBuilder.append("</config>");
        return configBuilder.toString();
    }

    /**
     * Reads the values just placed in config by getCommandLineCredentials and inserts them between
     * the tags as they are, each element on its own tab-indented line.
     */
    private static String buildConfigParams() {
        StringBuilder cpBuilder = new StringBuilder();
        cpBuilder.append("\t<dns>").append(config.getDNS()).append("</dns>" + System.lineSeparator());
        cpBuilder.append("\t<username>").append(config.getUsername()).append("</username>" + System.lineSeparator());
        return cpBuilder.toString();
    }

    /**
     * A CSV path is required; without it the help is printed and the method returns normally, so
     * no error is reported and the exit code stays 0.
     */
    private static void handleValidateOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("csv")) {
            optionsWrapper.printHelp();
            return;
        }

        // The operation uses only an Action with no Item; all remaining inputs travel in the map
        // built by getOptionalParams.
        handleOperationResult(operationsController.performOperation(new Operation(Action.VALIDATE),
                getOptionalParams(commandLine)));
    }

    private static void handleFilecheckOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("csv")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.FILECHECK),
                getOptionalParams(commandLine)));
    }

    /**
     * Each plain handler pairs an Action with an Item, passes every option collected by
     * getOptionalParams, and leaves all validation of those parameters to the controller.
     */
    private static void handleCreateDocumentsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.CREATE, Item.DOCUMENT),
                getOptionalParams(commandLine)));
    }

    private static void handleUpdateDocumentsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.UPDATE, Item.DOCUMENT),
                getOptionalParams(commandLine)));
    }

    private static void handleCreateDocumentAttachmentsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.CREATE, Item.DOCATTACHMENT), getOptionalParams(commandLine)));
    }

    private static void handleDeleteDocumentAttachmentsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.DELETE, Item.DOCATTACHMENT), getOptionalParams(commandLine)));
    }

    private static void handleUpdateRolesOption(final CommandLine commandLine) throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.UPDATE, Item.ROLE),
                getOptionalParams(commandLine)));
    }

    private static void handleDeleteRolesOption(final CommandLine commandLine) throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.DELETE, Item.ROLE),
                getOptionalParams(commandLine)));
    }

    private static void handleCreateVersionsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController
                .performOperation(new Operation(Action.CREATE, Item.VERSION), getOptionalParams(commandLine)));
    }

    private static void handleCreateRenditionsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController
                .performOperation(new Operation(Action.CREATE, Item.RENDITION), getOptionalParams(commandLine)));
    }

    private static void handleCreateRecordsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController
                .performOperation(new Operation(Action.CREATE, Item.RECORD), getOptionalParams(commandLine)));
    }

    /**
     * Upsert needs an external id to match existing records; without -idParam the help is printed
     * and nothing is sent to the controller.
     */
    private static void handleUpsertRecordsOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("idParam")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController
                .performOperation(new Operation(Action.UPSERT, Item.RECORD), getOptionalParams(commandLine)));
    }

    private static void handleUpdateRecordsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController
                .performOperation(new Operation(Action.UPDATE, Item.RECORD), getOptionalParams(commandLine)));
    }

    /**
     * Records can be deleted either from a CSV or with -all, but not both; the check runs before
     * any call to the controller.
     */
    private static void handleDeleteRecordsOption(final CommandLine commandLine)
            throws VDLException {
        // Giving both only prints a message and returns normally, so no exception reaches main and
        // nothing is deleted.
        if (commandLine.hasOption("csv") && commandLine.hasOption("all")) {
            System.out.println("You may specify only one way of deleting Object records.");
            return;
        }
        handleOperationResult(operationsController
                .performOperation(new Operation(Action.DELETE, Item.RECORD), getOptionalParams(commandLine)));
    }

    private static void handleCreateRecordAttachmentsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.CREATE_ATTACHMENTS, Item.RECORD), getOptionalParams(commandLine)));
    }

    private static void handleDeleteRecordAttachmentsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.DELETE_ATTACHMENTS, Item.RECORD), getOptionalParams(commandLine)));
    }

    private static void handleCreateUsersOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.CREATE, Item.USER),
                getOptionalParams(commandLine)));
    }

    private static void handleUpdateUsersOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.UPDATE, Item.USER),
                getOptionalParams(commandLine)));
    }

    private static void handleUpsertUsersOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("idParam")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.UPSERT, Item.USER),
                getOptionalParams(commandLine)));

    }

    private static void handleCreateGroupsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.CREATE, Item.GROUP),
                getOptionalParams(commandLine)));
    }

    private static void handleUpdateGroupsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.UPDATE, Item.GROUP),
                getOptionalParams(commandLine)));
    }

    private static void handleUpsertGroupsOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("idParam")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.UPSERT, Item.GROUP),
                getOptionalParams(commandLine)));
    }

    private static void handleAssignObjectRolesOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.ASSIGN_ROLES, Item.RECORD), getOptionalParams(commandLine)));
    }

    private static void handleRemoveObjectRolesOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.REMOVE_ROLES, Item.RECORD), getOptionalParams(commandLine)));
    }

    private static void handleExportRecordsOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("csv")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController
                .performOperation(new Operation(Action.EXPORT, Item.RECORD), getOptionalParams(commandLine)));
    }

    /**
     * A CSV is needed unless the export pulls source files or renditions, in which case -csv may
     * be left out.
     */
    private static void handleExportDocumentsOption(final CommandLine commandLine)
            throws VDLException {
        boolean isNotSourceOrRenditionExtract = !commandLine.hasOption("source") && !commandLine.hasOption("renditions");
        boolean hasNoCsvOption = !commandLine.hasOption("csv");

        // Help is shown only when neither -source nor -renditions is present and -csv is also
        // missing; for example "-exportdocuments -source" passes this check.
        if (isNotSourceOrRenditionExtract && hasNoCsvOption) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.EXPORT, Item.DOCUMENT),
                getOptionalParams(commandLine)));
    }

    private static void handleExportRelationshipsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.EXPORT, Item.RELATIONSHIPS),
                getOptionalParams(commandLine)));
    }

    private static void handleCreateRelationshipsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.CREATE, Item.RELATIONSHIPS),
                getOptionalParams(commandLine)));
    }

    private static void handleDeleteRelationshipsOption(final CommandLine commandLine)
            throws VDLException {
        handleOperationResult(operationsController.performOperation(new Operation(Action.DELETE, Item.RELATIONSHIPS),
                getOptionalParams(commandLine)));
    }

    private static void handleExportDocTypesOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("csv")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.EXPORT, Item.DOCTYPE),
                getOptionalParams(commandLine)));
    }

    private static void handleExportUsersOption(final CommandLine commandLine)
            throws VDLException {
        if (!commandLine.hasOption("csv")) {
            optionsWrapper.printHelp();
            return;
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.EXPORT, Item.USER),
                getOptionalParams(commandLine)));
    }

    /**
     * Package-visible rather than private; requires -csv and rejects -where before any parameters
     * are built.
     */
    static void handleExportGroupsOption(final CommandLine commandLine) throws VDLException {
        if (!hasOption(commandLine, "csv")) {
            optionsWrapper.printHelp();
            return;
        }

        if (hasOption(commandLine, "where")) {
            // Thrown rather than printed, so main shows the message and the export never starts.
            throw new VDLException(VDLError.INVALID_PARAMETER, "Flag -where cannot be used with flag -exportgroups");
        }

        handleOperationResult(operationsController.performOperation(new Operation(Action.EXPORT, Item.GROUP),
                getOptionalParams(commandLine)));
    }

    /**
     * Builds its own parameter map instead of calling getOptionalParams, so only the job id is
     * passed and no other option reaches the controller.
     */
    private static void handleJobStatusOption(final CommandLine commandLine)
            throws VDLException {
        Map<String, Object> params = new HashMap<String, Object>();
        // The argument is optional, so this may be null; the map then stays empty and the request
        // covers all jobs rather than one.
        String jobId = commandLine.getOptionValue("jobstatus");
        if (Util.hasValue(jobId)) {
            params.put("jobId", jobId);
        }

        // The Operation carries a null Item because job status is not tied to any item kind.
        handleOperationResult(
                operationsController.performOperation(new Operation(Action.JOBSTATUS, null), params));
    }

    /**
     * Package-visible; requires a job id value and returns after printing help when it is missing.
     */
    static void handleJobResultsOption(final CommandLine commandLine) throws VDLException {
        String jobId = getOptionValue(commandLine, "jobresults");
        if (!Util.hasValue(jobId)) {
            optionsWrapper.printHelp();
            return;
        }

        // The job id reaches the controller through getOptionalParams, which maps the jobresults
        // value to the "jobId" key.
        handleOperationResult(operationsController.performOperation(new Operation(Action.JOBRESULTS, null),
                getOptionalParams(commandLine)));
    }

    /**
     * Package-visible; creates documents, versions and role assignments in one operation and needs
     * -csv, printing help instead when it is absent.
     */
    static void handleCreateDocumentsVersionsRolesOption(final CommandLine commandLine) throws VDLException {
        if (!hasOption(commandLine, "csv")) {
            optionsWrapper.printHelp();
            return;
        }
        handleOperationResult(operationsController.performOperation(
                new Operation(Action.CREATE, Item.DOCROLEVERSION), getOptionalParams(commandLine)));
    }

    /**
     * Thin wrapper around CommandLine.getOptionValue, returning null when the option was not
     * given.
     */
    static String getOptionValue(final CommandLine commandLine, final String option) {
        return commandLine.getOptionValue(option);
    }

    /**
     * Turns parsed options into the controller's parameter map: valued options become strings,
     * flags become Boolean true, and absent options add no key at all. Some keys are renamed, for
     * example m to mapping, noneditable to nonEditable, headers to headersOnly, allversions to
     * allVersions and jobresults to jobId. It can throw before returning when the type, subtype
     * and classification filters are inconsistent.
     */
    static Map<String, Object> getOptionalParams(final CommandLine commandLine) throws VDLException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Keys are only added for options that were present, so the controller can use key
        // presence to tell a missing option from an empty one.
        if (hasOption(commandLine, "csv")) {
            params.put("csv", commandLine.getOptionValue("csv"));
        }
        if (hasOption(commandLine, "m")) {
            params.put("mapping", commandLine.getOptionValue("m"));
        }
        if (hasOption(commandLine, "output")) {
            params.put("output", commandLine.getOptionValue("output"));
        }
        if (hasOption(commandLine, "ftp")) {
            // Flags are stored as Boolean true rather than as the option's value, since these
            // options take no argument.
            params.put("ftp", true);
        }
        // Unlike the other flags, filecheck, source and renditions are stored through
        // getOptionValue; these options take no argument, so the key being present is what marks
        // the flag as set.
        if (hasOption(commandLine, "filecheck")) {
            params.put("filecheck", commandLine.getOptionValue("filecheck"));
        }
        if (hasOption(commandLine, "all")) {
            params.put("all", true);
        }
        if (hasOption(commandLine, "noneditable")) {
            params.put("nonEditable", true);
        }
        if (hasOption(commandLine, "headers")) {
            params.put("headersOnly", true);
        }
        if (hasOption(commandLine, "type")) {
            params.put("type", commandLine.getOptionValue("type"));
        }
        // A subtype filter is only accepted together with a type filter; otherwise help is printed
        // and MISSING_PARAMETER is thrown, stopping the command.
        if (hasOption(commandLine, "subtype")) {
            if (!hasOption(commandLine, "type")) {
                optionsWrapper.printHelp();
                throw new VDLException(VDLError.MISSING_PARAMETER, "Invalid Data: Missing option -type");
            }
            params.put("subtype", commandLine.getOptionValue("subtype"));
        }
        if (hasOption(commandLine, "classification")) {
            // Classification needs both type and subtype, and each missing combination gets its
            // own message: "-classification X" alone reports both missing, "-type T
            // -classification X" reports only -subtype missing.
            if (!hasOption(commandLine, "type") && !hasOption(commandLine, "subtype")) {
                optionsWrapper.printHelp();
                throw new VDLException(VDLError.MISSING_PARAMETER,
                        "Invalid Data: Missing option -type and -subtype");
            } else if (!hasOption(commandLine, "type")) {
                // This line is printed here and the same text is printed again by main from the
                // exception message, so it appears twice on the console.
                System.out.println("Invalid Data: Missing option -type");
                optionsWrapper.printHelp();
                throw new VDLException(VDLError.MISSING_PARAMETER, "Invalid Data: Missing option -type");
            } else if (!hasOption(commandLine, "subtype")) {
                System.out.println("Invalid Data: Missing option -subtype");
                optionsWrapper.printHelp();
                throw new VDLException(VDLError.MISSING_PARAMETER, "Invalid Data: Missing option -subtype");
            }
            params.put("classification", commandLine.getOptionValue("classification"));
        }
        if (hasOption(commandLine, "async")) {
            params.put("async", true);
        }
        if (hasOption(commandLine, "columns")) {
            params.put("columns", commandLine.getOptionValue("columns"));
        }
        // The where clause is URL-encoded before being stored, so "name__v = 'A'" becomes
        // "name__v+%3D+%27A%27".
        if (hasOption(commandLine, "where")) {
            String where = commandLine.getOptionValue("where");

            String encodedWhere = encode(where);
            params.put("where", encodedWhere);
        }
        if (hasOption(commandLine, "source")) {
            params.put("source", commandLine.getOptionValue("source"));
        }
        if (hasOption(commandLine, "renditions")) {
            params.put("renditions", commandLine.getOptionValue("renditions"));
        }
        if (hasOption(commandLine, "includeFields")) {
            params.put("includeFields", true);
        }
        if (hasOption(commandLine, "allversions")) {
            params.put("allVersions", true);
        }
        if (hasOption(commandLine, "recordmigrationmode")) {
            params.put("recordmigrationmode", true);
        }
        if (hasOption(commandLine, "documentmigrationmode")) {
            params.put("documentmigrationmode", true);
        }
        // Each record command stores its argument under the same "objecttype" key; since the
        // command group lets only one of them appear, at most one of these assignments runs.
        if (hasOption(commandLine, "create")) {
            params.put("objecttype", commandLine.getOptionValue("create"));
        }
        if (hasOption(commandLine, "upsert")) {
            params.put("objecttype", commandLine.getOptionValue("upsert"));
        }
        if (hasOption(commandLine, "update")) {
            params.put("objecttype", commandLine.getOptionValue("update"));
        }
        if (hasOption(commandLine, "delete")) {
            params.put("objecttype", commandLine.getOptionValue("delete"));
        }
        if (hasOption(commandLine, "createattachments")) {
            params.put("objecttype", commandLine.getOptionValue("createattachments"));
        }
        if (hasOption(commandLine, "deleteattachments")) {
            params.put("objecttype", commandLine.getOptionValue("deleteattachments"));
        }
        if (hasOption(commandLine, "assignobjectroles")) {
            params.put("objecttype", commandLine.getOptionValue("assignobjectroles"));
        }
        if (hasOption(commandLine, "removeobjectroles")) {
            params.put("objecttype", commandLine.getOptionValue("removeobjectroles"));
        }
        if (hasOption(commandLine, "export")) {
            params.put("objecttype", commandLine.getOptionValue("export"));
        }
        if (hasOption(commandLine, "idParam")) {
            params.put("idParam", commandLine.getOptionValue("idParam"));
        }
        // jobresults is stored under "jobId", the same key handleJobStatusOption uses for its own
        // map.
        if (hasOption(commandLine, "jobresults")) {
            params.put("jobId", commandLine.getOptionValue("jobresults"));
        }

        return params;
    }

    /**
     * URL-encodes text as UTF-8 for a where clause; input that Util.hasValue rejects yields an
     * empty string instead of an encoding attempt.
     */
    static String encode(final String str) throws VDLException {
        String encoded = "";
        try {
            if (Util.hasValue(str)) {
                // URLEncoder turns spaces into "+" and reserved characters into percent escapes,
                // for example "=" into "%3D" and "'" into "%27".
                encoded = URLEncoder.encode(str, "UTF-8");
            }
            return encoded;
        } catch (UnsupportedEncodingException e) {
            String errorMsg = String.format("Invalid Data: Could not encode [%s]", str);
            LOGGER.warn(errorMsg, e);

            // The checked encoding exception is logged with its cause and rethrown as
            // INVALID_DATA, which main prints as a plain message.
            throw new VDLException(VDLError.INVALID_DATA, errorMsg);
        }
    }

    /**
     * Public wrapper over CommandLine.hasOption, which accepts either the short or the long option
     * name.
     */
    public static boolean hasOption(final CommandLine cmd, final String option) {
        return cmd.hasOption(option);
    }

    /**
     * Turns any outcome other than SUCCESS into a failure. INVALID_OPERATION prints help and exits
     * the JVM with -1, while every other error type becomes a VDLException that main catches and
     * prints.
     */
    private static void handleOperationResult(final OperationResult result) throws VDLException {
        if (result.getOutcome() != OperationResult.Outcome.SUCCESS) {
            if (result.getErrorType() == VDLError.INVALID_OPERATION) {
                optionsWrapper.printHelp();
                // System.exit ends the process here, so the throw below is reached only for error
                // types other than INVALID_OPERATION.
                System.exit(-1);
            }
            // The result's error type and response message are carried over unchanged, so main
            // prints the controller's own message text.
            throw new VDLException(result.getErrorType(), result.getResponseMessage());
        }
    }

}
