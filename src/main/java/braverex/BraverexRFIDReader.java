package braverex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class which will interact with the windows Braverex DLL for the RFID Reader.
 * This is a Singleton.
 */
public class BraverexRFIDReader {

	private static final int success 						= 0;
	private static final int fail							= 1;
	
	/** The singleton instance */
	private static final BraverexRFIDReader instance 		= new BraverexRFIDReader();
	
	/** Expects cards here */
	private ChangeListener 	listener;
	
	/**
	 * All three files are copied into the working directory, which is the directory the wrapper
	 * loads BraverexRFIDWrapper.dll from.
	 */
	private String dllsRequired[] = { "PFXRFID.DLL", "BraverexRFIDWrapper.dll", "libgcc_s_dw2-1.dll" }; 	
	
	/** Will handle all the comms */
	private BraverexRFIDWrapper	wrapper;	
		
	/** Get the singleton */
	public static BraverexRFIDReader getInstance()
	{
		return instance;
	}
	
	/** Private because singleton */	
	private BraverexRFIDReader()
	{
		// First of all do the required dlls exist?
		createDllsIfRequired();
		
		// Create the wrapper for the Braverex card reader
		wrapper = new BraverexRFIDWrapper();
	}
	
	 /**
     * Find out whether the required dlls exist, if not then
     * generate them.
     *
     */
    private void createDllsIfRequired()
    {    	    	
    	String outputDirString = System.getProperty("user.dir");

    	for (String nextDll: dllsRequired)
    	{
    		// An existing file is kept as it is and is never overwritten from the bundled copy.
    		File theFile = new File(outputDirString+File.separator+nextDll);
    		if(!theFile.exists())
    		{
    			// Create the dll on disk
    			copyToDisk(nextDll, theFile);
    		}    	
    	}
    }

    /**
     * Create the resource on disk
     * 
     * @param dllName
     * @param location
     */
    private void copyToDisk(String dllName, File location)
    {
    	// The file is looked up under /dlls/ on the classpath. If it is not bundled, nothing is
    	// written and no error is reported.
    	InputStream input = this.getClass().getResourceAsStream("/dlls/"+dllName);
		FileOutputStream fout = null;
    	    	
    	if (input != null)
		{
			try
			{
				// Create the file on disk so we have somwehere to right
				location.createNewFile();
				// FileOutputStream truncates the file, so the result of createNewFile does not
				// matter.
				fout = new FileOutputStream(location);		
				
				// Now just pass the bytes on
		        int val = input.read();
		        
		        // read() returns -1 at end of stream, so this copies one byte at a time until the
		        // resource is exhausted.
		        while (val >= 0)
		        {
		            fout.write(val);
		            val = input.read();
		        }
			}
			catch(IOException ex)
			{
				System.out.println("Cannot write required dlls:"+ex);
			}
			finally
			{
				// Failures while closing are only printed and are not rethrown.
				try
				{
					if (fout != null)
					{
						fout.flush();
						fout.close();
					}
					
					input.close();
				}
				catch(IOException ex)
				{
						System.out.println("Problem closing off the input or output files:"+ex);
				}
			}
		}
    }
    
    /**
     * Set the listener notified when a card is read
     * 
     * @param l
     */
    public void addChangeListener( ChangeListener l )
    {
    	listener = l;
    }

    private ReaderThread reader;
    private Thread thread;
    
	public boolean startReading()
	{		
		// Want to stop the change being done when other threads are mucking around
		synchronized(this)
		{
			createAndStart();			
		}

		return success == 0;
	}
	
	/**
	 * Stop any running reader and start a new one
	 */
	private void createAndStart()
	{
		// The old thread is told to stop and waited for, so it closes the reader before the new
		// thread opens it.
		if (reader!=null)
		{
			reader.finishUp();
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		reader		= new ReaderThread();
		thread 		= new Thread(reader);
		thread.start();			
	}
	
	public void stopReading()
	{
		// Want to stop the change being done when other threads are mucking around
		synchronized(this)
		{		
			// A reader is started first if none exists, so that finishUp and join always have a
			// thread to act on.
			if (reader == null)
			{
				createAndStart();			
			}
			
			reader.finishUp();
			try {
				// This waits at most 2000 ms and then returns even if the thread is still inside a
				// poll.
				thread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	class ReaderThread implements Runnable
	{
		private volatile boolean run 	= true;
		private final int timeout 	= 1000;
		/**
		 * The 512 bytes match the buffer size chkCard expects.
		 */
		private byte [] buffer		= new byte[512];
		
		private int prevSuccessState = success;
		
		@Override
		public void run() {
			
			int result = success;
			wrapper.openReader();
			
			while (run)
			{
				// Looks for a card
				result = wrapper.connectCard();
				// Only the chkCard result decides whether a card was read; the connectCard result
				// is overwritten.
				result = wrapper.chkCard(buffer, timeout);
				
				// If success notify list
				if (result == success)
				{
					if (listener != null)
					{
						StringBuilder uid = new StringBuilder();
						for (int i=0;i<buffer.length;i++)
						{
							// The UID ends at the first zero byte. Each byte is appended as a
							// signed decimal, so bytes 4 and 0xAB give "4 -85".
							if (buffer[i]!=0)
							{
								uid.append(" ").append(buffer[i]);						
							}
							else
								break;
						}
											
						listener.stateChanged(new ChangeEvent(uid.toString().trim()));	
					}
				}
				
				// Always disconnect
				result = wrapper.disconnect();

				try {
					// Each poll takes up to the 1000 ms chkCard timeout plus this 100 ms pause.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
			}
			
			// Closes the reader
			wrapper.closeReader();			
		}
		
		/**
		 * The loop ends only after the current poll completes, and the reader is then closed.
		 */
		void finishUp() { run = false; }
	}

}
