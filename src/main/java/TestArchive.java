/*
 * Runs one whole contribution from the command line. It builds the metadata XML and the files XML
 * as byte arrays, makes the identifier unique against the provider, and asks the provider over
 * HTTP for an archive location. It then uploads everything over FTP and checks the contribution in
 * over HTTP. The order matters, because the FTP host comes from the location reply and the upload
 * goes into a directory named by the final identifier. An instance serves as the FTP progress
 * observer.
 */
import com.calsavan.uploader.ContributionFile;
import com.calsavan.uploader.ContributionIdentifier;
import com.calsavan.uploader.Credentials;
import com.calsavan.uploader.FtpUpload;
import com.calsavan.uploader.HttpUpload;
import com.calsavan.uploader.MetadataCollection;
import com.calsavan.uploader.MetafileCollection;
import com.calsavan.uploader.QueryResult;
import com.calsavan.uploader.UploadProvider;

import java.io.File;
import java.math.BigDecimal;
import java.util.Observable;
import java.util.Observer;

public class TestArchive implements Observer {
    public static void main(String[] args) {
    	try {
	    	// create upload provider object
	    	UploadProvider provider = new UploadProvider("ourmediaProvider.xml");
	    	
	    	// create credentials
	    	Credentials credentials = new Credentials("email", "password");
	    	
	    	// create MetadataCollection object and add info
	    	MetadataCollection mc = new MetadataCollection();
			mc.setValue("uploader", "uploader@mail.example");
			mc.setValue("title", "Testing the meta structures of xml");
			mc.setValue("mediatype", "Text");
			mc.setValue("collection", "ourmedia");
			mc.setValue("creator", "Jane Doe");
			mc.setValue("description", "This upload will test the meta structures and upload of our library.");
			mc.setValue("subject", "upload");
			mc.setValue("subject", "metadata");
			mc.setValue("subject", "ourmedia");
			mc.setValue("postedby", "uploader@mail.example");
			mc.setValue("adder", "uploader@mail.example");
			mc.setApplicationInfo("SpinXpress", "1.00.1107");			
			// storeFiles later sends these bytes unchanged under the identifier followed by
			// _meta.xml.
			byte[] metaInfo = mc.createMetadataXML("Text");
			
			// create MetafileCollection object and add files and info
			MetafileCollection mf = new MetafileCollection();
			ContributionFile file = mf.addFile(new File("myimage.bmp"));
			// Only names registered with ContributionFile are accepted; any other name throws
			// MetadataNodeException and ends the run. When the XML is generated, the name
			// attribute is replaced by the sanitized filename.
			file.setFileAttribute("name", "myimage.bmp");
			file.setFileAttribute("source", "original");
			file.setNodeValue("format", "JPG");
			file.setNodeValue("creator", "Jane Doe");
			file.setNodeValue("spinxpress_identifier", "1234abcd");
			file.setNodeValue("spinxpress_groupName", "Example Group");			
			// Sent under the identifier followed by _files.xml, after the metadata file and before
			// the contribution files.
			byte[] metaFile = mf.createFilesXML();
			
			// check the provider for duplicate identifiers
			System.out.println();
			System.out.println("Checking Archive identifier...");
	    	// Whitespace is removed before the length is checked, giving
	    	// "JaneDoeTestingthemetastructuresofxml" (36 characters).
	    	ContributionIdentifier identifier = new ContributionIdentifier("Jane DoeTesting the meta structures of xml");
	    	// With auto-increment on, a taken identifier gets _0, _1 and so on appended until the
	    	// provider reports it free; for example, if ID and ID_0 exist the result is ID_1. The
	    	// identifier object itself is changed, so every later use sees the suffixed value.
	    	String identifierString = identifier.checkDuplicateIdentifier(provider, true);
	    	System.out.println("Identifier Is Unique: " + identifierString);
			
	    	//	create Archive location
	    	System.out.println();
	    	System.out.println("Creating Archive location...");
	    	QueryResult result = HttpUpload.createArchiveLocation(provider, identifier, credentials);
	    	if (result.isSuccess())
	    		System.out.println("Archive Location Created: " + result.getMessage());
	    	else {
	    		System.out.println("Archive Location Creation Failed: "+result.getMessage());
	    		// Returning here skips both the FTP upload and the check-in.
	    		return;
	    	}
	    	
	    	
			// create FtpUpload
	    	System.out.println();
	    	System.out.println("Connecting to ftp server...");
	    	// The part before the first "/" of the returned message is used as the FTP host. It
	    	// may be "host:port", which FtpUpload splits. This runs only when creation succeeded.
	    	String[] urlParts = result.getMessage().split("/");
	    	FtpUpload ftp = new FtpUpload(urlParts[0], identifier, credentials);

			// connect and login  	
	    	ftp.connect();
	    	System.out.println("Logging into ftp server...");
			ftp.login();
			
			// add observer
			ftp.addObserver(new TestArchive()); 
			
			// store files	    	
	    	System.out.println("Store Files...");
	    	ftp.storeFiles(metaInfo, metaFile, mf.getFiles(), identifier);
	    	
	    	// logout of ftp server
			System.out.println("Logging out of ftp server...");
	    	ftp.logout();
	    	
	    	// check-in contribution
	    	System.out.println("Checking in files...");
	    	result = HttpUpload.checkinContribution(provider, identifier,  credentials);
	    	System.out.println("Completed Contribution: "+result.getMessage());
	    	
	    	System.out.println("http://www.archive.org/details/"+ identifier);
	    	
		} catch (Exception e) {
			// Any exception from any step, including HTTP and FTP failures, ends the run here.
			System.out.println("Message: "+ e.getMessage());
			e.printStackTrace();
		}
    } 
    
	/**
	 * Zero means no progress event has arrived yet; the first event sets it, so the rate is
	 * measured from then.
	 */
	long startTime = 0;
    public void update(Observable o, Object arg) {
    	if (o instanceof FtpUpload) {
    		FtpUpload ftp = (FtpUpload)o;
    		
    		// calculate elapsed time in seconds
    		if (startTime == 0) 
    			startTime = System.currentTimeMillis();
    		long currentTime = System.currentTimeMillis();
    		// Truncated to whole seconds, and below one second the divisor becomes 1. For example,
    		// 2,048,000 bytes after 10 s gives 204,800 B/s, printed as 200.00 KBps, and 2,048,000
    		// bytes still to send gives 10 seconds.
    		long deltaTimeInSeconds = (long)((currentTime - startTime) / 1000f);
    		
    		// calculate transfer rate in Bytes per second
    		BigDecimal bytesPerSecond = new BigDecimal((float)ftp.getTotalBytesTransfered() / 
    					(deltaTimeInSeconds <= 0? 1: deltaTimeInSeconds));
    					
    		// print the status of the upload
    		System.out.println("EVENT - File: " + ftp.getCurrentFile() + 
    						"("+ ftp.getTotalFileBytesTransfered() + "/" + 
    						ftp.getTotalFileBytes() + ") Total: (" +
    						ftp.getTotalBytesTransfered() + "/" +
    						ftp.getTotalBytes() + ") Rate: " +
    						bytesPerSecond.divide(new BigDecimal(1024), BigDecimal.ROUND_DOWN).setScale(2, BigDecimal.ROUND_DOWN) +
    						" KBps - should complete in " + 
    						(long)((ftp.getTotalBytes() - ftp.getTotalBytesTransfered()) / bytesPerSecond.floatValue()) + " seconds.");
    	}
    }
}
