/*
 * Copies a log line by line while dropping each whole log message that contains a given text in
 * any of its lines. A line starting with a date and time stamp starts a new message, and the
 * following lines without one, such as stack trace frames, belong to it. Lines are buffered and
 * written only when the next message starts or input ends, and only if none of them held the
 * filter text. The File and String overloads open streams and delegate, and main expects input
 * path, filter text and output path.
 */
package ch.ipi.esv.util.logging.processing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.Validate;

public class StacktraceFilter
{
	private final static Pattern LOG_MESSAGE = Pattern.compile("^\\d{4}\\-\\d{2}\\-\\d{2} \\d{2}:\\d{2}:\\d{2}");
	private static final int NUMBER_OF_MAIN_PARAMETERS = 3;

	private StacktraceFilter()
	{
	}

	public static void filterStacktraces(final InputStream input, final String filterText, final OutputStream output) throws IOException
	{
		LineIterator iterator = IOUtils.lineIterator(input, "UTF-8");
		List<String> messageLines = new ArrayList<String>();
		boolean ignore = false;
		try
		{
			while (iterator.hasNext())
			{
				String line = iterator.nextLine();

				Matcher matcher = LOG_MESSAGE.matcher(line);
				if (matcher.find())
				{
					// For a stamped line, two frame lines and another stamped line, the first
					// three are written together when the fourth arrives, unless one of them
					// contained filterText; lines before the first stamp form their own message.
					if (!ignore && !messageLines.isEmpty())
						IOUtils.writeLines(messageLines, null, output);

					messageLines.clear();
					ignore = false;
				}

				// checked after a new message has started so the flag applies to the message holding this line
				if (line.contains(filterText))
					ignore = true;

				messageLines.add(line);
			}

			// write the last buffered message
			if (!ignore && !messageLines.isEmpty())
				IOUtils.writeLines(messageLines, null, output);
		}
		finally
		{
			// All three are closed here, including the caller's output stream.
			LineIterator.closeQuietly(iterator);
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}
	}

	public static void filterStacktraces(final File input, final String filterText, final File output) throws IOException
	{
		try (InputStream inputStream = new FileInputStream(input))
		{
			try (OutputStream outputStream = new FileOutputStream(output))
			{
				filterStacktraces(inputStream, filterText, outputStream);
			}
		}
	}

	public static void filterStacktraces(final String inputFile, final String filterText, final String outputFile) throws IOException
	{
		filterStacktraces(new File(inputFile), filterText, new File(outputFile));
	}

	public static void main(final String[] args) throws IOException
	{
		Validate.isTrue(args.length == NUMBER_OF_MAIN_PARAMETERS, "Checking number of arguments");
		filterStacktraces(args[0], args[1], args[2]);
	}
}
