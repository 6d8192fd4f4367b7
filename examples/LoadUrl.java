import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.evmerio.data.*;

/**
 * Loads a URL with an HttpContentLoader and writes the body to stdout,
 * status and errors to stderr; a second argument is sent as POST data.
 */
public class LoadUrl {
	public static void main(String[] args) throws Exception {
		StreamReceiver printer = new StreamReceiver() {
			public boolean transferRawData(byte[] data, int offset, int length) {
				System.out.write(data, offset, length);
				return true;
			}
			public boolean beSilent() { return false; }
			public boolean isBufferingPreferred() { return false; }
			public void suggestContentLength(int length) {}
			public URL getReferer() { return null; }
			public String getName() { return "LoadUrl"; }
			public void postStatus(String text) { System.err.println(text); }
			public void reportError(String error, String message) { System.err.println(error + ": " + message); }
		};
		ContentLoader loader = new HttpContentLoader(false);
		loader.addReceiver(printer);
		URL url = new URL(args[0]);
		loader.load(args.length > 1
			? new HttpRequestSpec(url, HttpRequestSpec.HTTP_POST_METHOD, args[1].getBytes(StandardCharsets.UTF_8))
			: new RequestSpec(url), "LoadUrl/1.0", false);
		System.out.flush();
	}
}
