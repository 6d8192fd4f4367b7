/*
 * Fetches a URL through HttpURLConnection and hands the result to a snapshot of the connected
 * receivers, each in the form it asks for. load() builds the target list and its non-silent takers
 * and checks the URL-keyed cache. Otherwise it calls fetch(), which streams chunks to
 * non-buffering StreamReceiverS while collecting the whole body into a Page. deliver() then gives
 * that Page to buffering StreamReceiverS and BatchReceiverS. The volatile mStopped flag links all
 * three: it is reset at the start of each load and may be set from another thread by stopLoading()
 * or addReceiver(), or by a receiver returning false.
 */
package org.evmerio.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ContentLoader that enacts its retrievals over HttpURLConnection and
 * hands the content to each receiver in the form it asks for. Successful
 * GETs may be kept in an in-memory cache by URL.
 */
public class HttpContentLoader implements ContentLoader {
	/** A loaded page: status and header lines, the Content-Type's mime type and charset, and body. */
	private record Page(String header, String mimeType, String charset, byte[] body) {}

	/**
	 * Checked only in addReceiver; false means a second distinct receiver is refused with
	 * MultipleReceiverException.
	 */
	private final boolean mMultipleReceivers;
	/**
	 * Copy-on-write so another thread may add or remove receivers while load() copies the list; a
	 * running load keeps the copy it took at its start.
	 */
	private final List<ContentReceiver> mReceivers = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by the URL's string form; holds only pages from GETs that finished without a stop.
	 */
	private final Map<String, Page> mCache = new HashMap<>();
	private boolean mCacheEnabled;
	private volatile boolean mLoading;
	/**
	 * Set by stopLoading(), by addReceiver() during a load, or when a StreamReceiver returns
	 * false; checked between chunks and between receivers.
	 */
	private volatile boolean mStopped;

	/**
	 * @param multipleReceivers false, if only one receiver may be connected at a time.
	 */
	public HttpContentLoader(boolean multipleReceivers) {
		mMultipleReceivers = multipleReceivers;
	}

	public boolean isCacheEnabled() {
		return mCacheEnabled;
	}

	public void setCacheEnabled(boolean flag) {
		mCacheEnabled = flag;
		// Disabling also drops every stored page, so re-enabling starts empty.
		if (!flag) mCache.clear();
	}

	public boolean isLoading() {
		return mLoading;
	}

	/** The running load stops at its next chunk; nothing read after this is handed over. */
	public void stopLoading() {
		mStopped = true;
	}

	public void addReceiver(ContentReceiver receiver) throws MultipleReceiverException {
		// Adding a receiver already present does nothing and never throws, even on a
		// single-receiver loader.
		if (mReceivers.contains(receiver)) return;
		if (!mMultipleReceivers && !mReceivers.isEmpty())
			throw new MultipleReceiverException("Only one receiver may be connected to this loader");
		mReceivers.add(receiver);
		// A receiver joining mid-load would miss part of the content, so the running load is
		// stopped instead.
		if (mLoading) stopLoading();
	}

	public void removeReceiver(ContentReceiver receiver) {
		mReceivers.remove(receiver);
	}

	public ContentReceiver[] getReceivers() {
		return mReceivers.toArray(new ContentReceiver[0]);
	}

	public void load(RequestSpec requestSpec, String userAgentString, boolean noCache) {
		load(null, requestSpec, userAgentString, noCache);
	}

	public void load(ContentReceiver cReceiver, RequestSpec requestSpec, 
		String userAgentString, boolean noCache
	) {
		// The call's own receiver goes first when not already connected, so it hears status and
		// errors before the others. Silent receivers stay in targets for status and errors but are
		// left out of takers, which get the content.
		List<ContentReceiver> targets = new ArrayList<>(mReceivers);
		if (cReceiver != null && !targets.contains(cReceiver)) targets.add(0, cReceiver);
		List<ContentReceiver> takers = new ArrayList<>(targets);
		takers.removeIf(ContentReceiver::beSilent);
		URL url = requestSpec.getURL();
		byte[] postData = null;
		// The method is compared by reference to the constant. A POST with null data gets an empty
		// array, so postData stays non-null and the request is both sent as POST and kept out of
		// the cache.
		if (requestSpec instanceof HttpRequestSpec httpSpec
			&& httpSpec.getRequestMethod() == HttpRequestSpec.HTTP_POST_METHOD) {
			postData = httpSpec.getPostData();
			if (postData == null) postData = new byte[0];
		}
		// Reset before mLoading is set, so a stop left over from a previous load does not cut this
		// one short.
		mStopped = false;
		mLoading = true;
		boolean cacheable = mCacheEnabled && postData == null;
		try {
			// noCache only skips the lookup; the freshly fetched page still replaces the cached
			// one below.
			Page page = cacheable && !noCache ? mCache.get(url.toString()) : null;
			boolean fromCache = page != null;
			if (fromCache) {
				post(targets, "Loaded from cache: " + url);
			} else {
				post(targets, "Connecting to " + url);
				page = fetch(targets, takers, cReceiver, url, postData, userAgentString);
				// fetch has already reported the error to every target, so no Done or Stopped
				// status follows; the finally block still clears mLoading.
				if (page == null) return;
				// A stopped body may be incomplete, so it is not cached.
				if (cacheable && !mStopped) mCache.put(url.toString(), page);
			}
			deliver(targets, takers, url, page, fromCache);
		} finally {
			mLoading = false;
		}
	}

	/**
	 * Sends the request and reads the body, streaming each chunk to the
	 * StreamReceiverS among the takers that do not prefer buffering.
	 * @return the page, or null after an error has been reported.
	 */
	private Page fetch(List<ContentReceiver> targets, List<ContentReceiver> takers,
		ContentReceiver cReceiver, URL url, byte[] postData, String userAgentString
	) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (userAgentString != null) conn.setRequestProperty("User-Agent", userAgentString);
			// Only the receiver passed to load() supplies a Referer; connected receivers are not
			// asked.
			URL referer = cReceiver == null ? null : cReceiver.getReferer();
			if (referer != null) conn.setRequestProperty("Referer", referer.toString());
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(postData);
				}
			}
			int code = conn.getResponseCode();
			// Any status of 400 or above ends the load with one reportError per target, silent
			// ones included; a 404, for example, gives "HTTP 404" with the server's message.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				for (ContentReceiver r : targets) r.reportError("HTTP " + code, conn.getResponseMessage());
				return null;
			}
			StringBuilder header = new StringBuilder();
			// Index 0 is the status line, whose key is null, so it is written bare; for example
			// "HTTP/1.1 200 OK" comes first, then one "Key: value" line per header, each ending in
			// a newline.
			for (int i = 0; conn.getHeaderField(i) != null; i++) {
				String key = conn.getHeaderFieldKey(i);
				header.append(key == null ? "" : key + ": ").append(conn.getHeaderField(i)).append('\n');
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try (InputStream in = conn.getInputStream()) {
				// mStopped is tested before each read, so at most one chunk is read after a stop;
				// that chunk goes into body, but the inner check keeps it from the receivers.
				for (int n; !mStopped && (n = in.read(buf)) != -1; ) {
					body.write(buf, 0, n);
					for (ContentReceiver r : takers)
						if (!mStopped && r instanceof StreamReceiver stream && !r.isBufferingPreferred()
							&& !stream.transferRawData(buf, 0, n)) mStopped = true;
				}
			}
			// A type of "Text/HTML; charset=\"UTF-8\"" gives mimeType "text/html" and charset
			// "UTF-8"; the charset keeps its case, and a missing Content-Type leaves both null.
			String type = conn.getContentType(), mimeType = null, charset = null;
			if (type != null) {
				String[] parts = type.split(";");
				mimeType = parts[0].trim().toLowerCase();
				for (int i = 1; i < parts.length; i++) {
					String[] param = parts[i].split("=", 2);
					if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset"))
						charset = param[1].trim().replace("\"", "");
				}
			}
			return new Page(header.toString(), mimeType, charset, body.toByteArray());
		} catch (IOException e) {
			for (ContentReceiver r : targets) r.reportError(e.getClass().getSimpleName(), e.getMessage());
			return null;
		}
	}

	/**
	 * Hands the whole page to the takers that want it at once: buffering
	 * StreamReceiverS (all of them for a page from the cache) and BatchReceiverS.
	 */
	private void deliver(List<ContentReceiver> targets, List<ContentReceiver> takers, URL url,
		Page page, boolean fromCache
	) {
		int length = page.body().length;
		for (ContentReceiver r : takers) {
			if (mStopped) break;
			// Non-buffering stream receivers already got the body chunk by chunk in fetch, so here
			// they get it only for a cached page, which skipped that pass. Only buffering ones are
			// told the length first.
			if (r instanceof StreamReceiver stream && (fromCache || r.isBufferingPreferred())) {
				if (r.isBufferingPreferred()) r.suggestContentLength(length);
				if (!stream.transferRawData(page.body(), 0, length)) mStopped = true;
			}
			// A receiver that is both stream and batch gets both forms. Batch receivers get URL
			// and HEADER as character data, then the body as binary CONTENT with its mime type and
			// charset.
			if (r instanceof BatchReceiver batch) {
				batch.processContent("URL", chars(url, url.toString()));
				batch.processContent("HEADER", chars(url, page.header()));
				DataContainer content = new DataContainer(url, page.body(), length);
				content.setMimeType(page.mimeType());
				content.setCharset(page.charset());
				batch.suggestContentLength(length);
				batch.processContent("CONTENT", content);
			}
		}
		// Sent to all targets, silent ones included; a stop during delivery also ends the loop
		// early, so later takers get no content.
		post(targets, mStopped ? "Stopped" : "Done, " + length + " bytes");
	}

	private static DataContainer chars(URL url, String text) {
		return new DataContainer(url, text.toCharArray(), text.length());
	}

	private static void post(List<ContentReceiver> targets, String text) {
		for (ContentReceiver r : targets) r.postStatus(text);
	}
}
