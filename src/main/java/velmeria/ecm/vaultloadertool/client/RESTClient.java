/*
 * Sends HTTP requests to a REST API with Apache HttpClient and returns parsed maps, streams or raw
 * responses. The wrappers build the URL, either base plus a path or base plus /api/, a version and
 * an endpoint, then call the six-argument request, which picks the body by method and
 * Content-Type, sets headers and executes on a new client. parseAsJSON and readResponse turn a
 * response into parsed JSON or a map of raw text. The map and stream wrappers log every failure
 * and rethrow it as ERROR_IN_REQUEST_TO_VAULT, while requestIS uses HttpURLConnection and lets
 * errors through.
 */
package velmeria.ecm.vaultloadertool.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;

import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class RESTClient {

	private final static Logger LOGGER = Logger.getLogger(RESTClient.class);

	private static final String HTTP_HEADER_CLIENT_ID = "X-VaultAPI-ClientId";
	private static final String CLIENT_ID_VAULT_LOADER_CLI = "velmeria-vault-tools-client-loader";
	public static final String HTTP_HEADER_FILE_PART_NUMBER = "X-VaultAPI-FilePartNumber";

	@SuppressWarnings("unchecked")
	public Map<String, Object> request(String method, String baseUrl, String apiUrl, String authToken)
			throws Exception {
		final String url = new StringBuilder(baseUrl).append(apiUrl).toString();
		try {
			HttpResponse resp = request(method, url, null, authToken, null, null);
			// A top-level JSON array is not a Map, so this cast fails and the caller sees
			// ERROR_IN_REQUEST_TO_VAULT.
			return (Map<String, Object>) parseAsJSON(resp);
		} catch (Exception ex) {
			LOGGER.error("Error making request to specified DNS.", ex);
			throw new VDLException(VDLError.ERROR_IN_REQUEST_TO_VAULT, "Error making request to specified DNS.");
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> request(String method, String baseUrl, String apiUrl, Object[] params, String authToken,
			Map<String, String> additionalHeaders) throws Exception {
		final String url = new StringBuilder(baseUrl).append(apiUrl).toString();

		try {

			HttpResponse resp = request(method, url, params, authToken, null, additionalHeaders);
			return (Map<String, Object>) parseAsJSON(resp);
		} catch (Exception ex) {
			LOGGER.error("Error making request to specified DNS.", ex);
			throw new VDLException(VDLError.ERROR_IN_REQUEST_TO_VAULT, "Error making request to specified DNS.");
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> request(String method, String baseUrl, String version, String endpoint, Object[] params,
			String authToken, File file) throws VDLException {
		final String url = new StringBuilder(baseUrl).append("/api/").append(version).append(endpoint).toString();

		try {
			HttpResponse resp = request(method, url, params, authToken, file, null);
			return (Map<String, Object>) parseAsJSON(resp);
		} catch (Exception ex) {
			LOGGER.error("Error making request to specified DNS.", ex);
			throw new VDLException(VDLError.ERROR_IN_REQUEST_TO_VAULT, "Error making request to specified DNS.");
		}
	}

	/**
	 * Returns the body stream without reading the status; the caller must read or close it to free
	 * the connection.
	 */
	public InputStream requestStream(String method, String baseUrl, String version, String endpoint, Object[] params,
			String authToken) throws VDLException {
		final String url = new StringBuilder(baseUrl).append("/api/").append(version).append(endpoint).toString();

		try {
			HttpResponse resp = request(method, url, params, authToken, null, null);
			InputStream is = resp.getEntity().getContent();

			return is;
		} catch (Exception ex) {
			LOGGER.error("Error making request to specified DNS.", ex);
			throw new VDLException(VDLError.ERROR_IN_REQUEST_TO_VAULT, "Error making request to specified DNS.");
		}
	}

	/**
	 * Always writes params as a name=value body joined by &, e.g. {a, 1, b, null} gives a=1&b=,
	 * with the same Authorization, Accept and client-id headers as request.
	 */
	public InputStream requestIS(String method, String baseUrl, String version, String endpoint, Object[] params,
			String authToken) throws Exception {
		String url = new StringBuilder(baseUrl).append("/api/").append(version).append(endpoint).toString();

		StringBuilder builder = new StringBuilder();
		// Stopping at length - 1 drops a trailing unpaired name, so {a, 1, b} writes only a=1; a
		// null params array throws here.
		for (int i = 0; i < params.length - 1; i += 2) {
			if (i != 0) {
				builder.append("&");
			}

			String name = params[i] == null ? "" : ((String) params[i]);
			String value = params[i + 1] == null ? "" : ((String) params[i + 1]);

			builder.append(name).append("=").append(value);

		}

		String urlParameters = builder.toString();
		URL urlo = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlo.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Authorization", authToken);
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty(HTTP_HEADER_CLIENT_ID, CLIENT_ID_VAULT_LOADER_CLI);
		conn.setDoOutput(true);

		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		writer.write(urlParameters);
		writer.flush();
		writer.close();
		// Opening the input stream sends the request; HttpURLConnection throws IOException here
		// for error statuses.
		return conn.getInputStream();
	}

	/**
	 * Params is a flat array of alternating names and values, except in the one-element cases
	 * below; only POST, PUT, GET and DELETE are accepted, any other method ends in INVALID_DATA.
	 */
	public HttpResponse request(String method, String url, Object[] params, String authToken, File file,
			Map<String, String> additionalHeaders) throws Exception {
		HttpClient client = HttpClientBuilder.create().build();

		HttpUriRequest req = null;

		// Null becomes empty so the length checks work; an empty POST then sends a multipart body
		// holding only the file, if any.
		params = params == null ? new Object[0] : params;
		switch (method) {
		case HttpPost.METHOD_NAME:
			req = new HttpPost(url);
			// A single element is sent whole as a UTF-8 body labelled text/csv.
			if (params.length == 1) {
				final String param = (String) params[0];
				final StringEntity str = new StringEntity(param, "UTF-8");
				str.setContentType("text/csv");
				((HttpPost) req).setEntity(str);
			} else {
				final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
				entity.setCharset(StandardCharsets.UTF_8);

				if (file != null) {
					final FileBody bin = new FileBody(file);
					entity.addPart("file", bin);
				}
				if (params.length % 2 != 0) {
					throw new VDLException(VDLError.INVALID_DATA, "Invalid parameter list.");
				}

				for (int i = 0; i < params.length - 1; i += 2) {
					String name = params[i] == null ? "" : ((String) params[i]);
					String value = params[i + 1] == null ? "" : ((String) params[i + 1]);
					entity.addPart(name, new StringBody(value, getUTF8MultiFormContentType()));
				}

				((HttpPost) req).setEntity(entity.build());
			}
			break;
		case HttpPut.METHOD_NAME:
			req = new HttpPut(url);

			// For PUT the body depends on params.length and the caller's Content-Type: one element
			// without octet-stream is CSV text, form-urlencoded gives a form, octet-stream gives
			// raw bytes, anything else is multipart.
			String contentType = additionalHeaders == null ? null : additionalHeaders.get("Content-Type");

			// One element takes this branch even with a form-urlencoded type, so the form branch
			// is reached only with zero or two or more elements.
			if (params.length == 1  && !ContentType.APPLICATION_OCTET_STREAM.getMimeType().equals(contentType)) {
				final String param = (String) params[0];
				final StringEntity str = new StringEntity(param, "UTF-8");
				str.setContentType("text/csv");
				((HttpPut) req).setEntity(str);
			} else if(ContentType.APPLICATION_FORM_URLENCODED.getMimeType().equals(contentType)) {
				List<NameValuePair> entityParams = new ArrayList<NameValuePair>();
				if (params.length % 2 != 0) {
					throw new VDLException(VDLError.INVALID_DATA, "Invalid parameter list.");
				}
	
				for (int i = 0; i < params.length - 1; i += 2) {
					String name = params[i] == null ? "" : ((String) params[i]);
					String value = params[i + 1] == null ? "" : ((String) params[i + 1]);
					entityParams.add(new BasicNameValuePair(name, value));
				}
	
				// Pairs are encoded as UTF-8 form data, e.g. {q, x y} gives q=x+y.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(entityParams, "UTF-8");
				((HttpPut) req).setEntity(entity);
			} else if(ContentType.APPLICATION_OCTET_STREAM.getMimeType().equals(contentType)) {
				//treat this as a direct write of binary content
				if(params.length != 1) {
					throw new VDLException(VDLError.INVALID_DATA, "Invalid parameter list.");
				}
				
				// The single element must be a ByteBuffer with a backing array, and array() sends
				// that whole array, independent of position and limit.
				ByteBuffer bytes = (ByteBuffer) params[0];
				InputStreamEntity entity = new InputStreamEntity(new ByteArrayInputStream(bytes.array()));
				((HttpPut) req).setEntity(entity);
			} else {
				final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
				entity.setCharset(StandardCharsets.UTF_8);
	
				if (file != null) {
					final FileBody bin = new FileBody(file);
					entity.addPart("file", bin);
				}
				if (params.length % 2 != 0) {
					throw new VDLException(VDLError.INVALID_DATA, "Invalid parameter list.");
				}
	
				for (int i = 0; i < params.length - 1; i += 2) {
					String name = params[i] == null ? "" : ((String) params[i]);
					String value = params[i + 1] == null ? "" : ((String) params[i + 1]);
					entity.addPart(name, new StringBody(value, getUTF8MultiFormContentType()));
				}
	
				((HttpPut) req).setEntity(entity.build());
			}
			break;
		// GET and DELETE send no body, so params and file are ignored and any query must already
		// be in the URL.
		case HttpGet.METHOD_NAME:
			req = new HttpGet(url);
			break;
		case HttpDelete.METHOD_NAME:
			req = new HttpDelete(url);
			break;
		}

		if (req == null) {
			throw new VDLException(VDLError.INVALID_DATA, "Invalid method request.");
		}

		// The request was just created, so Accept is set here; a caller header below can still
		// replace it.
		if (req.getFirstHeader("Accept") == null) {
			req.setHeader("Accept", "application/json");
		}

		if (Util.hasValue(authToken)) {
			req.setHeader("Authorization", authToken);
		}

		// Caller headers go after the defaults and overwrite any of the same name, such as Accept
		// or Content-Type; the client-id header is set last, so callers cannot change it.
		if (additionalHeaders != null) {
			for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
				req.setHeader(header.getKey(), header.getValue());
			}
		}
		
		req.setHeader(HTTP_HEADER_CLIENT_ID, CLIENT_ID_VAULT_LOADER_CLI);

		// The caller owns the returned entity and must consume it, as readResponse does, to
		// release the connection.
		HttpResponse resp = client.execute(req);
		return resp;
	}

	private ContentType getUTF8MultiFormContentType() {
		return ContentType.create(ContentType.MULTIPART_FORM_DATA.getMimeType(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the body first, so it is consumed for any status. Any status but 200, including 201,
	 * gives a map with ERROR set to the status line object and RESULT to the raw text. A body of
	 * exactly OK gives RESULT alone. Anything else is parsed with json-simple, and text that fails
	 * to parse falls back to a RESULT map, so a caller sees a map or a parsed value, never an
	 * exception from parsing.
	 */
	public static Object parseAsJSON(HttpResponse response) throws IOException {
		Object result;
		String jsonStr = readResponse(response);
		if (response.getStatusLine().getStatusCode() != 200) {
			Map hm = new HashMap();
			hm.put("ERROR", response.getStatusLine());
			hm.put("RESULT", jsonStr);
			result = hm;
		} else if (jsonStr.equals("OK")) {
			Map hm = new HashMap();
			hm.put("RESULT", jsonStr);
			result = hm;
		} else {
			try {
				JSONParser parser = new JSONParser();
				result = parser.parse(jsonStr);
			} catch (Exception e) {
				Map hm = new HashMap();
				hm.put("RESULT", jsonStr);
				result = hm;
			}
		}
		return result;
	}

	/**
	 * Reads the entity as UTF-8 and concatenates its lines without the breaks, e.g. lines ab and
	 * cd become abcd; a response with no entity gives an empty string.
	 */
	public static String readResponse(HttpResponse response) throws IOException {
		HttpEntity ent = response.getEntity();
		if (ent != null) {
			String inputLine;
			String result = "";
			try (BufferedReader in = new BufferedReader(new InputStreamReader(ent.getContent(), "UTF-8"), 2048);) {
				while ((inputLine = in.readLine()) != null) {
					result = result + inputLine;
				}
				response.getEntity().consumeContent(); // release http connection back to connection pool
				return result;
			}
		} else {
			return "";
		}
	}

}
