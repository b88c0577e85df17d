/*
 * Flattens key/value pairs into a String array field, either copied from other bundles or given as
 * alternating strings, and serves them through ListResourceBundle. Equality, hash and toString are
 * computed reflectively. The reflection stops at this class, so inherited ResourceBundle fields
 * are left out.
 */
package ch.ipi.esv.util.type.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/** serializable resource bundle (via backing array of key/value pairs) */
public class SerializableResourceBundle extends ListResourceBundle implements Serializable {

	private static final long serialVersionUID = -627640195L;

	private static final int NUMBER_OF_MESSAGES_PER_RESOURCE_BUNDLE = 100;

	private String[][] contents;

	public SerializableResourceBundle(final ResourceBundle ... resourceBundles) {
		// The guess of 100 entries per bundle only sizes the list's initial capacity; bundles with
		// more or fewer keys still work.
		final List<String[]> allContents =
				new ArrayList<String[]>(resourceBundles.length*NUMBER_OF_MESSAGES_PER_RESOURCE_BUNDLE);
		for (final ResourceBundle resourceBundle: resourceBundles) {
			for (final String key: resourceBundle.keySet()) {
				// A key found in several bundles is kept once per bundle, as separate rows.
				allContents.add(new String[] {key, resourceBundle.getString(key)});
			}
		}
		contents = new String[allContents.size()][];
		for (int i = 0; i < allContents.size(); i++) {
			contents[i] = allContents.get(i);
		}
	}

	public SerializableResourceBundle(final String ... strings) {
		// An odd count cannot pair up; for example, ("a","1","b") has length 3 and is rejected.
		if (strings.length%2 != 0) {
			throw new IllegalArgumentException("Key/value Strings must come in pairs");
		}
		// Pairs are taken in order, so ("a","1","b","2") gives the two rows {a,1} and {b,2}.
		contents = new String[strings.length/2][];
		int entry = 0;
		for (int i = 0; i < strings.length; i+=2) {
			final String key = strings[i];
			final String value = strings[i+1];
			contents[entry] = new String[] {key,value};
			entry++;
		}
	}

	@Override
	protected Object[][] getContents() {
		return contents;
	}

	@Override
	public Locale getLocale() {
		// Returns the default locale at the time of each call, not one stored with the contents.
		return Locale.getDefault();
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(17, 37, this, false, SerializableResourceBundle.class);
	}

	@Override
	public boolean equals(final Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj, false, SerializableResourceBundle.class);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, null, false, false, SerializableResourceBundle.class);
	}

}
