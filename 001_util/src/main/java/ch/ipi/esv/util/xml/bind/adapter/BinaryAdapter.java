/*
 * Maps Binary values to Base64 text for XML and back, passing null through in both directions.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import static ch.ipi.esv.util.blob.Binaries.decode;
import static ch.ipi.esv.util.blob.Binaries.encodeToStringBase64;

import ch.ipi.esv.util.blob.Binary;
import ch.ipi.esv.util.global.tuneables.Tunables;

import com.google.common.io.BaseEncoding;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BinaryAdapter extends XmlAdapter<String, Binary> {
	/**
	 * Tunable read once at class load; the default 8388608 is 8 × 1024 × 1024 and is handed to
	 * decode together with the Base64 encoding.
	 */
	private static final int MEMORY_THRESHOLD = Tunables.getInteger(BinaryAdapter.class,
			"memory_threshold", 8388608);

	private static final BaseEncoding BASE64 = BaseEncoding.base64();

	@Override
	public Binary unmarshal(String v) throws Exception {
		return (v == null)
				? null
				: decode(MEMORY_THRESHOLD, BASE64, v.trim());
	}

	@Override
	public String marshal(Binary v) throws Exception {
		return (v == null)
				? null
				: encodeToStringBase64(v);
	}
}
