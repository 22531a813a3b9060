/*
 * Lazily creates one shared pooled HTTP client and a singleton instance, then posts to REST
 * services whose base URL is read from "eai.properties" and returns each response body as text.
 * getProdList and getProd each delegate to execute with a fixed service name. getInstance must run
 * before execute, because it is the only place httpClient is assigned.
 */
package com.drarenor.gateway.service.eai;

import com.drarenor.app.module.utils.DWResourceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class EaiService {
	/**
	 * volatile makes the double-checked locking work, so other threads never see a partly built
	 * instance.
	 */
	private static volatile EaiService instance;
	private static CloseableHttpClient httpClient;

	public static EaiService getInstance() {
		if (instance == null) {
			synchronized (EaiService.class) {
				// The second check inside the lock stops two threads that both passed the first
				// check from each building a client.
				if (instance == null) {
					PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
					// Caps the pool at 200 open connections in total, shared by every call.
					cm.setMaxTotal(200);
					httpClient = HttpClients.custom().setConnectionManager(cm).build();
					instance = new EaiService();
				}
			}
		}
		return instance;
	}

	public String getProdList(String url) throws Exception {
		String result = execute("getProdList");
		return result;
	}

	public String getProd(String url) throws Exception {
		String result = execute("getProd");
		return result;
	}

	public String getSrv(String url) throws Exception {

		return "";
	}

	private String execute(String eaiService) throws Exception {
		// The properties are reloaded on every call; a missing "url" key makes the URL begin with
		// the text "null".
		Properties properties = DWResourceUtils.getProperties("eai.properties");
		String url = properties.getProperty("url");
		// For example, the service name "getProd" is appended as base + "/CROSS/RESTful/getProd".
		HttpPost httpPost = new HttpPost(url + "/CROSS/RESTful/" + eaiService);

		String result = "";
		// Closing the response here returns its connection to the pool.
		try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
			InputStream content = response.getEntity().getContent();
			InputStreamReader inputStreamReader = new InputStreamReader(content);
			try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {

				StringBuffer stringBuffer = new StringBuffer("");
				String line = "";
				// readLine strips line endings, so each line gets the platform separator back; an
				// empty body yields "".
				while ((line = bufferedReader.readLine()) != null) {
					stringBuffer.append(line + System.getProperty("line.separator"));
				}
				result = stringBuffer.toString();
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw e;
		}

		return result;
	}
}
