package braverex;

import java.io.File;

/**
 * This is a wrapper for the Braverex 
 * driver; it will load a local DLL in order to
 * talk to this object.
 *
 */
public class BraverexRFIDWrapper 
{
	public BraverexRFIDWrapper()
	{
		doPreparation();
	}

	 /**
     * Load the DLL. If the DLL cannot be loaded 
     * an exception is throws, as nothing sensible can be done
     * without the DLL
     */
    private void doPreparation()
    throws UnsatisfiedLinkError
    {
        // The DLL is expected in the working directory, which is where BraverexRFIDReader copies
        // it.
        String BRAVEREX_RFID_DLL = "BraverexRFIDWrapper.dll";
        try 
        {
            String file = System.getProperty("user.dir") + File.separator + BRAVEREX_RFID_DLL;
            // System.load needs an absolute path, so the name is joined onto user.dir rather than
            // passed to System.loadLibrary.
            System.load(file);
        }
        catch (UnsatisfiedLinkError ex)
        {
        	// The error is rethrown so the constructor fails, and no wrapper exists whose native
        	// methods cannot be linked.
        	throw ex;
        }
    }
    
    /**
     * Open the reader 
     * 
     * @return 0 = success 1 = fail
     */
    public native int openReader();
    
    /**
     * Close the reader
     * 
     * @return 0 = success 1 = fail
     */
    public native int closeReader();
    
    /**
     * Get the card type. 
     * 
     * @return Depends on type of card
     */
    public native int cardType();
    
    /**
     * Connect to the card
     * @return 0 = success 1 = fail
     */
    public native int connectCard();
    
    /**
     * Disconnect from the card 
     * @return 0 = success 1 = fail
     */
    public native int disconnect();
    
    /**
     * Check for a card, filling the buffer with its UID
     * @return 0 = success 1 = fail
     * @param mybuffer buffer of 512 bytes for the card UID
     * @param timeout timeout
     * 
     */
    public native int chkCard(byte [] mybuffer, int timeout);
    
    /**
     * Authenticate
     * @return 0 = success 1 = fail
     * @param keya KeyA, from ISO 14443 Type A Standard
     */
    public native int authenticate(byte [] keya);
    
    /**
     * Read block
     * @return 0 = success 1 = fail
     * @param blockNumber - Block number of a card
     * @param blockData
     */
    public native int readBlock(int blockNumber, byte blockData[]);
    
    /**
     * Write block
     * @return 0 = success 1 = fail
     * @param blockNumber - Block number of a card
     * @param blockData
     */    
    public native int writeBlock(int blockNumber, byte blockData[]);
}
