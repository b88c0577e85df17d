/*
 * Runs native SQL and maps each result row through a handler. P is the form of parameters the
 * backend accepts, such as Object[] or a map of names.
 */
package ch.ipi.esv.util.dao.queryrunner;

import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface QueryRunner<P> {

	@Nonnull
	<T> List<T> query(String nativeSQL, Function<? super List<Object>, T> rowHandler, @Nullable P params);

}
