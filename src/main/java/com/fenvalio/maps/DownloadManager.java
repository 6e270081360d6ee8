/*
 * Runs a fixed 30-slot task table served by one background thread, which fetches each pending URL
 * over HTTP and hands the bytes to a Handler. Callers fill slots with addTask; the thread polls
 * nextPending every 100 ms, marks the task as downloading and tries up to five times. On a 2xx
 * response it stores the body in the task and posts it as message 4. The table array is shared,
 * and every access to it synchronizes on it. On success the slot stays taken until the receiver of
 * the message calls removeTask; after five failures the thread removes the task itself.
 */
package com.fenvalio.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvalio.android.layers.TileHttpFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.ByteArrayBuffer;

/**
 * 下载管理类。
 */
public final class DownloadManager {
	
	 Context	             context;
	
	/**
	 * 初始化下载管理并启动一个下载线程，完成下载任务后，发送消息给父消息处理程序。
	 * @param context 上下文
	 * @param parentHandler 下载过程中发送的消息会发送给此父消息处理程序
	 */
	public DownloadManager(Context context, Handler parentHandler) {
		this.context = context;		
			// Exactly one download thread is created and started here, so the manager is working
			// as soon as it is constructed.
			threads = new DownloadThread[1];
			threads[0] = new DownloadThread(parentHandler);
			threads[0].start();
	}
	
	/**
	 * 查找指定的任务
	 * @param cmp 查找条件
	 * @return 与指定查找条件相匹配的任务对象
	 */
	final DownloadTask findTask(DownloadTask cmp) {
		synchronized (this.tasks) {
			for (int i = 0; i < this.tasks.length; i++) {
				// Matches by URL string equality and returns the first matching slot; cmp and its
				// url must be non-null.
				if (tasks[i] != null && cmp.url.compareTo(tasks[i].url) == 0) {
					return tasks[i];
				}
			}
			return null;
		}
	}
	/**
	 * 获取下一个需要下载的任务。
	 * @return 下一个需要下载的任务对象
	 */
	public final DownloadTask nextPending() {
		synchronized (this.tasks) {
			for (int i = 0; i < this.tasks.length; i++) {
				// State 0 means waiting; the first waiting slot in array order is returned, so
				// lower slots are served first.
				if (tasks[i] != null && tasks[i].state == 0) {
					return tasks[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * 移除指定的任务
	 * @param downloadTask 需要移除的任务
	 */
	public final void removeTask(DownloadTask downloadTask) {
		synchronized (this.tasks) {
			for (int i = 0; i < this.tasks.length; i++) {
				if (tasks[i] == downloadTask) {
					// Matches by identity, not by URL; a task that is not in the table is ignored.
					tasks[i] = null;
					return;
				}
			}
		}
	}
	/**
	 * 向下载队列中加入一个新的下载任务
	 * @param downloadTask 需要加入的任务
	 * @return 任务是否被添加进下载队列中
	 */
	public final boolean addTask(DownloadTask downloadTask) {
		synchronized (this.tasks) {
			for (int i = 0; i < this.tasks.length; i++) {
				if (tasks[i] == null) {
					tasks[i] = downloadTask;
					return true;
				}
			}
			// Returns false when all 30 slots are taken, and the task is then not queued at all.
			return false;
		}
	}
	/**
	 *  下载线程
	 */
	private DownloadThread[] threads;
	/**
	 *  下载任务列表
	 */
	private DownloadTask[]   tasks = new DownloadTask[30];
	/**
	 * 下载任务类。
	 */
	public static final class DownloadTask {
		/**
		 *  下载地址 
		 */
		public String url;
		/**
		 *  下载数据 
		 */
		public byte[] data;
		/**
		 *  状态:0等待，1，下载中，2.下载完成
		 */
		public int    state;
		/**
		 *  尝试的次数 
		 */
		public int    retries;
		/**
		 *  地图数据块索引 
		 */
		public int	  tileIndex;
	}

	/**
	 * 下载线程类。
	 */
	protected final class DownloadThread extends Thread {
		/**
		 *  要处理的任务 
		 */
		private DownloadTask  current;
		/**
		 *  被创建此线程的管理对象 
		 */
		private DownloadManager manager;
		/**
		 *  消息处理程序对象 
		 */
		private Handler handler;
		/**
		 * 初始化下载线程类，只需要提供一个消息处理程序对象
		 * @param handler 消息处理程序对象
		 */
		public DownloadThread(Handler handler) {
			super();
			this.manager = DownloadManager.this;
			this.handler = handler;
		}
		
		/**
		 * 循环检测下载任务队列，并开始处理下载任务
		 */
		@Override
		public final void run() {					
			TileHttpFetcher fetcher=new TileHttpFetcher();			
			byte[] data;			
			while (true) {												
				current = manager.nextPending();	
				if (current == null) {
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException e) {
						continue;
					}
				}
				
				// Setting state 1 before fetching keeps nextPending from returning this task
				// again.
				current.state = 1;
				// retries is kept on the task, so a task added with retries already at 5 is never
				// fetched and is removed at once.
				while (current.retries < 5) {
					data = null;
					try {						
						String strURL = current.url;						
						// A null or empty URL yields no data and just uses up an attempt.
						if (strURL != null && !strURL.equals("")) {
							fetcher.request.setURI(URI.create(strURL));
							//执行网络访问
							Log.v("tianditu", "*******************execute**************");
							HttpResponse response = fetcher.client.execute(fetcher.request);
							InputStream content = response.getEntity().getContent();
							int statusCode = response.getStatusLine().getStatusCode();
							// Any non-2xx status leaves data null and counts as a failed attempt.
							if (statusCode < 300 && statusCode >= 200) {
								Log.v("tianditu", "*******************len**************"
										+ response.getEntity().getContentLength());
								ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
								byte[] readBuffer = new byte[1024];
								int read;
								while ((read = content.read(readBuffer)) >= 0) {
									buffer.append(readBuffer, 0, read);
								}
								Log.v("tianditu", "*****read over*******" + buffer.length());
								data = buffer.toByteArray();
							}
						}
						if (data != null) {
							Message msg = handler.obtainMessage();
							msg.what = 4;
							msg.obj = current;
							// current is cleared before sending, so the removal step below skips a
							// task that succeeded.
							current.state = 2;
							current.retries = 0;
							current.data = data;
							current = null;
							handler.sendMessage(msg);
							break;
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					current.retries++;
				}
				// Reached only after five failed attempts; the slot is freed without notifying the
				// handler.
				if (current != null) {
					manager.removeTask(current);
					current = null;
				}
			}
		}
	}
}
