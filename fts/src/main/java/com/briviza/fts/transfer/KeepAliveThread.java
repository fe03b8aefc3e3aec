/*
 * A daemon thread that watches one transfer thread. While that thread is alive, it posts a "list"
 * query for the root directory every two minutes over the same HttpClient and discards each
 * result. Being a daemon, it does not keep the JVM running by itself. An interrupt during its
 * sleep is raised as a NetworkException. logFtsDirElement prints the path, date and size of a
 * file, symlink or directory element to standard output.
 */
package com.briviza.fts.transfer;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.element.FtsDirElement;
import com.briviza.fts.element.FtsDirectory;
import com.briviza.fts.element.FtsFile;
import com.briviza.fts.element.FtsSymLink;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;
import com.briviza.fts.tool.CommandQueryFactory;

import org.apache.commons.httpclient.HttpClient;

public class KeepAliveThread extends FtsThread {
	private FtsQueryManager queryManager;
	private FtsThread ftsThread;

	public KeepAliveThread(HttpClient client, FtsThread ftsThread) {
		queryManager = new FtsQueryManager(client);
		this.ftsThread = ftsThread;
		// This has to be set before start(); calling it on a started thread throws.
		setDaemon(true);
	}

	@Override
	public void secureRun() throws FtsException {
		try {
			// It waits first, so a transfer that ends within 120000 ms (two minutes) causes no
			// query at all.
			Thread.sleep(120000L);
			// Liveness is checked only after each sleep, so this thread can outlive the transfer
			// by up to two minutes.
			while (this.ftsThread.isAlive()) {
				CommandQuery listCommand = CommandQueryFactory
						.makeCommandQueryWithTwoParams("list", "directoryPath",
								"/", "filter", String.valueOf(FtsClient.FILTER_ALL));
				queryManager.performPostQuery(listCommand);
				Thread.sleep(120000L);
			}
		} catch (InterruptedException e) {
			throw new NetworkException("KeepAlive Error",0,e);
		}
	}

	public void logFtsDirElement(FtsDirElement element) {
		String name = element.getClass()
				.getName();
		System.out.println("*****************************************");
		// Matches the exact class name, so a subclass of any of these types falls through every
		// branch.
		if (name.equals("com.briviza.fts.element.FtsFile")) {
			FtsFile file = (FtsFile) element;
			System.out.println("FILE==>" + file.getFullPath());
			System.out.println("FILE==>" + file.getLastModificationDate());
			System.out.println("FILE==>" + file.getSize());
		} else if (name.equals("com.briviza.fts.element.FtsSymLink")) {
			FtsSymLink file = (FtsSymLink) element;
			System.out.println("SYMLINK==>" + file.getFullPath());
			System.out.println("SYMLINKLAST MODIF DATE==>" + file.getLastModificationDate());
			System.out.println("SYMLINK==>" + file.getSize());
			System.out.println("SYMLINK==>" + file.getTargetFullPath());
		}
		// This is a separate if, not part of the else-if chain, but the names are distinct, so at
		// most one branch runs.
		if (name.equals("com.briviza.fts.element.FtsDirectory")) {
			FtsDirectory file = (FtsDirectory) element;
			System.out.println("DIRECTORY==>" + file.getFullPath());
			System.out.println("DIRECTORY==>" + file.getLastModificationDate());
			System.out.println("DIRECTORY==>" + file.getSize());
		}
	}

}
