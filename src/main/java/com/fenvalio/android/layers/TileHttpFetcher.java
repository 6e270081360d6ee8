/*
 * Holds one HTTP GET, client and parameter set for a download thread. The 20-second connect and
 * read timeouts are set on params before the client is built from them, so the client uses those
 * limits.
 */
package com.fenvalio.android.layers;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 下载线程使用的HTTP请求、客户端及其连接参数
 */
public final class TileHttpFetcher {
  public BasicHttpParams params = new BasicHttpParams();
  public HttpGet request = new HttpGet();
  public HttpClient client;

  public TileHttpFetcher() {
    HttpConnectionParams.setConnectionTimeout(params, 20000);
    HttpConnectionParams.setSoTimeout(params, 20000);
    client = new DefaultHttpClient(params);
  }
}
