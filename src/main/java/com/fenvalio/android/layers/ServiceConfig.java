/*
 * Loads the app's service endpoint URLs from a JSON config and serves them through static getters.
 * loadConfig reads the copy in the app's private files directory, or the bundled asset when that
 * copy is absent. If the file did not exist, it writes the text back to that path, then passes the
 * text to parseConfig, which stores each URL in a static field. When the file is older than a day
 * or was just written, a background thread downloads a fresh config from the parsed jsonURL and
 * overwrites the file if it parses. The getters return empty strings until a parse has set them.
 */
package com.fenvalio.android.layers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceConfig { 
	/**
	 * Each URL field starts as "" and keeps its last value when a later parse lacks the key.
	 */
	private static String layerService = "";
	private static String offlinemapService = "";
	private static String tileService = "";
	private static String searchService = "";
	private static String drivingService = "";
	private static String jsonUrl = "";
	
	/**
	 * Set by loadConfig and read by the refresh thread, so it must be assigned before that thread
	 * starts.
	 */
	static String configFilePath = null;
	
	
	public ServiceConfig() { 
	}
	
	/**
	 * Returns parseConfig's result, or false when the config text is empty.
	 */
	public static boolean loadConfig(Context context) {
		boolean ret = false;
		String configFileName = "mobileServicesURL.json";
		// 取/data路径
		String root = Environment.getDataDirectory().toString();
		root += "/data/";
		root += context.getPackageName();
		root += "/files/";
		File dir = new File(root);
		dir.mkdirs();

		configFilePath = root + configFileName;

		File configFile = new File(configFilePath);

		InputStream propInputStream = null;
		// A missing local copy falls back to the asset of the same name bundled with the app.
		if (!configFile.exists()) {
			AssetManager assets = context.getAssets();
			try {
				propInputStream = assets.open(configFileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		else {
			try {
				propInputStream = new FileInputStream(configFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		BufferedReader reader = null;
		String line = null;
		String response = "";
		try {
			// Config bytes are decoded as GBK, and the copy below is written in GBK to match.
			reader = new BufferedReader(new InputStreamReader(propInputStream, "GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and joined with no separator, so the text becomes one line of
				// JSON.
				response += line.trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Deleting on a read error makes the block below rewrite the file from whatever text
			// was read.
			configFile.delete();
		}
		try {
			reader.close();
			propInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			configFile.delete();
		}
		// True when the file is written here, which forces a remote refresh below even though the
		// file is new.
		boolean fileReCreated = false;
		if (!configFile.exists()) {
			fileReCreated = true;
			try {
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileOutputStream propOutputStream = null;
			try {
				propOutputStream = new FileOutputStream(configFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new OutputStreamWriter(propOutputStream, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				writer.write(response);
				writer.close();
				propOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				configFile.delete();
			}
		}
		// Empty text skips both parsing and the remote refresh.
		if(response.trim().length()==0)
			return ret;
		ret = parseConfig(response);
		Calendar theTime = Calendar.getInstance();
		Date time = theTime.getTime();
		// Age of the file in milliseconds; the threshold 24*60*60*1000 is 86400000, one day.
		long diff = time.getTime()-configFile.lastModified();
		
		//1天未更新,则尝试更新文件
		if(diff>24*60*60*1000||fileReCreated)
		{
			// 初始化配置线程
			PollingThread configThread = new PollingThread() {
				@Override
				public void run() {
					String response = "";
					HttpClient httpClient = null;
					File config = new File(configFilePath);

					InputStream responseStream = null;
					BasicHttpParams httpParameters = new BasicHttpParams();
					HttpResponse httpResponse = null;
					// Connect and read limits of 1000 ms each, much shorter than the route
					// request's.
					int timeoutConnection = 1000;
					// 设置连接超时时间
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					// 设置读取超时时间
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutConnection);

					RandomAccessFile configWriter = null;

					HttpGet httpGet = new HttpGet();
					httpClient = new DefaultHttpClient(httpParameters);
					// jsonUrl comes from the parse above; without it the thread ends without
					// making a request.
					if((getJsonUrl()==null)||(getJsonUrl().equals("")))
						return;
					httpGet.setURI(URI.create(getJsonUrl()));
					try {
						httpResponse = httpClient.execute(httpGet);
					} catch (Exception e) {
						e.printStackTrace();

					}
					try {
						responseStream = httpResponse.getEntity().getContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						configWriter = new RandomAccessFile(config, "rw");
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					byte[] data = new byte[1024]; // 按一次下载1kb算
					try {
						while (responseStream.read(data) != -1) {
							response += data;
						}
						responseStream.close();
						// The file is replaced only when the downloaded text parses, and that
						// parse also updates the static URLs from this thread.
						if (parseConfig(response)) {
							config.delete();
							configWriter.seek(0);
							if (configWriter != null) {
								configWriter.writeChars(response);
								configWriter.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			configThread.startPolling();
		}
		return ret;
	}

	/**
	 * Returns false only when the text is not a JSON object; each missing key is printed and
	 * skipped, and the result is still true.
	 */
	static boolean parseConfig(String strResponse) {

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(strResponse);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		try {
			jsonObject.getString("noticeService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.getString("categoryService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.getString("feedbackService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			layerService = jsonObject.getString("layerService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			offlinemapService = jsonObject.getString("offlinemapService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			searchService = jsonObject.getString("searchService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			tileService = jsonObject.getString("tileService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.getString("updateService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			drivingService = jsonObject.getString("drivingService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.getString("uploadService");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Source URL for the background refresh in loadConfig.
			jsonUrl = jsonObject.getString("jsonURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public static String getTileService(){
		return tileService;
	}
	public static String getLayerService(){
		return layerService;
	}
	public static String getOfflineMapService(){
		return offlinemapService;
	}
	public static String getSearchService(){
		return searchService;
	}
	public static String getDrivingService(){
		return drivingService;
	}
	public static String getJsonUrl(){
		return jsonUrl;
	}
	
}
