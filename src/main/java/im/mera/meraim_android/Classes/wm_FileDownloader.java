/*
 * Fetches the whole body of a URL into memory with a blocking HTTP POST and reports the result
 * through a callback on the calling thread. Constructing an instance installs a default TLS socket
 * factory for every HTTPS connection in the process. An optional Basic Authorization header is
 * added for requests that need it. Only a 200 response counts as success; any other status, or any
 * exception, reports false with null data.
 */
package im.mera.meraim_android.Classes;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

//----------------------------------------------------------------------------------------------------
public class wm_FileDownloader {
//----------------------------------------------------------------------------------------------------
public interface wm_FileDownloader_CompletedBlock{
	/**
	 * _data holds the full response body when _succeeded is true, and null otherwise.
	 */
	void	CompletedBlock(boolean _succeeded, byte[] _data);
}

//--------------------------------------------------------------------------------------------------
public static void init_ssl(){

	// Use the platform's default certificate and host name checks.
	try {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		// This sets the default for all later HttpsURLConnection instances in the process, not
		// only those opened by this class.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	} catch (Exception e) {

	}
}

//--------------------------------------------------------------------------------------------------

static wm_FileDownloader _share_downloader = null;
/**
 * The instance is created lazily. It holds a single m_conn field that each download overwrites, so
 * concurrent downloads on it share that field.
 */
public static synchronized wm_FileDownloader share_downloader()
{
	if (_share_downloader == null)
		_share_downloader = new wm_FileDownloader();
	return _share_downloader;
}

//--------------------------------------------------------------------------------------------------
private HttpURLConnection m_conn;

//--------------------------------------------------------------------------------------------------
public wm_FileDownloader() {
	init_ssl();
}

//--------------------------------------------------------------------------------------------------
public static byte[] get_bytes_from_input_stream(InputStream input_stream){

	int buffer_size = 1024;
	// Reads in 1024-byte chunks until read returns -1. For example, 2500 bytes arrive as 1024,
	// 1024 and 452.
	byte[] buffer = new byte[buffer_size];

	// Get data from the buffer and write to ByteArrayOutputStream
	ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
	try {  int numBytesRead = 0;
		while ((numBytesRead = input_stream.read(buffer)) != -1) {
			out_stream.write(buffer, 0, numBytesRead);
		}
		input_stream.close();
		out_stream.flush();
		out_stream.close();
	} catch (IOException e) {
		e.printStackTrace();
		return null;
	}
	// If an IOException occurs, null is returned rather than the bytes read so far.
	return out_stream.toByteArray();
}
//--------------------------------------------------------------------------------------------------
public void download(final String _url_string, final boolean mera_auth, final wm_FileDownloader_CompletedBlock _complete_block)
{
	try{
		URL url = new URL(_url_string);
		m_conn = (HttpURLConnection)url.openConnection();
		if (mera_auth) {
			String userCredentials = "<USER>:<PASSWORD>";
			// The credentials are Base64-encoded without line breaks, as a Basic Authorization
			// header value must be a single line.
			String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
			m_conn.setRequestProperty ("Authorization", basicAuth);
		}
		// The request waits up to 10 seconds to connect and up to 30 seconds between reads.
		m_conn.setReadTimeout(30000);
		m_conn.setConnectTimeout(10000);
		m_conn.setDoOutput(true);
		m_conn.setDoInput(true);
		// The request is sent as POST, but nothing is written to the output stream, so the body is
		// empty.
		m_conn.setRequestMethod("POST");
		m_conn.setUseCaches(false);
		// getResponseCode is what actually sends the request and blocks until the status line
		// arrives.
		int response_code	= m_conn.getResponseCode();
		if(response_code != HttpURLConnection.HTTP_OK){
			m_conn.disconnect();
			if(_complete_block != null)
				_complete_block.CompletedBlock(false, null);
		}
		else{
			// get_bytes_from_input_stream returns null when the body could not be read to its end.
			InputStream ips = m_conn.getInputStream();
			byte[] data = get_bytes_from_input_stream(ips);
			if(_complete_block != null)
				_complete_block.CompletedBlock( data != null, data);
		}
	}
	catch (Exception e) {
		// Any failure, such as a malformed URL, a timeout or an I/O error, ends here and is
		// reported as failure with null data.
		if (m_conn != null)
			m_conn.disconnect();
		if(_complete_block != null)
			_complete_block.CompletedBlock( false, null);
	}
}
//--------------------------------------------------------------------------------------------------
}
