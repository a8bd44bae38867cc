/*
 * Opens an FTPS session over explicit TLS and answers whether remote paths exist. connect stores
 * the client that ftpConnect returns. That method first tries the default certificate check while
 * recording the server's certificate. If the handshake fails, it asks on the console whether to go
 * on, and on Y it reconnects trusting only that recorded certificate. Both attempts end in the
 * shared overload, which logs in and sets up private, passive, binary transfers; exists needs
 * connect to have run first, since it uses the stored client.
 */
package velmeria.ecm.vaultloadertool.client;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.log4j.Logger;

import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;

public class FtpClient {
	
	/**
	 * Null until connect succeeds, and every exists call that misses both caches goes through it.
	 */
	private FTPSClient ftpsClient;
	private static final String protocol = "TLS";
	
	private final static Logger LOGGER = Logger.getLogger(FtpClient.class);

	public void connect(String dns, String username, String password) throws Exception {
		ftpsClient = ftpConnect(dns, username, password);
	}

	private static FTPSClient ftpConnect(final String dns, final String username, final String password)
			throws Exception {
		// The certificate that the server shows; if the user accepts it, it alone is trusted.
		final X509Certificate[] shown = new X509Certificate[1];
		try {
			try {
				FTPSClient ftp = new FTPSClient(protocol, false);
				// Keeps the client's default trust manager as the real judge, so this wrapper only
				// adds capture of the server certificate.
				final X509TrustManager check = (X509TrustManager) ftp.getTrustManager();
				ftp.setTrustManager(new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						check.checkClientTrusted(chain, authType);
					}

					public X509Certificate[] getAcceptedIssuers() {
						return check.getAcceptedIssuers();
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						// The leaf is captured before delegating, so it is kept even when the
						// default check throws and the handshake fails.
						shown[0] = chain[0];
						check.checkServerTrusted(chain, authType);
					}
				});

				return ftpConnect(ftp, dns, username, password);

			} catch (SSLHandshakeException ex) {
				LOGGER.warn(
						"Vault FTP server has returned an invalid certificate, the files being transferring may not be fully secured, asking user if they want to continue",
						ex);
				System.out.println(
						"WARNING: The Vault FTP server has returned an invalid certificate. The files you are transferring may not be fully secured. Are you sure you wish to continue? (Y/N): ");
				// Reads one console line; anything but Y or y, an empty line included, aborts with
				// FTP_USER_DECLINED_CONNECTION.
				Scanner in = new Scanner(System.in);
				String confirm = in.nextLine();
				if (!"Y".equalsIgnoreCase(confirm)) {
					throw new VDLException(VDLError.FTP_USER_DECLINED_CONNECTION);
				}
			}
			// Reached only after the user accepts; if no server certificate was seen, shown[0] is
			// null and the retry rejects every chain.
			return ftpConnectIgnoreCert(dns, username, password, shown[0]);
		} catch (VDLException vdle) {
			LOGGER.warn("User declined to connect to FTP server", vdle);
			throw vdle;
		} catch (Exception ex) {
			LOGGER.error("Cannot connect to FTP server " + dns, ex);
			throw new VDLException(VDLError.FTP_CANNOT_CONNECT);
		}

	}

	private static FTPSClient ftpConnectIgnoreCert(final String dns, final String username, final String password,
			final X509Certificate accepted) throws Exception {
		SSLContext sslContext = SSLContext.getInstance(protocol);
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Accepts only a leaf equal to the one shown in the first attempt; the rest of the
				// chain is not examined.
				if (accepted == null || !accepted.equals(chain[0])) {
					throw new CertificateException("The FTP server's certificate is not the one the user accepted");
				}
			}
		};
		sslContext.init(null, new TrustManager[] { tm }, null);

		FTPSClient ftp = new FTPSClient(sslContext);

		return ftpConnect(ftp, dns, username, password);
	}

	private static FTPSClient ftpConnect(FTPSClient ftp, String dns, String username, String password)
			throws Exception {
		if (dns.startsWith("https://")) {
			dns = dns.substring(8);
		}
		// The login name joins host and user with a plus, e.g. host files.host and user ann give
		// files.host+ann.
		username = dns+"+"+username;

		ftp.connect(dns);

		// Both a false login result and any exception while logging in become
		// FTP_INVALID_CREDENTIALS.
		try {
			if (!ftp.login(username, password)) {
				throw new VDLException(VDLError.FTP_INVALID_CREDENTIALS);
			}
		} catch (Exception ex) {
			LOGGER.warn("Cannot connect to FTP server " + dns + " due to invalid credentials", ex);
			throw new VDLException(VDLError.FTP_INVALID_CREDENTIALS);
		}

		// PROT P, sent after login, encrypts file data as well as commands.
		ftp.execPROT("P");

		ftp.enterLocalPassiveMode();

		ftp.setFileType(FTP.BINARY_FILE_TYPE); // this is essential because the default is ASCII,  binary
									// is accurate regardless

		return ftp;
	}
	
	private final Set<String> ftpFiles = new HashSet<>();
	private final Set<String> nonexistentFiles = new HashSet<String>();

	/**
	 * Answers from the two caches first; entries are never removed, so a path keeps its first
	 * answer for the life of this object.
	 */
	public boolean exists(String filename) throws IOException {
		//we're caching ftp fles as an optimization since we're just checking if the file exists
		if(ftpFiles.contains(filename)) {
			return true;
		}
		if(nonexistentFiles.contains(filename)) {
			return false;
		}
		
		// Backslash-escapes spaces and square brackets in the listed name, e.g. a b[1].pdf becomes
		// a\ b\[1\].pdf, while both caches store the unescaped name.
		final String cleanFilename = filename.replace(" ", "\\ ").replace("[", "\\[").replace("]", "\\]");

		final FTPFile[] file = ftpsClient.listFiles(cleanFilename);
		if (file.length > 0) {
			ftpFiles.add(filename);
			return true;
		}
		nonexistentFiles.add(filename); //cache nonexistent file
		return false;
	}

}
