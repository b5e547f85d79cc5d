/*
 * Writes a downloaded stream into a file under the external storage root. saveStream creates the
 * target folder and picks a name that does not clash with an existing file. It then checks that
 * the resolved path stays inside that folder, copies the bytes, and returns the file, or null on
 * any failure.
 */
package com.meldavex.WeBrowser.browser;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileSaver
{
	HttpDownloader downloader;
	private int bufferSize;
	private String storageDir;

	public FileSaver(HttpDownloader downloader)
	{
		this.bufferSize = 4096;
		this.downloader = downloader;
		// Ends in "/" so the folder and file names can be appended to it directly.
		this.storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	// Inserts "(n)" before the extension until no file of that name exists
	private String uniqueFileName(String fileName)
	{
		// The split is taken on the whole relative path. For example, if "WeBrowser/a.pdf" exists,
		// the name becomes "WeBrowser/a(1).pdf", then "a(2).pdf", and so on. A name without a dot
		// gets "(n)" at its end.
		int i = fileName.lastIndexOf('.');
		if (i == -1) {
			i = fileName.length();
		}
		String baseName = fileName.substring(0, i);
		String extension = fileName.substring(i);

		int count = 0;
        String newFileName = fileName;

		while (new File(this.storageDir + newFileName).exists())
		{
			count++;
			newFileName = baseName + "(" + count + ")" + extension;
		}

		return newFileName;
	}

	public final File saveStream(String dir, String fileName, InputStream stream)
	{
		FileOutputStream output = null;
		File newFile = null;

		try
		{
			File folder = new File(this.storageDir + dir);
			// mkdir creates only the last level and its result is ignored, so a folder that
			// already exists is fine.
			folder.mkdir();

			String unique = uniqueFileName(dir + fileName);
			File target = new File(this.storageDir + unique);
			// Canonical paths resolve "..", so a name such as "../x" that points outside the
			// folder is rejected and the method returns null.
			if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
			{
				throw new IOException("Invalid file name: " + fileName);
			}
			newFile = target;
			newFile.createNewFile();

			output = new FileOutputStream(newFile, true);

			while (true)
			{
				// Copies one byte per read until the stream reports end of data at -1.
				int b = stream.read();
				if (b == -1) {
					break;
				}
				output.write(b);
			}

			stream.close();
			output.flush();
			output.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure, including the path check, yields null. The finally block still closes
			// the output stream.
			newFile = null;
		}
		finally
		{
			try
			{
				if (output != null) {
					output.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return newFile;
	}
}
