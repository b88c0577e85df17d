/*
 * Copies everything from a readable channel into a writable channel. File targets take the
 * fullyTransferToFile path, which loops over FileChannel.transferFrom. Any other target is copied
 * through stream adapters.
 */
package ch.ipi.esv.util.io;

import com.google.common.base.Function;
import com.google.common.collect.ComputationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.annotation.WillNotClose;

import org.apache.commons.io.IOUtils;

public class ChannelUtil {
	
	/**
	 * Function cannot throw checked exceptions, so a missing file surfaces as
	 * ComputationException; the caller must close the returned channel.
	 */
	public static final Function<File, FileChannel> OPEN_READ_CHANNEL = new Function<File, FileChannel>(){

		@Override
		public FileChannel apply(File f) {
			try {
				FileInputStream fis = new FileInputStream(f);
				return fis.getChannel();
			} catch (FileNotFoundException e) {
				throw new ComputationException(e);
			}
		}};


	private ChannelUtil(){}
	
	public static long fullyTransfer(
			@WillNotClose ReadableByteChannel from,
			@WillNotClose WritableByteChannel to) throws IOException {
		if (to instanceof FileChannel) {
			return fullyTransferToFile(from, (FileChannel) to);
		} else {
			return IOUtils.copyLarge(Channels.newInputStream(from), Channels.newOutputStream(to));
		}
	}
	
	/**
	 * Transfers everything from {@code from} into the file channel, probing
	 * for end of input with a single byte read after each transfer.
	 * 
	 * @return the number of bytes transferred
	 */
	public static long fullyTransferToFile(
			@WillNotClose ReadableByteChannel from,
			@WillNotClose FileChannel to) throws IOException {
		ByteBuffer eofTestingBuffer = ByteBuffer.allocate(1);
		long start = to.position();
		long pos = start;
		while (true) {
			// transferFrom neither moves the channel position nor signals end of input, and it may
			// return 0 early, so a one-byte read after it decides whether to continue.
			final long transfered = to.transferFrom(from, pos, Long.MAX_VALUE);
			pos += transfered;
			// transferFrom leaves the position unchanged, so it is advanced here so that the probe
			// byte is written after the transferred data.
			to.position(pos);
			eofTestingBuffer.clear();
			final int read = from.read(eofTestingBuffer);
			if (read == -1) {
				break;
			}
			// The probe byte was already consumed from the source, so it is written back here or
			// it would be lost.
			BufferUtil.writeBuffer(to, eofTestingBuffer);
			pos = to.position();
		}
		// The count is measured from the starting position and includes the probe bytes.
		return pos - start;
	}

}
