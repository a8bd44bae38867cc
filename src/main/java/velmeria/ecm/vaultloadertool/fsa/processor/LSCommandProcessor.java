/*
 * Lists a vault folder, or the root when no item is given, page by page from the connection. Each
 * page's response is turned into FileInfo entries, which are printed to the console or written as
 * CSV rows to an output file, in short form (path only) or long form (kind, modified date, size,
 * path). On the console, each next page waits for the user; with an output file, all pages are
 * written without a pause. lsOnFolder gives other commands the same paging as a plain list.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class LSCommandProcessor extends FSACommandProcessor {

	/**
	 * Page size used only for console output; file output asks for no page size.
	 */
	protected static final int DEFAULT_PAGE_SIZE = 25;
	protected static final String DIVIDER_LINE = "====================================================================================";
	protected static final int KIND_COLUMN_WIDTH = 16;
	protected static final int MODIFIED_DATE_COLUMN_WIDTH = 32;
	protected static final int SIZE_COLUMN_WIDTH = 16;

	public LSCommandProcessor(CommandLine commandLine, VaultConnection conn) {
		super(commandLine, conn, SupportedAction.LS);
	}

	@Override
	public void validateCommandParameter() throws VDLException {
		@SuppressWarnings("unchecked")
		List<String> items = (List<String>) commandParams.get("item");
		if (null != items && items.size() > 1) {
			throw new VDLException("Multiple arguments is not supported for [ls] command.");
		}
	}

	@SuppressWarnings("unchecked")
    @Override
    public void process() throws Exception {
		validateCommandParameter();

		String outputFileName = (String) commandParams.get("output");
		if (!Util.hasValue(outputFileName)) {
			outputFileName = (String) commandParams.get("outputOverwrite");
		}

		CSVWriter outputFileWriter = null;
		File outputFile = null;
		try {
			if (Util.hasValue(outputFileName)) {
				outputFile = Util.getOutputFile(outputFileName,
						Util.hasValue((String) commandParams.get("outputOverwrite")));
			}

			String item = null == commandParams.get("item") ? null : ((List<String>) commandParams.get("item")).get(0);
			Map<String, Object> response = conn.ls(item,Boolean.TRUE.equals(commandParams.get("recursive")),
					Util.hasValue(outputFileName) ? null : DEFAULT_PAGE_SIZE);
			String nextPage = null;
			boolean isFirstPage = true;
			Scanner sc = new Scanner(System.in).useDelimiter("(\\b|\\B)");
			boolean printToConsole = outputFile == null;
			boolean longFormat = Boolean.TRUE.equals(commandParams.get("longFormat"));

			// The first response comes from ls(); after that, each response comes from the
			// next-page URL the previous response gave, until one has no next page.
			do {
				if (Util.hasValue(nextPage)) {
					isFirstPage = false;
					if (outputFile == null) {
						// The pause happens only for the console and never before the first page.
						waitForKeyPress(sc);
					}

					response = conn.getUrl(nextPage);
				}
				String responseStatus = (String) response.get("responseStatus");
				// Any status other than SUCCESS ends the listing with an exception that names the
				// item, or "/" for the root.
				if (!"SUCCESS".equals(responseStatus)) {
					String itemString = Util.hasValue(item) ? item : "/";
					throw new VDLException("[" + itemString + "]: " + getErrorMessageFromResponse(response));
				}
				List<FileInfo> files = getFileInfoList(response);

				if (!files.isEmpty()) {
					if (printToConsole) {
						System.out.print(getPageContentForConsole(files, longFormat));
					} else {
						// The CSV writer is opened lazily on the first non-empty page and then
						// kept for all later pages.
						if (outputFileWriter == null) {
							outputFileWriter = Util.getCSVFileWriter(outputFile);
						}
						List<String[]> outputRows = getPageContentForOutputFile(files, longFormat, isFirstPage);
						// With false, opencsv adds quotes only to fields that need them, not to
						// every field.
						outputFileWriter.writeAll(outputRows, false);
					}
				}
				nextPage = getNextPage(response);
			} while (Util.hasValue(nextPage));
		} finally {
			// The writer is closed even when a page fails, and a close failure is turned into a
			// VDLException that names the output file.
			if (outputFileWriter != null) {
				try {
					outputFileWriter.close();
				} catch (IOException e) {
					throw new VDLException("Error: Failed in writing output file " + outputFile.getPath() + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Blocks until a line holding exactly one space is read; any other line, including an empty
	 * one, is read and ignored.
	 */
	protected void waitForKeyPress(Scanner sc) {
	    String nextLine;
		System.out.println("Press Ctrl+C to stop or press spacebar follow by Enter for next page");
		do {
		    nextLine = sc.nextLine();
		} while (!" ".equals(nextLine));
	}

	@SuppressWarnings("unchecked")
	protected static List<FileInfo> getFileInfoList(Map<String, Object> response) {
		List<FileInfo> files = new LinkedList<FileInfo>();
		JSONArray dataArray = (JSONArray) response.get("data");
		if (dataArray != null) {
			for (Object dataItem : dataArray.toArray()) {
				files.add(parseToFileInfo((JSONObject) dataItem));
			}
		}
		return files;
	}

	private static FileInfo parseToFileInfo(JSONObject fileMetadata) {
		// json-simple reads whole numbers as Long, which is why the size is cast to Long; a
		// missing field stays null.
		return new FileInfo((String)fileMetadata.get("path"), (Long)fileMetadata.get("size"), (String)fileMetadata.get("kind"),
				(String)fileMetadata.get("name"), (String)fileMetadata.get("modified_date"));
	}
	
	protected static String getNextPage(Map<String, Object> response) {
		String nextPage = null;
		JSONObject details = (JSONObject) response.get("responseDetails");
		if (details != null) {
			nextPage = (String) details.get("next_page");
		}
		return nextPage;
	}

	/**
	 * Pads on the right with spaces up to fieldLength and never cuts; e.g. "file" at width 16
	 * becomes "file" plus 12 spaces, while a longer value is kept whole. A value Util.hasValue
	 * rejects gives only spaces.
	 */
	protected String getPaddedFieldValue(String value, int fieldLength){
		StringBuilder builder = new StringBuilder();
		int valueLength = 0;
		if (Util.hasValue(value)) {
			builder.append(value);
			valueLength = value.length();
		}

		if (valueLength < fieldLength) {
			for (int i = 0; i < fieldLength - valueLength; i++) {
				builder.append(' ');
			}
		}

		return builder.toString();
	}

	private String[] getHeaderLineForOutputFile(){
		return new String[]{"kind", "modified date", "size", "name/path"};
	}

	private String getHeaderLineForConsole() {
		StringBuilder output = new StringBuilder();
		output.append(getPaddedFieldValue("kind", KIND_COLUMN_WIDTH))
				.append(getPaddedFieldValue("modified date", MODIFIED_DATE_COLUMN_WIDTH))
				.append(getPaddedFieldValue("size",SIZE_COLUMN_WIDTH)).append("name/path").append("\n");
		return output.toString();
	}

	/**
	 * Four columns in the same order as the file header; a missing date or size becomes an empty
	 * string so the row keeps four cells.
	 */
	private String[] getRowForOutputFile(FileInfo file){
		String[] output = new String[4];
		output[0] = file.getKind();
		String modifiedDate = file.getModifiedDate();
		output[1] = Util.hasValue(modifiedDate) ? modifiedDate : "";
		Long fileSize = file.getSize();
		output[2] = null != fileSize ? fileSize.toString() : "";
		output[3] = file.getPath();

		return output;
	}

	private String getRowForConsole(FileInfo file) {
		StringBuilder output = new StringBuilder();
		output.append(getPaddedFieldValue(file.getKind(), KIND_COLUMN_WIDTH))
				.append(getPaddedFieldValue(file.getModifiedDate(), MODIFIED_DATE_COLUMN_WIDTH))
				.append(getPaddedFieldValue(file.getSize() == null ? "" :  file.getSize().toString(), SIZE_COLUMN_WIDTH))
				.append(file.getPath()).append("\n");
		return output.toString();
	}
	
	/**
	 * In long form the header and divider are repeated at the top of every console page.
	 */
	protected String getPageContentForConsole(List<FileInfo> files, boolean longFormat) {
		StringBuilder output = new StringBuilder();
		if (longFormat) {
			output.append(getHeaderLineForConsole()).append(DIVIDER_LINE).append("\n");
		}
		for (FileInfo file : files) {
			if (longFormat) {
				output.append(getRowForConsole(file));
			} else {
				output.append(file.getPath()).append("\n");
			}
		}
		return output.toString();
	}

	/**
	 * The header row is added only when asked for, which process() does just for the first page,
	 * so the CSV file holds it once.
	 */
	protected List<String[]> getPageContentForOutputFile(List<FileInfo> files, boolean longFormat, boolean printHeaderLine) {
		List<String[]> output = new ArrayList<String[]>();
		if(longFormat && printHeaderLine){
			output.add(getHeaderLineForOutputFile());
		}

		for (FileInfo file : files) {
			if (longFormat) {
				output.add(getRowForOutputFile(file));
			} else {
				output.add(new String[]{file.getPath()});
			}
		}
		return output;
	}

	/**
	 * Follows every next-page link with no pause and no page size, and returns all entries from
	 * all pages in order; a failed page throws with the folder named.
	 */
	public static List<FileInfo> lsOnFolder(VaultConnection conn, String folder, boolean recursive)
			throws Exception {
		List<FileInfo> fileInfos = new LinkedList<FileInfo>();
		Map<String, Object> response = conn.ls(folder,recursive, null);
		String nextPage = null;
		do {
			if (Util.hasValue(nextPage)) {
				response = conn.getUrl(nextPage);
			}
			String responseStatus = (String) response.get("responseStatus");
			if (!"SUCCESS".equals(responseStatus)) {
				throw new VDLException("[" + folder + "]: " + getErrorMessageFromResponse(response));
			}
			fileInfos.addAll(getFileInfoList(response));

			nextPage = getNextPage(response);
		} while (Util.hasValue(nextPage));

		return fileInfos;
	}
}
