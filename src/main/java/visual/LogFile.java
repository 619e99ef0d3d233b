package visual;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
* Where runtime errors are reported: a file, or else standard error.
*/
public class LogFile
{
	private String path;

	/**
	* @param path - the file to append to, or null for standard error
	*/
	public LogFile(String path)
	{
		this.path = path;
	}

	/**
	* Reports a runtime error.
	* @param line - the 1-based line it happened on
	* @param message - what went wrong
	* @throws IOException - when the log file can't be written
	*/
	public void logRuntimeError(int line, String message) throws IOException
	{
		String text = "Runtime error on line " + line + ": " + message;

		// With a path, each error is appended as one line, creating the file if needed and keeping
		// what is there; Files.writeString writes UTF-8.
		if(path == null)
			System.err.println(text);
		else
			Files.writeString(Paths.get(path), text + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
