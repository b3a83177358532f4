/*
 * Runs code under an exclusive lock on a .lock file in a given directory, creating that file empty
 * when it is not already a regular file. doWithLock blocks until the lock is granted, runs the
 * supplied body and returns its result.
 */
package com.talvivan.collect.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.function.Supplier;

public class LocalFileLock {
	private final File lockFile;

	public LocalFileLock(final String directory, final String fileName) throws IOException {
		lockFile = new File(directory, fileName + ".lock");
		if (!lockFile.isFile()) {
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(lockFile);
				fileWriter.write("");
				fileWriter.flush();
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				if (fileWriter != null) {
					fileWriter.close();
				}
			}
		}
	}

	public <T> T doWithLock(final Supplier<T> lockBody) {
		// Closing the channel also frees the lock if the body throws.
		try (final FileChannel tokenFileChannel = new RandomAccessFile(lockFile, "rw").getChannel()){
			FileLock fileLock = tokenFileChannel.lock();
			T result = lockBody.get();
			fileLock.release();
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
