/*
 * Reads ISO-8601 text as a Joda Instant but writes only the date part, yyyy-MM-dd, dropping the
 * time of day; null passes through unchanged.
 */
package ch.ipi.esv.util.xml.bind.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.Instant;
import org.joda.time.ReadableInstant;
import org.joda.time.format.ISODateTimeFormat;

public class JodaDateAdapter extends XmlAdapter<String, ReadableInstant> {
	@Override
	public ReadableInstant unmarshal(String v) throws Exception {
		return v == null
				? null
				: new Instant(v);
	}

	@Override
	public String marshal(ReadableInstant v) throws Exception {
		return v == null
				? null
				: ISODateTimeFormat.date().print(v);
	}

}
