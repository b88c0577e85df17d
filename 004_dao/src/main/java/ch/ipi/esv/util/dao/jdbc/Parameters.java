/*
 * Builds parameter tuples and binds them to JDBC statements. A tuple holds the value at index 0,
 * followed by optional Type and Mode markers; setTupleParameter reads these markers and then
 * chooses how to bind the value. The value can be null (nothing is bound), a
 * ParameterSettingCallback (which does the binding itself), or an ordinary object (bound with the
 * setter that matches its Type). The out factories pair a callback with Mode.OUT, so the callback
 * registers an out parameter in place of binding a value.
 */
package ch.ipi.esv.util.dao.jdbc;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.Typed;
import ch.ipi.esv.util.type.tuple.Tuple;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuples;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("javadoc")
public class Parameters {
	public static enum Type {
		UNKNOWN, BINARY_STREAM, BLOB, CHARACTER_STREAM, CLOB
	}

	/**
	 * getType returns the number passed to the constructor, so IN gives 1 and OUT gives 4.
	 */
	public static enum Mode implements Typed<Integer> {
		UNKNOWN(0), IN(1), INOUT(2), OUT(4);

		private final int type;

		private Mode(final int type) {
			this.type = type;
		}

		@Override
		public Integer getType() {
			return type;
		}
	}

	public interface ParameterSettingCallback {
		/**
		 * Returns whether the parameter was actually bound or registered; callers must check this
		 * result.
		 */
		@CheckReturnValue
		boolean setParameter(PreparedStatement stmt, int parameterIndex, @Nullable Object val, Type type, Mode mode) throws SQLException;
	}

	private Parameters() {

	}

	/**
	 * Only INOUT and OUT count as out modes; IN and UNKNOWN do not.
	 */
	private static final Set<Mode> OUT_MODES = EnumSet.of(Mode.INOUT, Mode.OUT);

	public static boolean isOutMode(final Mode mode) {
		return OUT_MODES.contains(mode);
	}

	@Nonnull
	public static Tuple2<ParameterSettingCallback, Mode> out(final int sqlType) {
		// The callback ignores val, type and mode, and uses only the sqlType it captured; on a
		// plain PreparedStatement it returns false and registers nothing.
		final ParameterSettingCallback register = new ParameterSettingCallback() {
			@Override
			public boolean setParameter(final PreparedStatement stmt, final int parameterIndex, final Object val, final Type type, final Mode mode) throws SQLException {
				if (stmt instanceof CallableStatement) {
					((CallableStatement) stmt).registerOutParameter(parameterIndex, sqlType);
					return true;
				}
				return false;
			}
		};
		// The callback sits in slot 0 of the pair, so setTupleParameter finds it as the value and
		// hands binding over to it.
		return p(register, Mode.OUT);
	}

	@Nonnull
	public static Tuple2<ParameterSettingCallback, Mode> out(final int sqlType, final int scale) {
		// Same as the single-argument out, except the captured scale is also passed to
		// registerOutParameter.
		final ParameterSettingCallback register = new ParameterSettingCallback() {
			@Override
			public boolean setParameter(final PreparedStatement stmt, final int parameterIndex, final Object val, final Type type, final Mode mode) throws SQLException {
				if (stmt instanceof CallableStatement) {
					((CallableStatement) stmt).registerOutParameter(parameterIndex, sqlType, scale);
					return true;
				}
				return false;
			}
		};
		return p(register, Mode.OUT);
	}

	@Nonnull
	public static <T> Tuple2<T, Type> p(@Nullable final T value, final Type type) {
		return Tuples.<T, Type> pair(value, type);
	}

	@Nonnull
	private static <T> Tuple2<T, Mode> p(@Nullable final T value, final Mode mode) {
		return Tuples.<T, Mode> pair(value, mode);
	}

	@Nonnull
	public static <T> Tuple3<T, Type, Mode> p(@Nullable final T value, final Type type, final Mode mode) {
		return Tuples.<T, Type, Mode> triple(value, type, mode);
	}

	@CheckReturnValue
	public static boolean setTupleParameter(final PreparedStatement stmt, final int parameterIndex, final Tuple param) throws SQLException {
		// If the tuple carries no marker, both stay UNKNOWN and the value is bound with setObject.
		Mode mode = Mode.UNKNOWN;
		Type type = Type.UNKNOWN;
		final Object val = param.get(0);
		final int n = param.size();
		// Every element after index 0 is checked, and a later Mode or Type overrides an earlier
		// one; other elements are ignored. Example: p(stream, Type.BINARY_STREAM) gives type
		// BINARY_STREAM and mode UNKNOWN.
		for (int i = 1; i < n; i++) {
			final Object modifier = param.get(i);
			if (modifier instanceof Mode)
				mode = (Mode) modifier;
			if (modifier instanceof Type)
				type = (Type) modifier;
		}

		final Type paramType = type;
		final Mode paramMode = mode;
		// A null value binds nothing and returns false, so the caller decides how to handle that
		// slot.
		if (val == null)
			return false;
		else if (val instanceof ParameterSettingCallback) {
			final ParameterSettingCallback callback = (ParameterSettingCallback) val;
			// The callback receives itself as val, together with the resolved type and mode.
			return callback.setParameter(stmt, parameterIndex, val, paramType, paramMode);
		}

		return setParameterByType(paramType, stmt, parameterIndex, val);
	}

	@SuppressFBWarnings(value = "DB_DUPLICATE_SWITCH_CLAUSES", justification = "This is intentional.")
	private static boolean setParameterByType(final Type type, final PreparedStatement stmt, final int parameterIndex, final Object val) throws SQLException {
		// UNKNOWN and default both fall back to setObject; every other case casts val to the JDBC
		// type that its setter expects.
		switch (type) {
		case UNKNOWN:
			stmt.setObject(parameterIndex, val);
			break;
		case BLOB:
			stmt.setBlob(parameterIndex, Casting.<Blob> cast(val));
			break;
		case BINARY_STREAM:
			stmt.setBinaryStream(parameterIndex, Casting.<InputStream> cast(val));
			break;
		case CLOB:
			stmt.setClob(parameterIndex, Casting.<Clob> cast(val));
			break;
		case CHARACTER_STREAM:
			stmt.setCharacterStream(parameterIndex, Casting.<Reader> cast(val));
			break;
		default:
			stmt.setObject(parameterIndex, val);
			break;
		}

		// Once a setter returns without an exception, the result is true.
		return true;
	}
}
