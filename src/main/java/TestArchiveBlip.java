/*
 * Runs a shorter upload path for a single video file. It builds the metadata and files XML,
 * connects straight to a fixed FTP host and port, logs in, stores the files, logs out and checks
 * in over HTTP. There is no duplicate check and no HTTP call to create an archive location, so the
 * identifier is used exactly as transformed. An instance prints a status line for each FtpUpload
 * progress event.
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

public class TestArchiveBlip implements Observer {
    public static void main(String[] args) {
    	try {
	    	// create upload provider object
	    	UploadProvider provider = new UploadProvider("blipProvider.xml");
	    	
	    	// create credentials
	    	Credentials credentials = new Credentials("username", "password");
	    	
	    	// create MetadataCollection object and add info
	    	MetadataCollection mc = new MetadataCollection();
			mc.setValue("uploader", "uploader@mail.example");
			mc.setValue("title", "Testing the meta structures of xml");
			mc.setValue("mediatype", "Video");
			mc.setValue("collection", "blip");
			mc.setValue("creator", "Jane Doe");
			mc.setValue("description", "This upload will test the meta structures and upload of our library.");
			mc.setValue("subject", "upload");
			mc.setValue("subject", "metadata");
			mc.setValue("subject", "blip");
			mc.setValue("postedby", "uploader@mail.example");
			mc.setValue("adder", "uploader@mail.example");
			mc.setApplicationInfo("TestUploader", "1");			
			byte[] metaInfo = mc.createMetadataXML("Video");
			
			// create MetafileCollection object and add files and info
			MetafileCollection mf = new MetafileCollection();
			// Each setter below throws MetadataNodeException for a name not registered with
			// ContributionFile.
			ContributionFile file = mf.addFile(new File("test.avi"));
			file.setFileAttribute("name", "test.avi");
			file.setFileAttribute("source", "original");
			file.setNodeValue("format", "WindowsMedia");
			file.setNodeValue("creator", "Jane Doe");
			file.setNodeValue("spinxpress_identifier", "1234abcd");
			file.setNodeValue("spinxpress_groupName", "Example Group");			
			byte[] metaFile = mf.createFilesXML();
			
	    	// With no duplicate check, this value becomes the server directory and the file-name
	    	// prefix as is; if that directory already exists, login simply enters it.
	    	ContributionIdentifier identifier = new ContributionIdentifier("Jane DoeTesting the meta structures of xml");
	    	
			// create FtpUpload
	    	FtpUpload ftp = new FtpUpload("ftp.example:21237", identifier, credentials);
	    	
			// connect and login  	
	    	ftp.connect();
	    	System.out.println("Logging into ftp server...");
			// When changing into the identifier directory fails, login also creates it.
			ftp.login();
			
			// add observer
			ftp.addObserver(new TestArchiveBlip()); 
			
			// store files	    	
	    	System.out.println("Store Files...");
	    	ftp.storeFiles(metaInfo, metaFile, mf.getFiles(), identifier);
	    	
	    	// logout of ftp server
			System.out.println("Logging out of ftp server...");
	    	ftp.logout();
	    	
	    	// check-in contribution
	    	System.out.println("Checking in files...");
	    	// The provider object is used only here, for the HTTP check-in after the FTP session
	    	// has ended.
	    	QueryResult result = HttpUpload.checkinContribution(provider, identifier,  credentials);
	    	System.out.println("Completed Contribution: "+result.getMessage());
	    	
		} catch (Exception e) {
			System.out.println("Message: "+ e.getMessage());
			e.printStackTrace();
		}
    } 
    
	/**
	 * Stays zero until the first progress event, which then marks the start of the rate
	 * measurement.
	 */
	long startTime = 0;
    public void update(Observable o, Object arg) {
    	if (o instanceof FtpUpload) {
    		FtpUpload ftp = (FtpUpload)o;
    		
    		// calculate elapsed time in seconds
    		if (startTime == 0) 
    			startTime = System.currentTimeMillis();
    		long currentTime = System.currentTimeMillis();
    		// Truncated to whole seconds, with a floor of 1 in the divisor. For example, 512,000
    		// bytes after 0.8 s gives 0 seconds, so the rate shown is 500.00 KBps.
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
