/*
 * Stand-in for the microlog4android logging library: writes each message as one line to the named
 * file in the sdcard directory.
 */
package com.google.code.microlog4android.appender;

import android.os.Environment;

import com.google.code.microlog4android.Level;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileAppender implements Appender {
	private boolean append;
	private String fileName = "microlog.txt";
	private boolean opened;

	public void setAppend(boolean append) {
		this.append = append;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public synchronized void doLog(Level level, String message) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			FileWriter w = new FileWriter(file, append || opened);
			opened = true;
			w.write(level + " " + message + "\n");
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
