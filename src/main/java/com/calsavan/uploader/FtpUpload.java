/*
 * Uploads one contribution over FTP with the Apache Commons Net client and reports byte progress
 * to java.util.Observer instances. Calls must run in this order: construct, connect, login,
 * storeFiles, logout. storeFiles sends the metadata XML, then the files XML, then each
 * contribution file, all into the working directory that login entered. The transferred flags let
 * a repeat call skip parts already sent. Every upload is read through MonitoredInputStream, whose
 * reads update the shared counters through transferingFiles and notify observers.
 */
package com.calsavan.uploader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUpload extends Observable {
	String host;
	/**
	 * 21 unless the host string carries an explicit :port.
	 */
	int port = FTP.DEFAULT_PORT;
	Credentials credentials;
	ContributionIdentifier identifier;
	boolean metaTransfered = false;
	boolean fileTransfered = false;
	boolean isTransfering = false;
	String currentFile = "";
	long totalBytes = 0;
	long totalFileBytes = 0;
	long totalFileBytesTransfered = 0;
	/**
	 * Accumulates over every monitored stream in storeFiles, including both XML uploads.
	 */
	long totalBytesTransfered = 0;
	
	FTPClient ftpClient;
	
	
	public FtpUpload(String host, 
						ContributionIdentifier identifier, 
						Credentials credentials) 
		throws UploaderConnectionException, UploaderLoginException, UploaderFtpControlException {

		// For example, "host.example:2121" gives host "host.example" and port 2121; a non-numeric
		// port throws NumberFormatException.
		String[] hostParts = host.split(":");
		
		// check for an explicit port 
		if (hostParts.length > 1) {
			System.out.println("Host: " + hostParts[0] + " port: " + hostParts[1]);
			this.host = hostParts[0];
			this.port = Integer.parseInt(hostParts[1]);			
		} else {
			this.host = host;
		}
		
		this.credentials = credentials;
		this.identifier = identifier;
		
	    // Created unconnected, so connect must run before login or storeFiles.
	    ftpClient = new FTPClient();

	}
	
	public void connect() throws UploaderConnectionException {
		int reply;
	    try {
	    	ftpClient.enterLocalPassiveMode();
	    	
		    ftpClient.connect(host, port);
	    	
	    	reply = ftpClient.getReplyCode();
		    // Any greeting reply outside 2xx disconnects and fails the connect.
		    if (!FTPReply.isPositiveCompletion(reply)) {
		    	ftpClient.disconnect();
		    	throw new UploaderConnectionException("Unable to connect to the FTP server: " + reply);
		    }

	    } catch (IOException e) {
	    	throw new UploaderConnectionException(e.getMessage());
	    }
	}
	
	public void login() 
		throws UploaderConnectionException, UploaderLoginException, UploaderFtpControlException {
	    try {

	    	if (!ftpClient.login(credentials.getUsername(), credentials.getPassword()))
	    		throw new UploaderLoginException("Invalid username or password.");

	    	// The uploads use relative names, so they land in this directory. A missing directory
	    	// is created and then entered.
	    	if (!ftpClient.changeWorkingDirectory(identifier.toString())) {
	    		if (ftpClient.makeDirectory(identifier.toString())) {
	    			ftpClient.changeWorkingDirectory(identifier.toString());
	    		} 
	    		else {
	    			throw new UploaderFtpControlException("Problems changing directory: " + identifier.toString());
	    		}
	    	}
	    } catch (IOException ioex) {
	    	throw new UploaderConnectionException(ioex.getMessage());
	    }
	} 
	
	public void storeFiles(byte[] metaInfo, byte[] metaFiles, ArrayList files, ContributionIdentifier identifier) 
		throws UploaderFtpControlException, ContributionUploadException {
	    
		try {

			// set passive mode
			ftpClient.enterLocalPassiveMode();

			// calculate the total size of all files to transfer 
			this.totalBytes = calculateTotalBytes(metaInfo.length + metaFiles.length, files);
			
	    	// upload the meta-info file
			if (!metaTransfered) {
		    	String metadataName = identifier + "_meta.xml";
		    	// Both XML files are sent before the switch to binary type below. A false result
		    	// puts the FTP reply code into the exception.
		    	if (!ftpClient.storeFile(metadataName, 
					new MonitoredInputStream(this, 
						new BufferedInputStream(new ByteArrayInputStream(metaInfo)), 
						metadataName, 
						metaInfo.length))) 
		    	{
		    		System.err.println("Problems uploading meta information.");
		    		throw new ContributionUploadException("Problems uploading meta information - " +
		    				"Error: " + ftpClient.getReplyCode(),
							ftpClient.getReplyCode());
		    	} 
			}
			// Reached only when the upload succeeded or was already done, so a failed call leaves
			// this false and a retry resends the file.
			metaTransfered = true;

			// upload the meta-files file
			if (!fileTransfered) {
				String metafileName = identifier + "_files.xml";
				if (!ftpClient.storeFile(metafileName, 
					new MonitoredInputStream(this, 
						new BufferedInputStream(new ByteArrayInputStream(metaFiles)), 
						metafileName, 
						metaFiles.length))) 
				{
					System.err.println("Problems uploading files information.");	
					throw new ContributionUploadException("Problems uploading files information - " +
							"Error: " + ftpClient.getReplyCode(),
							ftpClient.getReplyCode());
				}
			}
			fileTransfered = true;
			
			// upload the contribution files
			ContributionFile file;
			InputStream currentStream = null;
		    // Set once before the loop, so it applies to every contribution file.
		    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);			
			for (int i = 0; i < files.size(); i++) {
				try {

					file = (ContributionFile)files.get(i);
					
					// Files already marked by an earlier call are skipped.
					if (!file.hasTransfered()) {
						currentStream = new MonitoredInputStream(this, 
							new BufferedInputStream(file.getInputStream()), 
							file.getFilename(), 
							file.getSize());
							
						if (!ftpClient.storeFile(file.getFilename(), currentStream)) {
							System.err.println("Problems uploading file: " + file.getFilename());
							throw new ContributionUploadException("Problems uploading file " + file.getFilename() + " - " +
									"Error: " + ftpClient.getReplyCode(),
									ftpClient.getReplyCode());
						} 
					}
					file.setHasTransfered(true);

				} finally {
					// Closing the monitored stream also closes the file's own stream and sends one
					// more observer notification.
					if (currentStream != null) {
						currentStream.close();
					}
				}
			}
	    } catch (IOException e) 
	    {
	    	// Any I/O failure, whether from a transfer or a close, is rethrown with only its
	    	// message.
	    	throw new ContributionUploadException(e.getMessage());
	    }
	}

	/**
	 * An I/O failure here is logged as a warning and does not reach the caller.
	 */
	public void logout() {
		try {
			ftpClient.logout();
			ftpClient.disconnect();
		} catch (IOException e) {
			Logger.global.log(Level.WARNING, "Logout Failed.", e);
		}
	}
	
	public String getCurrentFile() {
		return this.currentFile;	
	}
	
	public long getTotalBytes() {
		return this.totalBytes;
	}

	public long getTotalFileBytes() {
		return this.totalFileBytes;
	}

	public long getTotalFileBytesTransfered() {
		return this.totalFileBytesTransfered;
	}

	public long getTotalBytesTransfered() {
		return this.totalBytesTransfered;
	}
	
	/**
	 * Replaces the per-file counters but adds to the overall total. setChanged is needed because
	 * notifyObservers does nothing unless the object is marked changed.
	 */
	private void transferingFiles(String filename, long fileBytes, 
									long fileBytesTransfered, int bytesRead) {
		this.currentFile = filename;
		this.totalFileBytes = fileBytes;
		this.totalFileBytesTransfered = fileBytesTransfered;
		this.totalBytesTransfered += bytesRead;
		setChanged();
		notifyObservers();
	}

	private long calculateTotalBytes(long metaFilesSize, ArrayList files) {
		ContributionFile file;

		for (int i = 0; i < files.size(); i++) {
			file = (ContributionFile)files.get(i);
			metaFilesSize += file.getSize();
		}
		return metaFilesSize;
	}
	
	
	static class MonitoredInputStream extends FilterInputStream {
		long totalLocalBytes = 0;
		long totalLocalBytesTransfered = 0;
		String fileName = "";
		private final FtpUpload ftpUpload;
		
		/**
		 * totalBytes is the expected size of this one stream and is reported as the file total.
		 */
		MonitoredInputStream(FtpUpload ftpUpload, InputStream stream, String filename, long totalBytes) {
			super(stream);
			this.ftpUpload = ftpUpload;
			fileName = filename;
			totalLocalBytes = totalBytes;
		}
		
		/**
		 * The end-of-stream value -1 is not reported.
		 */
		public int read() throws IOException {
			// Perform the superclass read operation
			int readByte = super.read();
			// single-byte reads report progress one byte at a time
			if (readByte >= 0)
				ftpUpload.transferingFiles(fileName, totalLocalBytes, ++totalLocalBytesTransfered, 1);
			return readByte;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// Perform the superclass read operation
			int bytesRead = super.read(b, off, len);
			// Avoid trashing by only making the call if bytesRead is > 0
			if (bytesRead > 0) {
				// The count is kept per stream, so each file starts again from zero.
				totalLocalBytesTransfered += bytesRead;
				ftpUpload.transferingFiles(fileName, totalLocalBytes, totalLocalBytesTransfered, bytesRead);
			}
			return bytesRead;
		}

		public void close() throws IOException {
			// Call the close in the superclass
			super.close();
			// Notifies with the counters unchanged, so observers see a final event for the closed
			// stream.
			ftpUpload.isTransfering = false;
			ftpUpload.setChanged();
			ftpUpload.notifyObservers();
		}
	}

}
