/*
 * Sends user-facing messages either to a file or to standard output; if no file is given or it
 * can't be opened, the writer stays null and output goes to the console. In file mode, onNewLine
 * is ignored and every message ends with a newline.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.io.File;
import java.io.Writer;

import org.apache.log4j.Logger;

import velmeria.ecm.vaultloadertool.util.Util;

public class OutputLogger {
	private static final Logger LOGGER = Logger.getLogger(OutputLogger.class);

	private Writer writer = null;
	
	OutputLogger(File file) {
		if (null != file) {
			try {
				writer = Util.getFileWriter(file);
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}
	
	public void logMessage(String message) {
		logMessage(message, true);
	}
	
	public void logMessage(String message, boolean onNewLine) {
		if (null == writer) {
				if (onNewLine) {
					System.out.println(message);
				} else {
					System.out.print(message);
				}
		} else {
			logMessageToFile(message);
		}
	}

	/**
	 * Closes the file, if one was opened. A failure is only logged.
	 */
	public void close() {
		if (null != writer) {
			try {
				writer.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronized, and flushed after each message, so lines written by concurrent download tasks
	 * don't mix and reach the file at once.
	 */
	private synchronized void logMessageToFile(String message) {
		try {
			writer.write(message + "\n");
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		} finally {
			try {
				writer.flush();
			} catch (Exception e) {
			}
		}
	}

}
