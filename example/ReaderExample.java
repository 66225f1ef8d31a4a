import braverex.BraverexRFIDReader;

/**
 * Prints the UID of each card on the reader until Enter is pressed.
 */
public class ReaderExample
{
	public static void main(String[] args) throws Exception
	{
		BraverexRFIDReader reader = BraverexRFIDReader.getInstance();
		reader.addChangeListener(e -> System.out.println("Card " + e.getSource()));
		// Calling startReading a second time replaces the polling thread rather than adding one.
		reader.startReading();
		System.out.println("Reading cards, press Enter to stop");
		// This blocks until Enter is pressed or input ends, so a closed standard input returns at
		// once.
		System.in.read();
		reader.stopReading();
	}
}
