/*
 * Exercises LOBUtil against an in-memory H2 database through one shared connection and a table
 * with a blob and a clob column. Blobs are written with LOBUtil, stored, and read back from the
 * table. They are then read into arrays and ByteBuffers, copied to other blobs, to files and back.
 * A long clob is written and read back. SerializableBlob is checked for 1-based range reads,
 * serialization, writing into a JDBC Blob, use as a copy target and its refusals.
 */
package ch.ipi.esv.util.blob.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.blob.Binaries;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LOBUtil and SerializableBlob on JDBC Blobs and Clobs (H2 in memory).
 */
class LOBUtilTest {

	/**
	 * Shared by all tests and opened once; the named in-memory H2 database lives while a
	 * connection to it is open. Since the table is shared too, each test inserts rows with ids no
	 * other test uses, as id is the primary key.
	 */
	private static Connection con;

	@TempDir
	Path dir;

	@BeforeAll
	static void open() throws SQLException {
		con = DriverManager.getConnection("jdbc:h2:mem:lobutil");
		try (Statement st = con.createStatement()) {
			st.execute("create table doc(id int primary key, data blob, text clob)");
		}
	}

	@AfterAll
	static void close() throws SQLException {
		con.close();
	}

	private static byte[] bytes(int n) {
		final byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// A non-constant pattern, so comparisons catch shifted or mixed-up bytes; e.g. i = 7
			// gives 217 + 1 = 218, stored as the byte -38.
			b[i] = (byte) (i * 31 + i / 7);
		}
		return b;
	}

	/** Writes the data with LOBUtil into a new Blob, stores it and reads it back from the table. */
	private static Blob stored(int id, byte[] data) throws SQLException {
		// The Blob is filled before the insert, and the one returned is read from the table, so
		// callers see what the database stored rather than the object filled in memory.
		final Blob blob = con.createBlob();
		LOBUtil.writeBLOB(blob, data);
		try (PreparedStatement ps = con.prepareStatement("insert into doc(id, data) values (?, ?)")) {
			ps.setInt(1, id);
			ps.setBlob(2, blob);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("select data from doc where id = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				return rs.getBlob(1);
			}
		}
	}

	private static byte[] content(Blob b) throws SQLException {
		// Blob positions start at 1, so this reads the whole content.
		return b.getBytes(1, (int) b.length());
	}

	@Test
	void blobsAreWrittenReadAndCopied() throws Exception {
		final byte[] small = bytes(100);
		final byte[] large = bytes(50_000);
		final Blob s = stored(1, small);
		final Blob l = stored(2, large);
		assertArrayEquals(small, LOBUtil.readBLOB(s));
		assertArrayEquals(large, LOBUtil.readBLOB(l));
		// With 1000 as second argument the whole 50,000 bytes come back in a direct buffer; with
		// -1 the buffer is on the heap.
		final ByteBuffer direct = LOBUtil.readBLOB(l, 1000);
		assertTrue(direct.isDirect());
		assertEquals(ByteBuffer.wrap(large), direct);
		assertFalse(LOBUtil.readBLOB(l, -1).isDirect());

		// Copying is checked for both the 100-byte and the 50,000-byte blob.
		for (Blob src : Arrays.asList(s, l)) {
			final Blob copy = con.createBlob();
			LOBUtil.copyBLOB(src, copy);
			assertArrayEquals(content(src), content(copy));
		}

		final File file = dir.resolve("blob.bin").toFile();
		LOBUtil.copyBLOBtoFile(file, l);
		assertArrayEquals(large, Files.readAllBytes(file.toPath()));
		final Blob fromFile = con.createBlob();
		LOBUtil.copyFileToBLOB(fromFile, file);
		assertArrayEquals(large, content(fromFile));
		// A file made serializable equals a heap Binary of the same bytes.
		assertEquals(Binaries.of(large), LOBUtil.makeSerializable(file));
		LOBUtil.copyBLOBtoFile(file, s); // a shorter blob over the longer file leaves none of its bytes
		assertArrayEquals(small, Files.readAllBytes(file.toPath()));
		// A missing source file is reported as FileNotFoundException before any blob is written.
		assertThrows(FileNotFoundException.class,
				() -> LOBUtil.copyFileToBLOB(con.createBlob(), dir.resolve("missing").toFile()));
	}

	@Test
	void clobIsWritten() throws SQLException {
		// "Grüezi " is 7 characters, so 21,000 characters, including a non-ASCII ü in every
		// repeat.
		final String text = "Grüezi ".repeat(3000);
		final Clob c = con.createClob();
		LOBUtil.writeCLOB(c, text);
		try (PreparedStatement ps = con.prepareStatement("insert into doc(id, text) values (10, ?)")) {
			ps.setClob(1, c);
			ps.executeUpdate();
		}
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select text from doc where id = 10")) {
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
		}
	}

	@Test
	void serializableBlobCopiesRangesAndTravels() throws Exception {
		final byte[] large = bytes(300_000);
		final Blob l = stored(20, large);
		final SerializableBlob sb = (SerializableBlob) LOBUtil.makeSerializable(l);
		// from returns the same instance when it is already a SerializableBlob.
		assertSame(sb, SerializableBlob.from((Blob) sb));
		assertEquals(large.length, sb.length());
		assertEquals(Binaries.of(large), sb);
		// Position 2 is 1-based, i.e. array index 1, so four bytes are indices 1 to 4.
		assertArrayEquals(Arrays.copyOfRange(large, 1, 5), sb.getBytes(2, 4));
		// Position 3 with length 2 covers indices 2 and 3.
		try (InputStream in = sb.getBinaryStream(3, 2)) {
			assertArrayEquals(Arrays.copyOfRange(large, 2, 4), in.readAllBytes());
		}

		// The blob survives serialization and can write its full content into a JDBC Blob.
		final SerializableBlob back = Binaries.deserialize(Binaries.serialize(false, sb));
		assertEquals(sb, back);
		final Blob target = con.createBlob();
		back.write(target);
		assertArrayEquals(large, content(target));

		// An empty SerializableBlob works as the target of copyBLOB; free then empties it to
		// length 0.
		final SerializableBlob dest = (SerializableBlob) LOBUtil.makeSerializable(new byte[0]);
		LOBUtil.copyBLOB(stored(21, bytes(10)), dest);
		assertArrayEquals(bytes(10), dest.toByteArray());
		dest.free();
		assertEquals(0, dest.length());

		// Position 0 lies before the first 1-based position; position 300,000 is the last byte, so
		// reading 2 from there runs one past the end.
		assertThrows(SQLException.class, () -> sb.getBytes(0, 1));
		assertThrows(SQLException.class, () -> sb.getBytes(large.length, 2));
		// Writing into a SerializableBlob is refused.
		assertThrows(UnsupportedOperationException.class, () -> sb.setBytes(1, new byte[1]));
	}
}
