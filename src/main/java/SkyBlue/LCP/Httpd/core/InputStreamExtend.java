/*
 * A stream whose read always returns 0, never signalling end.
 */
package SkyBlue.LCP.Httpd.core;

import java.io.IOException;
import java.io.InputStream;

class InputStreamExtend extends InputStream {
	
	@Override
	public int read() throws IOException {
		return 0;
	}
	
}
